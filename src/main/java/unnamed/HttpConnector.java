/*
 * Wraps one MIDP HttpConnection that open creates, either directly or through a fixed proxy with
 * the real host sent in an X-Online-Host header. After open, callers set the method and headers,
 * then read the response and streams, and finally call close2. Before open, the getters return
 * null or -1 and the setters do nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * HTTP连接类，提供GET、POST方式的通信连接与数据传输。
 *
 */
public class HttpConnector extends StreamConnection {
    /** 连接对象 */
    private HttpConnection connection = null;

    /** Get提交参数 */
    public static String METHOD_GET = "GET";
    /** Post提交参数 */
    public static String METHOD_POST = "POST";

    /** 创建HTTP连接 */
    public void open(String url, byte connectionType, String queryParams) throws IOException {
        try {
            // 检查连接状态
            if(this.connection != null) {
                throw new IllegalStateException("Http Connection has been opened.");
            }

            if(!url.startsWith("http://")) {
                url = "http://" + url;
            }

            // 低4位表示连接方式
            connectionType &= 15;
            switch(connectionType) {
                case 1:
                    // 直接连接
                    this.openDirect(url);
                    break;
                case 3:
                    // 代理通道
                    this.openProxied(url, "http://10.0.0.172:80");
                    break;
                case 4:
                    this.openDirect(url);
                    break;
                default:
                    // 直接连接
                    this.openDirect(url);
            }

        } catch (SecurityException e) {
            e.printStackTrace();
            MessageBox.getInstance().sendError();
            throw e;
        }
    }

    /**创建代理通道连接 */
    private void openProxied(String url, String proxyString) throws IOException {
        String host = null;
        String path = null;
        int port = url.indexOf('/', 8);
        if(port > -1) {
            host = url.substring(7, url.indexOf('/', 8));
            path = url.substring(port);
        } else {
            host = url.substring(7);
            path = "/";
        }

        // Mode 3 is Connector.READ_WRITE; the proxy receives the original path, and the header
        // names the host to forward to.
        this.connection = (HttpConnection)Connector.open(proxyString + path, 3, true);
        this.connection.setRequestProperty("X-Online-Host", host);
    }

    /** 根据输入的url地址直接尝试建立连接 */
    private void openDirect(String url) throws IOException {
        this.connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
    }

    /** 获取Header信息 */
    public String getHeader(String name) throws IOException {
        return this.connection == null?null:this.connection.getHeaderField(name);
    }

    /** 设置请求方式 */
    public void setMethod(String method) throws IOException {
        if(this.connection != null) {
            // Any value other than METHOD_POST falls back to GET.
            if(method.equals(METHOD_POST)) {
                this.connection.setRequestMethod("POST");
            } else {
                this.connection.setRequestMethod("GET");
            }

        }
    }

    /** 设置请求头 */
    public void setRequestHeader(String key, String value) throws IOException {
        if(this.connection != null) {
            this.connection.setRequestProperty(key, value);
        }

    }

    /** 提供传输时数据的长度 */
    public long getLength2() {
        if(this.connection != null) {
            // The cast holds because HttpConnection extends ContentConnection, and getLength also
            // returns -1 when the length is unknown.
            return ((ContentConnection)this.connection).getLength();
        }

        return -1L;
    }

    /** 提供传输类型的信息 */
    public String getContentType() {
        return this.connection != null?((ContentConnection)this.connection).getType():null;
    }

    /** 应答消息 */
    public String getResponseMessage() throws IOException {
        return this.connection != null?this.connection.getResponseMessage():null;
    }

    /** 获取响应码 */
    public int getResponseCode() throws IOException {
        return this.connection != null?this.connection.getResponseCode():-1;
    }

    /** 关闭HTTPConnection */
    public void close2() throws IOException {
        try {
            if(this.connection != null) {
                try {
                    this.connection.close();
                } catch (IOException e) {
                    // The reference is cleared before the IOException propagates.
                    this.connection = null;
                    throw e;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** 获取InputStream */
    public DataInputStream openInputStream() throws IOException {
        return this.connection != null?((InputConnection)this.connection).openDataInputStream():null;
    }

    /** 获取OutputStream */
    public DataOutputStream openOutputStream() throws IOException {
        return this.connection != null?((OutputConnection)this.connection).openDataOutputStream():null;
    }

    /** 不声明受检异常而将其原样抛出 */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Finds a network type whose connection gets an answer to a gateway lookup for an account, and
 * stores the host and port pairs the server returns. The shared instance is set up with configure,
 * then probe tries network types in an order based on the saved preference. Each attempt opens one
 * connection through requestGateway, which reads a short body and hands it to parseResponse. The
 * first type that yields a parsed answer is recorded as the current type and APN and saved to
 * SettingsStore. Once resolved, later probe calls return true at once; cancel stops a running
 * probe and drops the singleton.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import com.netease.rpmms.SettingsStore;

/**
 * 用于检测用户的网络并获取相应的网关信息
 */
public class GatewayDetector extends EventSource {

    private String apnName;
    private String apnPort;

    private String wapName;
    private String wapPort;

    private String netName;
    private String netPort;

    private static String lookupUrl;
    private static String fallbackLookupUrl;

    private static GatewayDetector instance;
    private boolean cancelled;
    /**
     * Set by parseResponse and never cleared, so once any response has parsed, requestGateway
     * keeps returning 1 and probe returns true.
     */
    private boolean resolved = false;
    private byte networkType;
    private String[] apnCandidates;
    private byte currentType;
    private String currentApn;
    /**
     * When configure sets this, isDirect reports false whatever the current type.
     */
    private boolean forced;

    static {
        // Each build has two lookup addresses: the one with port 8081 serves direct types and the
        // other serves WAP types. The account is appended to whichever is chosen.
        if (PlatformFlags.isTrialBuild()) {
            lookupUrl = "http://203.0.113.58:8081/getServerIP?net=t&server=mail,pushMail,HTTPMail&account=";
            fallbackLookupUrl = "http://203.0.113.58/getServerIP?net=t&server=mail,pushMail,HTTPMail&account=";
        } else {
            lookupUrl = "http://link-balancer.example:8081/getServerIP?net=t&server=mail,pushMail,HTTPMail&account=";
            fallbackLookupUrl = "http://link-balancer.example/getServerIP?net=t&server=mail,pushMail,HTTPMail&account=";
        }
    }

    private GatewayDetector() {
    }

    public void configure(byte networkType, String currentApn, boolean forced) {
        this.networkType = networkType;
        this.currentApn = currentApn;
        this.forced = forced;
    }

    /**
     * Only the low nibble decides: 1, 2 and 5 count as direct, so 0x21 gives true unless forced.
     */
    public boolean isDirect() {
        if (this.forced) {
            return false;
        }
        int flag = this.currentType & 0xF;
        switch (flag) {
            case 1:
            case 2:
            case 5:
                return true;
        }
        return false;
    }

    /**
     * Tests the same low-nibble set as isDirect but ignores forced, so a forced detector on type 1
     * is neither direct nor WAP.
     */
    public boolean isWap() {
        int flag = this.currentType & 0xF;
        switch (flag) {
            case 1:
            case 2:
            case 5:
                return false;
        }
        return true;
    }

    public byte getType() {
        return this.currentType;
    }

    public static GatewayDetector getInstance() {
        if (instance == null) {
            instance = new GatewayDetector();
        }
        return instance;
    }

    /**
     * Clears the singleton so the next getInstance builds a fresh detector. The running probe sees
     * cancelled at its next loop check and returns false.
     */
    public void cancel() {
        this.cancelled = true;
        instance = null;
    }

    public String getApnName() {
        return apnName;
    }

    public String getApnPort() {
        return apnPort;
    }

    public String getWapName() {
        return wapName;
    }

    public String getWapPort() {
        return wapPort;
    }

    public String getNetName() {
        return netName;
    }

    public String getNetPort() {
        return netPort;
    }

    public boolean probe(String account) {
        if (this.resolved) {
            return true;
        }
        byte[] types = null;
        String[] names = null;
        // Puts the saved preference first with type 1 as fallback; with no such preference the
        // order is 1, 4, 3.
        if (SettingsStore.softwarePreNetType == 3) {
            types = new byte[]{0x03, 0x01,};
        } else if (SettingsStore.softwarePreNetType == 4) {
            types = new byte[]{0x04, 0x01,};
        } else {
            types = new byte[]{0x01, 0x04, 0x03};
        }

        // May rewrite entries of types in place, so both arrays must be final before the loop
        // reads them.
        names = namesFor(types);

        int count = 0;
        String errorMsg = "";
        for (int i = 0; i < types.length; i++) {
            if (this.cancelled) {
                return false;
            }

            HttpConnector conn;
            String url;

            // WAP types (low nibble 3 or 4) use a plain HttpConnector with the second address; all
            // others use SimulatorHttpConnection with the 8081 address.
            if (isWapType(types[i])) {
                conn = new HttpConnector();
                url = fallbackLookupUrl;
            } else {

                conn = new SimulatorHttpConnection();
                url = lookupUrl;
            }

            url = url + account;
            int result = 0;
            try {
                result = requestGateway(conn, url, types[i], names[i]);
                switch (result) {
                    // A WML reply retries the same type, since i-- cancels the loop's i++. count
                    // holds the retries, so a fourth WML reply in a row pushes it above 3, resets
                    // it and moves on, giving at most four attempts per type.
                    case -1:
                        // 返回WAP页面时重试同一网络类型，最多重试3次
                        if (++count > 3) {
                            count = 0;
                            continue;
                        }
                        i--;
                        continue;
                    // Nothing parsed: move on to the next type.
                    case 0:
                        count = 0;
                        continue;
                    default:
                        count = 0;
                        break;
                }
                // A cancel during the request skips recording. The finally block still closes the
                // connection, as it does for every continue.
                if (this.cancelled) {
                    continue;
                }

                // Persisting the working type makes the next probe try it first.
                this.currentType = types[i];
                this.currentApn = names[i];
                SettingsStore.softwarePreNetType = this.currentType;
                SettingsStore.softwarePreNetApn = this.currentApn;
                SettingsStore.save();
                break;
            } catch (SecurityException e) {
                // Security errors propagate. Any other exception, such as an I/O error or a
                // malformed Content-Length, is swallowed and the loop tries the next type.
                throw e;
            } catch (Exception e) {
            } finally {
                try {
                    conn.close2();
                } catch (IOException e) {
                }
            }
        }

        if (this.cancelled) {
            return false;
        }

        return this.resolved;
    }

    private int requestGateway(HttpConnector conn, String url, byte type, String apn)
            throws IOException {
        conn.open(url, type, apn);
        conn.setMethod(HttpConnector.METHOD_GET);
        DataInputStream in = null;
        int code = conn.getResponseCode();
        // Only a 200 response under 1024 bytes is read; any other response leaves resolved as it
        // was.
        if (code == 200) {
            String type2 = conn.getContentType();
            if ((type2 != null) && (type2.indexOf("vnd.wap.wml") >= 0)) {
                return -1;
            }
            // A Content-Length header overrides the connection's length. A length of zero or less
            // falls back to a 1024-byte buffer, so -1 reads up to 1024 bytes while 300 allocates
            // exactly 300.
            String lengthStr = conn.getHeader("Content-Length");
            long length = conn.getLength2();
            if ((lengthStr != null) && (lengthStr.length() > 0)) {
                length = Long.parseLong(lengthStr);
            }
            if (length < 1024) {
                byte[] buffer = null;
                if (length > 0) {
                    buffer = new byte[(int) length];
                } else {
                    buffer = new byte[1024];
                }
                try {
                    in = conn.openInputStream();
                    long readBytes = 0;
                    int n;
                    // Fills the buffer until it is full or read returns zero or less, then copies
                    // out only the bytes read.
                    while (readBytes < buffer.length
                            && (n = in.read(buffer, (int) readBytes, buffer.length - (int) readBytes)) > 0) {
                        readBytes += n;
                    }
                    if (readBytes > 0) {
                        byte[] data = new byte[(int) readBytes];
                        System.arraycopy(buffer, 0, data, 0, (int) readBytes);
                        buffer = null;
                        parseResponse(data);
                        data = null;
                    }
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                        in = null;
                    }
                }
            }
        }

        return this.resolved ? 1 : 0;
    }

    private boolean isWapType(byte type) {
        type = (byte) (type & 0xF);
        switch (type) {
            case 3:
            case 4:
                return true;
        }
        return false;
    }

    private String[] namesFor(byte[] types) {
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = nameForType(types[i]);
            // A type whose name is ctwap keeps its high nibble but gets low nibble 4, so isWapType
            // treats it as WAP.
            if (names[i].equals("ctwap")) {
                types[i] = (byte) ((types[i] & 0xF0) | 4);
            }
        }
        return names;
    }

    public String nameForType(byte type) {

        String[] names = getApnTable();
        // With networkType 4 or above, only the low nibble matters: 3 gives 3gwap and anything
        // else gives 3gnet.
        if (this.networkType >= 4) {
            int flag = type & 0xF;
            if (flag == 3) {
                return "3gwap";
            }
            return "3gnet";
        }
        if (names.length < 3) {
            names = new String[]{"", "", ""};
            type = (byte) (type & 0xF);
        }
        // The byte is masked only in the short-table branch. Otherwise only exactly 3 picks index
        // 2, and any other value, e.g. 0x13, picks index 1.
        switch (type) {
            case 3:
                return names[2];
        }
        return names[1];
    }

    public String[] getApnTable() {
        if (this.apnCandidates == null) {
            // Built once: index 0 is a localized string, 1 is NET and 2 is WAP.
            this.apnCandidates =
                    new String[]{SettingsStore.getString(208), "NET", "WAP",};
        }
        return this.apnCandidates;
    }

    private void parseResponse(byte[] data) {
        // Expects at least three semicolon-separated host:port fields in the order APN, WAP, net.
        // For example h1:80;h2:8080;h3:9000 gives apnName h1 and apnPort 80, and so on. Each field
        // is split at its first colon, and a field without one leaves its pair unchanged, though
        // resolved is still set.
        String value = new String(data).trim();
        String[] infos = TextUtils.split(value, ';');
        if ((infos != null) && (infos.length >= 3)) {
            int position = infos[0].indexOf(':');
            if (position != -1) {
                this.apnName = infos[0].substring(0, position);
                this.apnPort = infos[0].substring(position + 1);
            }
            position = infos[1].indexOf(':');
            if (position != -1) {
                this.wapName = infos[1].substring(0, position);
                this.wapPort = infos[1].substring(position + 1);
            }
            position = infos[2].indexOf(':');
            if (position != -1) {
                this.netName = infos[2].substring(0, position);
                this.netPort = infos[2].substring(position + 1);
            }
            this.resolved = true;
        }
    }

    public byte getCurrentType() {
        return this.currentType;
    }

    public String getCurrentApn() {
        return this.currentApn;
    }
}

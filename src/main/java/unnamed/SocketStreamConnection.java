/*
 * Opens a raw TCP socket through the MIDP Connector API and exposes its data streams under the
 * StreamConnection contract.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class SocketStreamConnection extends StreamConnection {

    protected SocketConnection socket;

    @Override
    public void open(String address, byte method, String apnName) throws IOException {
        try {
            // Each instance holds one socket, and a second open throws IllegalStateException.
            // close2 clears the field only when closing fails, so after a normal close this
            // instance still refuses to open.
            if (this.socket != null) {
                throw new IllegalStateException("Socket Connection has been opened.");
            }
            if (!address.startsWith("socket://")) {
                address = "socket://" + address;
            }
            switch (method & 0xF) {
                case 0x01:
                    connect(address);
                    break;
                case 0x02:
                    connect(address);
                    break;
                default:
                    connect(address);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            MessageBox.getInstance().sendError();
            throw e;
        }
    }

    private void connect(String address) throws IOException {
        // Opens for reading and writing with timeout exceptions enabled.
        this.socket = (SocketConnection) Connector.open(address, Connector.READ_WRITE, true);
    }

    @Override
    public DataInputStream openInputStream() throws IOException {
        // Returns null rather than throwing when open has not succeeded.
        if (this.socket != null) {
            return this.socket.openDataInputStream();
        }
        return null;
    }

    @Override
    public DataOutputStream openOutputStream() throws IOException {
        if (this.socket != null) {
            return this.socket.openDataOutputStream();
        }
        return null;
    }

    @Override
    public void close2() throws IOException {
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                this.socket = null;
                throw e;
            }
        }
    }

}

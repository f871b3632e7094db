/*
 * Abstract connection contract: open with a URI, a mode byte and an APN name, obtain data streams,
 * then release with close2.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class StreamConnection {

    public abstract void open(String uri, byte mode, String apnName) throws IOException;

    public abstract void close2() throws IOException;

    public abstract DataInputStream openInputStream() throws IOException;

    public abstract DataOutputStream openOutputStream() throws IOException;
    
}

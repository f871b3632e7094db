/*
 * Receives a finished HttpMessage with its response stream; implementations may throw IOException
 * while reading it.
 */
package unnamed;

import java.io.IOException;

public interface ResponseCallback {
    public void onResponse(HttpMessage message, RecordStream response)
            throws IOException;
}

/*
 * Holds one outgoing request. It has a type code, either an in-memory payload or a stream with
 * length, offset and a compression flag, plus flags and a cancel mark. Each instance takes a
 * serial from a static counter, while its id is assigned separately through setId. createText
 * frames UTF-8 text with a four-byte length prefix.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class HttpRequest {

    protected HttpRequest(int i) {
        cancelled = false;
        serial = nextSerial();
        type = i;
    }

    public byte getFlags() {
        return flags;
    }

    public void setFlags(byte value) {
        flags = value;
    }

    /**
     * Writes a big-endian int length and then the bytes, deflated first if requested, into a
     * shared static buffer. The lock makes callers take turns, because the buffer is reset on
     * every call. A 10-byte payload yields 14 bytes. Returns null on an I/O failure.
     */
    private static byte[] encode(byte bytes[], boolean compressed) {
        byte result[];
        synchronized (encodeOutput) {
            encodeBuffer.reset();
            try {
                if (compressed)
                    bytes = CompressUtil.deflate(bytes);
                encodeOutput.writeInt(bytes.length);
                encodeOutput.write(bytes);
                byte encoded[] = encodeBuffer.toByteArray();
                result = encoded;
            } catch (UnsupportedEncodingException unsupportedencodingexception) {
                unsupportedencodingexception.printStackTrace();
                return null;
            } catch (IOException ioexception) {
                return null;
            }
            return result;
        }
    }

    public static HttpRequest create(byte bytes[], int i) {
        HttpRequest httprequest = new HttpRequest(i);
        httprequest.data = bytes;
        return httprequest;
    }

    public static HttpRequest createText(String s, int i) {
        HttpRequest httprequest = new HttpRequest(i);
        try {
            // Text is never compressed here.
            httprequest.data = encode(s.getBytes("utf-8"), false);
            return httprequest;
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
            unsupportedencodingexception.printStackTrace();
            return null;
        }
    }

    /**
     * l is the resume offset, i the byte count, s the uri and s1 the name. No data array is set,
     * and a non-null stream makes hasStream() steer sendPacket to the streaming path.
     */
    public static HttpRequest createStream(InputStream inputstream, long l,
                                           int i, String s, String s1, boolean compress, int j) {
        HttpRequest httprequest = new HttpRequest(j);
        httprequest.name = s1;
        httprequest.uri = s;
        httprequest.stream = inputstream;
        httprequest.length = i;
        httprequest.offset = l;
        httprequest.type = j;
        httprequest.compress = compress;
        return httprequest;
    }

    public void setId(int i) {
        id = i;
    }

    public int getId() {
        return id;
    }

    public int getSerial() {
        return serial;
    }

    public boolean hasStream() {
        return stream != null;
    }

    /**
     * Starts at zero and grows by one for each new request.
     */
    private static int nextSerial() {
        return serialCounter++;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    int serial;
    int id;
    int type;
    byte data[];
    byte flags;
    static int serialCounter;
    InputStream stream;
    String name;
    String uri;
    long offset;
    public int length;
    boolean compress;
    boolean cancelled;
    static ByteArrayOutputStream encodeBuffer = new ByteArrayOutputStream(1024);
    static DataOutputStream encodeOutput;

    static {
        encodeOutput = new DataOutputStream(encodeBuffer);
    }
}

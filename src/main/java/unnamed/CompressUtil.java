/*
 * Static helpers that run byte arrays through InflatingStream and DeflatingStream, entirely in
 * memory. Decompression pulls 1024-byte chunks into a growing buffer. Compression writes all input
 * and closes the stream before reading the buffer. The last two DeflatingStream arguments are
 * capped at 0x8000.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class CompressUtil {
    public static byte[] inflate(byte[] data) throws IOException {
        return CompressUtil.inflateWith(data, 1);
    }

    public static byte[] inflateStream(ByteArrayInputStream input) throws IOException {
        return CompressUtil.inflateStreamWith(input, 1);
    }

    public static byte[] inflateWith(byte[] data, int mode) throws IOException {
        return CompressUtil.inflateStreamWith(new ByteArrayInputStream(data), mode);
    }

    /**
     * Chunks are collected until read returns 0 or less, so a read that yields zero bytes also
     * ends the loop.
     */
    public static byte[] inflateStreamWith(ByteArrayInputStream input, int mode) throws IOException {
        byte[] buffer = new byte[1024];
        InflatingStream inflater = new InflatingStream(input, 1024, mode, true);
        ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
        int bytesRead;
        while ((bytesRead = inflater.read(buffer, 0, 1024)) > 0) {
            output.write(buffer, 0, bytesRead);
        }
        return output.toByteArray();
    }

    public static byte[] deflate(byte[] data) throws IOException {
        return CompressUtil.deflateWith(data, 1);
    }

    public static byte[] inflateFrom(byte[] data, short offset) throws IOException {
        return CompressUtil.inflateFromWith(data, offset, 1);
    }

    /**
     * The cap is tested on the length after offset, but the uncapped branch passes the whole
     * length. For 40000 bytes at offset 8, 39992 exceeds 0x8000, so both sizes are 32768. For 1000
     * bytes at offset 8, both are 1000.
     */
    public static byte[] inflateFromWith(byte[] data, short offset, int mode) throws IOException {
        if (data.length - offset > 0x8000) {
            return CompressUtil.deflateFrom(data, mode, offset, 0x8000, 0x8000);
        }
        return CompressUtil.deflateFrom(data, mode, offset, data.length, data.length);
    }

    /**
     * Both size arguments are the input length capped at 0x8000 (32768): a 50000-byte input passes
     * 32768, and a 200-byte input passes 200.
     */
    public static byte[] deflateWith(byte[] data, int mode) throws IOException {
        if (data.length > 0x8000) {
            return CompressUtil.deflateRange(data, mode, 0x8000, 0x8000);
        }
        return CompressUtil.deflateRange(data, mode, data.length, data.length);
    }

    public static byte[] deflateRange(byte[] data, int mode, int windowSize, int extra) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
        DeflatingStream deflater = new DeflatingStream(output, 1024, mode, windowSize, extra);
        // The stream is closed before the buffer is read, so the returned bytes include whatever
        // close writes.
        deflater.write(data);
        deflater.close();
        return output.toByteArray();
    }

    // The first offset bytes are copied as they are; only the rest is compressed.
    public static byte[] deflateFrom(byte[] data, int mode, short offset, int windowSize, int extra) throws IOException {
        // Offset is a short, so the prefix can be at most 32767 bytes. A negative offset makes
        // ByteArrayOutputStream.write throw IndexOutOfBoundsException.
        ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
        output.write(data, 0, offset);
        DeflatingStream deflater = new DeflatingStream(output, 1024, mode, windowSize, extra);
        deflater.write(data, offset, data.length - offset);
        deflater.close();
        return output.toByteArray();
    }
}

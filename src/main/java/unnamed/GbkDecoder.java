/*
 * Converts bytes in a double-byte Chinese encoding into a Java string through a lookup table read
 * from the /gb2u.dat resource. Each table entry is a big-endian two-byte char. Bytes 0 to 127 pass
 * through as chars. A negative byte is read as a lead byte followed by a trail byte, and both are
 * reduced by 161 to give a row and a column in a 94-column grid. getInstance creates one shared
 * instance on first use, and decode reuses that instance's buffer.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class GbkDecoder {
    private byte[] table;
    private static GbkDecoder instance = null;

    StringBuffer buffer;

    /**
     * If the constructor throws (for example when the table resource cannot be read), the
     * exception is swallowed and null is returned; a later call tries again.
     */
    public static GbkDecoder getInstance() {
        try {
            if (instance == null) {
                instance = new GbkDecoder();
            }
        } catch (Exception exception) {
        }
        return instance;
    }

    public GbkDecoder() throws IOException {
        table = new byte[15228];
        InputStream inputstream = getClass().getResourceAsStream("/gb2u.dat");
        int off = 0;
        int n;
        // Reads until the table is full or the stream ends; a short resource leaves the rest of
        // the table as zeros.
        while (off < table.length && (n = inputstream.read(table, off, table.length - off)) > 0) {
            off += n;
        }
        inputstream.close();
        inputstream = null;
    }

    public String decode(byte[] abyte0, int i, int j) {
        if (buffer == null) {
            buffer = new StringBuffer();
        } else {
            buffer.setLength(0);
        }
        // An offset or length outside the array gives null rather than an exception.
        if (i < 0 || j < 0 || i + j > abyte0.length) {
            return null;
        }
        int k = 0;
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        int k1 = i;
        try {
            label0: do {
                while (k1 < i + j) {
                    if (abyte0[k1] >= 0) {
                        buffer.append((char) abyte0[k1++]);
                    } else {
                        k = 256 + abyte0[k1++];
                        // A lead byte that is the array's last byte has no trail byte; continue
                        // re-tests the always-true loop condition, the inner while then ends, and
                        // the lone byte is dropped.
                        if (k1 > abyte0.length - 1) {
                            continue label0;
                        }
                        l = 256 + abyte0[k1++];
                        // Example: lead byte 0xA1 (161) and trail 0xA1 give row 0, column 0, so
                        // table index 0. Lead 0xB0 (176) gives row 15, which the later branch
                        // shifts down by 6 to row 9, so index (9*94+0)*2 = 1692.
                        i1 = k - 160 - 1;
                        j1 = l - 160 - 1;
                        // Rows 10-15 of the double-byte area have no entries in the table
                        if (i1 < 9) {
                            int l1 = ((i1 * 94 + j1) << 1) + 0;
                            // A pair whose index falls outside the table appends nothing.
                            if (l1 >= 0 && l1 < this.table.length) {
                                char c = (char) (toUnsigned(this.table[l1]) << 8 | toUnsigned(this.table[l1 + 1]));
                                buffer.append(c);
                            }
                        } else if (i1 < 9 || i1 > 14) {
                            // Rows 9 to 14 append '\0'. Rows above 14 are shifted down 6 so they
                            // follow row 8 in the table.
                            if (i1 > 14) {
                                i1 -= 6;
                                int i2 = ((i1 * 94 + j1) << 1) + 0;
                                if (i2 >= 0 && i2 < this.table.length) {
                                    char c1 = (char) (toUnsigned(this.table[i2]) << 8 | toUnsigned(this.table[i2 + 1]));
                                    buffer.append(c1);
                                }
                            } else {
                                buffer.append('\0');
                            }
                        } else {
                            buffer.append('\0');
                        }
                    }
                }
                break;
            } while (true);
        } catch (Exception exception) {
        }
        String s = buffer.toString();
        buffer.setLength(0);
        return s;
    }

    public String decode(byte[] abyte0) {
        return decode(abyte0, 0, abyte0.length);
    }

    /**
     * Maps a signed byte to 0..255; for example -1 becomes 255.
     */
    private int toUnsigned(byte byte0) {
        if (byte0 < 0) {
            return 256 + byte0;
        } else {
            return byte0;
        }
    }
}

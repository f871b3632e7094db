/*
 * Loads an indexed string table from a bundled resource: a big-endian int count followed by that
 * many modified-UTF-8 strings. A count over 65536 aborts the load and leaves the table null. Any
 * exception is printed, possibly leaving later entries null. getString returns null for an
 * unloaded table or an out-of-range index.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public class StringTable {

    String[] strings;

    private StringTable(String resource) {
        load(resource);
    }

    private void load(String resource) {
        try {
            InputStream input = "".getClass().getResourceAsStream(resource);
            DataInputStream data = new DataInputStream(input);
            int size = data.readInt();
            if (size > 65536) {
                System.out.println("[ERR] Properties load error,size " );
                return;
            }
            // If reading fails partway, the array already exists, so later indices return null.
            strings = new String[size];
            for (int i = 0; i < strings.length; i++) {
                 strings[i] = data.readUTF();
            }
            data.close();
            data = null;
            input = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static StringTable create(String resource) {
        return new StringTable(resource);
    }

    public String getString(int index) {
        if (strings != null && index >= 0 && index < strings.length) {
            return strings[index];
        }
        return null;
    }
}

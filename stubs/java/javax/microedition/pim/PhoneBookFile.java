/*
 * Stand-in for the handset phone book behind javax.microedition.pim (part of the PIM stand-in).
 * The one contact list, kept in the text file named by the system property rpmms.pim.file
 * (default ${user.home}/pim-contacts.txt), UTF-8. Each open reads the file; each commit rewrites it.
 * Format: one contact per block, blocks separated by a blank line, '#' lines are comments; lines
 * "FN:name", "N:family;given;other;prefix;suffix", "NICKNAME:nick", "TEL:number", "EMAIL:address"
 * (TEL and EMAIL may repeat). In values "\\", "\n" and (in N) "\;" stand for '\', a line break and ';'.
 */
package javax.microedition.pim;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

final class PhoneBookFile implements ContactList {
    static final String LIST_NAME = "Contacts";

    private static final int[] FIELDS = { Contact.FORMATTED_NAME, Contact.NAME, Contact.NICKNAME, Contact.TEL,
        Contact.EMAIL };
    private static final String[] KEYS = { "FN", "N", "NICKNAME", "TEL", "EMAIL" };
    private static final int NAME_SIZE = 5;

    private final File file;
    private final List<Entry> contacts = new ArrayList<Entry>();
    private boolean closed;

    PhoneBookFile() throws PIMException {
        String path = System.getProperty("rpmms.pim.file");
        if (path == null || path.length() == 0) {
            path = System.getProperty("user.home") + File.separator + "pim-contacts.txt";
        }
        file = new File(path);
        if (file.exists()) {
            try {
                load(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new PIMException("Cannot read " + file + ": " + e);
            }
        }
    }

    // ContactList

    public Contact createContact() {
        return new Entry(this);
    }

    public Enumeration items() throws PIMException {
        checkOpen();
        return new Vector<Object>(contacts).elements();
    }

    public void close() throws PIMException {
        checkOpen();
        closed = true;
    }

    public boolean isSupportedField(int field) {
        return indexOf(field) >= 0;
    }

    public int stringArraySize(int stringArrayField) {
        if (stringArrayField != Contact.NAME) {
            throw new IllegalArgumentException("Not a string array field: " + stringArrayField);
        }
        return NAME_SIZE;
    }

    public int maxValues(int field) {
        if (field == Contact.TEL || field == Contact.EMAIL) {
            return -1;
        }
        return isSupportedField(field) ? 1 : 0;
    }

    // file

    void commit(Entry contact) throws PIMException {
        checkOpen();
        if (!contacts.contains(contact)) {
            contacts.add(contact);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("# RPMMS stand-in phone book. One contact per block, blocks separated by a blank line.\n");
        sb.append("# FN:name  N:family;given;other;prefix;suffix  NICKNAME:nick  TEL:number  EMAIL:address\n");
        for (Entry c : contacts) {
            sb.append('\n');
            for (int f = 0; f < FIELDS.length; f++) {
                for (Object value : c.values(FIELDS[f])) {
                    sb.append(KEYS[f]).append(':');
                    if (value instanceof String[]) {
                        String[] parts = (String[]) value;
                        for (int i = 0; i < parts.length; i++) {
                            if (i > 0) {
                                sb.append(';');
                            }
                            sb.append(escape(parts[i] == null ? "" : parts[i]).replace(";", "\\;"));
                        }
                    } else {
                        sb.append(escape((String) value));
                    }
                    sb.append('\n');
                }
            }
        }
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new PIMException("Cannot write " + file + ": " + e);
        }
    }

    private void load(List<String> lines) {
        Entry current = null;
        for (String line : lines) {
            if (line.trim().length() == 0) {
                current = null;
                continue;
            }
            if (line.startsWith("#")) {
                continue;
            }
            int colon = line.indexOf(':');
            int f = colon < 0 ? -1 : indexOfKey(line.substring(0, colon).trim());
            if (f < 0) {
                continue;
            }
            if (current == null) {
                current = new Entry(this);
                contacts.add(current);
            }
            String value = line.substring(colon + 1);
            if (FIELDS[f] == Contact.NAME) {
                String[] parts = new String[NAME_SIZE];
                List<String> split = splitName(value);
                for (int i = 0; i < NAME_SIZE && i < split.size(); i++) {
                    parts[i] = split.get(i).length() == 0 ? null : split.get(i);
                }
                current.addStringArray(Contact.NAME, PIMItem.ATTR_NONE, parts);
            } else {
                current.addString(FIELDS[f], PIMItem.ATTR_NONE, unescape(value));
            }
        }
    }

    private static List<String> splitName(String value) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == ';') {
                parts.add(unescape(value.substring(start, i)));
                start = i + 1;
            }
        }
        parts.add(unescape(value.substring(start)));
        return parts;
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\r", "").replace("\n", "\\n");
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 'n' ? '\n' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static int indexOf(int field) {
        for (int i = 0; i < FIELDS.length; i++) {
            if (FIELDS[i] == field) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOfKey(String key) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equalsIgnoreCase(key)) {
                return i;
            }
        }
        return -1;
    }

    private void checkOpen() throws PIMException {
        if (closed) {
            throw new PIMException("List is closed");
        }
    }

    /** One contact of the phone book */
    static final class Entry implements Contact {
        private final PhoneBookFile list;
        private final Map<Integer, List<Object>> fields = new HashMap<Integer, List<Object>>();

        Entry(PhoneBookFile list) {
            this.list = list;
        }

        List<Object> values(int field) {
            List<Object> v = fields.get(field);
            return v == null ? new ArrayList<Object>() : v;
        }

        private void add(int field, Object value) {
            if (!list.isSupportedField(field)) {
                throw new IllegalArgumentException("Unsupported field: " + field);
            }
            List<Object> v = fields.get(field);
            if (v == null) {
                v = new ArrayList<Object>();
                fields.put(field, v);
            }
            v.add(value);
        }

        public void commit() throws PIMException {
            list.commit(this);
        }

        public void addString(int field, int attributes, String value) {
            if (field == Contact.NAME) {
                throw new IllegalArgumentException("NAME is a string array field");
            }
            add(field, value);
        }

        public void addStringArray(int field, int attributes, String[] value) {
            if (field != Contact.NAME) {
                throw new IllegalArgumentException("Not a string array field: " + field);
            }
            String[] copy = new String[NAME_SIZE];
            System.arraycopy(value, 0, copy, 0, Math.min(NAME_SIZE, value.length));
            add(field, copy);
        }

        public int countValues(int field) {
            return values(field).size();
        }

        public String getString(int field, int index) {
            return (String) values(field).get(index);
        }

        public String[] getStringArray(int field, int index) {
            return (String[]) values(field).get(index);
        }

        public PIMList getPIMList() {
            return list;
        }
    }
}

/*
 * A per-account key/value cache persisted in a "Property" table of the session's RecordStoreCache.
 * Each Record keeps the account id in offset, a value-kind tag in count and the raw bytes in data:
 * tag 1 for plain data, 2 for long values, 3 for int values, 4 for strings and 5 for blobs.
 * loadAccount fills the in-memory entries from storage, and the get methods then search only that
 * list. The put methods update the matching entry in both the list and the table, or insert a new
 * one, returning 0 on success and -1 on failure.
 */
package unnamed;

import java.util.Vector;

public class PropertyStore {
    /**
     * In-memory copy of the loaded rows; the get methods never go back to storage.
     */
    Vector entries;
    private static PropertyStore instance;
    /**
     * Field initialisers run before the constructor body, so the session must already exist the
     * first time getInstance is called, because defineSchema uses it at once.
     */
    private RecordStoreCache store = AppController.getInstance().getSession();

    private PropertyStore() {
        this.entries = new Vector();
        // The table layout is declared on first use of the singleton, before any insert or read.
        this.defineSchema();
    }

    public static PropertyStore getInstance() {
        if (instance == null) {
            instance = new PropertyStore();
        }
        return instance;
    }

    private void defineSchema() {
        this.store.defineSchema("Property", this.propertyNames(), this.propertyTypes());
    }

    private String[] propertyNames() {
        return new String[]{"accountId", "key", "value"};
    }

    private Object[] propertyTypes() {
        return new Object[]{new Short((short) 1024), new Short((short) 768), new Short((short) 4352)};
    }

    /**
     * The order matches propertyNames: offset goes to accountId, count to key and data to value.
     */
    private Object[] toValues(Record object) {
        return new Object[]{new Long(object.offset), new Integer(object.count), object.data};
    }

    /**
     * Updates the first entry with tag 1 and this account id, writing the new bytes through to the
     * table. If the update fails the old bytes are put back, so memory and storage keep matching.
     * With no match a new row is added. Because a match is updated rather than duplicated, these
     * methods keep one value per account and tag.
     */
    public int putData(byte[] arrby, long l2) {
        for (int i2 = 0; i2 < this.entries.size(); ++i2) {
            byte[] arrby2;
            Record record = (Record) this.entries.elementAt(i2);
            if (record.count != 1 || record.offset != l2) continue;
            arrby2 = record.data;
            record.data = arrby;
            if (this.updateRecord(record) == 1) {
                return 0;
            }
            record.data = arrby2;
            return -1;
        }
        Record record = new Record();
        record.offset = l2;
        record.count = 1;
        record.data = arrby;
        return this.addRecord(record);
    }

    public int putBlob(byte[] arrby, long l2) {
        for (int i2 = 0; i2 < this.entries.size(); ++i2) {
            byte[] arrby2;
            Record record = (Record) this.entries.elementAt(i2);
            if (record.count != 5 || record.offset != l2) continue;
            arrby2 = record.data;
            record.data = arrby;
            if (this.updateRecord(record) == 1) {
                return 0;
            }
            record.data = arrby2;
            return -1;
        }
        Record record = new Record();
        record.offset = l2;
        record.count = 5;
        record.data = arrby;
        return this.addRecord(record);
    }

    /**
     * Returns null when no tag-1 entry for this account is loaded, which includes every call made
     * before loadAccount.
     */
    public byte[] getData(long l2) {
        for (int i2 = 0; i2 < this.entries.size(); ++i2) {
            Record record = (Record) this.entries.elementAt(i2);
            if (record.count != 1 || record.offset != l2) continue;
            return record.data;
        }
        return null;
    }

    public byte[] getBlob(long l2) {
        for (int i2 = 0; i2 < this.entries.size(); ++i2) {
            Record record = (Record) this.entries.elementAt(i2);
            if (record.count != 5 || record.offset != l2) continue;
            return record.data;
        }
        return null;
    }

    /**
     * Returns the stored decimal text bytes, not a decoded number, so the caller must parse them.
     */
    public byte[] getLongValue(long l2) {
        for (int i2 = 0; i2 < this.entries.size(); ++i2) {
            Record record = (Record) this.entries.elementAt(i2);
            if (record.count != 2 || record.offset != l2) continue;
            return record.data;
        }
        return null;
    }

    public byte[] getIntValue(long l2) {
        for (int i2 = 0; i2 < this.entries.size(); ++i2) {
            Record record = (Record) this.entries.elementAt(i2);
            if (record.count != 3 || record.offset != l2) continue;
            return record.data;
        }
        return null;
    }

    public byte[] getStringValue(long l2) {
        for (int i2 = 0; i2 < this.entries.size(); ++i2) {
            Record record = (Record) this.entries.elementAt(i2);
            if (record.count != 4 || record.offset != l2) continue;
            return record.data;
        }
        return null;
    }

    /**
     * The value is stored as its decimal text, so 42 becomes the two bytes of "42".
     */
    public int putLongValue(long l2, long l3) {
        for (int i2 = 0; i2 < this.entries.size(); ++i2) {
            byte[] arrby;
            Record record = (Record) this.entries.elementAt(i2);
            if (record.count != 2 || record.offset != l2) continue;
            arrby = record.data;
            record.data = String.valueOf(l3).getBytes();
            if (this.updateRecord(record) == 1) {
                return 0;
            }
            record.data = arrby;
            return -1;
        }
        Record record = new Record();
        record.offset = l2;
        record.count = 2;
        record.data = String.valueOf(l3).getBytes();
        return this.addRecord(record);
    }

    /**
     * Takes a long like putLongValue and stores it the same way, as text; only the tag, 3,
     * differs.
     */
    public int putIntValue(long l2, long l3) {
        for (int i2 = 0; i2 < this.entries.size(); ++i2) {
            byte[] arrby;
            Record record = (Record) this.entries.elementAt(i2);
            if (record.count != 3 || record.offset != l2) continue;
            arrby = record.data;
            record.data = String.valueOf(l3).getBytes();
            if (this.updateRecord(record) == 1) {
                return 0;
            }
            record.data = arrby;
            return -1;
        }
        Record record = new Record();
        record.offset = l2;
        record.count = 3;
        record.data = String.valueOf(l3).getBytes();
        return this.addRecord(record);
    }

    public int putStringValue(long l2, String string) {
        for (int i2 = 0; i2 < this.entries.size(); ++i2) {
            byte[] arrby;
            Record record = (Record) this.entries.elementAt(i2);
            if (record.count != 4 || record.offset != l2) continue;
            arrby = record.data;
            record.data = string.getBytes();
            if (this.updateRecord(record) == 1) {
                return 0;
            }
            record.data = arrby;
            return -1;
        }
        Record record = new Record();
        record.offset = l2;
        record.count = 4;
        record.data = string.getBytes();
        return this.addRecord(record);
    }

    /**
     * The record joins entries only after the table insert succeeds, so a failed insert leaves
     * memory unchanged.
     */
    public int addRecord(Record paramRecord) {
        if (paramRecord == null) {
            return -1;
        }
        if (this.createRecord(paramRecord) == 1) {
            this.entries.addElement(paramRecord);
            return 0;
        }
        return -1;
    }

    private int createRecord(Record object) {
        if (object == null) {
            return -1;
        }
        String[] arrstring = this.propertyNames();
        Object[] arrobject = this.toValues((Record) object);
        long l2 = this.store.insertRecord("Property", arrstring, arrobject);
        if (l2 > 0) {
            // The insert returns the row id, which is kept through setTimestamp and used by later
            // updates to address the row.
            object.setTimestamp(l2);
            return 1;
        }
        return -1;
    }

    private int updateRecord(Record object) {
        if (object == null) {
            return -1;
        }
        String[] arrstring = this.propertyNames();
        Object[] arrobject = this.toValues((Record) object);
        // The store may return a different id from the one passed in, and that new id replaces the
        // old one so the next update still finds the row.
        long l2 = this.store.updateRecord("Property", object.getTimestamp(), arrstring, arrobject, true);
        if (l2 > 0) {
            if (l2 != object.getTimestamp()) {
                object.setTimestamp(l2);
            }
            return 1;
        }
        return -1;
    }

    /**
     * Rows are appended to entries only when the whole read succeeds. Entries already present are
     * kept, so loading the same account twice adds its rows again unless clear() runs first.
     */
    private int loadRecords(long l2) {
        int i2 = 0;
        Vector vector = new Vector();
        if (this.readRecords(l2, vector) != 1) return -1;
        do {
            if (i2 >= vector.size()) return 0;
            this.entries.addElement(vector.elementAt(i2));
            ++i2;
        } while (true);
    }

    private int readRecords(long paramLong, Vector paramVector) {
        RecordIterator localRecordIterator = this.store.openAllStores("Property");
        if (localRecordIterator == null) {
            return -1;
        }
        Object localObject;
        // Every row in the table is scanned and rows of other accounts are skipped. The iterator's
        // id is stored with each row for later updates.
        while (localRecordIterator.next()) {
            localObject = (Long) localRecordIterator.getValue("accountId");
            if (((Long) localObject).longValue() != paramLong) {
                continue;
            }
            Record localRecord = new Record();
            localRecord.setTimestamp(localRecordIterator.getId());
            localObject = localRecordIterator.getValue("accountId");
            if (localObject != null) {
                localRecord.offset = ((Long) localObject).longValue();
            }
            localObject = localRecordIterator.getValue("key");
            if (localObject != null) {
                localRecord.count = ((Integer) localObject).intValue();
            }
            localObject = localRecordIterator.getValue("value");
            if (localObject != null) {
                localRecord.data = ((byte[]) localObject);
            }
            paramVector.addElement(localRecord);
        }
        localRecordIterator.close();
        return 1;
    }

    public void loadAccount(long l2) {
        // The 0 or -1 result of loading is dropped; after a failed read the list stays as it was
        // and the caller gets no result.
        this.loadRecords(l2);
    }

    public void clear() {
        this.entries.removeAllElements();
    }
}

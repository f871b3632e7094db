/*
 * Walks the rows of RecordStore-backed tables and decodes each into named values. Each store keeps
 * its column names and types in record 2 and a flags record in record 3. The first two bytes of
 * record 3 give a big-endian row count, and the low bit of its byte n is set when record n holds a
 * live row, so rows start at record 4. One constructor scans every row of a vector of stores in
 * turn; the other reads a single row chosen by id from one store. Callers loop on next(), read
 * columns with getValue and getId, then call close.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class RecordIterator {
    private Vector records;
    private RecordStore store;
    private byte[] header;
    private int storeIndex = 0;
    private long storeBase;
    private int recordIndex;
    private String[] names;
    private short[] types;
    private Object[] values;
    private Object[] schema;

    public RecordIterator(Vector records2) {
        this.records = records2;
        this.storeIndex = 0;
        this.storeBase = -1;
        // Starting at 3 means the first next() begins at record 4, the first row after the header
        // records.
        this.recordIndex = 3;
    }

    public RecordIterator(RecordStore store2, long l2, byte[] header2) {
        this.storeIndex = 0;
        this.storeBase = l2;
        // The low 32 bits of the given id pick the one record this iterator will read.
        this.recordIndex = (int)l2;
        this.store = store2;
        this.header = header2;
    }

    /**
     * Every store in the vector is closed, and errors are ignored so one failed close does not
     * stop the rest.
     */
    public void close() {
        this.header = null;
        this.names = null;
        this.types = null;
        this.schema = null;
        this.values = null;
        RecordStore rs;
        int i2;
        if (this.records != null) {
            for (i2 = 0; i2 < this.records.size(); ++i2) {
                rs = (RecordStore) this.records.elementAt(i2);
                try {
                    rs.closeRecordStore();
                } catch (Exception closeException) {
                }
            }
        } else if (this.store != null) {
            try {
                this.store.closeRecordStore();
            } catch (Exception closeException) {
            }
        }
        this.records = null;
        this.store = null;
    }

    /**
     * Valid only after next() has returned true, since names and values are filled there. values
     * is read at the same position as names, and an unknown column gives null.
     */
    public Object getValue(String string) {
        for (int i2 = 0; i2 < this.names.length; ++i2) {
            if (!this.names[i2].equals(string)) continue;
            return this.values[i2];
        }
        return null;
    }

    private void loadRecord(byte[] arrby, int n) {
        // The schema array is built once and reused, so every row is decoded with the first
        // store's name and columns.
        if (this.schema == null) {
            this.schema = new Object[3];
            try {
                this.schema[0] = this.store.getName();
            } catch (Exception ex) {
            }
            this.schema[1] = this.names;
            this.schema[2] = this.types;
        }
        this.values = RecordStoreCache.deserializeRecord(this.schema, arrby);
    }

    private void readHeader() throws Exception {
        // Columns are read only once, so later stores in a vector are decoded with the first
        // store's layout.
        if (this.names != null) {
            return;
        }
        int i2 = 0;
        // Record 2 holds an int column count followed by one UTF name and one short type per
        // column.
        byte[] header = this.store.getRecord(2);
        ByteArrayInputStream bais = new ByteArrayInputStream(header);
        DataInputStream dis = new DataInputStream(bais);
        i2 = dis.readInt();
        this.names = new String[i2];
        this.types = new short[i2];
        for (int i = 0; i < i2; ++i) {
            this.names[i] = dis.readUTF();
            this.types[i] = dis.readShort();
        }
        bais.close();
        dis.close();
    }

    private boolean hasFlag(int n) {
        if (this.header != null) {
            return (this.header[n] & 1) != 0;
        }
        return false;
    }

    public boolean next() {
        int i2;
        // Each call re-reads the current store's name and flags record, then resumes from the
        // record after the last one returned.
        if (this.records == null || this.records.size() > this.storeIndex) {
            if (this.records != null) {
                try {
                    this.store = (RecordStore) this.records.elementAt(this.storeIndex);
                    // A store holding only its three header records has no rows and is skipped.
                    if (this.store.getNumRecords() <= 3) {
                        ++this.storeIndex;
                        return this.next();
                    }
                    String string = this.store.getName();
                    // The number after the last underscore in the store name moves to the upper 32
                    // bits: in a store named x_7, record 5 gives getId (7 << 32) | 5.
                    this.storeBase = (long) Long.parseLong(string.substring(string.lastIndexOf(95) + 1)) << 32;
                    this.readHeader();
                    this.header = this.store.getRecord(3);
                } catch (Exception ex) {
                    ++this.storeIndex;
                    this.header = null;
                    return this.next();
                }
                try {
                    // The flags' row count plus 4 is the exclusive limit for record ids: a count
                    // of 3 checks records 4, 5 and 6.
                    i2 = this.header[0] << 8 | this.header[1] & 255;
                    i2 += 4;
                    ++this.recordIndex;
                    while (this.recordIndex < i2) {
                        if (!this.hasFlag(this.recordIndex)) {
                            ++this.recordIndex;
                            continue;
                        }
                        this.loadRecord(this.store.getRecord(this.recordIndex), this.recordIndex);
                        return true;
                    }
                    // Past the last row of this store, move to the next store and start again at
                    // record 4.
                    ++this.storeIndex;
                    this.recordIndex = 3;
                    return this.next();
                } catch (Exception ex) {
                    // A record that fails to read is skipped by moving the index on and calling
                    // next() again.
                    ++this.recordIndex;
                    return this.next();
                }
            }
            if (this.store != null) {
                try {
                    if (this.header == null) {
                        return false;
                    }
                    i2 = this.header[0] << 8 | this.header[1] & 255;
                    // In single-row mode the id must fall between 4 and count + 3 and be flagged
                    // live.
                    if (this.recordIndex <= 3 || this.recordIndex > 3 + i2) {
                        return false;
                    }
                    if (!this.hasFlag(this.recordIndex)) {
                        return false;
                    }
                    this.readHeader();
                    this.loadRecord(this.store.getRecord(this.recordIndex), this.recordIndex);
                    // Dropping the store makes the next call return false, so this mode yields at
                    // most one row.
                    this.store = null;
                    return true;
                } catch (Exception ex) {
                    this.store = null;
                    return false;
                }
            }
        }
        // Once no rows remain, getId returns -1.
        this.storeBase = -1;
        this.recordIndex = -1;
        return false;
    }

    public long getId() {
        return this.storeBase | this.recordIndex;
    }
}

/*
 * Keeps an in-memory mirror of contact records held in two record stores, "Contact" and
 * "Contact163", and writes every change to the store before it touches memory. Each public write
 * calls a store method first, then calls releaseStore on success or reset on failure, and only
 * after success does it update the caches. Two caches share the loaded Attribute objects.
 * vectorsByType groups contacts by type in NameMatcher order, and index maps string keys (local
 * id, server id, lowercased name, email values, suffixed mobile names) to contacts. The instance
 * is a lazily built singleton, and its scratch buffers are shared by most methods, so calls must
 * not overlap.
 */
package unnamed;

import com.netease.rpmms.SettingsStore;
import java.util.Hashtable;
import java.util.Vector;

public class ContactCache
{
    /**
     * Set only by initAccountId from the property store. The load and add paths filter and stamp
     * records with SettingsStore.lastLoginId, not with this field.
     */
    long accountId;
    /**
     * Maps an Integer built from Attribute.type to a Vector of contacts of that type. insertSorted
     * keeps each Vector in NameMatcher.compare order.
     */
    Hashtable vectorsByType;
    /**
     * Holds keys "localId#<position>", "serverId#<start>" and "name#<lowercased name>", each
     * mapped to one Attribute. Raw email values and suffixed mobile names map to one Attribute, or
     * to a Vector when several contacts share the key.
     */
    Hashtable index;
    
    /**
     * Session taken from AppController. Every successful write here is followed by releaseStore on
     * the written store, and every failed one by reset.
     */
    private RecordStoreCache database;
    /**
     * The scratch buffer and scratch vectors below are reused by several methods. Each use clears
     * them before and after, so nothing may call into this class while another call is building in
     * them.
     */
    StringBuffer buffer;
    Vector scratchStrings;
    Vector scratchTypes;
    /**
     * Holds the positions contacts had before a batch write, so the positions can be restored if
     * the batch fails partway.
     */
    Vector localIds;
    Vector scratchBytes;
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ContactCache instance;
    
    /**
     * Both schemas are registered here, before any insert, update, delete or load can run against
     * them.
     */
    private ContactCache() {
        this.database = AppController.getInstance().getSession();
        this.vectorsByType = new Hashtable();
        this.index = new Hashtable();
        this.registerTables();
    }
    
    /**
     * Creation is not synchronized, so the first call must come from one thread before any other
     * thread uses the cache.
     */
    public static ContactCache getInstance() {
        if (ContactCache.instance == null) {
            ContactCache.instance = new ContactCache();
        }
        return ContactCache.instance;
    }
    
    private void registerTables() {
        this.database.defineSchema("Contact", this.contactColumns(), this.contactTypes());
        this.database.defineSchema("Contact163", this.contact163Columns(), this.contact163Types());
    }
    
    /**
     * Column order is a contract. buildValues, the literal array in insertContacts and
     * contactTypes all fill their arrays by the same positions, and saveRecord requires columns
     * and values to have equal length.
     */
    private String[] contactColumns() {
        final String[] array = new String[8];
        array[0] = "serverId";
        array[1] = "name";
        array[2] = "pinyin";
        array[3] = "mobiles";
        array[4] = "emails";
        array[5] = "hotspot";
        array[6] = "type";
        array[7] = "accountId";
        return array;
    }
    
    private String[] contact163Columns() {
        final String[] array = new String[5];
        array[0] = "name";
        array[1] = "pinyin";
        array[2] = "mobiles";
        array[3] = "emails";
        array[4] = "accountId";
        return array;
    }
    
    /**
     * One code per column, in the same order as contactColumns. The codes are handed to
     * defineSchema unchanged.
     */
    private Object[] contactTypes() {
        final Object[] array = new Object[8];
        array[0] = new Short((short)1024);
        array[1] = new Short((short)2048);
        array[2] = new Short((short)2048);
        array[3] = new Short((short)2048);
        array[4] = new Short((short)2048);
        array[5] = new Short((short)1024);
        array[6] = new Short((short)256);
        array[7] = new Short((short)1024);
        return array;
    }
    
    /**
     * One code per Contact163 column, in the same order as contact163Columns.
     */
    private Object[] contact163Types() {
        final Object[] array = new Object[5];
        array[0] = new Short((short)2048);
        array[1] = new Short((short)2048);
        array[2] = new Short((short)2048);
        array[3] = new Short((short)2048);
        array[4] = new Short((short)1024);
        return array;
    }
    
    /**
     * Maps fields to columns: start to serverId, getName to name, getValue to pinyin, end to
     * hotspot, type to type, and size to accountId. The two list columns are flattened through the
     * helpers below.
     */
    private Object[] buildValues(final Attribute attribute) {
        final Object[] array = new Object[8];
        array[0] = new Long(attribute.start);
        array[1] = attribute.getName();
        array[2] = attribute.getValue();
        array[3] = this.mobilesToString(attribute);
        array[4] = this.emailsToString(attribute);
        array[5] = new Long(attribute.end);
        array[6] = new Byte(attribute.type);
        array[7] = new Long(attribute.size);
        return array;
    }
    
    /**
     * Writes each name with its flag as "name#flag" and joins the pairs with "|". For example,
     * names ["a","b"] with flags [1,2] give "a#1|b#2", and no names give "". The j-th flag is
     * paired with the j-th name, so addFlagsTo must supply at least as many entries as addNamesTo.
     */
    private String mobilesToString(final Attribute attribute) {
        if (this.buffer == null) {
            this.buffer = new StringBuffer();
        }
        else {
            this.buffer.setLength(0);
        }
        if (this.scratchStrings == null) {
            this.scratchStrings = new Vector();
        }
        else {
            this.scratchStrings.removeAllElements();
        }
        if (this.scratchTypes == null) {
            this.scratchTypes = new Vector();
        }
        else {
            this.scratchTypes.removeAllElements();
        }
        attribute.addNamesTo(this.scratchStrings);
        attribute.addFlagsTo(this.scratchTypes);
        for (int i = 0; i < this.scratchStrings.size(); ++i) {
            this.buffer.append(this.scratchStrings.elementAt(i));
            this.buffer.append("#");
            this.buffer.append((byte)this.scratchTypes.elementAt(i));
            if (i != this.scratchStrings.size() - 1) {
                this.buffer.append("|");
            }
        }
        // The scratch buffer and vectors are emptied before returning, so emailsToString can run
        // straight after this call on clean state.
        final String string = this.buffer.toString();
        this.buffer.setLength(0);
        this.scratchStrings.removeAllElements();
        this.scratchTypes.removeAllElements();
        return string;
    }
    
    /**
     * Joins the contact's values with ",", so ["x","y"] becomes "x,y". loadContacts splits the
     * emails column on the same character.
     */
    private String emailsToString(final Attribute attribute) {
        if (this.buffer == null) {
            this.buffer = new StringBuffer();
        }
        else {
            this.buffer.setLength(0);
        }
        if (this.scratchStrings == null) {
            this.scratchStrings = new Vector();
        }
        else {
            this.scratchStrings.removeAllElements();
        }
        attribute.addValuesTo(this.scratchStrings);
        for (int i = 0; i < this.scratchStrings.size(); ++i) {
            this.buffer.append(this.scratchStrings.elementAt(i));
            if (i != this.scratchStrings.size() - 1) {
                this.buffer.append(",");
            }
        }
        final String string = this.buffer.toString();
        this.buffer.setLength(0);
        this.scratchStrings.removeAllElements();
        return string;
    }

    // ✅ 插入联系人
    public int insertContact(final long accountId, final Attribute attribute) {
        // Overwrites attribute.size with accountId before building the values, so the stored
        // accountId column always equals the argument. On success the attribute's position becomes
        // the new record id and the method returns 1. A null attribute returns -1 without touching
        // the store.
        if (attribute == null) {
            return -1;
        }
        
        attribute.size = accountId;
        final String[] columns = this.contactColumns();
        final Object[] values = this.buildValues(attribute);
        final long recordId = this.database.insertRecord("Contact", columns, values);
        
        // A positive id means the insert succeeded. Any other value is treated as failure and the
        // session is reset.
        if (recordId > 0L) {
            this.database.releaseStore("Contact");
            attribute.setPosition(recordId);
            return 1;
        }

        this.database.reset();
        return -1;
    }
    
    // ✅ 批量保存联系人, hotspot 列统一写入 groupId
    public int insertContacts(final Vector contacts,final long groupId) {
        // Each contact goes through saveRecord, which updates the record at the contact's current
        // position. Column hotspot is written as groupId instead of contact.end, and contact.end
        // itself is not changed here. Returns 1 when every record was written and -1 on the first
        // failure or a null vector.
        if (contacts == null) {
            return -1;
        }
        
        // Positions are saved before each write because saveRecord may move a contact to a new
        // record id.
        if (this.localIds == null) {
            this.localIds = new Vector();
        }
        else {
            this.localIds.removeAllElements();
        }
        
        final String[] columns = this.contactColumns();
        Object nameBuffer = null;
        
        for (int i = 0; i < contacts.size(); ++i) {
            final Attribute contact = (Attribute)contacts.elementAt(i);
            final long position = contact.getPosition();
            this.localIds.addElement(new Long(position));
            // Same order as contactColumns. Only position 5 differs from buildValues, carrying
            // groupId in place of contact.end.
            final Object[] values={new Long(contact.start),contact.getName(),contact.getValue(),
                    this.mobilesToString(contact),this.emailsToString(contact),new Long(groupId),
                    new Byte(contact.type),new Long(contact.size)};
            if (this.saveRecord(contact, columns,values) != -1) {
                nameBuffer = null;
            }
            else {
                // Contacts 0 to i-1 get back their pre-call positions. Contact i needs nothing,
                // because saveRecord changes a position only on success.
                this.database.reset();
                for (int j = 0; j < i; ++j) {
                    ((Attribute)contacts.elementAt(j)).setPosition(((Long)this.localIds.elementAt(j)).longValue());
                }
                this.localIds.removeAllElements();
                return -1;
            }
        }
        // The store is released once, after the whole batch, not after each record.
        this.database.releaseStore("Contact");
        return 1;
    }
    
    // ✅ 给指定账户插入所有联系人
    public int insertAllForAccount(final long accountId, final Vector contacts) {
        // Stamps each contact's size with accountId and inserts a new record for it. On the first
        // failed insert it resets and returns -1, while the contacts inserted before keep their
        // new positions. A null vector returns -1.
        if (contacts == null) {
            return -1;
        }
        
        final String[] columns = this.contactColumns();
        Object nameBuffer = null;
        
        for (int i = 0; i < contacts.size(); ++i) {
            final Attribute contact = (Attribute)contacts.elementAt(i);
            contact.size = accountId;
            final Object[] values = this.buildValues(contact);
            final long position = this.database.insertRecord("Contact", columns, values);
            if (position <= 0L) {
                this.database.reset();
                return -1;
            }
            
            contact.setPosition(position);
            // Pauses 10 ms before continuing on i = 0, 5, 10 and so on. Any exception from the
            // sleep is ignored.
            if (i % 5 == 0) {
                try {
                    Thread.sleep(10L);
                }
                catch (Exception ex) {}
                nameBuffer = null;
            }
            else {
                nameBuffer = null;
            }
        }
        this.database.releaseStore("Contact");
        nameBuffer = null;
        return 1;
    }
    
    // ✅ 批量删除联系人
    public int deleteContacts(final Vector contacts) {
        // Deletes the records at the contacts' current positions in a single call. A result of 0
        // from deleteRecords counts as success. An empty vector passes an empty id array.
        if (contacts == null) {
            return -1;
        }
        
        final long[] ids = new long[contacts.size()];
        for (int i = 0; i < ids.length; ++i) {
            ids[i] = ((Attribute)contacts.elementAt(i)).getPosition();
        }
        if (this.database.deleteRecords("Contact", ids) == 0L) {
            this.database.releaseStore("Contact");
            return 1;
        }
        this.database.reset();
        return -1;
    }
    
    // ✅ 加载联系人
    public int loadContacts(final long accountId, final Vector targetVector) {
        // Scans every Contact record, keeps those whose accountId column equals the argument, and
        // appends a new Attribute for each to targetVector without clearing it first. Returns 1
        // even when nothing matches, and -1 only for a null target or an iterator that could not
        // be opened.
        if (targetVector == null) {
            return -1;
        }
        final RecordIterator recordIterator = this.database.openAllStores("Contact");
        if (recordIterator == null) {
            return -1;
        }
        while (recordIterator.next()) {
            if (((Long)recordIterator.getValue("accountId")).longValue() == accountId) {
                final Attribute contact = new Attribute();
                // The record id becomes the position, so later updates and deletes address this
                // same record.
                contact.setPosition(recordIterator.getId());
                Object value = recordIterator.getValue("serverId");
                if (value != null) {
                    contact.start = (long)value;
                }
                value = recordIterator.getValue("name");
                if (value != null) {
                    contact.name = (String)value;
                }
                value = recordIterator.getValue("pinyin");
                if (value != null) {
                    contact.value = (String)value;
                }
                value = recordIterator.getValue("mobiles");
                if (value != null) {
                    // Reverses mobilesToString. For "a#1|b#2" it calls addName("a",1) and then
                    // addName("b",2), splitting each part at its first '#'.
                    final String[] parts = TextUtils.split((String)value, '|');
                    if (parts != null) {
                        for (int i = 0; i < parts.length; ++i) {
                            contact.addName(parts[i].substring(0, parts[i].indexOf("#")), Byte.parseByte(
                            parts[i].substring(parts[i].indexOf("#") + 1)));
                        }
                    }
                }
                value = recordIterator.getValue("emails");
                if (value != null) {
                    final String[] parts = TextUtils.split((String)value, ',');
                    if (parts != null) {
                        for (int i = 0; i < parts.length; ++i) {
                            contact.addValue(parts[i]);
                        }
                    }
                }
                // The hotspot column is read back into end, and end is the value that retainLowest
                // and findLowestId order by.
                value = recordIterator.getValue("hotspot");
                if (value != null) {
                    contact.end = (long)value;
                }
                value = recordIterator.getValue("type");
                if (value != null) {
                    contact.type = (byte)value;
                }
                value = recordIterator.getValue("accountId");
                if (value != null) {
                    contact.size = (long)value;
                }
                targetVector.addElement(contact);
            }
        }
        // Closed after the full scan. The early returns above happen before any iterator exists.
        recordIterator.close();
        return 1;
    }
    
    // ✅ 按 hotspot 从大到小插入到 target, 最多保留 limit 个
    public int retainLowest(final Vector source, final Vector target, final int limit) {
        // Keeps target in descending order of end and caps it at limit entries. Sources that are
        // null or have end <= 0 are skipped. For example, with target ends [9,5,2], limit 3 and a
        // new end of 7, mid=1 (5) gives max=0, mid=0 (9) gives min=1, so 7 is inserted at 1,
        // giving [9,7,5,2], and the trim leaves [9,7,5].
        if (source == null || target == null) {
            return -1;
        }
        for (int i = 0; i < source.size(); ++i) {
            final Attribute attribute = (Attribute)source.elementAt(i);
            if (attribute != null && attribute.end > 0L) {
                int min = 0;
                int max = target.size() - 1;
                int mid = 0;
                while (min <= max) {
                    mid = min + (max - min) / 2;
                    final Attribute attribute2 = (Attribute)target.elementAt(mid);
                    if (attribute.end == attribute2.end) {
                        break;
                    }
                    if (attribute.end < attribute2.end) {
                        min = mid + 1;
                    }
                    else {
                        max = mid - 1;
                    }
                }
                // The search ended without an equal end, so min is the insertion point that keeps
                // the descending order.
                if (min > max) {
                    // A value smaller than every kept entry is appended only while target still
                    // has room below limit.
                    if (min == target.size()) {
                        if (target.size() < limit) {
                            target.addElement(attribute);
                        }
                        final int size = target.size() - 1;
                    }
                    else {
                        target.insertElementAt(attribute, min);
                        int n = min;
                    }
                }
                else {
                    // An equal end is inserted at the matching index, ahead of the entry it
                    // matched.
                    final int n = mid;
                    target.insertElementAt(attribute, n);
                }
                // At most one element was added in this pass, so removing the last one (the
                // smallest end) restores the cap.
                if (target.size() > limit) {
                    target.removeElementAt(target.size() - 1);
                }
            }
        }
        return 1;
    }
    
    // ✅ 找hotspot最小的联系人
    public Attribute findLowestId(final Vector vector) {
        // Returns the contact with the smallest end, and on a tie the earlier one. An empty or
        // null vector, or a null first element, gives null.
        if (vector == null || vector.isEmpty()) {
            return null;
        }
        Attribute attribute = (Attribute)vector.firstElement();
        if (attribute == null) {
            return null;
        }
        for (int i = 1; i < vector.size(); ++i) {
            final Attribute low = (Attribute)vector.elementAt(i);
            if (low.end < attribute.end) {
                attribute = low;
            }
        }
        return attribute;
    }
    
    // ✅ 读取属性 (长整型)
    public long readPropertyLong(final long n) {
        // The value is stored as the bytes of its decimal text and decoded with the platform
        // default charset. An absent or unparseable value returns -1, so a stored -1 reads the
        // same as an absent one.
        final byte[] longValue = PropertyStore.getInstance().getLongValue(n);
        if (longValue == null) {
            return -1L;
        }
        final String s = new String(longValue);
        try {
            return Long.parseLong(s);
        }
        catch (Exception ex) {
            return -1L;
        }
    }
    
    // ✅写入属性
    public int writeProperty(final long n, final long n2) {
        // putLongValue returning 0 counts as success. This method returns 0 or -1, unlike the 1 or
        // -1 of the contact writes.
        if (PropertyStore.getInstance().putLongValue(n, n2) == 0) {
            this.database.releaseStore("Property");
            return 0;
        }
        this.database.reset();
        return -1;
    }
    
    /**
     * Writes the full Contact column set, including attribute.end as hotspot, through saveRecord.
     * Returns 1 on success and -1 otherwise.
     */
    private int persistContact(final Attribute attribute) {
        if (attribute == null) {
            return -1;
        }
        final String[] contactColumns = this.contactColumns();
        final Object[] values = this.buildValues(attribute);
        if (this.saveRecord(attribute, contactColumns, values) == 1) {
            return 1;
        }
        return -1;
    }
    
    /**
     * Rejects a null attribute, null or empty columns, and columns and values of unequal length.
     * updateRecord is called with true as its last argument, and a positive result is the record
     * id, which is adopted when it differs from the old position.
     */
    private int saveRecord(Attribute attribute, final String[] array, final Object[] array2) {
        if (attribute != null && array != null && array2 != null && array.length != 0 && array.length == array2.length) {
            final long updateRecord = this.database.updateRecord("Contact", attribute.getPosition(), array, array2, true);
            if (updateRecord > 0L) {
                if (updateRecord != attribute.getPosition()) {
                    attribute.setPosition(updateRecord);
                }
                return 1;
            }
            return -1;
        }
        return -1;
    }
    
    public int updateContact(final Attribute attribute) {
        // The position is read before the write so that, after reset on failure, the attribute is
        // left with the id it had on entry. A null attribute fails at this read.
        final long position = attribute.getPosition();
        if (this.persistContact(attribute) == 1) {
            this.database.releaseStore("Contact");
            return 1;
        }
        this.database.reset();
        attribute.setPosition(position);
        return -1;
    }
    
    public int updateContacts(final Vector vector) {
        // Follows the same pattern as insertContacts, but writes through persistContact so hotspot
        // carries each contact's own end. If contact i fails, contacts 0 to i-1 get their saved
        // positions back.
        if (vector == null) {
            return -1;
        }
        if (this.localIds == null) {
            this.localIds = new Vector();
        }
        else {
            this.localIds.removeAllElements();
        }
        for (int i = 0; i < vector.size(); ++i) {
            final Attribute attribute = (Attribute)vector.elementAt(i);
            this.localIds.addElement(new Long(attribute.getPosition()));
            if (this.persistContact(attribute) == -1) {
                this.database.reset();
                for (int j = 0; j < i; ++j) {
                    ((Attribute)vector.elementAt(j)).setPosition(((Long)this.localIds.elementAt(j)).longValue());
                }
                this.localIds.removeAllElements();
                return -1;
            }
        }
        this.database.releaseStore("Contact");
        return 1;
    }
    
    public int removeContacts(final Vector vector) {
        // Same behaviour and return values as deleteContacts: one deleteRecords call, with 0
        // counted as success.
        if (vector == null) {
            return -1;
        }
        final long[] array = new long[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            array[i] = ((Attribute)vector.elementAt(i)).getPosition();
        }
        if (this.database.deleteRecords("Contact", array) == 0L) {
            this.database.releaseStore("Contact");
            return 1;
        }
        this.database.reset();
        return -1;
    }
    
    // ✅ 删除单个联系人
    public int deleteContact(final Attribute obj) {
        // A positive result from deleteRecord counts as success. A null contact returns -1 without
        // touching the store.
        if (obj == null) {
            return -1;
        }
        if (this.database.deleteRecord("Contact", obj.getPosition()) > 0L) {
            this.database.releaseStore("Contact");
            return 1;
        }
        this.database.reset();
        return -1;
    }
    
    // ✅ 加载163联系人
    public int load163Contacts(final long accountId, final Vector target) {
        // Scans Contact163 in the same way loadContacts scans Contact. Every result is created
        // with (byte)8 and has its type set to 8, so indexing puts it in bucket 8, the bucket
        // clearContacts163 deletes. Appends to target without clearing it.
        if (target == null) {
            return -1;
        }
        final RecordIterator recordIterator = this.database.openAllStores("Contact163");
        if (recordIterator == null) {
            return -1;
        }
        while (recordIterator.next()) {
            if (((Long)recordIterator.getValue("accountId")).longValue() == accountId) {
                final Attribute contact = new Attribute((byte)8);
                contact.setPosition(recordIterator.getId());
                Object value = recordIterator.getValue("name");
                if (value != null) {
                    contact.name = (String)value;
                }
                value = recordIterator.getValue("pinyin");
                if (value != null) {
                    contact.value = (String)value;
                }
                value = recordIterator.getValue("mobiles");
                if (value != null) {
                    // This column is a plain comma list with no "#flag" parts, so every name is
                    // added with flag 0.
                    final String[] parts = TextUtils.split((String)value, ',');
                    if (parts != null) {
                        for (int i = 0; i < parts.length; ++i) {
                            contact.addName(parts[i], (byte)0);
                        }
                    }
                }
                if (recordIterator.getValue("emails") != null) {
                    final String[] parts = TextUtils.split((String)recordIterator.getValue("emails"), ',');
                    if (parts != null) {
                        for (int i = 0; i < parts.length; ++i) {
                            contact.addValue(parts[i]);
                        }
                    }
                }
                value = recordIterator.getValue("accountId");
                if (value != null) {
                    contact.size = (long)value;
                }
                contact.type = 8;
                target.addElement(contact);
            }
        }
        recordIterator.close();
        return 1;
    }
    
    public int save163Contacts(final long accountId, final Vector vector) {
        // For each contact, joins its names with "," and its values with "," (names ["a","b"]
        // become "a,b") and inserts a new Contact163 record stamped with accountId. On success
        // each contact's position becomes its new record id.
        if (vector == null) {
            return -1;
        }
        if (this.buffer == null) {
            this.buffer = new StringBuffer();
        }
        else {
            this.buffer.setLength(0);
        }
        if (this.scratchStrings == null) {
            this.scratchStrings = new Vector();
        }
        else {
            this.scratchStrings.removeAllElements();
        }
        for (int i = 0; i < vector.size(); ++i) {
            final Attribute attribute = (Attribute)vector.elementAt(i);
            attribute.addNamesTo(this.scratchStrings);
            for (int j = 0; j < this.scratchStrings.size(); ++j) {
                this.buffer.append(this.scratchStrings.elementAt(j));
                if (j != this.scratchStrings.size() - 1) {
                    this.buffer.append(",");
                }
            }
            // The names string is taken and the scratch state cleared before the values are
            // gathered, so the two joins never mix.
            final String string = this.buffer.toString();
            this.buffer.setLength(0);
            this.scratchStrings.removeAllElements();
            attribute.addValuesTo(this.scratchStrings);
            for (int k = 0; k < this.scratchStrings.size(); ++k) {
                this.buffer.append(this.scratchStrings.elementAt(k));
                if (k != this.scratchStrings.size() - 1) {
                    this.buffer.append(",");
                }
            }
            final String string2 = this.buffer.toString();
            this.buffer.setLength(0);
            this.scratchStrings.removeAllElements();
            final String[] columns = this.contact163Columns();
            final Object[] values = new Object[5];
            values[0] = attribute.name;
            values[1] = attribute.value;
            values[2] = string;
            values[3] = string2;
            values[4] = new Long(accountId);
            final long recordId = this.database.insertRecord("Contact163", columns, values);
            // A record id below 1 counts as failure. The session is reset, the scratch state is
            // cleared, and contacts 0 to i-1 have their positions set to 0, while contact i is
            // left as it was.
            if (recordId < 1L) {
                this.database.reset();
                this.buffer.setLength(0);
                this.scratchStrings.removeAllElements();
                for (int l = 0; l < i; ++l) {
                    ((Attribute)vector.elementAt(l)).setPosition(0L);
                }
                return -1;
            }
            attribute.setPosition(recordId);
        }
        this.database.releaseStore("Contact163");
        this.buffer.setLength(0);
        this.scratchStrings.removeAllElements();
        return 1;
    }
    
    public int delete163Contacts(final Vector vector) {
        // Same pattern as deleteContacts, but against Contact163.
        if (vector == null) {
            return -1;
        }
        final long[] array = new long[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            array[i] = ((Attribute)vector.elementAt(i)).getPosition();
        }
        if (this.database.deleteRecords("Contact163", array) == 0L) {
            this.database.releaseStore("Contact163");
            return 1;
        }
        this.database.reset();
        return -1;
    }
    
    /**
     * Empties both caches without touching the stored records or the Attribute objects.
     */
    public void clearCaches() {
        this.vectorsByType.clear();
        this.index.clear();
    }
    
    /**
     * Proceeds only when initAccountId returns 0. It then clears the caches and loads Contact and
     * then Contact163 records into one vector. Every loaded contact is put in its type bucket, but
     * only those with isFile or isDirectory get index keys. Returns 0 on success and -1 otherwise.
     * If either load fails, the caches are left empty.
     */
    public int synchronize() {
        if (this.initAccountId() == 0) {
            this.clearCaches(); // the login runs this twice (steps 5 and 8): reload, not add again
            final Vector vector = new Vector();
            if (this.loadContacts(SettingsStore.lastLoginId, vector) == 1 && this.load163Contacts(SettingsStore.lastLoginId, vector) == 1) {
                for (int i = 0; i < vector.size(); ++i) {
                    final Attribute attribute = (Attribute)vector.elementAt(i);
                    this.addToIndex(attribute);
                    if (attribute.isFile() || attribute.isDirectory()) {
                        this.indexContact(attribute);
                    }
                }
                return 0;
            }
            return -1;
        }
        else {
            return -1;
        }
    }
    
    /**
     * Reads the property keyed by SettingsStore.lastLoginId. When it is absent or unreadable,
     * writes 0 and uses 0. Returns -1 only when that write fails.
     */
    private int initAccountId() {
        final long propertyval=this.readPropertyLong(SettingsStore.lastLoginId);
        if (propertyval==-1L)
        {
            if(this.writeProperty(SettingsStore.lastLoginId, 0L)==0)
            {
                this.accountId=0L;
                return 0;
            }
            else
                return -1;
        }
        else
        {
            this.accountId=propertyval;
            return 0;
        }
    }
    
    // ✅ 添加到索引
    private int addToIndex(final Attribute attribute) {
        // The bucket for a type is created on the first contact of that type. Returns the index
        // where the contact was inserted.
        final Integer key = new Integer(attribute.type);
        if (!this.vectorsByType.containsKey(key)) {
            final Vector vector = new Vector();
            this.vectorsByType.put(key, vector);
            return this.insertSorted(vector, attribute);
        }
        return this.insertSorted((Vector)this.vectorsByType.get(key), attribute);
    }
    
    private void removeFromIndex(final Attribute obj) {
        // removeElement removes only the first equal entry. A missing bucket is a no-op.
        final Integer key = new Integer(obj.type);
        if (this.vectorsByType.containsKey(key)) {
            ((Vector)this.vectorsByType.get(key)).removeElement(obj);
        }
    }
    
    // ✅ 插入到合适的位置
    private int insertSorted(final Vector vector, final Attribute attribute) {
        // Binary search that calls NameMatcher.compare(new, existing). A negative result moves the
        // search after the probed element, and a positive one moves it before. With 4 elements,
        // mid=1: a negative result sets min=2, then mid=2; a positive result there sets max=1, so
        // the contact is inserted at 2. An exact match inserts ahead of the matched element.
        // Returns the insertion index.
        int min = 0;
        int max = vector.size() - 1;
        int mid2 = 0;
        while (min <= max) {
            final int mid = min + (max - min) / 2;
            mid2 = mid;
            final Attribute attribute2 = (Attribute)vector.elementAt(mid);
            final int intValue = NameMatcher.compare(attribute.getName(), attribute.getValue(),attribute2.getName(), attribute2.getValue());
            if (intValue == 0) {
                break;
            }
            if (intValue < 0) {
                min = mid + 1;
            }
            else {
                max = mid - 1;
            }
        }
        if (min > max) {
            if (min == vector.size()) {
                vector.addElement(attribute);
                mid2 = vector.size() - 1;
            }
            else {
                vector.insertElementAt(attribute, min);
                mid2 = min;
            }
        }
        else {
            vector.insertElementAt(attribute, mid2);
        }
        return mid2;
    }
    
    /**
     * The serverId key is written only when start >= 0, and the localId key always. Both overwrite
     * whatever contact held the same key.
     */
    private void putKeys(final Attribute attribute) {
        if (attribute.start > -1L) {
            final Hashtable index = this.index;
            final StringBuffer append = new StringBuffer().append("serverId#");
            long start = attribute.start;
            index.put(append.append(start).toString(), attribute);
        }
        final Hashtable index2 = this.index;
        final StringBuffer append2 = new StringBuffer().append("localId#");
        long start = attribute.getPosition();
        index2.put(append2.append(start).toString(), attribute);
    }
    
    private void indexContact(final Attribute attribute)
    {
        //给索引表添加条目,索引为邮件,主键,名称
        this.indexEmails(attribute);
        this.putKeys(attribute);
        // The name key is the lowercased but untrimmed name. A later contact with the same
        // lowercased name replaces this one under the key.
        this.index.put(new StringBuffer().append("name#").append(attribute.getName().toLowerCase()).toString(), attribute);
    }
    
    /**
     * Registers each of the contact's values, and each name that ContactUtil.isMobileNumber
     * accepts (with the fixed suffix appended), as raw keys. A key held by one contact maps to
     * that Attribute. A shared key maps to a Vector.
     */
    private void indexEmails(final Attribute attribute)
    {
        if (this.scratchStrings == null) {
            this.scratchStrings = new Vector();
        }
        else {
            this.scratchStrings.removeAllElements();
        }
        attribute.addValuesTo(this.scratchStrings);
        for (int i = 0; i < this.scratchStrings.size(); ++i) {
            final String key = (String)this.scratchStrings.elementAt(i);
            boolean b = false;
            if (!this.index.containsKey(key)) {
                this.index.put(key, attribute);
            }
            else {
                final Object value = this.index.get(key);
                // The second holder turns the entry into a two-element Vector. When the existing
                // holder isDirectory and the new one isFile, the new one goes first, so getByKey
                // returns it.
                if (value instanceof Attribute) {
                    final Vector<Attribute> vector = new Vector<Attribute>();
                    if (((Attribute)value).isDirectory() && attribute.isFile()) {
                        vector.addElement(attribute);
                        vector.addElement((Attribute)value);
                    }
                    else {
                        vector.addElement((Attribute)value);
                        vector.addElement(attribute);
                    }
                    this.index.put(key, vector);
                }
                else {
                    // With three or more holders, the new contact replaces the first isDirectory
                    // entry in place, which then drops out of this key. Otherwise the new contact
                    // is appended.
                    final Vector<Attribute> vector2 = (Vector<Attribute>)this.index.get(key);
                    for (int j = 0; j < vector2.size(); ++j) {
                        if (vector2.elementAt(j).isDirectory()) {
                            vector2.setElementAt(attribute, j);
                            b = true;
                            break;
                        }
                    }
                    if (!b) {
                        vector2.addElement(attribute);
                    }
                }
            }
        }
        this.scratchStrings.removeAllElements();
        attribute.addNamesTo(this.scratchStrings);
        for (int k = 0; k < this.scratchStrings.size(); ++k) {
            final String str = (String)this.scratchStrings.elementAt(k);
            // The same single, two-holder and many-holder rules as above apply to the suffixed
            // mobile key.
            if (ContactUtil.isMobileNumber(str)) {
                final String string = str + "@163.com";
                boolean b2 = false;
                if (!this.index.containsKey(string)) {
                    this.index.put(string, attribute);
                }
                else {
                    final Object value2 = this.index.get(string);
                    if (value2 instanceof Attribute) {
                        final Vector<Attribute> vector3 = new Vector<Attribute>();
                        if (((Attribute)value2).isDirectory() && attribute.isFile()) {
                            vector3.addElement(attribute);
                            vector3.addElement((Attribute)value2);
                        }
                        else {
                            vector3.addElement((Attribute)value2);
                            vector3.addElement(attribute);
                        }
                        this.index.put(string, vector3);
                    }
                    else {
                        final Vector<Attribute> vector4 = (Vector<Attribute>)this.index.get(string);
                        for (int l = 0; l < vector4.size(); ++l) {
                            if (vector4.elementAt(l).isDirectory()) {
                                vector4.setElementAt(attribute, l);
                                b2 = true;
                                break;
                            }
                        }
                        if (!b2) {
                            vector4.addElement(attribute);
                        }
                    }
                }
            }
        }
        this.scratchStrings.removeAllElements();
    }
    
    /**
     * Undoes indexEmails. A key that maps to a single Attribute is removed whichever contact it
     * holds. In a Vector, this contact is removed and a Vector left with one entry collapses back
     * to that entry. The name key is removed at the end.
     */
    private void unindexEmails(final Attribute attribute) {
        if (this.scratchStrings == null) {
            this.scratchStrings = new Vector();
        }
        else {
            this.scratchStrings.removeAllElements();
        }
        attribute.addValuesTo(this.scratchStrings);
        for (int i = 0; i < this.scratchStrings.size(); ++i) {
            final String s = (String)this.scratchStrings.elementAt(i);
            final Object value = this.index.get(s);
            if (value == null) {
                continue;
            }
            if (value instanceof Attribute) {
                this.index.remove(s);
            }
            else {
                final Vector vector = (Vector)value;
                vector.removeElement(attribute);
                // The collapse matters because getByKey returns null for a one-element Vector.
                if (vector.size() != 1) {
                    continue;
                }
                this.index.put(s, vector.elementAt(0));
            }
        }
        this.scratchStrings.removeAllElements();
        attribute.addNamesTo(this.scratchStrings);
        for (int j = 0; j < this.scratchStrings.size(); ++j) {
            final String s2 = (String)this.scratchStrings.elementAt(j);
            if (ContactUtil.isMobileNumber(s2)) {
                final String string = s2 + "@163.com";
                final Object value2 = this.index.get(string);
                if (value2 == null) {
                    continue;
                }
                if (value2 instanceof Attribute) {
                    this.index.remove(string);
                }
                else {
                    final Vector vector2 = (Vector)value2;
                    vector2.removeElement(attribute);
                    if (vector2.size() != 1) {
                        continue;
                    }
                    this.index.put(string, vector2.elementAt(0));
                }
            }
        }
        this.scratchStrings.removeAllElements();
        this.index.remove(new StringBuffer().append("name#").append(attribute.getName().toLowerCase()).toString());
    }
    
    /**
     * The serverId key is removed only when start > 0, and the localId key always. Both keys are
     * built from the current fields, so this must run before those fields change, as
     * replaceIndexed does.
     */
    private void unindexKeys(final Attribute attribute) {
        if (attribute.start > 0L) {
            final Hashtable index = this.index;
            final StringBuffer append = new StringBuffer().append("serverId#");
            long start = attribute.start;
            index.remove(append.append(start).toString());
        }
        final Hashtable index2 = this.index;
        final StringBuffer append2 = new StringBuffer().append("localId#");
        long start = attribute.getPosition();
        index2.remove(append2.append(start).toString());
    }
    
    private void unindexContact(final Attribute attribute) {
        this.unindexEmails(attribute);
        this.unindexKeys(attribute);
    }
    
    /**
     * Inserts under SettingsStore.lastLoginId, then adds the contact to its bucket and its index
     * keys. Returns null on failure, including for a null attribute.
     */
    public Attribute addContact(final Attribute attribute)
    {
        final int insertContact = this.insertContact(SettingsStore.lastLoginId,attribute);
        if(insertContact==1)
        {
            this.addToIndex(attribute);
            this.indexContact(attribute);
            return attribute;
        }
        else if(insertContact==-1)
            return null;
        else
            return null;
    }
    
    /**
     * Adds the contacts to the caches only after every insert succeeds. On failure nothing is
     * cached, though records inserted before the failure remain stored with positions set.
     */
    public int addContacts(final Vector vector) {
        if (this.insertAllForAccount(SettingsStore.lastLoginId, vector) == 1) {
            for (int i = 0; i < vector.size(); ++i) {
                final Attribute attribute = (Attribute)vector.elementAt(i);
                this.addToIndex(attribute);
                this.indexContact(attribute);
            }
            return 0;
        }
        return -1;
    }
    
    /**
     * Contacts saved here are only put in bucket 8 and get no index keys, so lookups by key, local
     * id or name do not find them.
     */
    public int add163Contacts(final Vector vector) {
        final int save163Contacts = this.save163Contacts(SettingsStore.lastLoginId, vector);
        if (save163Contacts == 1) {
            for (int i = 0; i < vector.size(); ++i) {
                this.addToIndex((Attribute)vector.elementAt(i));
            }
            return 0;
        }
        if (save163Contacts == -1) {
            return -1;
        }
        return -1;
    }
    
    /**
     * Deletes the stored records of every contact in bucket 8 and then drops the bucket. Index
     * keys are left unchanged. A missing bucket returns 0 without touching the store.
     */
    public int clearContacts163() {
        final Integer key = new Integer(8);
        if (this.vectorsByType.containsKey(key)) {
            if (this.delete163Contacts((Vector)this.vectorsByType.get(key)) == 1) {
                this.vectorsByType.remove(key);
                return 0;
            }
            return -1;
        }
        else {
            return 0;
        }
    }
    
    /**
     * An unknown id yields null, which deleteContact rejects with -1, so nothing is removed.
     */
    public int deleteContactByLocalId(final long n) {
        final Attribute attribute = (Attribute)this.index.get(new StringBuffer().append("localId#").append(n).toString());
        final int deleteContact = this.deleteContact(attribute);
        if (deleteContact == 1) {
            this.removeContact(attribute);
            return 0;
        }
        if (deleteContact == -1) {
            return -1;
        }
        return -1;
    }
    
    /**
     * Removes the contact from its bucket and then from every index key.
     */
    private void removeContact(final Attribute attribute) {
        this.removeFromIndex(attribute);
        this.unindexContact(attribute);
    }
    
    /**
     * Deletes by the positions of the passed objects, then removes the cached instances found
     * under their localId keys, which may be different objects from those passed.
     */
    public int removeContactsById(final Vector vector) {
        if (this.deleteContacts(vector) == 1) {
            for (int i = 0; i < vector.size(); ++i) {
                this.removeContact((Attribute)this.index.get(new StringBuffer().
                append("localId#").append(((Attribute)vector.elementAt(i)).getPosition()).toString()));
            }
            return 0;
        }
        return -1;
    }
    
    /**
     * Resolves each id to its cached contact and rewrites the hotspot column to end through
     * insertContacts. The in-memory end is set only after the whole store write succeeds. Bucket
     * order is unchanged because it depends on names, not end.
     */
    public int moveToGroup(final long[] array, final long end) {
        final Vector vector = new Vector();
        for (int i = 0; i < array.length; ++i) {
            vector.addElement(this.getByLocalId(array[i]));
        }
        final int result = this.insertContacts(vector, end);
        if (result == 1) {
            for (int j = 0; j < vector.size(); ++j) {
                ((Attribute)vector.elementAt(j)).end = end;
            }
            return 0;
        }
        if (result == -1) {
            return -1;
        }
        return -1;
    }

    /**
     * Selects the type-1 contacts with start > 0 and deletes them from the store. Only after that
     * does it drop them from the bucket and from the index keys. Returns 0 or -1.
     */
    public int deleteSyncedContacts() {
        Vector array = new Vector();
        Integer key = new Integer(1);
        if (this.vectorsByType.containsKey(key)) {
            Vector contacts = (Vector)this.vectorsByType.get(key);
            for (int i = 0; i < contacts.size(); ++i) {
                Attribute contact = (Attribute)contacts.elementAt(i);
                if (contact.start > 0L) {
                    array.addElement(contact);
                }
            }
        }
        if (this.removeContacts(array) == 1) {
            if (this.vectorsByType.containsKey(key)) {
                Vector contacts = (Vector)this.vectorsByType.get(key);
                int size = contacts.size();
                if (size > 0) {
                    // Walking backwards means removing an element never shifts the ones still to
                    // be visited.
                    for (int i = size - 1; i >= 0; i--) {
                        Attribute contact = (Attribute)contacts.elementAt(i);
                        if (contact.start > 0L) {
                            this.unindexContact(contact);
                            contacts.removeElement(contact);
                        }
                    }
                }
            }
            return 0;
        }
        return -1;
    }

    /**
     * The cached instance is looked up before the update because the update may give obj a new
     * position. On success obj's data is copied into that cached instance.
     */
    public int replaceContact(final Attribute obj) {
        final Attribute contact = this.getByLocalId(obj.getPosition());
        final int updateContact = this.updateContact(obj);
        if (updateContact == 1) {
            this.replaceIndexed(contact, obj);
            return 0;
        }
        if (updateContact == -1) {
            return -1;
        }
        return -1;
    }
    
    /**
     * Unindexes the target under its old fields, copies obj2's fields and lists into it, and
     * indexes it again, so every holder of the cached object sees the new data. This order is
     * required because the keys are built from the fields.
     */
    private void replaceIndexed(final Attribute obj, final Attribute obj2) {
        this.removeFromIndex(obj);
        this.unindexContact(obj);
        obj.setPosition(obj2.getPosition());
        obj.size = obj2.size;
        obj.setNameAndValue(obj2.getName(), obj2.getValue());
        obj.start = obj2.start;
        obj.end = obj2.end;
        obj.type = obj2.type;
        if (this.scratchStrings == null) {
            this.scratchStrings = new Vector();
        }
        else {
            this.scratchStrings.removeAllElements();
        }
        obj2.addValuesTo(this.scratchStrings);
        // The value and name lists are replaced, not merged.
        obj.clearValues();
        for (int i = 0; i < this.scratchStrings.size(); ++i) {
            obj.addValue((String)this.scratchStrings.elementAt(i));
        }
        this.scratchStrings.removeAllElements();
        if (this.scratchBytes == null) {
            this.scratchBytes = new Vector();
        }
        else {
            this.scratchBytes.removeAllElements();
        }
        // Names and flags are read as parallel lists, and the j-th flag goes with the j-th name.
        obj2.addNamesTo(this.scratchStrings);
        obj2.addFlagsTo(this.scratchBytes);
        obj.clearNames();
        for (int j = 0; j < this.scratchStrings.size(); ++j) {
            obj.addName((String)this.scratchStrings.elementAt(j), (byte)this.scratchBytes.elementAt(j));
        }
        this.scratchStrings.removeAllElements();
        this.scratchBytes.removeAllElements();
        this.addToIndex(obj);
        this.indexContact(obj);
    }
    
    /**
     * Captures the cached instances before the batch update can change positions, then refreshes
     * each one from its counterpart at the same index.
     */
    public int replaceContacts(final Vector vector) {
        final Vector vector2 = new Vector();
        for (int i = 0; i < vector.size(); ++i) {
            vector2.addElement(this.getByLocalId(((Attribute)vector.elementAt(i)).getPosition()));
        }
        if (this.updateContacts(vector) == 1) {
            for (int j = 0; j < vector.size(); ++j) {
                final Attribute attribute = (Attribute)vector.elementAt(j);
                this.replaceIndexed((Attribute)vector2.elementAt(j), attribute);
            }
            return 0;
        }
        return -1;
    }
    
    /**
     * Returns -1 for a missing bucket, otherwise the contact's index in the bucket as given by
     * Vector.indexOf.
     */
    public int indexOfContact(final int n, final Attribute attribute) {
        final Integer key = new Integer(n);
        if (!this.vectorsByType.containsKey(key)) {
            return -1;
        }
        return ((Vector)this.vectorsByType.get(key)).indexOf(attribute);
    }
    
    /**
     * Appends the bucket's references to vector in bucket order. Returns 0 whether or not the
     * bucket exists.
     */
    public int collectByType(final int n, final Vector vector) {
        final Integer key = new Integer(n);
        if (!this.vectorsByType.containsKey(key)) {
            return 0;
        }
        final Vector vector2 = (Vector)this.vectorsByType.get(key);
        for (int i = 0; i < vector2.size(); ++i) {
            vector.addElement(vector2.elementAt(i));
        }
        return 0;
    }

    public int countByType(final int n) {
        final Integer key = new Integer(n);
        if (!this.vectorsByType.containsKey(key)) {
            return 0;
        }
        return ((Vector)this.vectorsByType.get(key)).size();
    }

    /**
     * Lowercases and trims the query. A contact matches when NameMatcher.matches accepts its name
     * and value, or else when any of its names starts with the query, compared case-sensitively on
     * the name side. Each contact is added at most once. Returns -1 for a null result vector or a
     * missing bucket.
     */
    public int searchByName(final int n, final String s, final Vector vector) {
        final Integer key = new Integer(n);
        if (vector == null || !this.vectorsByType.containsKey(key)) {
            return -1;
        }
        final Vector vector2 = (Vector)this.vectorsByType.get(key);
        final Vector<Object> vector3 = new Vector<Object>();
        if (vector2 != null) {
            final String lowerCase = s.toLowerCase().trim();
            for (int i = 0; i < vector2.size(); ++i) {
                final Attribute attribute = (Attribute)vector2.elementAt(i);
                if (NameMatcher.matches(lowerCase, attribute.getName(), attribute.getValue())) {
                    vector.addElement(attribute);
                }
                else {
                    vector3.removeAllElements();
                    attribute.addNamesTo(vector3);
                    String str = null;
                    if (vector3 == null || vector3.size() <= 0) {
                        continue;
                    }
                    for (int j = 0; j < vector3.size(); ++j) {
                        str = (String)vector3.elementAt(j);
                        if (str.startsWith(lowerCase)) {
                            vector.addElement(attribute);
                            break;
                        }
                        str = null;
                    }
                }
            }
            return 0;
        }
        return -1;
    }

    /**
     * Merges the type-2 and then type-1 buckets and lets retainLowest keep up to 20 contacts with
     * positive end, largest end first. array must be empty or already in descending order of end.
     */
    public int collectByPriority(final Vector array)
    {
        final int cMaxContacts=20;
        final Vector contacts=new Vector();
        Integer key=new Integer(2);
        if(this.vectorsByType.containsKey(key))
        {
            final Vector groups=(Vector)this.vectorsByType.get(key);
            for(int i=0;i<groups.size();i++)
            {
                contacts.addElement(groups.elementAt(i));
            }
        }
        key=new Integer(1);
        if(this.vectorsByType.containsKey(key))
        {
            final Vector contactsOfType1=(Vector)this.vectorsByType.get(key);
            for(int i=0;i<contactsOfType1.size();i++)
            {
                contacts.addElement(contactsOfType1.elementAt(i));
            }
        }
        return this.retainLowest(contacts,array,cMaxContacts);
    }
    
    public Attribute getByLocalId(final long n) {
        if (this.index.containsKey(new StringBuffer().append("localId#").append(n).toString())) {
            return (Attribute)this.index.get(new StringBuffer().append("localId#").append(n).toString());
        }
        return null;
    }
    
    /**
     * Trims and lowercases the query. Keys are stored lowercased but untrimmed.
     */
    public Attribute getByName(final String str) {
        final String lowerCase = str.trim().toLowerCase();
        if (this.index.containsKey(new StringBuffer().append("name#").append(lowerCase).toString())) {
            return (Attribute)this.index.get(new StringBuffer().append("name#").append(lowerCase).toString());
        }
        return null;
    }
    
    /**
     * A Vector of two or more returns its first entry, which indexEmails places so that an isFile
     * contact comes before an isDirectory one. A one-element Vector returns null.
     */
    public Attribute getByKey(final String s) {
        final Object value = this.index.get(s);
        if (value == null) {
            return null;
        }
        if (value instanceof Attribute) {
            return (Attribute)value;
        }
        if (value instanceof Vector) {
            final Vector vector = (Vector)value;
            if (vector.size() >= 2) {
                return (Attribute)vector.elementAt(0);
            }
            return null;
        }
        else {
            return null;
        }
    }
    
    /**
     * Returns true when the bucket count plus i exceeds the cap for type n, and false otherwise.
     * With type 2 and 95 stored, i=5 gives 100 <= 100, so false, and i=6 gives true. Any type
     * without a case has cap 0.
     */
    public boolean hasRoom(final int i, final int n) {
        int n2 = 0;
        int n3 = 0;
        final Integer key = new Integer(n);
        if (this.vectorsByType.containsKey(key)) {
            n2 = ((Vector)this.vectorsByType.get(key)).size();
            final int n4 = 0;
        }
        switch (n) {
            case 1: {
                n3 = MessageManager.maxMessages;
                break;
            }
            case 2: {
                n3 = 100;
                break;
            }
            case 8: {
                n3 = MessageManager.maxBatchSize;
                break;
            }
        }
        if (n2 + i <= n3) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns the position of the type-2 contact with the smallest end. Returns -1 when there is
     * no such bucket or its first element is null.
     */
    public long getFirstLocalId() {
        final Integer key = new Integer(2);
        if (this.vectorsByType.containsKey(key)) {
            final Attribute lowestId = this.findLowestId((Vector)this.vectorsByType.get(key));
            if (lowestId != null) {
                return lowestId.getPosition();
            }
            return -1L;
        }
        return -1L;
    }
}

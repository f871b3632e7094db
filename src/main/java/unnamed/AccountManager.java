/*
 * Keeps the rows of the "Account" table in the session's record store in step with an in-memory
 * Vector of MailItem objects, and answers lookups from that Vector alone. The single instance
 * defines the schema when it is first created, but it loads nothing until reload() reads every row
 * through loadAccounts. Each insert or update writes to the store first. It adds to the Vector or
 * copies new values into a MailItem only after the writes succeed, and the add and update paths
 * then call releaseStore, or reset on failure. IntMap updates pass through two parallel switches,
 * collectFields for columns and applyFields for fields, and these must use the same key numbers.
 */
package unnamed;

import com.netease.rpmms.SettingsStore;
import java.util.Enumeration;
import java.util.Vector;

public class AccountManager
{
    /**
     * In-memory copy of the Account rows, one MailItem per row; lookups scan it linearly and most
     * return the first match.
     */
    Vector accounts;
    /**
     * Session store taken from AppController; every read and write of the Account table goes
     * through it.
     */
    private RecordStoreCache database;
    private static AccountManager instance = null;

    /**
     * Private, so getInstance is the only way in; defines the table but leaves accounts empty
     * until reload() is called.
     */
    private AccountManager()
    {
        database = AppController.getInstance().getSession();
        accounts = new Vector();
        createTable();
    }

    /**
     * Creates the instance lazily on the first call, so AppController's session must already exist
     * by then; later calls return the same object.
     */
    public static AccountManager getInstance()
    {
        if (instance == null)
            instance = new AccountManager();
        return instance;
    }

    private void createTable()
    {
        // Column names and type codes are matched by position, so the two arrays below must keep
        // the same length and order.
        database.defineSchema("Account", columnNames(), columnTypes());
    }

    private String[] columnNames()
    {
        String columns[] = {
                "name", "password", "bindedEmail", "mobileNumber", "state", "userSignUserName", "userEmailSign",
                "mailReceiveNum", "boxName", "pop3Address", "pop3Port", "belongAccountId", "pullMailPeriod", "status",
                "secondState"
        };
        return columns;
    }

    private Object[] columnTypes()
    {
        // Each code lines up by index with columnNames and follows the value kind toValues
        // supplies for that column, e.g. 512 for every Short column, 768 for the two Integer
        // columns and 1024 for the one Long.
        Short types[] = {
                new Short((short)0x800), new Short((short)0x800), new Short((short)0x800), new Short((short)0x800), new Short((short)512), new Short((short)0x800), new Short((short)0x800), new Short((short)768), new Short((short)0x800), new Short((short)0x800), new Short((short)768), new Short((short)1024), new Short((short)512), new Short((short)512),
                new Short((short)512)
        };
        return types;
    }

    private Object[] toValues(MailItem account)
    {
        // Order must match columnNames: address goes to "password", fullName to "bindedEmail",
        // mailId to "mobileNumber", timestamp to "belongAccountId", priority to "pullMailPeriod"
        // and state to "status"; loadAccounts reads them back with the same pairing.
        Object obj[] = {
                account.accountName, account.address, account.fullName, account.mailId, new Short(account.flags), account.sortKey, account.ownerName, new Integer(account.pageSize), account.displayName, account.emailAddress, new Integer(account.messageCount), new Long(account.timestamp),
                new Short(account.priority), new Short(account.state), new Short(account.storageFlags)
        };
        return obj;
    }

    /**
     * Considers only accounts whose timestamp is 0 and compares fullName exactly, case included;
     * returns the first match or null.
     */
    public MailItem findByBindedEmail(String email)
    {
        for (int i = 0; i < accounts.size(); i++)
        {
            MailItem account = (MailItem)accounts.elementAt(i);
            if (account.timestamp == 0L && account.fullName != null && account.fullName.equals(email))
                return account;
        }

        return null;
    }


    public MailItem findByAddress(String address, String email)
    {
        for (int i = 0; i < accounts.size(); i++)
        {
            MailItem account = (MailItem)accounts.elementAt(i);
            if (account.timestamp == 0L && account.address != null && account.address.equals(email) && account.isRead() && (
                    ContactUtil.isMobileNumber(address) && account.mailId != null && account.mailId.equals(address) || ContactUtil.isEmailAddress(address) && account.fullName != null && account.fullName.equals(address)))
                return account;
        }

        return null;
    }

    /**
     * Returns 0 on success and -1 on failure; the account joins the Vector only after the insert
     * has succeeded and releaseStore has been called.
     */
    public int addAccount(MailItem account)
    {
        if (insertRecord(account) == 1)
        {
            database.releaseStore("Account");
            accounts.addElement(account);
            return 0;
        } else
        {
            database.reset();
            return -1;
        }
    }


    /**
     * Null, or a delete that returns 0 or less, gives -1 and leaves the Vector unchanged; unlike
     * the add and update paths, this path calls neither releaseStore nor reset.
     */
    public int removeAccount(MailItem account)
    {
        if (account == null)
            return -1;
        long result = database.deleteRecord("Account", account.getKey());
        if (result > 0L)
        {
            accounts.removeElement(account);
            return 0;
        } else
        {
            return -1;
        }
    }

    /**
     * Sets four flags on the account before it is written. After the insert, markStateByMobile
     * flags every account already held with the same mailId; the new account is not yet in the
     * Vector, so it is not touched. A null mailId makes that step fail, and the whole add returns
     * -1 after reset.
     */
    public int addAccountChecked(MailItem account)
    {
        account.setLocked(true);
        account.setDraft(true);
        account.setSecret(true);
        account.setFlagged(true);
        if (insertRecord(account) == 1)
            if (markStateByMobile(account.mailId) == 1)
            {
                database.releaseStore("Account");
                accounts.addElement(account);
                return 0;
            } else
            {
                database.reset();
                return -1;
            }
        // Reached only when the insert itself failed.
        database.reset();
        return -1;
    }

    /**
     * Scans the whole list without breaking, so if two entries shared a key the last one would be
     * used. Returns 0 on success and -1 if the id is unknown or any write fails.
     */
    public int updateAccountById(long id, IntMap values)
    {
        MailItem account = null;
        for (int i = 0; i < accounts.size(); i++)
        {
            MailItem entry = (MailItem)accounts.elementAt(i);
            if (entry.getKey() == id)
                account = entry;
        }

        if (account == null)
            return -1;
        
        if (writeFields(account, values) == 1)
        {
            // Key 3 is the new mobileNumber; if it is absent the account's current mailId is used.
            // E.g. values without key 3 and mailId "123" flag every held account whose mailId is
            // "123".
            String state = values.getString(3);
            if (state == null)
                state = account.mailId;
            if (state == null)
            {
                database.reset();
                // writeFields may already have replaced the key with the one the store returned,
                // so the old id is put back before failing.
                account.setKey(id);
                return -1;
            }
            if (markStateByMobile(state) == 1)
            {
                database.releaseStore("Account");
                // In-memory fields change only here, after both writes have succeeded, so a failed
                // update leaves them as they were.
                applyFields(values, account);
                return 0;
            } else
            {
                database.reset();
                account.setKey(id);
                return -1;
            }
        } else
        {
            // writeFields changes the key only on success, so there is nothing to restore here.
            database.reset();
            return -1;
        }
    }

    /**
     * Same as updateAccountById without the mobile-number step; the caller supplies the account
     * directly.
     */
    public int updateAccount(MailItem account, IntMap values)
    {
        long id = account.getKey();
        if (writeFields(account, values) == 1)
        {
            database.releaseStore("Account");
            applyFields(values, account);
            return 0;
        } else
        {
            database.reset();
            account.setKey(id);
            return -1;
        }
    }


    /**
     * For each held account whose mailId equals mobileNumber, this writes its flags with bit 0x400
     * set into the "state" column, adopts the key the store returns and clears the read flag. The
     * in-memory flags field itself is not changed. Returns 1 when all writes succeed, including
     * when nothing matches, and -1 for null or any failed write.
     */
    private int markStateByMobile(String mobileNumber)
    {
        if (mobileNumber == null)
            return -1;
        // Old keys of the accounts already updated, in scan order, so a failure can hand them
        // back.
        Vector ids = new Vector();
        for (int i = 0; i < accounts.size(); i++)
        {
            MailItem account = (MailItem)accounts.elementAt(i);
            if (!mobileNumber.equals(account.mailId))
                continue;
            // E.g. flags 0x0001 becomes 0x0401; an account that already has the bit set is written
            // again unchanged.
            short flags = (short)(account.flags | 0x400);
            String cols[] = {
                    "state"
            };
            Object vals[] = {
                    new Short(flags)
            };
            long result = database.updateRecord("Account", account.getKey(), cols, vals, false);
            if (result <= 0L)
            {
                // restore the keys of the accounts already updated in this pass
                for (int j = 0; j < i; j++)
                {
                    MailItem account2 = (MailItem)accounts.elementAt(j);
                    if (!mobileNumber.equals(account2.mailId))
                        continue;
                    account2.setRead(true);
                    // ids was filled in this same scan order, so taking the first entry each time
                    // gives every earlier match its own old key back.
                    account2.setKey(((Long)ids.firstElement()).longValue());
                    ids.removeElementAt(0);
                }

                return -1;
            }
            // The old key is saved before setKey replaces it, which keeps ids in step with the
            // matches so far.
            ids.addElement(new Long(account.getKey()));
            account.setKey(result);
            account.setRead(false);
        }

        return 1;
    }

    /**
     * On success the store's new key becomes the account's key and 1 is returned; null, or a key
     * of 0 or less, gives -1 and leaves the account untouched.
     */
    private int insertRecord(MailItem account)
    {
        if (account == null)
            return -1;
        String cols[] = columnNames();
        Object vals[] = toValues(account);
        long key = database.insertRecord("Account", cols, vals);
        if (key > 0L)
        {
            account.setKey(key);
            return 1;
        } else
        {
            return -1;
        }
    }

    /**
     * Builds a partial update that holds only the columns whose keys are in values; the Vectors
     * are copied into arrays because updateRecord takes arrays. If the store answers with a
     * different key, that key replaces the account's. Returns 1 on success and -1 on null or
     * failure, and never copies the values into the MailItem.
     */
    public int writeFields(MailItem account, IntMap values)
    {
        if (account == null)
            return -1;
        Vector cols = new Vector();
        Vector vals = new Vector();
        collectFields(values, cols, vals);
        String cols2[] = new String[cols.size()];
        Object vals2[] = new Object[vals.size()];
        for (int i = 0; i < cols.size(); i++)
        {
            cols2[i] = (String)cols.elementAt(i);
            vals2[i] = vals.elementAt(i);
        }

        long result = database.updateRecord("Account", account.getKey(), cols2, vals2, false);
        if (result > 0L)
        {
            if (result != account.getKey())
                account.setKey(result);
            return 1;
        } else
        {
            return -1;
        }
    }

    /**
     * Keys 5 and 6, and any other unlisted key, are skipped. Key numbering is not column order:
     * key 13 fills "status", 14 "belongAccountId" and 15 "pullMailPeriod", and applyFields must
     * keep the same mapping.
     */
    private void collectFields(IntMap values, Vector fields, Vector amount)
    {
        Enumeration enum_keys = values.keys();
        while (enum_keys.hasMoreElements())
        {
            int key = ((Integer)enum_keys.nextElement()).intValue();
            switch (key)
            {
            case 0:
                fields.addElement("name");
                amount.addElement(values.getString(key));
                break;

            case 1:
                fields.addElement("password");
                amount.addElement(values.getString(key));
                break;

            case 2:
                fields.addElement("bindedEmail");
                amount.addElement(values.getString(key));
                break;

            case 3:
                fields.addElement("mobileNumber");
                amount.addElement(values.getString(key));
                break;

            case 4:
                fields.addElement("state");
                amount.addElement(values.getShort(key));
                break;

            case 7:
                fields.addElement("userSignUserName");
                amount.addElement(values.getString(key));
                break;

            case 8:
                fields.addElement("userEmailSign");
                amount.addElement(values.getString(key));
                break;

            case 9:
                fields.addElement("mailReceiveNum");
                amount.addElement(values.getInteger(key));
                break;

            case 10:
                fields.addElement("boxName");
                amount.addElement(values.getString(key));
                break;

            case 11:
                fields.addElement("pop3Address");
                amount.addElement(values.getString(key));
                break;

            case 12:
                fields.addElement("pop3Port");
                amount.addElement(values.getInteger(key));
                break;

            case 13:
                fields.addElement("status");
                amount.addElement(values.getShort(key));
                break;

            case 14:
                fields.addElement("belongAccountId");
                amount.addElement(values.getLong(key));
                break;

            case 15:
                fields.addElement("pullMailPeriod");
                amount.addElement(values.getShort(key));
                break;

            case 16:
                fields.addElement("secondState");
                amount.addElement(values.getShort(key));
                break;
            }
        }
    }
    /**
     * Returns fullName of the first account with this mailId whose read flag is set; mobileNumber
     * must not be null.
     */
    public String getEmailByMobile(String mobileNumber)
    {
        for (int i = 0; i < accounts.size(); i++)
        {
            MailItem account = (MailItem)accounts.elementAt(i);
            if (mobileNumber.equals(account.mailId) && account.isRead())
                return account.fullName;
        }

        return null;
    }
    /**
     * Case-insensitive match on fullName, limited to the account whose key is
     * SettingsStore.lastLoginId or whose timestamp equals it; email must not be null.
     */
    public boolean hasBindedEmail(String email)
    {
        String downcasedEmail = email.toLowerCase();
        for (int i = 0; i < accounts.size(); i++)
        {
            MailItem account = (MailItem)accounts.elementAt(i);
            if (account.fullName != null && downcasedEmail.equals(account.fullName.toLowerCase()) && (account.timestamp == SettingsStore.lastLoginId || account.getKey() == SettingsStore.lastLoginId))
                return true;

        }

        return false;
    }

    /**
     * Same scoping as hasBindedEmail but on displayName; boxName and every scanned displayName
     * must be non-null.
     */
    public boolean hasBoxName(String boxName)
    {
        String downcased = boxName.toLowerCase();
        for (int i = 0; i < accounts.size(); i++)
        {
            MailItem account = (MailItem)accounts.elementAt(i);
            if (downcased.equals(account.displayName.toLowerCase()) && (account.timestamp == SettingsStore.lastLoginId || account.getKey() == SettingsStore.lastLoginId))
                return true;

        }

        return false;
    }


    /**
     * With no positive lastLoginId any account matches; otherwise the match is on timestamp only,
     * not on the key as in hasBindedEmail. E.g. lastLoginId 0 returns the first case-insensitive
     * match anywhere in the list.
     */
    public MailItem findByEmailIgnoreCase(String email)
    {
        if (email == null)
            return null;
        String downcasedEmail = email.toLowerCase();
        for (int i = 0; i < accounts.size(); i++)
        {
            MailItem account = (MailItem)accounts.elementAt(i);
            if (account.fullName != null && downcasedEmail.equals(account.fullName.toLowerCase()) && (SettingsStore.lastLoginId <= 0L || account.timestamp == SettingsStore.lastLoginId))
                return account;

        }

        return null;
    }

    /**
     * Exact mailId match, limited to accounts whose read flag is set.
     */
    public MailItem findByMobileNumber(String mobileNumber)
    {
        for (int i = 0; i < accounts.size(); i++)
        {
            MailItem account = (MailItem)accounts.elementAt(i);
            if (account.mailId != null && account.mailId.equals(mobileNumber) && account.isRead())
                return account;
        }

        return null;
    }

    public MailItem findById(long id)
    {
        for (int i = 0; i < accounts.size(); i++)
        {
            MailItem account = (MailItem)accounts.elementAt(i);
            if (account.getKey() == id)
                return account;
        }

        return null;
    }

    /**
     * Copies values into the MailItem with the same key numbering as collectFields and ignores
     * unlisted keys; called only after the store write has succeeded.
     */
    private void applyFields(IntMap values, MailItem account)
    {
        Enumeration enum_keys = values.keys();
        while (enum_keys.hasMoreElements())
        {
            int key = ((Integer)enum_keys.nextElement()).intValue();
            switch (key)
            {
            case 0:
                account.accountName = values.getString(key);
                break;

            case 1:
                account.address = values.getString(key);
                break;

            case 2:
                account.fullName = values.getString(key);
                break;

            case 3:
                account.mailId = values.getString(key);
                break;

            case 4:
                account.flags = values.getShort(key);
                break;

            case 7:
                account.sortKey = values.getString(key);
                break;

            case 8:
                account.ownerName = values.getString(key);
                break;

            case 9:
                account.pageSize = values.getInteger(key);
                break;

            case 10:
                account.displayName = values.getString(key);
                break;

            case 11:
                account.emailAddress = values.getString(key);
                break;

            case 12:
                account.messageCount = values.getInteger(key);
                break;

            case 13:
                account.state = values.getShort(key);
                break;

            case 14:
                // Key 14 sets timestamp, the field that lookups compare against the belong id and
                // lastLoginId.
                account.timestamp = values.getLong(key);
                break;

            case 15:
                account.priority = values.getShort(key);
                break;

            case 16:
                account.storageFlags = values.getShort(key);
                break;
            }
        }
    }

    /**
     * Builds one MailItem per row, and a column that comes back null leaves the item's default
     * value; a null cursor returns without changing the list.
     */
    private void loadAccounts(RecordIterator cursor)
    {
        if (cursor == null)
            return;
        while (cursor.next())
        {
            MailItem account = new MailItem();
            account.setKey(cursor.getId());
            Object field = cursor.getValue("name");
            if (field != null)
                account.accountName = (String)field;
            field = cursor.getValue("password");
            if (field != null)
                account.address = (String)field;
            field = cursor.getValue("bindedEmail");
            if (field != null)
            {
                account.fullName = (String)field;
                // bindedEmail is read before mobileNumber because folderPath below is built from
                // cacheKey.
                account.cacheKey = AddressUtil.getMailDomain(account.fullName);
            }
            field = cursor.getValue("mobileNumber");
            if (field != null)
            {
                account.mailId = (String)field;
                // E.g. mailId "123" and cacheKey "x" give "123@x"; if bindedEmail was null,
                // cacheKey keeps whatever value it already had.
                account.folderPath = (new StringBuffer()).append(account.mailId).append("@").append(account.cacheKey).toString();
            }
            field = cursor.getValue("state");
            if (field != null)
                account.flags = ((Short)field).shortValue();
            field = cursor.getValue("userSignUserName");
            if (field != null)
                account.sortKey = (String)field;
            field = cursor.getValue("userEmailSign");
            if (field != null)
                account.ownerName = (String)field;
            field = cursor.getValue("mailReceiveNum");
            if (field != null)
                account.pageSize = ((Integer)field).intValue();
            field = cursor.getValue("boxName");
            if (field != null)
                account.displayName = (String)field;
            field = cursor.getValue("pop3Address");
            if (field != null)
                account.emailAddress = (String)field;
            field = cursor.getValue("pop3Port");
            if (field != null)
                account.messageCount = ((Integer)field).intValue();
            field = cursor.getValue("status");
            if (field != null)
                account.state = ((Short)field).shortValue();
            field = cursor.getValue("belongAccountId");
            if (field != null)
                account.timestamp = ((Long)field).longValue();
            field = cursor.getValue("pullMailPeriod");
            if (field != null)
                account.priority = ((Short)field).shortValue();
            field = cursor.getValue("secondState");
            if (field != null)
                account.storageFlags = ((Short)field).shortValue();
            accounts.addElement(account);
        }

        // Closed only after all rows have been read.
        cursor.close();
    }

    public void reload()
    {
        // Cleared first so that reloading does not duplicate entries.
        accounts.removeAllElements();
        RecordIterator result = database.openAllStores("Account");
        loadAccounts(result);
    }

    /**
     * Returns a new Vector of the accounts whose timestamp equals belongId, in list order; it is
     * empty, not null, when none match.
     */
    public Vector getAccountsByBelongId(long belongId)
    {
        Vector list = new Vector();
        for (int i = 0; i < accounts.size(); i++)
        {
            MailItem account = (MailItem)accounts.elementAt(i);
            if (account.timestamp == belongId)
                list.addElement(account);
        }

        return list;
    }

    public long[] getAccountIdsByBelongId(long belongId)
    {
        // Sized for the worst case, then trimmed: e.g. 5 accounts with 2 matches give a 2-element
        // array.
        long temp[] = new long[accounts.size()];
        int count = 0;
        for (int i = 0; i < accounts.size(); i++)
        {
            MailItem account = (MailItem)accounts.elementAt(i);
            if (account.timestamp == belongId)
                temp[count++] = account.getKey();
        }

        long ids[] = new long[count];
        System.arraycopy(temp, 0, ids, 0, count);
        return ids;
    }

    public void clear()
    {
        // Empties only the in-memory list; the store rows remain, and reload() brings them back.
        if (accounts != null)
            accounts.removeAllElements();
    }
}

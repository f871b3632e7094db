/*
 * Holds one mail account entry. It has a 16-bit flag word with getter and setter pairs, a storage
 * bit word and a state code. The state code covers both the inbox or spam distinction and the last
 * authentication failure. The private key links the entry to EmailStore, which supplies the
 * display name and message size on demand.
 */
package unnamed;

public class MailItem {
    public int messageCount;
    public short flags;
    public int pageSize;
    public String fullName;
    public String displayName;
    public String mailId;
    public short priority;
    public String emailAddress;
    public String ownerName;
    public String accountName;
    public String sortKey;

    public String folderPath;
    /**
     * Record key that getDisplayName and getMessageSize look up in EmailStore.
     */
    private long key;
    public String address;
    public String cacheKey;
    public int unreadCount;

    /**
     * Flags 256 set the 0x100 bit, so a new item reports isHidden true and isRead true.
     */
    public MailItem() {
        flags = 256;
        sortKey = "";
        ownerName = "";
        pageSize = 10;
        priority = 10;
        displayName = "";
        emailAddress = "";
        state = STATE_INBOX;
        unreadCount = 0;
    }

    public void setKey(long k) {
        this.key = k;
    }

    public long getKey() {
        return this.key;
    }

    /**
     * Reads the name from EmailStore by key, not from the displayName field.
     */
    public String getDisplayName() {
        return EmailStore.getInstance().readStringValue(key);
    }

    public long getMessageSize() {
        return EmailStore.getInstance().readLongValue(key);
    }

    public boolean isSelectable() {
        return (flags & 1) != 0;
    }

    public boolean isArchived() {
        return (flags & 0x1000) != 0;
    }

    public boolean isEncrypted() {
        return (flags & 0x2000) != 0;
    }

    public boolean isReadOnly() {
        return (flags & 2) != 0;
    }

    public boolean isFlagged() {
        return (flags & 0x10) != 0;
    }

    public boolean isDraft() {
        return (flags & 0x20) != 0;
    }

    public boolean isLocked() {
        return (flags & 0x40) != 0;
    }

    public boolean isHidden() {
        return (flags & 0x100) != 0;
    }

    public boolean isSystem() {
        return (flags & 0x800) != 0;
    }

    /**
     * Bit 0x400 marks unread, so the result is true when it is clear; setRead(true) clears it.
     */
    public boolean isRead() {
        if ((flags & 0x400) != 0)
            return false;
        else
            return true;
    }

    public boolean isInbox() {
        if (state == STATE_INBOX)
            return true;
        else
            return false;
    }

    /**
     * 128 means spam; any failure code from setAuthError makes both isInbox and isSpam false.
     */
    public boolean isSpam() {
        if (state == 128)
            return true;
        else
            return false;
    }

    public void setInbox(boolean state) {
        if (state == true)
            this.state = STATE_INBOX;
        else
            this.state = 128;
    }

    public boolean isPinned() {
        return (flags & 0x200) != 0;
    }

    /**
     * Clearing ANDs with a short mask of every other bit, e.g. ~1 keeps all bits but bit 0.
     */
    public void setSelectable(boolean value) {
        if (value)
            flags |= 1;
        else
            flags &= (short) ~1;
    }

    public void setReadOnly(boolean value) {
        if (value)
            flags |= 2;
        else
            flags &= (short) ~2;
    }

    public void setFlagged(boolean value) {
        if (value)
            flags |= 0x10;
        else
            flags &= (short) ~0x10;
    }

    public void setDraft(boolean value) {
        if (value)
            flags |= 0x20;
        else
            flags &= (short) ~0x20;
    }

    public void setLocked(boolean value) {
        if (value)
            flags |= 0x40;
        else
            flags &= (short) ~0x40;
    }

    public void setSecret(boolean value) {
        if (value)
            flags |= 0x80;
        else
            flags &= (short) ~0x80;
    }

    public void setHidden(boolean value) {
        if (value)
            flags |= 0x100;
        else
            flags &= (short) ~0x100;
    }

    public void setSystem(boolean value) {
        if (value)
            flags |= 0x800;
        else
            flags &= (short) ~0x800;
    }

    public void setRead(boolean value) {
        if (value)
            flags &= (short) ~0x400;
        else
            flags |= 0x400;
    }

    /**
     * A new item has storageFlags 0, so isCached and isOffline report true and isShared false.
     */
    public boolean isCached() {
        return (storageFlags & STORAGE_OFFLINE) == 0;
    }

    public boolean isShared() {
        return (storageFlags & STORAGE_SHARED) != 0;
    }

    public boolean isOffline() {
        return (storageFlags & STORAGE_MASK) == 0;
    }

    public short storageFlags;

    public final static int STORAGE_OFFLINE = 1;
    public final static int STORAGE_SHARED = 2;
    public final static int STORAGE_MASK = 4;

    public long timestamp;

    /**
     * Holds STATE_INBOX, 128 for spam, or a failure code set by setAuthError.
     */
    public short state;

    public final static short STATE_INBOX = 1;
    public final static short STATE_BAD_SERVER = 2;
    public final static short STATE_CONNECT_TIMEOUT = 4;
    public final static short STATE_BAD_USER = 8;
    public final static short STATE_BAD_PASSWORD = 0x10;
    public final static short STATE_COMM_TIMEOUT = 0x20;

    /**
     * Maps a failure name to its state, e.g. "FA_BAD_USER" gives 8 and "FS_UNKNOWN" 64. Null
     * resets to STATE_INBOX, and an unknown name leaves state unchanged.
     */
    public void setAuthError(String code) {
        if (code == null) {
            state = STATE_INBOX;
            return;
        }
        if (code.equals("FA_BAD_SERVER"))
            state = STATE_BAD_SERVER;
        else if (code.equals("FA_CONNECT_TIMEOUT"))
            state = STATE_CONNECT_TIMEOUT;
        else if (code.equals("FA_BAD_USER"))
            state = STATE_BAD_USER;
        else if (code.equals("FA_BAD_PASSWORD"))
            state = STATE_BAD_PASSWORD;
        else if (code.equals("FA_COMM_TIMEOUT"))
            state = STATE_COMM_TIMEOUT;
        else if (code.equals("FS_UNKNOWN"))
            state = 64;

    }
}

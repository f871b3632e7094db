/*
 * Holds one message's fields and packs its state into bit flags. In flags, 0x1 is read, 0x2 sent,
 * 0x4 draft, 0x8 hidden, 0x10 starred, 0x20 locked and 0x40 selected. extraFlags uses bits 0x1 and
 * 0x2, and typeBits holds the type as nibbles. buildReply and buildForward produce IntMap drafts
 * keyed by small integers, and both use buildBody for the quoted header block.
 */
package unnamed;

import java.util.Vector;

import com.netease.rpmms.SettingsStore;

public class MmsMessage {
    public MmsMessage(){}

    public boolean isStarred() {
        return (flags & 0x10) != 0;
    }

    public boolean isLocked() {
        return (flags & 0x20) != 0;
    }

    public boolean isHidden() {
        return (flags & 0x8) != 0;
    }

    public boolean isDraft() {
        return (flags & 0x4) != 0;
    }

    public boolean isSent() {
        return (flags & 0x2) != 0;
    }

    public boolean isRead() {
        return (flags & 0x1) != 0;
    }

    /**
     * True when neither 0x10 nor 0x20 is set. Otherwise it is false only when 0x40 is clear and
     * 0x1 is set. For example, 0x11 gives false and 0x51 gives true.
     */
    public boolean isPlain() {
        if ((flags & 0x30) == 0)
            return true;
        if ((flags & 0x40) == 0 &&
                ((flags & 0x1) != 0))
            return false;
        else
            return true;
    }

    /**
     * Clearing uses 0x40 ^ 0xffffffff, which is ~0x40, so the other bits survive the byte
     * narrowing. The other setters follow the same pattern.
     */
    public void setSelected(boolean enabled) {
        if (enabled)
            flags |= 0x40;
        else
            flags &= 0x40 ^ 0xffffffff;
    }

    public void setHiddenFlag(boolean enabled) {
        if (enabled)
            flags |= 0x8;
        else
            flags &= 0x8 ^ 0xffffffff;
    }

    public void setSentFlag(boolean enabled) {
        if (enabled)
            flags |= 0x2;
        else
            flags &= 0x2 ^ 0xffffffff;
    }

    public void setReadFlag(boolean enabled) {
        if (enabled)
            flags |= 0x1;
        else
            flags &= 0x1 ^ 0xffffffff;
    }

    /**
     * Shifts the previous nibble up and puts the new one in the low four bits; the byte keeps only
     * two nibbles. For example, pushing 1 then 4 gives 0x14 and getType() 4, and pushing 2 next
     * gives 0x42.
     */
    public void pushNibble(byte nibble) {
        typeBits <<= 4;
        typeBits |= nibble & 0xf;
    }

    public byte getType() {
        return (byte) (typeBits & 0xf);
    }

    public void setSortKey(long l) {
        sortKey = l;
    }

    public long getSortKey() {
        return sortKey;
    }

    /**
     * parts is rebuilt from the new string on every call.
     */
    public void setRecipients(String s) {
        recipients = s;
        parts = AddressUtil.decodeList(recipients);
    }

    public boolean isHighPriority() {
        return (extraFlags & 0x1) != 0;
    }

    public boolean isUrgent() {
        return (extraFlags & 0x2) != 0;
    }

    /**
     * The subject gets one of two prefixes chosen by isShared(), and a null subject leaves just
     * the prefix. In cached mode, high-priority text is converted to plain text. Otherwise a
     * non-blank preview, trimmed and followed by "...", replaces s.
     */
    public IntMap buildReply(String s, String s1) {
        String s2 = subject;
        if (SettingsStore.activeStore.isShared())
            s2 = subject != null ? "\u56DE\u590D:" + subject : "\u56DE\u590D:";
        else
            s2 = subject != null ? "Re:" + subject : "Re:";
        IntMap inthashtable = new IntMap();
        inthashtable.putLong(7, threadId);
        inthashtable.putString(0, s2);
        if (address != null && address.length() > 0)
            inthashtable.putString(9, address);
        if (SettingsStore.activeStore.isCached()) {
            if (isHighPriority())
                s = HtmlText.toPlainText(s, 0x7fffffff, false);
        } else if (preview != null && preview.trim().length() > 0)
            s = preview.trim() + "...";
        // The arguments are swapped here: s1 fills the header line and s becomes the quoted text
        // below it.
        String s3 = buildBody(s1, s);
        inthashtable.putString(15, s3);
        return inthashtable;
    }

    /**
     * Key 15 first holds the text s, then the full body. In offline mode the body goes to 25
     * instead, with type byte 65 and the original subject under 23. High-priority or urgent
     * messages also get extraFlags under 24, with bit 0x4 set on this message as well.
     */
    public IntMap buildForward(String s, String s1) {
        String s2 = subject;
        if (SettingsStore.activeStore.isShared())
            s2 = subject != null ? "\u8F6C\u53D1:" + subject : "\u8F6C\u53D1:";
        else
            s2 = subject != null ? "Fw:" + subject : "Fw:";
        IntMap inthashtable = new IntMap();
        inthashtable.putLong(7, threadId);
        inthashtable.putString(0, s2);
        if (isHighPriority())
            s = HtmlText.toPlainText(s, 0x7fffffff, false);
        inthashtable.putString(15, s);
        if (SettingsStore.activeStore.isOffline()) {
            String s3 = buildBody(s1, inthashtable.getString(15));
            inthashtable.putString(25, s3);
            inthashtable.putByte(4, (byte) 65);
            inthashtable.putString(23, subject);
            if (isHighPriority() || isUrgent()) {
                extraFlags |= 4;
                inthashtable.putByte(24, extraFlags);
            }
        } else {
            String s4 = buildBody(s1, inthashtable.getString(15));
            inthashtable.putString(15, s4);
        }
        if (imagePath != null)
            inthashtable.putString(6, imagePath);
        if (parts != null && parts.size() > 0) {
            // parts is copied into a new Vector so the draft's list is separate from the
            // message's, though the elements are shared.
            Vector vector = new Vector();
            for (int j = 0; j < parts.size(); j++)
                vector.addElement(parts.elementAt(j));

            inthashtable.putObject(22, vector);
        }
        return inthashtable;
    }

    /**
     * Builds a block of label lines from SettingsStore, using one of two label sets chosen by
     * isShared(). The lines hold the address, the formatted date, the subject and s, followed by a
     * blank line and s1. A null value appears as the text "null". The result is cut to 1024
     * characters, so a 1500-character body keeps its first 1024.
     */
    public String buildBody(String s, String s1) {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("\r\n\r\n");
        stringbuffer.append(SettingsStore.activeStore.isShared() ? SettingsStore.getString(302) : SettingsStore.getString(303));
        stringbuffer.append("\r\n");
        stringbuffer.append(SettingsStore.activeStore.isShared() ? SettingsStore.getString(279) : SettingsStore.getString(280));
        stringbuffer.append(address);
        stringbuffer.append("\r\n");
        stringbuffer.append(SettingsStore.activeStore.isShared() ? SettingsStore.getString(281) : SettingsStore.getString(282));
        stringbuffer.append(AddressUtil.formatDate(date));
        stringbuffer.append("\r\n");
        stringbuffer.append(SettingsStore.activeStore.isShared() ? SettingsStore.getString(283) : SettingsStore.getString(284));
        stringbuffer.append(subject);
        stringbuffer.append("\r\n");
        stringbuffer.append(SettingsStore.activeStore.isShared() ? SettingsStore.getString(285) : SettingsStore.getString(286));
        stringbuffer.append(s);
        stringbuffer.append("\r\n\r\n");
        stringbuffer.append(s1);
        String s2 = stringbuffer.toString();
        if (s2.length() > 1024)
            s2 = s2.substring(0, 1024);
        return s2;
    }

    public int id;
    public long msgId;
    public long threadId;
    public long date;
    public String address;
    public String subject;
    public String preview;
    public String recipients;
    public String contentType;
    public String location;
    public String imagePath;
    public Vector parts;
    public long threadTime;
    public byte flags;
    public byte typeBits;
    private long sortKey;
    public byte extraFlags;
}

/*
 * Summarises one message thread. A byte of flag bits is tested by the is* methods: 1 new, 2
 * deleted, 4 read, 0x10 marked, 0x20 locked, 0x40 starred. merge folds one MmsMessage into the
 * entry, and reset clears the aggregated fields before the entry is rebuilt.
 */
package unnamed;

import com.netease.rpmms.SettingsStore;

public class MessageEntry {

	public String subject;

	public String fullPath;

	public String label;

	public byte flags;

	public long latest;

	public int count;

	public long total;

	public String groups;

	public String summary;

	public long lastSeen;

	public long sequence;

	public int kind;

	public MessageEntry(int i) {
		kind = i;
	}

	public boolean isMarked() {
		return (flags & 0x10) != 0;
	}

	/**
	 * Uses only the low four bits of the type: 4 tests the 0x20 bit, 1, 5, 8 and 9 test the 0x10
	 * bit, and every other value gives false.
	 */
	public boolean matchesType(byte byte0) {
		switch (byte0 & 0xf) {
		default:
			break;

		case 4: // '\004'
			return isLocked();

		case 1: // '\001'
		case 5: // '\005'
		case 8: // '\b'
		case 9: // '\t'
			return isMarked();
		}
		return false;
	}

	public boolean isLocked() {
		return (flags & 0x20) != 0;
	}

	public boolean isRead() {
		return (flags & 4) != 0;
	}

	public boolean isDeleted() {
		return (flags & 2) != 0;
	}

	public boolean isNew() {
		return (flags & 1) != 0;
	}

	public boolean isStarred() {
		return (flags & 0x40) != 0;
	}

	public void setFlags(byte byte0) {
		flags = byte0;
	}

	public synchronized boolean merge(MmsMessage mmsmessage, boolean flag) {
		// fullPath is set once, from the first merged message's normalized subject; a null subject
		// is replaced in the message itself by settings string 630.
		if (fullPath == null) {
			if (mmsmessage.subject == null) {
				mmsmessage.subject = SettingsStore.getString(630);
			}

			fullPath = AddressUtil.normalize(mmsmessage.subject);
		}
		boolean flag1 = false;
		// Only messages whose isRead() is true update latest, the OR-ed flags and the
		// semicolon-separated address list.
		if (mmsmessage.isRead()) {
			if (mmsmessage.date > latest) {
				flag1 = true;
				latest = mmsmessage.date;
			}
			flags |= mmsmessage.flags;
			if (mmsmessage.address != null && mmsmessage.address.length() > 0) {
				if (groups == null) {
					groups = (new StringBuffer())
							.append(mmsmessage.address).append(";").toString();
				} else if (groups.indexOf(mmsmessage.address) == -1) {
					groups = (new StringBuffer()).append(groups)
							.append(mmsmessage.address).append(";").toString();
				}
			}
		}
		// count is incremented on its own flag, whether or not the message passed the isRead test.
		if (flag) {
			count++;
		}
		return flag1;
	}

	/**
	 * Leaves count, fullPath, subject, label, lastSeen and sequence unchanged.
	 */
	public void reset() {
		flags = 0;
		groups = null;
		latest = 0L;
		total = 0L;
		total = 0L;
		summary = null;
	}

}

/*
 * Keeps an in-memory list of mail headers sorted by date and a list of conversations built from
 * them, and saves each mail as two records through the session RecordStoreCache: an "Email" row
 * for the header and an "EmailMoreInfo" row for the body details. Per-mail flag bytes and a list
 * of recent ids are not kept in the Email rows but as packed byte blobs in PropertyStore, and
 * persistMails rewrites the whole flag blob after flag changes. Writes follow one pattern: change
 * the objects, write records and blobs, then release the touched stores on success, or call
 * store.reset() and restore the old in-memory values on failure. Callers reach the shared object
 * through getInstance, fill it with loadByAccounts, and then filter the two lists by account id,
 * where -1 matches every account.
 */
package unnamed;

import com.netease.rpmms.SettingsStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Singleton; reach it only through getInstance so every caller shares the same lists and counter.
 */
public class EmailStore {
	
	/**
	 * Subject text read once from SettingsStore when the class loads; a subject equal to it counts
	 * as "no title", so saveIncoming and markDeleted never thread such mail into an existing
	 * conversation, and sameConversation also demands equal dates for it.
	 */
	private static final String emptyTitle;
	
	/**
	 * Session record store from AppController; every table read, write, releaseStore and reset
	 * goes through it.
	 */
	private RecordStoreCache store;
	
	/**
	 * Mail headers ordered by date, newest first, as kept by addMail; most accesses lock on this
	 * vector itself.
	 */
	private Vector mails;
	
	/**
	 * Conversations ordered by latest, newest first, as kept by addConversation; accessed without
	 * locking.
	 */
	private Vector conversations;
	
	/**
	 * In-memory copy of the recent-id blob in PropertyStore, holding Long sort keys;
	 * updateRecentIds evicts entries once it holds 60.
	 */
	public Vector recentIds;
	
	/**
	 * Highest conversation id handed out so far; new conversations take ++idCounter, and
	 * loadByAccounts raises it to the largest stored mail id so new ids do not collide.
	 */
	private int idCounter = 0;
	
	private static EmailStore instance;

	static {
		emptyTitle = SettingsStore.getString(630);
	}
	
	private EmailStore() {
		// The store must be set before registerTables runs, so the session is fetched first.
		store = AppController.getInstance().getSession();
		mails = new Vector();
		conversations = new Vector();
		recentIds = new Vector();
		// Schemas are defined here, before any insert or query can reach the tables.
		registerTables();
	}
	
	/**
	 * Creates the instance on first call; later calls return the same object and do not read
	 * storage again.
	 */
	public static EmailStore getInstance() {
		if(instance == null) {
			instance = new EmailStore();
		}
		return instance;
	}
	
	private void registerTables() {
		// Column names and type arrays are parallel; index i of one describes index i of the
		// other.
		store.defineSchema("Email", emailColumns(), emailColumnTypes());
		store.defineSchema("EmailMoreInfo", emailMoreInfoColumns(),	emailMoreInfoColumnTypes()); 
	}
	
	/**
	 * Column order here must match toEmailValues and the Short array in emailColumnTypes, because
	 * insertRecord pairs names and values by index.
	 */
	private String[] emailColumns() {
		String[] fields = { 
			"mailSessionId", 
			"title", 
			"headerContent", 
			"senderReceiver", 
			"date", 
			"state", 
			"boxid", 
			"bodyId", 
			"serverId", 
			"accountId", 
			"type", 
			"attachmentUri" 
		};
		return fields;
	}
	
	/**
	 * One Short per column, in the same order as emailColumns; the values are handed unchanged to
	 * defineSchema.
	 */
	private Object[] emailColumnTypes() {
		Short[] types = { 
			new Short((short) 768), 
			new Short((short) 2048), 
			new Short((short) 2048), 
			new Short((short) 2048), 
			new Short((short) 1024), 
			new Short((short) 256),
			new Short((short) 256), 
			new Short((short) 1024), 
			new Short((short) 2048), 
			new Short((short) 1024), 
			new Short((short) 256), 
			new Short((short) 2048) 
		};
		return types;
	}
	
	/**
	 * Builds the Email row in emailColumns order. Column names differ from field names: id goes to
	 * mailSessionId, threadTime to bodyId (the EmailMoreInfo record id), imagePath to serverId,
	 * threadId to accountId, extraFlags to type and recipients to attachmentUri. Primitives are
	 * boxed so the store receives Integer, Long and Byte objects, which collectEmails casts back.
	 */
	private Object[] toEmailValues(MmsMessage mail) {
		Object[] values = { 
			new Integer(mail.id), 
			mail.subject, 
			mail.preview, 
			mail.address, 
			new Long(mail.date),
			new Byte(mail.flags), 
			new Byte(mail.typeBits), 
			new Long(mail.threadTime), 
			mail.imagePath, 
			new Long(mail.threadId), 
			new Byte(mail.extraFlags), 
			mail.recipients 
		};
		return values;
	}
	
	/**
	 * Column order must match toEmailMoreInfoValues and emailMoreInfoColumnTypes.
	 */
	private String[] emailMoreInfoColumns() {
		String[] fields = { 
			"from", 
			"to", 
			"cc", 
			"bcc", 
			"charset", 
			"emailBodyUri", 
			"emailBodySize",
			"bodyHeader", 
			"replyTo", 
			"size", 
			"fwBody", 
			"bodyPageCount", 
			"serverId" 
		};
		return fields;
	}
	
	/**
	 * One Short per EmailMoreInfo column, in emailMoreInfoColumns order.
	 */
	private Object[] emailMoreInfoColumnTypes() {
		Short[] types = { 
			new Short((short) 2048),
			new Short((short) 2048), 
			new Short((short) 2048), 
			new Short((short) 2048),
			new Short((short) 2048), 
			new Short((short) 2048), 
			new Short((short) 1024), 
			new Short((short) 2048),
			new Short((short) 2048), 
			new Short((short) 1024), 
			new Short((short) 2048), 
			new Short((short) 768), 
			new Short((short) 2048) 
		};
		return types;
	}
	
	/**
	 * Builds the EmailMoreInfo row: subject fills from, sender to, recipient cc, copyRecipient
	 * bcc, blindCopyRecipient charset, attachmentName emailBodyUri, body bodyHeader, contentType
	 * replyTo, encoding fwBody, priority bodyPageCount and charset serverId. collectEmailMoreInfo
	 * reverses this same mapping when reading.
	 */
	private Object[] toEmailMoreInfoValues(MailMessage info) {
		Object[] values = { 
			info.subject, 
			info.sender, 
			info.recipient, 
			info.copyRecipient,
			info.blindCopyRecipient, 
			info.attachmentName, 
			new Long(info.byteCount), 
			info.body,
			info.contentType, 
			new Long(info.fileSize), 
			info.encoding, 
			new Integer(info.priority), 
			info.charset 
		};
		return values;
	}
	
	/**
	 * Copies only the keys present in the IntMap into the mail, so absent keys leave existing
	 * values untouched and unknown keys are ignored. The key numbers are shared with
	 * readEmailMoreInfoFields and collectUpdateFields, so one IntMap can carry both header and
	 * body values.
	 */
	private void readEmailFields(IntMap reader, MmsMessage mail) {
		Enumeration keys = reader.keys();
		while(keys.hasMoreElements()) {
			int key = ((Integer) keys.nextElement()).intValue();
			switch(key) {
			case 0:
				mail.subject = reader.getString(key);
				break;
			case 1:
				mail.preview = reader.getString(key);
				break;
			case 2:
				mail.address = reader.getString(key);
				break;
			case 3:
				mail.date = reader.getLong(key);
				break;
			case 4:
				mail.flags = reader.getByte(key);
				break;
			case 5:
				mail.typeBits = reader.getByte(key);
				break;
			case 6:
				mail.imagePath = reader.getString(key);
				break;
			case 7:
				mail.threadId = reader.getLong(key);
				break;
			case 16:
				mail.setRecipients(reader.getString(key));
				break;
			case 17:
				mail.extraFlags = reader.getByte(key);
				break;
			}
		}
	}
	
	/**
	 * Same scheme as readEmailFields for the body keys. Key 6 is read by both: here it sets
	 * charset, which insertEmailMoreInfo writes to the serverId column, while readEmailFields
	 * stores the same value as imagePath, so both records carry it and collectEmailMoreInfo can
	 * match them.
	 */
	private void readEmailMoreInfoFields(IntMap reader, MailMessage info) {
		Enumeration keys = reader.keys();
		while(keys.hasMoreElements()) {
			int key = ((Integer) keys.nextElement()).intValue();
			switch(key) {
			case 8:
				info.subject = reader.getString(key);
				break;
			case 9:
				info.sender = reader.getString(key);
				break;
			case 10:
				info.recipient = reader.getString(key);
				break;
			case 11:
				info.copyRecipient = reader.getString(key);
				break;
			case 13:
				info.attachmentName = reader.getString(key);
				break;
			case 14:
				info.byteCount = reader.getLong(key);
				break;
			case 15:
				info.body = reader.getString(key);
				break;
			case 12:
				info.blindCopyRecipient = reader.getString(key);
				break;
			case 18:
				info.contentType = reader.getString(key);
				break;
			case 19:
				info.fileSize = reader.getLong(key);
				break;
			case 25:
				info.encoding = reader.getString(key);
				break;
			case 28:
				info.priority = reader.getInteger(key);
				break;
			case 6:
				info.charset = reader.getString(key);
				break;
			}
		}
	}
	
	/**
	 * Stores a mail received as an IntMap and returns the new Email record id, or -1 on any
	 * failure. The EmailMoreInfo row is inserted first so its id can go into the Email row's
	 * bodyId column; then come the Email row, the in-memory list, the flag blob and, for mails
	 * with a non-empty imagePath that join a conversation, the recent-id blob. Each failure step
	 * calls store.reset() and undoes the in-memory fields set so far.
	 */
	public long saveIncoming(IntMap fields, long accountId) {
		// A null map stores nothing.
		if(fields == null) {
			return -1L;
		}
		
		MmsMessage mail = new MmsMessage();
		MailMessage info = new MailMessage();
		// Both readers see the same map; each picks out only its own keys.
		readEmailFields(fields, mail);
		readEmailMoreInfoFields(fields, info);
		
		// insertEmailMoreInfo returns 1 on success and stores the new record id as the info's
		// timestamp.
		long infoId = insertEmailMoreInfo(info);
		// pause sleeps 10 ms between store steps.
		pause(10L);
		if(infoId == 1L) {
			// Links the header to its body record; this value becomes the bodyId column.
			mail.threadTime = info.getTimestamp();
			MessageEntry conversation = null;
			// Only type 1 mails are threaded here; other types keep conversation null and take the
			// plain path further down.
			if(mail.getType() == 1) {
				// A subject equal to emptyTitle always starts a new conversation, even when one
				// with that title exists.
				if(mail.subject != null && mail.subject.equals(emptyTitle)) {
					conversation = null;
				}
				else {
					conversation = findConversation(mail);
				}
				if(conversation == null) {
					// New conversations draw the next id from idCounter.
					conversation = new MessageEntry(++idCounter);
				}
				// The mail's id field records its conversation and is saved as the mailSessionId
				// column.
				mail.id = conversation.kind;
			}
	
			// insertEmail sets the mail's sort key to the new Email record id on success.
			long mailId = insertEmail(mail);
			pause(10L);
			if(mailId == 1L) {
				// The mail enters the sorted list before persistMails runs, so the flag blob
				// written next includes it.
				addMail(mail);
				boolean imageSaved = false;
				if(conversation != null) {
					// Mails with a non-empty imagePath also get an entry in the recent-id blob;
					// imageSaved becomes true only when both blob writes return 0.
					if(mail.imagePath != null && mail.imagePath.trim().length() > 0) {
						if(persistMails(SettingsStore.lastLoginId) == 0) {
							if(updateRecentIds(mail, accountId) == 0) {
								imageSaved = true;
							}
						}
					}
					else if(persistMails(SettingsStore.lastLoginId) == 0) {
						imageSaved = true;
					}
					pause(10L);
					
					// Success: release the three stores written, then merge the mail into its
					// conversation; only when merge returns true is lastSeen set to the mail's
					// account (threadId) and the conversation re-inserted in order.
					if(imageSaved == true) {
						store.releaseStore("Property");
						pause(10L);
						store.releaseStore("Email");
						pause(10L);
						store.releaseStore("EmailMoreInfo");
						pause(10L);
						if(conversation.merge(mail, true)) {
							conversation.lastSeen = mail.threadId;
							pause(10L);
							addConversation(conversation);
							pause(10L);
						}
						// Returns the Email record id set by insertEmail.
						return mail.getSortKey();
					}
					
					// Failure after the Email insert: reset the store, clear the ids assigned
					// above and drop the mail from the in-memory list.
					store.reset();
					mail.threadTime = 0L;
					mail.id = 0;
					mail.setSortKey(0L);
					info.setTimestamp(0L);
					removeMail(mail);
					return -1L;
				}
				// No conversation: only the flag blob needs writing.
				if(persistMails(SettingsStore.lastLoginId) == 0) {
					store.releaseStore("Property");
					pause(10L);
					store.releaseStore("Email");
					pause(10L);
					store.releaseStore("EmailMoreInfo");
					pause(10L);
					return mail.getSortKey();
				}
				else {
					store.reset();
					mail.threadTime = 0L;
					mail.id = 0;
					mail.setSortKey(0L);
					info.setTimestamp(0L);
					removeMail(mail);
					return -1L;
				}
			}
			else {
				// Email insert failed: the mail never entered the list, so only the ids set on the
				// objects are cleared.
				store.reset();
				mail.threadTime = 0L;
				mail.id = 0;
				info.setTimestamp(0L);
				return -1L;
			}
		}
		else {
			// Body insert failed; nothing else was written.
			store.reset();
			return -1L;
		}
	}
	
	/**
	 * Appends the mail's sort key to the recent-id blob and to recentIds, returning 0 on success
	 * and -1 on failure. When recentIds already holds 60 ids, some are evicted: pass one gathers
	 * ids of mails that are not sent or are no longer in memory; pass two, if fewer than 10 were
	 * found, adds sent ones. Each pass stops once more than 10 are gathered. Evicted mails get
	 * their hidden flag cleared and their EmailMoreInfo records deleted, while the new mail's
	 * hidden flag is set.
	 */
	private int updateRecentIds(MmsMessage mail, long accountId) {
		if(mail == null) {
			return -1;
		}
		
		Vector unreadIds = new Vector();
		// Eviction happens only at exactly 60 entries; below that the new id is simply appended.
		if(recentIds.size() == 60) {
			int i = 0;
			while(i < recentIds.size() && unreadIds.size() <= 10) {
				Long id = (Long) recentIds.elementAt(i);
				MmsMessage msg = findMailById(id.longValue());
				// Unsent mails are evicted first; an id with no matching mail in memory is evicted
				// as well.
				if(msg != null && !msg.isSent()) {
					unreadIds.addElement(new Long(msg.getSortKey()));
				}
				else if(msg == null){
					unreadIds.addElement(id);
				}
				++i;
			}
			
			// Only if the first pass found fewer than 10 does the second pass also take sent
			// mails.
			if(unreadIds.size() < 10) {
				i = 0;
				while(i < recentIds.size() && unreadIds.size() <= 10) {
					Long id = (Long) recentIds.elementAt(i);
					MmsMessage msg = findMailById(id.longValue());
					if(msg != null && msg.isSent()) {
						unreadIds.addElement(new Long(msg.getSortKey()));
					}
					else if(msg == null){
						unreadIds.addElement(id);
					}
					++i;
				}
			}
		}
		
		// each id is stored as three bytes: bits 32-39, 8-15 and 0-7
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Every id not picked for eviction is written, keeping its current order.
		for(int i = 0; i < recentIds.size(); i++) {
			boolean shouldSkip = false;
			long id = ((Long)recentIds.elementAt(i)).longValue();
			for(int j = 0; j < unreadIds.size(); j++) {
				if(id == ((Long)unreadIds.elementAt(j)).longValue()) {
					shouldSkip = true;
					break;
				}
			}
			
			if(shouldSkip == false) {
				// Example: id 0x102 is written as the bytes 0x00, 0x01, 0x02.
				byte b1 = (byte) (id >>> 32);
				byte b3 = (byte) (id >>> 8);
				byte b4 = (byte) id;
				out.write(b1);
				out.write(b3);
				out.write(b4);
			}
		}
		// The new mail's id always goes last, so the blob and recentIds keep insertion order.
		long id = mail.getSortKey();
		byte b1 = (byte) (id >>> 32);
		byte b3 = (byte) (id >>> 8);
		byte b4 = (byte) id;
		out.write(b1);
		out.write(b3);
		out.write(b4);
		
		// The blob is written before any in-memory change, so a failed putBlob leaves recentIds
		// and the hidden flags as they were.
		if(PropertyStore.getInstance().putBlob(out.toByteArray(), accountId) == 0) {
			if(unreadIds.size() > 0) {
				mail.setHiddenFlag(true);
				// Collects the body record ids (threadTime) of the evicted mails; a slot whose
				// mail is not in memory stays 0.
				long[] removedIds = new long[10];
				for(int i = 0; i < 10; i++) {
					MmsMessage msg = findMailById(((Long)unreadIds.elementAt(i)).longValue());
					if(msg != null) {
						msg.setHiddenFlag(false);
						removedIds[i] = msg.threadTime;
					}
				}
				// recentIds changes only after both the flag blob and the deletion of the evicted
				// bodies succeed.
				if(persistMails(SettingsStore.lastLoginId) == 0 && hasEmailMoreInfo(removedIds) == 1) {
					recentIds.addElement(new Long(mail.getSortKey()));
					for(int i = 0; i < 10; i++) {
						Long id2 = (Long) unreadIds.elementAt(i);
						recentIds.removeElement(id2);
					}
					return 0;
				}
				
				// Rollback: swap the hidden flags back.
				mail.setHiddenFlag(false);
				for(int i = 0; i < 10; i++) {
					MmsMessage msg = findMailById(((Long)unreadIds.elementAt(i)).longValue());
					if(msg != null) {
						msg.setHiddenFlag(true);
					}
				}
				return -1;
			}
			else {
				// No eviction: mark the new mail hidden and persist that flag change.
				mail.setHiddenFlag(true);
				if(persistMails(SettingsStore.lastLoginId) == 0) {
					recentIds.addElement(new Long(mail.getSortKey()));
					return 0;
				}
				else {
					mail.setHiddenFlag(false);
					return -1;
				}
			}
		}
		else {
			return -1;
		}
	}

	/**
	 * Rewrites the recent-id blob without the given ids; only if putBlob returns 0 does it remove
	 * the first matching occurrence of each from recentIds. Returns 0 on success, -1 on null input
	 * or a failed write.
	 */
	private int removeRecentIds(long[] ids, long accountId) {
		if(ids == null) {
			return -1;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(int i = 0; i < recentIds.size(); i++) {
			boolean shouldSkip = false;
			long id = ((Long)recentIds.elementAt(i)).longValue();
			for(int j = 0; j < ids.length; j++) {
				if(id == ids[j]) {
					shouldSkip = true;
					break;
				}
			}
			if(shouldSkip == false) {
				byte b1 = (byte) (id >>> 32);
				byte b3 = (byte) (id >>> 8);
				byte b4 = (byte) id;
				out.write(b1);
				out.write(b3);
				out.write(b4);
			}
		}
		if(PropertyStore.getInstance().putBlob(out.toByteArray(), accountId) == 0) {
			for(int i = 0; i < ids.length; i++) {
				for(int j = 0; j < recentIds.size(); j++) {
					if(((Long)recentIds.elementAt(j)).longValue() == ids[i]) {
						recentIds.removeElementAt(j);
						break;
					}
				}
			}
			return 0;
		}
		
		return -1;
	}
	
	/**
	 * Stores a new body record for an existing mail, points the mail's bodyId column at it and
	 * adds the mail to the recent-id list. Returns the new body, or null on null input or any
	 * failed step.
	 */
	public MailMessage updateEmailMoreInfo(MmsMessage mail, IntMap fields, long accountId) {
		if(mail == null || fields == null) {
			return null;
		}
		
		MailMessage info = new MailMessage();
		readEmailMoreInfoFields(fields, info);
		// Saved so the sort key can be restored if updateMailFields moved it to a new record id
		// and a later step failed.
		long oldId = mail.getSortKey();
		if(insertEmailMoreInfo(info) == 1L) {
			if(updateMailFields(mail, new String[]{"bodyId"}, new Object[]{new Long(info.getTimestamp())}, accountId) == 1) {
				if(updateRecentIds(mail, accountId) == 0) {
					store.releaseStore("Property");
					store.releaseStore("Email");
					store.releaseStore("EmailMoreInfo");
					// threadTime changes only after every write succeeded.
					mail.threadTime = info.getTimestamp();
					return info;
				}
			}
			store.reset();
			mail.setSortKey(oldId);
			return null;
		}
		else {
			store.reset();
			return null;
		}
	}
	
	/**
	 * Inserts one EmailMoreInfo row; a positive record id is stored in the info via setTimestamp
	 * and 1 is returned, otherwise -1.
	 */
	private int insertEmailMoreInfo(MailMessage info) {
		if(info == null) {
			return -1;
		}
		else {
			String[] fieldNames = emailMoreInfoColumns();
			Object[] values = toEmailMoreInfoValues(info);
			long id = store.insertRecord("EmailMoreInfo", fieldNames, values);
			if(id > 0L) {
				info.setTimestamp(id);
				return 1;
			}
			else {
				return -1;
			}
		}
	}
	
	/**
	 * Inserts one Email row; a positive record id becomes the mail's sort key and 1 is returned,
	 * otherwise -1.
	 */
	private int insertEmail(MmsMessage mail) {
		if(mail == null) {
			return -1;
		}
		else {
			String[] fieldNames = emailColumns();
			Object[] values = toEmailValues(mail);
			long id = store.insertRecord("Email", fieldNames, values);
			if(id > 0L) {
				mail.setSortKey(id);
				return 1;
			}
			else {
				return -1;
			}
		}
	}
	
	/**
	 * Rewrites the flag blob for the whole in-memory list, not only the changed mails, and returns
	 * PropertyStore.putData's result; callers treat 0 as success. Example: a mail with flags 0x05
	 * and sort key 0x102 adds the bytes 0x05, 0x00, 0x01, 0x02.
	 */
	private int persistMails(long accountId) {
		// each entry: state byte followed by three id bytes
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Locks the list so the snapshot cannot change under a concurrent addMail or removeMail.
		synchronized(mails) {
			for(int i = 0; i < mails.size(); i++) {
				MmsMessage mail = (MmsMessage) mails.elementAt(i);
				byte b1 = mail.flags;
				byte b2 = (byte) (mail.getSortKey() >>> 32);
				byte b3 = (byte) (mail.getSortKey() >>> 8);
				byte b4 = (byte) mail.getSortKey();
				out.write(b1);
				out.write(b2);
				out.write(b3);
				out.write(b4);
			}
		}
		int result = PropertyStore.getInstance().putData(out.toByteArray(), accountId);
		return result;
	}
	
	/**
	 * Deletes the EmailMoreInfo records with these ids; returns 1 when deleteRecords reports a
	 * non-negative result, -1 otherwise or on null input.
	 */
	private int hasEmailMoreInfo(long[] ids) {
		if(ids == null) {
			return -1;
		}
		if(store.deleteRecords("EmailMoreInfo", ids) >= 0L) {
			return 1;
		}
		return -1;
	}
	
	/**
	 * Fills the in-memory lists from storage for the given accounts and returns 0 on success or
	 * -1. Every Email row with a matching accountId joins the sorted list; then flag bytes from
	 * the flag blob override the stored state column, since setMailFlag, setMailsRead and similar
	 * methods rewrite only that blob. Mails of type 1 or 4 are grouped into conversations by their
	 * id field.
	 */
	public int loadByAccounts(long[] accountIds) {
		// This local list shadows the field; the loop below names this.mails explicitly.
		Vector mails = new Vector();
		int result = collectEmails(accountIds, mails);
		for(int i = 0; i < mails.size(); i++) {
			MmsMessage mail = (MmsMessage) mails.elementAt(i);
			addMail(mail);
		}
		
		Hashtable flagTable = readFlagTable(SettingsStore.lastLoginId);
		// Recent ids are read even when the flag blob is missing.
		readRecentIds(SettingsStore.lastLoginId);
		// If the scan failed or no flag blob exists, no conversations are built and -1 is
		// returned, though the mails already added stay listed.
		if(result == 1 && flagTable != null) {
			for(int k = 0; k < this.mails.size(); k++) {
				MmsMessage mail = (MmsMessage) this.mails.elementAt(k);
				if(flagTable != null) {
					if(flagTable.containsKey(new Long(mail.getSortKey())) == true) {
						mail.flags = ((Byte)flagTable.get(new Long(mail.getSortKey()))).byteValue();
					}
				}
				if(mail.getType() == 1 || mail.getType() == 4) {
					// The first mail of a group creates its conversation, with lastSeen set to
					// that mail's account; later mails only merge in.
					MessageEntry conv = findConversationById(mail.id);
					if(conv == null) {
						conv = new MessageEntry(mail.id);
						conv.merge(mail, true);
						conv.lastSeen = mail.threadId;
						addConversation(conv);
					}
					else {
						if(conv.merge(mail, true)) {
							addConversation(conv);
						}
					}
					// Keeps idCounter at the highest conversation id seen, so conversations
					// created later get unused ids.
					if(mail.id > idCounter) {
						idCounter = mail.id;
					}
				}
			}
			return 0;
		}
		return -1;
	}
	
	/**
	 * Same as loadByAccounts, dropping its result.
	 */
	public void loadMails(long[] accountIds) {
		loadByAccounts(accountIds);
	}
	
	/**
	 * Empties the in-memory state only; stored records and blobs are untouched, and loadByAccounts
	 * fills it again.
	 */
	public void clear() {
		synchronized(mails) {
			mails.removeAllElements();
		}
		conversations.removeAllElements();
		recentIds.removeAllElements();
		idCounter = 0;
	}
	
	/**
	 * Loads the body record for a mail from its threadTime (bodyId), or returns null when none
	 * matches.
	 */
	public MailMessage loadEmailMoreInfo(MmsMessage mail) {
		if(mail == null) {
			return null;
		}
		
		Vector loaded = new Vector();
		long id = mail.threadTime;
		// A type 1 mail with a non-empty imagePath that is not hidden is in the state
		// updateRecentIds leaves evicted mails in after deleting their body record, so no lookup
		// is made.
		if(mail.getType() == 1 && mail.imagePath != null && mail.imagePath.trim().length() > 0 && !mail.isHidden()) {
			return null;
		}
		if(collectEmailMoreInfo(id, loaded, mail) == 1) {
			if(loaded.size() == 0) {
				return null;
			}
			return (MailMessage) loaded.firstElement();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Opens the EmailMoreInfo records at mailBodyId and turns each into a MailMessage, reversing
	 * the column mapping of toEmailMoreInfoValues. A record whose serverId is set and differs from
	 * the mail's imagePath is skipped; saveIncoming fills both from key 6. Returns 1 after
	 * iterating, -1 when the list is null or the store cannot be opened.
	 */
	private int collectEmailMoreInfo(long mailBodyId, Vector list, MmsMessage mail) {
		if(list == null) {
			return -1;
		}
		else {
			RecordIterator iter = store.openRecord("EmailMoreInfo", mailBodyId);
			if(iter == null) {
				return -1;
			}
			else {
				while(iter.next() == true) {
					MailMessage info = new MailMessage();
					long id = iter.getId();
					info.setTimestamp(id);
					Object serverId = iter.getValue("serverId");
					if(serverId != null && !serverId.equals(mail.imagePath)) {
						continue;
					}
					Object parsedContent = iter.getValue("from");
					if(parsedContent != null) {
						info.subject = (String) parsedContent;
					}
					Object charsetValue = iter.getValue("to");
					if(charsetValue != null) {
						info.sender = (String) charsetValue;
					}
					Object replyToValue = iter.getValue("cc");
					if(replyToValue != null) {
						info.recipient = (String) replyToValue;
					}
					Object bccValue = iter.getValue("bcc");
					if(bccValue != null) {
						info.copyRecipient = (String) bccValue;
					}
					Object charsetTagValue = iter.getValue("charset");
					if(charsetTagValue != null) {
						info.blindCopyRecipient = (String) charsetTagValue;
					}
					Object attachmentUriValue = iter.getValue("emailBodyUri");
					if(attachmentUriValue != null) {
						info.attachmentName = (String) attachmentUriValue;
					}
					Object emailBodySizeValue = iter.getValue("emailBodySize");
					if(emailBodySizeValue != null) {
						info.byteCount = ((Long) emailBodySizeValue).longValue();
					}
					Object bodyHeaderValue = iter.getValue("bodyHeader");
					if(bodyHeaderValue != null) {
						info.body = (String) bodyHeaderValue;
					}
					Object replyToHeader = iter.getValue("replyTo");
					if(replyToHeader != null) {
						info.contentType = (String) replyToHeader;
					}
					Object sizeValue = iter.getValue("size");
					if(sizeValue != null) {
						info.fileSize = ((Long) sizeValue).longValue();
					}
					Object fwBodyValue = iter.getValue("fwBody");
					if(fwBodyValue != null) {
						info.encoding = (String) fwBodyValue;
					}
					Object bodyPageCountValue = iter.getValue("bodyPageCount");
					if(bodyPageCountValue != null) {
						info.priority = ((Integer) bodyPageCountValue).intValue();
					}
					list.addElement(info);
				}
				iter.close();
				return 1;
			}
		}
	}
	
	/**
	 * Scans every Email row, keeps those whose accountId is in accountIds and rebuilds an
	 * MmsMessage with the record id as its sort key, reversing the column mapping of
	 * toEmailValues. Returns 1 after the scan, or -1 when the store cannot be opened; accountIds
	 * must not be null.
	 */
	private int collectEmails(long[] accountIds, Vector list) {
		RecordIterator iter = store.openAllStores("Email");
		if(iter == null) {
			return -1;
		}
		else {
			while(iter.next() == true) {
				// The accountId column is cast without a null check, so each row is expected to
				// carry it.
				long id = ((Long) iter.getValue("accountId")).longValue();
				if(containsId(id, accountIds) == false) {
					continue;
				}
				MmsMessage mail = new MmsMessage();
				mail.setSortKey(iter.getId());
				Object mailSessionIdValue = iter.getValue("mailSessionId");
				if(mailSessionIdValue != null) {
					mail.id = ((Integer) mailSessionIdValue).intValue();
				}
				Object subjectValue = iter.getValue("title");
				if(subjectValue != null) {
					mail.subject = (String) subjectValue;
				}
				Object previewValue = iter.getValue("headerContent");
				if(previewValue != null) {
					mail.preview = (String) previewValue;
				}
				Object addressValue = iter.getValue("senderReceiver");
				if(addressValue != null) {
					mail.address = (String) addressValue;
				}
				Object dateValue = iter.getValue("date");
				if(dateValue != null) {
					mail.date = ((Long) dateValue).longValue();
				}
				Object typeBitsValue = iter.getValue("boxid");
				if(typeBitsValue != null) {
					mail.typeBits = ((Byte) typeBitsValue).byteValue();
				}
				Object threadTimeValue = iter.getValue("bodyId");
				if(threadTimeValue != null) {
					mail.threadTime = ((Long) threadTimeValue).longValue();
				}
				Object flagsValue = iter.getValue("state");
				if(flagsValue != null) {
					mail.flags = ((Byte) flagsValue).byteValue();
				}
				Object serverIdValue = iter.getValue("serverId");
				if(serverIdValue != null) {
					mail.imagePath = (String) serverIdValue;
				}
				// The account id goes into threadId, the field the account filters elsewhere
				// compare against.
				Object idValue = iter.getValue("accountId");
				if(idValue != null) {
					mail.threadId = ((Long) idValue).longValue();
				}
				Object recipientsValue = iter.getValue("attachmentUri");
				if(recipientsValue != null) {
					mail.setRecipients((String) recipientsValue);
				}
				Object extraFlagsValue = iter.getValue("type");
				if(extraFlagsValue != null) {
					mail.extraFlags = ((Byte) extraFlagsValue).byteValue();
				}
				list.addElement(mail);
			}
			iter.close();
			return 1;
		}
	}
	
	/**
	 * Linear membership test; an empty array gives false.
	 */
	private boolean containsId(long id, long[] ids) {
		for(int i = 0; i < ids.length; i++) {
			if(id == ids[i]) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Decodes the flag blob written by persistMails into a map from sort key (Long) to flag byte
	 * (Byte). Each four-byte group holds the flag byte first, then three id bytes recombined
	 * through AddressUtil.shiftByte at shifts 32, 8 and 0. Returns null when no blob exists.
	 */
	private Hashtable readFlagTable(long accountId) {
		Hashtable table = new Hashtable();
		byte[] data = PropertyStore.getInstance().getData(accountId);
		if(data == null) {
			return null;
		}
		else {
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			while(in.available() > 0) {
				byte b1 = (byte) in.read();
				byte b2 = (byte) in.read();
				byte b3 = (byte) in.read();
				byte b4 = (byte) in.read();
				long id = AddressUtil.shiftByte(b2, 32) + AddressUtil.shiftByte(b3, 8) + AddressUtil.shiftByte(b4, 0);
				table.put(new Long(id), new Byte(b1));
			}
			return table;
		}
	}
	
	/**
	 * Appends the ids from the recent-id blob to recentIds, three bytes per id in the order
	 * updateRecentIds writes them; does nothing when no blob exists, and existing entries are not
	 * cleared first.
	 */
	private void readRecentIds(long accountId) {
		byte[] data = PropertyStore.getInstance().getBlob(accountId);
		if(data == null) {
			return;
		}
		else {
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			while(in.available() > 0) {
				byte b1 = (byte) in.read();
				byte b2 = (byte) in.read();
				byte b3 = (byte) in.read();
				long id = AddressUtil.shiftByte(b1, 32) + AddressUtil.shiftByte(b2, 8) + AddressUtil.shiftByte(b3, 0);
				recentIds.addElement(new Long(id));
			}
		}
	}
	
	/**
	 * Returns the first conversation whose title matches the mail's subject and whose lastSeen
	 * equals the mail's threadId (its account), or null.
	 */
	private MessageEntry findConversation(MmsMessage mail) {
		for(int i = 0; i < conversations.size(); i++) {
			MessageEntry conversation = (MessageEntry) conversations.elementAt(i);
			if(sameConversation(mail, conversation) && conversation.lastSeen == mail.threadId) {
				return conversation;
			}
		}
		return null;
	}
	
	/**
	 * Finds a conversation by its kind, the id that mails keep in their id field.
	 */
	private MessageEntry findConversationById(int groupId) {
		for(int i = 0; i < conversations.size(); i++) {
			MessageEntry conversation = (MessageEntry) conversations.elementAt(i);
			if(conversation.kind == groupId) {
				return conversation;
			}
		}
		
		return null;
	}
	
	/**
	 * Compares titles after trimming and lower-casing both and passing the mail's subject through
	 * AddressUtil.normalize; a null subject counts as emptyTitle. Titles equal to emptyTitle match
	 * only when the mail's date equals the conversation's latest, so untitled mails do not all
	 * fall into one conversation. Example: subject "  Hello " becomes "hello" before normalize is
	 * applied.
	 */
	private boolean sameConversation(MmsMessage mail, MessageEntry conversation) {
		String temp = null;
		if(mail.subject == null) {
			temp = emptyTitle;
		}
		else {
			temp = mail.subject.trim().toLowerCase();
		}
		
		String title1 = AddressUtil.normalize(temp);
		String title2 = conversation.fullPath.trim().toLowerCase();
		
		if(title1.equals(title2) == true) {
			if(title1.equals(emptyTitle) == false || title1.equals(emptyTitle) == true && mail.date == conversation.latest) {
				return true;
			}
			else {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Re-inserts the conversation so the list stays ordered by latest, newest first; it goes
	 * before the first entry with an equal or older latest. Example: latests 30, 20, 10 plus a new
	 * 20 give 30, 20 (new), 20, 10.
	 */
	private void addConversation(MessageEntry conversation) {
		if(conversations.contains(conversation) == true) {
			conversations.removeElement(conversation);
		}
		int i = 0;
		while(i < conversations.size()) {
			MessageEntry temp = (MessageEntry) conversations.elementAt(i);
			if(conversation.latest >= temp.latest) {
				conversations.insertElementAt(conversation, i);
				return;
			}
			++i;
		}
		conversations.addElement(conversation);
	}
	
	private void removeConversation(MessageEntry conversation) {
		conversations.removeElement(conversation);
	}
	
	/**
	 * Same ordering rule as addConversation, by date; calling it again for a listed mail moves it
	 * to its new place after its date changed.
	 */
	private void addMail(MmsMessage mail) {
		synchronized(mails) {
			if(mails.contains(mail) == true) {
				mails.removeElement(mail);
			}
			int i = 0;
			while(i < mails.size()) {
				MmsMessage mail2 = (MmsMessage) mails.elementAt(i);
				if(mail.date >= mail2.date) {
					mails.insertElementAt(mail, i);
					return;
				}
				++i;
			}
			mails.addElement(mail);
		}
	}
	
	private void removeMail(MmsMessage mail) {
		synchronized(mails) {
			mails.removeElement(mail);
		}
	}
	
	/**
	 * Deletes the selected mails and returns 0, or -1 on null input or a failed step. The Email
	 * rows go first through checkMailsExist; then the flag blob is rewritten without the mails,
	 * their body records are deleted, hidden mails leave the recent-id blob and their attachments
	 * are dropped through AttachStore. If a later step fails, the mails go back into the in-memory
	 * list and the store is reset.
	 */
	public int deleteMails(Vector selected, long accountId) {
		if(selected == null) {
			return -1;
		}
		boolean ok = false;
		// checkMailsExist deletes the Email rows and returns 1 only when deleteRecords returns 0.
		if(checkMailsExist(selected) == 1) {
			for(int i = 0; i < selected.size(); i++) {
				MmsMessage mail = (MmsMessage) selected.elementAt(i);
				// Removed before persistMails so the rewritten flag blob no longer lists them.
				removeMail(mail);
			}
			Vector allIds = new Vector();
			Vector moreInfoIds = new Vector();
			Vector bodyIds = new Vector();
			
			for(int i = 0; i < selected.size(); i++) {
				MmsMessage mail = (MmsMessage) selected.elementAt(i);
				allIds.addElement(new Long(mail.getSortKey()));
				// Hidden type 1 mails with an imagePath are still in the recent-id list and still
				// own a body record, so both their sort key and body id are collected.
				if(mail.typeBits == 1 && mail.imagePath != null && mail.imagePath.trim().length() > 0 && 
						mail.isHidden()) {
					moreInfoIds.addElement(new Long(mail.getSortKey()));
					bodyIds.addElement(new Long(mail.threadTime));
					continue;
				}
				// Not hidden: updateRecentIds already deleted their body record on eviction, so
				// only the Email id is collected.
				if(mail.typeBits == 1 && mail.imagePath != null && mail.imagePath.trim().length() > 0
						&& mail.isHidden() == false){
					continue;
				}
				// Every other mail contributes its body record id.
				bodyIds.addElement(new Long(mail.threadTime));
			}
			long[] moreInfoIdsArr = new long[moreInfoIds.size()];
			for(int i = 0; i < moreInfoIds.size(); i++) {
				long id = ((Long) moreInfoIds.elementAt(i)).longValue();
				moreInfoIdsArr[i] = id;
			}
			moreInfoIds.removeAllElements();
			moreInfoIds = null;
			long[] bodyIdsArr = new long[bodyIds.size()];
			for(int i = 0; i < bodyIds.size(); i++) {
				long id = ((Long) bodyIds.elementAt(i)).longValue();
				bodyIdsArr[i] = id;
			}
			bodyIds.removeAllElements();
			bodyIds = null;
			// Each later step runs only while ok is still true, so the first failure skips the
			// rest.
			ok = (persistMails(SettingsStore.lastLoginId) == 0);
			if(bodyIdsArr.length > 0) {
				ok = (ok == true && this.hasEmailMoreInfo(bodyIdsArr) == 1);
			}
			if(moreInfoIdsArr.length > 0) {
				ok = (ok == true && removeRecentIds(moreInfoIdsArr, accountId) == 0);
			}
			if(allIds.size() > 0) {
				ok = (ok == true && AttachStore.getInstance().deleteByIds(allIds));
			}
			
			if(ok == true) {
				store.releaseStore("Property");
				store.releaseStore("Email");
				store.releaseStore("EmailMoreInfo");
				store.releaseStore("AttachPreview");
				store.releaseStore("AttachFile");
				// Each deleted mail lowers its conversation's count; a conversation reaching 0
				// leaves the list.
				int i = 0;
				while(i < selected.size()) {
					MmsMessage mail = (MmsMessage) selected.elementAt(i);
					MessageEntry conv = findConversationById(mail.id);
					if(conv != null) {
						--conv.count;
						if(conv.count == 0) {
							removeConversation(conv);
						}
					}
					++i;
				}
				return 0;
			}
			else {
				int i = 0;
				while(i < selected.size()) {
					MmsMessage mail = (MmsMessage) selected.elementAt(i);
					addMail(mail);
					++i;
				}
				store.reset();
				return -1;
			}
		}
		else {
			store.reset();
			return -1;
		}
	}
	
	/**
	 * Deletes the Email rows for the selected mails' sort keys; returns 1 when deleteRecords
	 * returns exactly 0, otherwise -1.
	 */
	private int checkMailsExist(Vector selected) {
		if(selected == null) {
			return -1;
		}
		long[] ids = new long[selected.size()];
		for(int i = 0; i < selected.size(); i++) {
			MmsMessage mail = (MmsMessage) selected.elementAt(i);
			ids[i] = mail.getSortKey();
		}
		if(store.deleteRecords("Email", ids) == 0L) {
			return 1;
		}
		return -1;
	}
	
	/**
	 * Returns mails whose id equals groupId and for which isRead and isPlain are both true, in
	 * list order, newest first.
	 */
	public Vector getMailsByGroup(int groupId) {
		Vector selected = new Vector();
		synchronized(mails) {
			for(int i = 0; i < mails.size(); i++) {
				MmsMessage mail = (MmsMessage) mails.elementAt(i);
				if(mail.id == groupId && mail.isRead() == true && mail.isPlain() == true) {
					selected.addElement(mail);
				}
			}
		}
		
		return selected;
	}
	
	/**
	 * Counts with the same test as getMailsByGroup.
	 */
	public int countMailsByGroup(int groupId) {
		int count = 0;
		synchronized(mails) {
			for(int i = 0; i < mails.size(); i++) {
				MmsMessage mail = (MmsMessage) mails.elementAt(i);
				if(mail.id == groupId && mail.isRead() == true && mail.isPlain() == true) {
					++count;
				}
			}
		}
		return count;
	}
	
	/**
	 * Counts mails of the given type with the same isRead and isPlain test as getMailsByGroup;
	 * accountId -1 matches all accounts.
	 */
	public int countMailsByType(byte type, long accountId) {
		int count = 0;
		synchronized(mails) {
			for(int i = 0; i < mails.size(); i++) {
				MmsMessage mail = (MmsMessage) mails.elementAt(i);
				if(mail.getType() == type && mail.isRead() == true && mail.isPlain() == true &&
						(mail.threadId == accountId || accountId == -1L)) {
					++count;
				}
			}
		}
		return count;
	}
	
	/**
	 * Returns conversations of the given folder for which isNew and isStarred hold; lastSeen
	 * carries the account id, and -1 matches all accounts. Order follows the conversation list,
	 * newest first.
	 */
	public Vector getConversationsByType(byte folderId, long accountId) {
		Vector selected = new Vector();
		for(int i = 0; i < conversations.size(); i++) {
			MessageEntry conversation = (MessageEntry) conversations.elementAt(i);
			if(conversation.isNew() && conversation.isStarred() && conversation.matchesType(folderId) 
					&& (conversation.lastSeen == accountId || accountId == -1L)) {
				selected.addElement(conversation);
			}
		}
		return selected;
	}
	
	/**
	 * Same filter as countMailsByType, returning the mails.
	 */
	public Vector getMailsByType(byte type, long accountId) {
		Vector selected = new Vector();
		synchronized(mails) {
			for(int i = 0; i < mails.size(); i++) {
				MmsMessage mail = (MmsMessage) mails.elementAt(i);
				if(mail.getType() == type && mail.isRead() == true && mail.isPlain() == true &&
						(mail.threadId == accountId || accountId == -1L)) {
					selected.addElement(mail);
				}
			}
		}
		
		return selected;
	}
	
	/**
	 * All mails of one account whatever their flags; here -1 matches only mails whose threadId is
	 * -1.
	 */
	public Vector getMailsByAccount(long accountId) {
		Vector selected = new Vector();
		synchronized(mails) {
			for(int i = 0; i < mails.size(); i++) {
				MmsMessage mail = (MmsMessage) mails.elementAt(i);
				if(mail.threadId == accountId) {
					selected.addElement(mail);
				}
			}
		}
		
		return selected;
	}
	
	/**
	 * Adds isDeleted to the conditions getConversationsByType uses.
	 */
	public int countConversationsByType(byte folderId, long accountId) {
		int count = 0;
		for(int i = 0; i < conversations.size(); i++) {
			MessageEntry conversation = (MessageEntry) conversations.elementAt(i);
			if(conversation.isNew() && conversation.matchesType(folderId) && conversation.isDeleted() 
					&& conversation.isStarred() && (conversation.lastSeen == accountId || accountId == -1L)) {
				++count;
			}
		}
		return count;
	}
	
	/**
	 * Like countConversationsByType without the folder test, returning the conversations.
	 */
	public Vector getConversationsByAccount(long accountId) {
		Vector selected = new Vector();
		for(int i = 0; i < conversations.size(); i++) {
			MessageEntry conversation = (MessageEntry) conversations.elementAt(i);
			if(conversation.isNew() && conversation.isDeleted() && conversation.isStarred()
					&& (conversation.lastSeen == accountId || accountId == -1L)) {
				selected.addElement(conversation);
			}
		}
		return selected;
	}
	
	/**
	 * Moves a mail into a conversation and updates its Email row: mailSessionId takes the
	 * conversation id, state gets bit 0x20 set and boxid becomes 4. Returns 1 on success, -1 on
	 * null input or failure. Example: flags 0x01 become 0x21.
	 */
	public int markDeleted(MmsMessage mail, long accountId) {
		if(mail == null) {
			return -1;
		}
		MessageEntry conv = null;
		// As in saveIncoming, a subject equal to emptyTitle never joins an existing conversation.
		if(mail.subject == null || !mail.subject.equals(emptyTitle)) {
			conv = findConversation(mail);
		}
		if(conv == null) {
			conv = new MessageEntry(++idCounter);
			conv.lastSeen = mail.threadId;
		}
		byte oldFlags = mail.flags;
		byte newFlags = (byte) (oldFlags | 0x20);
		if(updateMailFields(mail, new String[]{"mailSessionId", "state", "boxid"}, 
				new Object[]{new Integer(conv.kind), new Byte(newFlags), new Byte((byte) 4)}, accountId) == 1) {
			// In-memory flags change only after the row update succeeded, and are restored if the
			// flag blob cannot be written.
			mail.flags = newFlags;
			if(persistMails(SettingsStore.lastLoginId) == 0) {
				store.releaseStore("Property");
				store.releaseStore("Email");
				// The in-memory mail and conversation are updated only after the Property and
				// Email stores were released.
				mail.pushNibble((byte) 4);
				mail.id = conv.kind;
				if(conv.merge(mail, true)) {
					addConversation(conv);
				}
				return 1;
			}
			else {
				store.reset();
				mail.flags = oldFlags;
				return -1;
			}
		}
		else {
			store.reset();
			return -1;
		}
	}
	
	/**
	 * Updates the named columns of the mail's Email row. updateRecord may return a different
	 * record id; the mail's sort key then follows it, which is why callers save the old key to
	 * restore on a later failure. Returns 1 on a positive result, -1 for null, empty or mismatched
	 * arrays or a failed update.
	 */
	private int updateMailFields(MmsMessage mail, String[] fieldNames, Object[] values, long accountId) {
		if(mail == null || fieldNames == null || values == null) {
			return -1;
		}
		if(fieldNames.length == 0 || fieldNames.length != values.length) {
			return -1;
		}
		long result = store.updateRecord("Email", mail.getSortKey(), fieldNames, values, false);
		if(result > 0L) {
			if(mail.getSortKey() != result) {
				mail.setSortKey(result);
			}
			return 1;
		}
		else {
			return -1;
		}
	}
	
	/**
	 * Sets or clears the sent flag and writes only the flag blob, not the Email row. On success
	 * the conversation's flags are recomputed; on failure the old flag is restored. Returns 0 or
	 * -1.
	 */
	public int setMailFlag(MmsMessage mail, boolean sent, long accountId) {
		if(mail == null) {
			return -1;
		}
		boolean oldFlag = mail.isSent();
		mail.setSentFlag(sent);
		if(persistMails(SettingsStore.lastLoginId) == 0) {
			store.releaseStore("Property");
			MessageEntry conv = findConversationById(mail.id);
			if(conv != null) {
				updateConversationFlags(conv);
			}
			return 0;
		}
		else {
			store.reset();
			mail.setSentFlag(oldFlag);
			return -1;
		}
	}
	
	/**
	 * Batch form of setMailFlag. Old flags are saved per index so a failed blob write can restore
	 * each mail, and each conversation is recomputed once, tracked by the group ids already
	 * handled. An empty vector returns 0 without writing.
	 */
	public int setMailsFlag(Vector selected, boolean sent) {
		if(selected == null) {
			return -1;
		}
		if(selected.size() == 0) {
			return 0;
		}
		boolean[] oldFlags = new boolean[selected.size()];
		for(int i = 0; i < selected.size(); i++) {
			MmsMessage mail = (MmsMessage) selected.elementAt(i);
			oldFlags[i] = mail.isSent();
			mail.setSentFlag(sent);
		}
		if(persistMails(SettingsStore.lastLoginId) == 0) {
			store.releaseStore("Property");
			Vector groups = new Vector();
			for(int i = 0; i < selected.size(); i++) {
				MmsMessage mail = (MmsMessage) selected.elementAt(i);
				MessageEntry conv = findConversationById(mail.id);
				if(conv != null && !groups.contains(new Integer(mail.id))) {
					updateConversationFlags(conv);
					groups.addElement(new Integer(mail.id));
				}
			}
			return 0;
		}
		else {
			store.reset();
			for(int i = 0; i < selected.size(); i++) {
				MmsMessage mail = (MmsMessage) selected.elementAt(i);
				mail.setSentFlag(oldFlags[i]);
			}
			return -1;
		}
	}
	
	/**
	 * Clears the read flag and persists the flag blob, setting the flag back to true on failure.
	 * Because getMailsByGroup keeps only read mails, the conversation is rebuilt through
	 * refreshConversation, which resets it when none remain.
	 */
	public int clearMailFlag(MmsMessage mail, long accountId) {
		if(mail == null) {
			return -1;
		}
		mail.setReadFlag(false);
		if(persistMails(SettingsStore.lastLoginId) == 0) {
			store.releaseStore("Property");
			MessageEntry conv = findConversationById(mail.id);
			if(conv != null) {
				refreshConversation(conv);
			}
			return 0;
		}
		else {
			store.reset();
			mail.setReadFlag(true);
			return -1;
		}
	}
	
	/**
	 * Batch form of clearMailFlag; each affected conversation is refreshed once, and an empty
	 * vector returns 0 without writing.
	 */
	public int clearMailsFlag(Vector selected, long accountId) {
		if(selected == null) {
			return -1;
		}
		if(selected.size() == 0) {
			return 0;
		}
		for(int i = 0; i < selected.size(); i++) {
			MmsMessage mail = (MmsMessage) selected.elementAt(i);
			mail.setReadFlag(false);
		}
		if(persistMails(SettingsStore.lastLoginId) == 0) {
			store.releaseStore("Property");
			Vector groups = new Vector();
			for(int i = 0; i < selected.size(); i++) {
				MmsMessage mail = (MmsMessage) selected.elementAt(i);
				MessageEntry conv = findConversationById(mail.id);
				if(conv != null && !groups.contains(new Integer(conv.kind))) {
					refreshConversation(conv);
					groups.addElement(new Integer(conv.kind));
				}
			}
			return 0;
		}
		else {
			store.reset();
			for(int i = 0; i < selected.size(); i++) {
				MmsMessage mail = (MmsMessage) selected.elementAt(i);
				mail.setReadFlag(true);
			}
			return -1;
		}
	}
	
	/**
	 * Calls setSelected(false) on each mail, saving isPlain beforehand for rollback, then persists
	 * the flag blob and refreshes each affected conversation once.
	 */
	public int setMailsMarked(Vector selected) {
		if(selected == null) {
			return -1;
		}
		if(selected.size() == 0) {
			return 0;
		}
		boolean[] oldFlags = new boolean[selected.size()];
		for(int i = 0; i < selected.size(); i++) {
			MmsMessage mail = (MmsMessage) selected.elementAt(i);
			oldFlags[i] = mail.isPlain();
			mail.setSelected(false);
		}
		if(persistMails(SettingsStore.lastLoginId) == 0) {
			store.releaseStore("Property");
			Vector groups = new Vector();
			for(int i = 0; i < selected.size(); i++) {
				MmsMessage mail = (MmsMessage) selected.elementAt(i);
				MessageEntry conv = findConversationById(mail.id);
				if(conv != null && !groups.contains(new Integer(conv.kind))) {
					refreshConversation(conv);
					groups.addElement(new Integer(conv.kind));
				}
			}
			return 0;
		}
		else {
			store.reset();
			for(int i = 0; i < selected.size(); i++) {
				MmsMessage mail = (MmsMessage) selected.elementAt(i);
				mail.setSelected(oldFlags[i]);
			}
			return -1;
		}
	}
	
	/**
	 * Calls setSelected(true) on each mail and persists the flag blob; for type 1 or 4 mails the
	 * conversation is re-sorted when merge(mail, false) returns true. On failure
	 * setSelected(false) is applied.
	 */
	public int setMailsRead(Vector selected) {
		if(selected == null) {
			return -1;
		}
		for(int i = 0; i < selected.size(); i++) {
			MmsMessage mail = (MmsMessage) selected.elementAt(i);
			mail.setSelected(true);
		}
		if(persistMails(SettingsStore.lastLoginId) == 0) {
			store.releaseStore("Property");
			for(int i = 0; i < selected.size(); i++) {
				MmsMessage mail = (MmsMessage) selected.elementAt(i);
				if(mail.getType() == 1 || mail.getType() == 4) {
					MessageEntry conv = findConversationById(mail.id);
					if(conv != null && conv.merge(mail, false) == true) {
						addConversation(conv);
					}
				}
			}
			return 0;
		}
		else {
			store.reset();
			for(int i = 0; i < selected.size(); i++) {
				MmsMessage mail = (MmsMessage) selected.elementAt(i);
				mail.setSelected(false);
			}
			return -1;
		}
	}
	
	/**
	 * Sets the read flag on each mail, with the same conversation handling as setMailsRead; on
	 * failure the flag is cleared again.
	 */
	public int clearMailsRead(Vector selected) {
		if(selected == null) {
			return -1;
		}
		for(int i = 0; i < selected.size(); i++) {
			MmsMessage mail = (MmsMessage) selected.elementAt(i);
			mail.setReadFlag(true);
		}
		if(persistMails(SettingsStore.lastLoginId) == 0) {
			store.releaseStore("Property");
			for(int i = 0; i < selected.size(); i++) {
				MmsMessage mail = (MmsMessage) selected.elementAt(i);
				if(mail.getType() == 1 || mail.getType() == 4) {
					MessageEntry conv = findConversationById(mail.id);
					if(conv != null && conv.merge(mail, false) == true) {
						addConversation(conv);
					}
				}
			}
			return 0;
		}
		else {
			store.reset();
			for(int i = 0; i < selected.size(); i++) {
				MmsMessage mail = (MmsMessage) selected.elementAt(i);
				mail.setReadFlag(false);
			}
			return -1;
		}
	}
	
	/**
	 * ORs together the flags of the conversation's mails as chosen by getMailsByGroup. Example:
	 * flags 0x01 and 0x04 give 0x05.
	 */
	private void updateConversationFlags(MessageEntry conv) {
		Vector list = getMailsByGroup(conv.kind);
		byte flags = 0;
		for(int i = 0; i < list.size(); i++) {
			MmsMessage mail = (MmsMessage) list.elementAt(i);
			flags |= mail.flags;
		}
		conv.setFlags(flags);
	}
	
	/**
	 * Recomputes a conversation from the mails getMailsByGroup chooses: latest becomes the newest
	 * date, flags the OR of all flags and groups a list of distinct non-empty addresses, each
	 * followed by ";". With no mails the conversation is reset. The list is re-sorted only if
	 * latest changed. Example: addresses a, b, a give "a;b;".
	 */
	private void refreshConversation(MessageEntry conv) {
		Vector list = getMailsByGroup(conv.kind);
		if(list.size() == 0) {
			conv.reset();
			return;
		}
		
		long oldDate = conv.latest;
		long newDate = 0L;
		byte flags = 0;
		String addresses = null;
		
		for(int i = 0; i < list.size(); i++) {
			MmsMessage mail = (MmsMessage) list.elementAt(i);
			if(mail.date > newDate) {
				newDate = mail.date;
			}
			flags |= mail.flags;
			if(mail.address != null && mail.address.length() > 0) {
				if(addresses == null) {
					addresses = new StringBuffer().append(mail.address).append(";").toString();
				}
				else if(addresses.indexOf(mail.address) == -1) {
					addresses = new StringBuffer().append(addresses).append(mail.address).append(";").toString();
				}
			}
		}
		
		conv.latest = newDate;
		conv.flags = flags;
		conv.groups = addresses;
		if(oldDate != conv.latest) {
			addConversation(conv);
		}
	}
	
	/**
	 * Applies an IntMap of changes to a stored mail and returns 0, or -1 when the map or mail is
	 * missing or a write fails. Body keys (8-15, 18, 19, 25) first update the EmailMoreInfo record
	 * at emailBodyId; header keys then update the Email row. If the body record's id changes,
	 * threadTime and the bodyId column follow it. A state change is also written to the flag blob,
	 * and a date change re-sorts the mail.
	 */
	public int updateEmail(long mailId, long emailBodyId, IntMap fields, long accountId) {
		if(fields == null) {
			return -1;
		}
		
		MmsMessage mail = findMailById(mailId);
		if(mail == null) {
			return -1;
		}
		
		long result = 0L;
		// oldDate is set to 1 when the update carries a state column, newFlags holds that value,
		// and oldPosition is set to 1 when it carries a date.
		int oldDate = 0;
		int newFlags = 0;
		int oldPosition = 0;
		Vector fieldNames = new Vector();
		Vector values = new Vector();
		collectMoreInfoFields(fields, fieldNames, values);
		// No body keys: only the Email row is updated.
		if(fieldNames.size() == 0) {
			collectUpdateFields(fields, fieldNames, values);
			if(fieldNames.size() == 0) {
				// Nothing to change.
				return 0;
			}
			else {
				String[] names = new String[fieldNames.size()];
				Object[] objValues = new Object[values.size()];
				for(int i = 0; i < fieldNames.size(); i++) {
					names[i] = (String) fieldNames.elementAt(i);
					objValues[i] = values.elementAt(i);
					if(names[i].equals("state") == true) {
						oldDate = 1;
						newFlags = ((Byte) objValues[i]).byteValue();
					}
					if(names[i].equals("date") == true) {
						oldPosition = 1;
					}
				}
				if(updateMailFields(mail, names, objValues, accountId) == 1) {
					if(oldDate == 1) {
						// In-memory flags change only after the row update, because persistMails
						// writes the list's current flags.
						byte oldFlags = mail.flags;
						mail.flags = (byte) newFlags;
						if(persistMails(SettingsStore.lastLoginId) == 0) {
							store.releaseStore("Property");
							store.releaseStore("Email");
							// The in-memory fields take the new values only after all writes
							// succeeded.
							readEmailFields(fields, mail);
							if(oldPosition == 1) {
								// A changed date needs addMail to move the mail to its new place
								// in the list.
								addMail(mail);
							}
							return 0;
						}
						else {
							// Restores the sort key, which updateMailFields may have moved.
							mail.setSortKey(mailId);
							mail.flags = (byte) oldFlags;
							store.reset();
							return -1;
						}
					}
					else {
						store.releaseStore("Email");
						readEmailFields(fields, mail);
						if(oldPosition == 1) {
							addMail(mail);
						}
						return 0;
					}
				}
				else {
					mail.setSortKey(mailId);
					store.reset();
					return -1;
				}
			}
		}
		else {
			String[] firstNames = new String[fieldNames.size()];
			Object[] firstValues = new Object[values.size()];
			for(int i = 0; i < fieldNames.size(); i++) {
				firstNames[i] = (String) fieldNames.elementAt(i);
				firstValues[i] = values.elementAt(i);
			}
			// updateRecord may return a new record id for the body.
			result = store.updateRecord("EmailMoreInfo", emailBodyId, firstNames, firstValues, false);
			if(result > 0L) {
				if(result != emailBodyId) {
					mail.threadTime = result;
				}
				fieldNames.removeAllElements();
				values.removeAllElements();
				collectUpdateFields(fields, fieldNames, values);
				// When the body record moved, the Email row must point at the new id too.
				if(result != emailBodyId) {
					fieldNames.addElement("bodyId");
					values.addElement(new Long(result));
				}
				// Body-only change with the body id unchanged.
				if(fieldNames.size() == 0) {
					store.releaseStore("EmailMoreInfo");
					return 0;
				}
				else {
					String[] secondNames = new String[fieldNames.size()];
					Object[] secondValues = new Object[values.size()];
					for(int i = 0; i < fieldNames.size(); i++) {
						secondNames[i] = (String) fieldNames.elementAt(i);
						secondValues[i] = values.elementAt(i);
						if(secondNames[i].equals("state") == true) {
							oldDate = 1;
							newFlags = ((Byte) secondValues[i]).byteValue();
						}
						if(secondNames[i].equals("date") == true) {
							oldPosition = 1;
						}
					}
					fieldNames.removeAllElements();
					values.removeAllElements();
					fieldNames = null;
					values = null;
					if(updateMailFields(mail, secondNames, secondValues, accountId) == 1) {
						if(oldDate == 1) {
							byte oldFlags = mail.flags;
							mail.flags = (byte) newFlags;
							if(persistMails(accountId) == 0) {
								store.releaseStore("Property");
								store.releaseStore("Email");
								store.releaseStore("EmailMoreInfo");
								readEmailFields(fields, mail);
								if(oldPosition == 1) {
									addMail(mail);
								}
								return 0;
							}
							else {
								// Rollback restores the sort key, the body id and the flags.
								store.reset();
								mail.setSortKey(mailId);
								mail.threadTime = emailBodyId;
								mail.flags = oldFlags;
								return -1;
							}
						}
						else {
							store.releaseStore("Email");
							store.releaseStore("EmailMoreInfo");
							readEmailFields(fields, mail);
							if(oldPosition == 1) {
								addMail(mail);
							}
							return 0;
						}
					}
					else {
						store.reset();
						mail.setSortKey(mailId);
						mail.threadTime = emailBodyId;
						return -1;
					}
				}
			}
			else {
				store.reset();
				mail.setSortKey(mailId);
				return -1;
			}
		}
	}
	
	/**
	 * Maps header keys to Email columns and boxed values, in the IntMap's key order; other keys
	 * are ignored. The keys match readEmailFields, so the columns written and the fields later
	 * read agree.
	 */
	private void collectUpdateFields(IntMap fields, Vector fieldNames, Vector values) {
		Enumeration keys = fields.keys();
		while(keys.hasMoreElements()) {
			int id = ((Integer) keys.nextElement()).intValue();
			switch(id) {
			case 0:
				fieldNames.addElement("title");
				values.addElement(fields.getString(id));
				break;
			case 1:
				fieldNames.addElement("headerContent");
				values.addElement(fields.getString(id));
				break;
			case 2:
				fieldNames.addElement("senderReceiver");
				values.addElement(fields.getString(id));
				break;
			case 3:
				fieldNames.addElement("date");
				values.addElement(new Long(fields.getLong(id)));
				break;
			case 4:
				fieldNames.addElement("state");
				values.addElement(new Byte(fields.getByte(id)));
				break;
			case 5:
				fieldNames.addElement("boxid");
				values.addElement(new Byte(fields.getByte(id)));
				break;
			case 6:
				fieldNames.addElement("serverId");
				values.addElement(fields.getString(id));
				break;
			case 7:
				fieldNames.addElement("accountId");
				values.addElement(new Long(fields.getLong(id)));
				break;
			case 16:
				fieldNames.addElement("attachmentUri");
				values.addElement(fields.getString(id));
				break;
			case 17:
				fieldNames.addElement("type");
				values.addElement(new Byte(fields.getByte(id)));
				break;
			}
		}
	}
	
	/**
	 * Maps body keys to EmailMoreInfo columns; keys 6 and 28 are not mapped, so updateEmail leaves
	 * serverId and bodyPageCount as stored.
	 */
	private void collectMoreInfoFields(IntMap fields, Vector fieldNames, Vector values) {
		Enumeration keys = fields.keys();
		while(keys.hasMoreElements()) {
			int id = ((Integer) keys.nextElement()).intValue();
			switch(id) {
			case 8:
				fieldNames.addElement("from");
				values.addElement(fields.getString(id));
				break;
			case 9:
				fieldNames.addElement("to");
				values.addElement(fields.getString(id));
				break;
			case 10:
				fieldNames.addElement("cc");
				values.addElement(fields.getString(id));
				break;
			case 11:
				fieldNames.addElement("bcc");
				values.addElement(fields.getString(id));
				break;
			case 12:
				fieldNames.addElement("charset");
				values.addElement(fields.getString(id));
				break;
			case 13:
				fieldNames.addElement("emailBodyUri");
				values.addElement(fields.getString(id));
				break;
			case 14:
				fieldNames.addElement("emailBodySize");
				values.addElement(new Long(fields.getLong(id)));
				break;
			case 15:
				fieldNames.addElement("bodyHeader");
				values.addElement(fields.getString(id));
				break;
			case 18:
				fieldNames.addElement("replyTo");
				values.addElement(fields.getString(id));
				break;
			case 19:
				fieldNames.addElement("size");
				values.addElement(new Long(fields.getLong(id)));
				break;
			case 25:
				fieldNames.addElement("fwBody");
				values.addElement(fields.getString(id));
				break;
			}
		}
	}
	
	/**
	 * Linear search of the in-memory list by sort key; null when absent.
	 */
	public MmsMessage findMailById(long mailId) {
		synchronized(mails) {
			int i = 0;
			while(i < mails.size()) {
				MmsMessage mail = (MmsMessage) mails.elementAt(i);
				if(mail.getSortKey() == mailId) {
					return mail;
				}
				++i;
			}
			return null;
		}
	}
	
	/**
	 * Steps to the mail after oldMail in the current view. Position 6 walks the flat pending list;
	 * other positions walk oldMail's conversation and, past its last mail, jump to the first mail
	 * of the next older conversation in the candidate list. Returns null at the end or when
	 * oldMail has no conversation.
	 */
	public MmsMessage getNextMail(MmsMessage oldMail, byte position, long accountId) {
		if(oldMail == null) {
			return null;
		}
		Vector list = getCandidates(position, accountId);
		if(position == 6) {
			return findNextInList(list, oldMail);
		}
		else {
			MessageEntry conv = findConversation(oldMail);
			if(conv == null) {
				return null;
			}
			Vector conversationMails = getMailsByGroup(conv.kind);
			MmsMessage mail = findNextInList(conversationMails, oldMail);
			if(mail == null) {
				MessageEntry nextConv = findNextConversation(list, conv, position);
				if(nextConv == null) {
					return null;
				}
				conversationMails = getMailsByGroup(nextConv.kind);
				if(conversationMails.size() > 0) {
					MmsMessage res = (MmsMessage) conversationMails.firstElement();
					return res;
				}
				else {
					return null;
				}
			}
			else {
				return mail;
			}
		}
	}
	
	/**
	 * Mirror of getNextMail: within the conversation it steps back, and before its first mail it
	 * jumps to the last mail of the closest newer conversation.
	 */
	public MmsMessage getPreviousMail(MmsMessage oldMail, byte position, long accountId) {
		if(oldMail == null) {
			return null;
		}
		Vector list = getCandidates(position, accountId);
		if(position == 6) {
			return findPreviousInList(list, oldMail);
		}
		else {
			MessageEntry conv = findConversation(oldMail);
			if(conv == null) {
				return null;
			}
			Vector conversationMails = getMailsByGroup(conv.kind);
			MmsMessage mail = findPreviousInList(conversationMails, oldMail);
			if(mail == null) {
				MessageEntry prevConv = findPreviousConversation(list, conv, position);
				if(prevConv == null) {
					return null;
				}
				conversationMails = getMailsByGroup(prevConv.kind);
				if(conversationMails.size() > 0) {
					MmsMessage res = (MmsMessage) conversationMails.lastElement();
					return res;
				}
				else {
					return null;
				}
			}
			else {
				return mail;
			}
		}
	}
	
	/**
	 * Picks the list navigation walks: 9 is treated as 1; 1 and 4 give conversations of that
	 * folder, 5 and 8 all conversations of the account, 6 pending mails and 7 draft mails. Any
	 * other position gives null.
	 */
	private Vector getCandidates(byte position, long accountId) {
		Vector list = null;
		switch(position) {
		case 9:
			// Rewriting position makes the folder filter below use 1.
			position = 1;
			// falls through
		case 1: 
		case 4:
			list = getConversationsByType(position, accountId);
			break;
		case 5:
		case 8:
			list = getConversationsByAccount(accountId);
			break;
		case 6:
			list = getPendingMails(accountId);
			break;
		case 7:
			list = getDraftMails(accountId);
			break;
		}
		
		return list;
	}
	
	/**
	 * Since the list is newest first, the first conversation strictly older than oldConv is the
	 * next one. Example: latests 50, 40, 30 with oldConv at 40 return the one at 30; position is
	 * not used.
	 */
	private MessageEntry findNextConversation(Vector list, MessageEntry oldConv, byte position) {
		if(oldConv == null || list == null) {
			return null;
		}
		
		for(int i = 0; i < list.size(); i++) {
			MessageEntry listConv = (MessageEntry) list.elementAt(i);
			if(listConv.latest < oldConv.latest) {
				return listConv;
			}
		}
		return null;
	}
	
	/**
	 * Scans from the oldest end, so the first conversation strictly newer than oldConv is the
	 * closest newer one. Example: latests 50, 40, 30 with oldConv at 30 return the one at 40.
	 */
	private MessageEntry findPreviousConversation(Vector list, MessageEntry oldConv, byte position) {
		if(oldConv == null || list == null) {
			return null;
		}
		
		for(int i = list.size()- 1; i >= 0; i--) {
			MessageEntry listConv = (MessageEntry) list.elementAt(i);
			if(listConv.latest > oldConv.latest) {
				return listConv;
			}
		}
		return null;
	}
	
	/**
	 * Returns the element after the one with oldMail's sort key, or null when it is last or
	 * absent.
	 */
	private MmsMessage findNextInList(Vector list, MmsMessage oldMail) {
		if(list == null || oldMail == null) {
			return null;
		}
		
		for(int i = 0; i < list.size(); i++) {
			MmsMessage listMail = (MmsMessage) list.elementAt(i);
			if(listMail.getSortKey() == oldMail.getSortKey() && i + 1 < list.size()) {
				listMail = (MmsMessage) list.elementAt(i + 1);
				return listMail;
			}
		}
		return null;
	}
	
	/**
	 * Returns the element before the one with oldMail's sort key, or null when it is first or
	 * absent.
	 */
	private MmsMessage findPreviousInList(Vector list, MmsMessage oldMail) {
		if(list == null || oldMail == null) {
			return null;
		}
		
		for(int i = 0; i < list.size(); i++) {
			MmsMessage listMail = (MmsMessage) list.elementAt(i);
			if(listMail.getSortKey() == oldMail.getSortKey()) {
				if(i == 0) {
					return null;
				}
				else {
					listMail = (MmsMessage) list.elementAt(i - 1);
					return listMail;
				}
			}
		}
		return null;
	}
	
	/**
	 * Reads a decimal number stored as bytes for the account, decoded with the platform default
	 * charset; returns -1 when nothing is stored or the text does not parse.
	 */
	public long readLongValue(long accountId) {
		byte[] data = PropertyStore.getInstance().getIntValue(accountId);
		if(data == null) {
			return -1L;
		}
		else {
			String dataString = new String(data);
			try {
				return Long.parseLong(dataString);
			}
			catch(Exception e) {}
		}
		return -1L;
	}
	
	/**
	 * Returns the stored bytes as a string in the platform default charset, or null when nothing
	 * is stored.
	 */
	public String readStringValue(long accountId) {
		byte[] data = PropertyStore.getInstance().getStringValue(accountId);
		if(data == null) {
			return null;
		}
		else {
			String dataString = new String(data);
			return dataString;
		}
	}
	
	/**
	 * Stores the value and releases the Property store on success (returns 0); otherwise resets
	 * the store and returns -1.
	 */
	public int setLongValue(long accountId, long value) {
		if(PropertyStore.getInstance().putIntValue(accountId, value) == 0) {
			store.releaseStore("Property");
			return 0;
		}
		else {
			store.reset();
			return -1;
		}
	}
	
	/**
	 * Same pattern as setLongValue for a string value.
	 */
	public int setStringValue(long accountId, String value) {
		if(PropertyStore.getInstance().putStringValue(accountId, value) == 0) {
			store.releaseStore("Property");
			return 0;
		}
		else {
			store.reset();
			return -1;
		}
	}
	
	/**
	 * Counts with the same test as getConversationsByType.
	 */
	public int countActiveConversations(byte folderId, long accountId) {
		int count = 0;
		for(int i = 0; i < conversations.size(); i++) {
			MessageEntry conversation = (MessageEntry) conversations.elementAt(i);
			if(conversation.isNew() && conversation.isStarred() && conversation.matchesType(folderId)
					&& (conversation.lastSeen == accountId || accountId == -1L)) {
				++count;
			}
		}
		return count;
	}
	
	/**
	 * Pending means isRead is false; accountId -1 counts every account.
	 */
	public int countPendingMails(long accountId) {
		int count = 0;
		synchronized(mails) {
			for(int i = 0; i < mails.size(); i++) {
				MmsMessage mail = (MmsMessage) mails.elementAt(i);
				if(mail.isRead() == false && (mail.threadId == accountId || accountId == -1L)) {
					++count;
				}
			}
		}
		
		return count;
	}
	
	public Vector getPendingMails(long accountId) {
		Vector selected = new Vector();
		synchronized(mails) {
			for(int i = 0; i < mails.size(); i++) {
				MmsMessage mail = (MmsMessage) mails.elementAt(i);
				if(mail.isRead() == false && (mail.threadId == accountId || accountId == -1L)) {
					selected.addElement(mail);
				}
			}
		}
		
		return selected;
	}
	
	/**
	 * Drafts are mails with isRead true and isPlain false.
	 */
	public int countDraftMails(long accountId) {
		int count = 0;
		synchronized(mails) {
			for(int i = 0; i < mails.size(); i++) {
				MmsMessage mail = (MmsMessage) mails.elementAt(i);
				if(mail.isRead() == true && mail.isPlain() == false &&
						(mail.threadId == accountId || accountId == -1L)) {
					++count;
				}
			}
		}
		
		return count;
	}
	
	public Vector getDraftMails(long accountId) {
		Vector selected = new Vector();
		synchronized(mails) {
			for(int i = 0; i < mails.size(); i++) {
				MmsMessage mail = (MmsMessage) mails.elementAt(i);
				if(mail.isRead() == true && mail.isPlain() == false &&
						(mail.threadId == accountId || accountId == -1L)) {
					selected.addElement(mail);
				}
			}
		}
		
		return selected;
	}
	
	/**
	 * Sleeps for delay milliseconds; an interruption just ends the wait early.
	 */
	private void pause(long delay) {
		try {
			Thread.sleep(delay);
		}
		catch(Exception e) {
			
		}
	}
	
}

/*
 * Coordinates mail work for the app through one lazily created MailService, which extends
 * EventSource and also listens as an EventSink. Most enqueue methods build a task through a
 * factory, attach the caller's listener and add it to the shared RecordRegistry queue; enqueueTask
 * hands its task to the background TaskRunner instead. The remaining methods wrap AccountManager,
 * EmailStore and AttachStore, usually turning a store result of 0 into success and then firing a
 * numeric event code with the changed object. Saving a mail goes through a fixed order: the field
 * map is normalized by truncateSubject and fillFlags, stored, reloaded by id and then announced.
 * Static flags stopping and callbackSet and the state field are shared between login, shutdown and
 * setState.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import com.netease.rpmms.SettingsStore;

/**
 * Keeps one task queue, a login task slot and a numeric state, and broadcasts every state change
 * and store change to its listeners.
 */
public class MailService extends EventSource implements EventSink {
	/**
	 * Created on the first getInstance call; every later call returns the same object.
	 */
	private static MailService instance = null;
	/**
	 * Set by startSync and by setPendingTask, read by getPendingTask; stopSync cancels whatever
	 * task it holds.
	 */
	private LoginTask pendingTask;
	/**
	 * Chooses which account field enqueueFolderSync sends: accountName when true, mailId when
	 * false.
	 */
	private boolean busy = false;

	public static String defaultText = "";
	/**
	 * Set by stopService and cleared by enqueueAccount; while set, setState stores 1004 in place
	 * of 1002.
	 */
	private static boolean stopping = false;
	/**
	 * Records whether the most recent enqueueAccount call passed a listener; read through
	 * isCallbackSet.
	 */
	private static boolean callbackSet = true;

	/**
	 * Built in the constructor and rebuilt by getQueue if null; the lookup methods lock on this
	 * object while they scan its items.
	 */
	private RecordRegistry queue;
	/**
	 * Starts at 1001; isFinished treats 1004 and 1005 as finished.
	 */
	private int state = 1001;
	/**
	 * Cleared by clearCurrent; syncMail declares a local variable with the same name, so it
	 * neither reads nor writes this field.
	 */
	Task current = null;

	/**
	 * TitleBar is registered before anything can fire, so it receives every event this service
	 * sends, including state changes.
	 */
	private MailService() {
		addListener(TitleBar.getInstance());
		queue = new RecordRegistry(this);
	}

	public static MailService getInstance() {
		if (instance == null) {
			instance = new MailService();
		}
		return instance;
	}

	public boolean getBusy() {
		return busy;
	}
	
	public void setBusy(boolean value){
		busy = value;
	}

	public int getState() {
		return state;
	}

	public boolean isFinished() {
		// Only the two codes 1004 and 1005 count as finished; every other state, including the
		// initial 1001, returns false.
		if (state == 1004 || state == 1005) {
			return true;
		}
		return false;
	}

	public void setState(int newState) {
		// The stored value and the broadcast value are the same: with stopping set, a call with
		// 1002 stores 1004 and fires event 5309 carrying 1004.
		state = newState;
		if (stopping && state == 1002) {
			state = 1004;
		}
		fireEvent(5309, new Integer(state));
	}

	public Task enqueueCommand(EventSink listener, int operation,
			String newPassword) {
		EmailTask task = EmailTask.createErrorTask(operation, newPassword);
		task.addListener(listener);
		getQueue().add(task);
		return task;
	}

	public Task enqueueAccount(EventSink listener, String phone,
			String password) {
		stopping = false;
		callbackSet = (listener != null);
		EmailTask task = EmailTask.createAuthenticate(phone, password);
		task.addListener(listener);
		getQueue().add(task);
		return task;
	}

	public Task enqueueFolderSync(EventSink listener) {
		// mailReceivePara is not passed anywhere; the register task gets the chosen account id and
		// the active store's address.
		String mailReceivePara = "";
		String mobileNumber;
		if (getInstance().getBusy()) {
			mobileNumber = SettingsStore.activeStore.accountName;
		} else {
			mobileNumber = SettingsStore.activeStore.mailId;
		}
		EmailTask task = EmailTask.createRegister(mobileNumber,
				SettingsStore.activeStore.address);
		task.addListener(listener);
		getQueue().add(task);
		return task;
	}

	public Task enqueueRename(EventSink listener, String emailAddress,
			String newPassword) {
		EmailTask task = EmailTask.createPost(emailAddress, newPassword);
		task.addListener(listener);
		getQueue().add(task);
		return task;
	}

	public void stopService() {
		// The flag is raised first so any setState(1002) during shutdown already becomes 1004,
		// then the push worker is drained, and only then are pooled connections closed.
		stopping = true;
		waitForIdle();
		ConnectionPool.getInstance().closeAll();
	}

	private void waitForIdle() {
		// Stops the push timers and polls every 100 ms until the worker reports it is no longer
		// running; an interrupt ends the wait early and stopService still goes on to close the
		// connections.
		try {
			PushWorker.getInstance().stopTimers();
			while (PushWorker.getInstance().isRunning()) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
		}
	}

	public void enqueueMessage(IntMap connData, EventSink listener) {
		// Unlike most enqueue methods this returns nothing, so the caller can only follow the
		// download through its listener.
		AttachmentDownloader task = AttachmentDownloader.forMessage(connData);
		task.addListener(listener);
		getQueue().add(task);
	}

	public void syncMail(boolean showNotify, MailItem holder,
			boolean triggeredByUser, EventSink listener) {
		if (SettingsStore.activeStore.isDraft()) {
			return;
		}
		Task current = getCurrentCommand();
		if (current == null) {
			int lastReceiveNumber;
			// The fetch size depends on whether messages are already stored: a count above 0 uses
			// the store's pageSize, a count of 0 uses mailReceiveNumFirst.
			if (SettingsStore.activeStore.getMessageSize() > 0) {
				lastReceiveNumber = SettingsStore.activeStore.pageSize;
			} else {
				lastReceiveNumber = SettingsStore.mailReceiveNumFirst;
			}
			MailFetchTask task = MailFetchTask.createSendTask(showNotify,
					lastReceiveNumber, false, triggeredByUser,
					SettingsStore.activeStore.isArchived(),
					SettingsStore.activeStore.getMessageSize(), true, null);
			task.addListener(listener);
			getQueue().add(task);
			// Push timers are refreshed only when a new fetch was actually queued, passing along
			// whether the user asked for it.
			PushWorker.getInstance().refreshTimers(triggeredByUser);
		} else if (listener != null) {
			current.addListener(listener);
		}
	}

	public void clearCurrent() {
		current = null;
	}

	public void enqueueDownload(long messageId, String sessionToken,
			EventSink listener) {
		MailFetchTask task = MailFetchTask.createFetchTask(messageId,
				sessionToken);
		task.addListener(listener);
		getQueue().add(task);
	}

	public Task enqueueTask(MmsMessage mail, MailDetailCanvas listener) {
		// This task goes to the background TaskRunner rather than the queue, so getPendingCommand
		// and the other queue scans never see it.
		Task task = SyncTask.create(mail, listener);
		task.addListener(listener);
		TaskRunner.getBackgroundInstance().addTask(task);
		return task;
	}

	public void enqueueBatch(IntMap connData, boolean showNotify,
			Vector entries, EventSink listener, String mailReceivePara) {
		MailFetchTask task = MailFetchTask.createUploadTask(connData, entries,
				mailReceivePara);
		task.addListener(listener);
		getQueue().add(task);
	}

	public Task enqueueByteCommand(EventSink listener) {
		ContactSyncTask task = ContactSyncTask.create((byte) 24);
		task.addListener(listener);
		getQueue().add(task);
		return task;
	}

	public Task enqueueFetchAll(EventSink listener) {
		EmailTask task = EmailTask.createFolderList();
		task.addListener(listener);
		getQueue().add(task);
		return task;
	}

	public Task enqueueContactFetch(MailItem entry, EventSink listener) {
		EmailTask task = EmailTask.createAddAccount(entry);
		task.addListener(listener);
		getQueue().add(task);
		return task;
	}

	public Task enqueueContactUpdate(MailItem entry, IntMap connData,
			EventSink listener) {
		EmailTask task = EmailTask.createUpdateAccount(entry, connData);
		task.addListener(listener);
		getQueue().add(task);
		return task;
	}

	public Task enqueueContactDelete(MailItem entry, EventSink listener) {
		EmailTask task = EmailTask.createDeleteAccount(entry);
		task.addListener(listener);
		getQueue().add(task);
		return task;
	}

	public Task enqueueContactAdd(MailItem entry, EventSink listener) {
		EmailTask task = EmailTask.createEnableAccount(entry);
		task.addListener(listener);
		getQueue().add(task);
		return task;
	}

	public Task enqueueContactMove(MailItem entry, EventSink listener) {
		EmailTask task = EmailTask.createCheckAccount(entry);
		task.addListener(listener);
		getQueue().add(task);
		return task;
	}

	public Task enqueueFetchPage(EventSink listener, String phoneNumber,
			int pageNumber, long folderId, boolean isSearchResult) {
		EmailTask task = EmailTask.createDownload(phoneNumber, pageNumber,
				folderId, isSearchResult);
		task.addListener(listener);
		getQueue().add(task);
		return task;
	}

	public void handleError(int code, String detail) {
	}

	public void handleNotify(int eventCode, Object obj) {

		switch (eventCode) {
		case 5053:
			this.syncMail(true, null, true, null);
			break;
		}
	}

	public boolean hasFlag(byte flags, byte flag) {
		// True when any bit of flag is set in flags; for example flags 0x45 and flag 0x04 give
		// true, flag 0x02 gives false.
		if ((flags & flag) != 0) {
			return true;
		}
		return false;
	}

	public byte withFlag(byte current, boolean enabled, byte flag) {
		// The int result of the bit operation is cast back to a byte: current 0x41 with flag 0x04
		// enabled gives 0x45, and disabling it on 0x45 gives 0x41 again.
		if (enabled) {
			return (byte) (current | flag);
		}
		return (byte) (current & (~flag));
	}

	public Vector getDefaultFolders() {
		// Returns a new Vector on each call with seven MessageType entries in the fixed order 5,
		// 1, 2, 3, 4, 6, 7.
		Vector folders = new Vector();
		folders.addElement(new MessageType((byte) 5));
		folders.addElement(new MessageType((byte) 1));
		folders.addElement(new MessageType((byte) 2));
		folders.addElement(new MessageType((byte) 3));
		folders.addElement(new MessageType((byte) 4));
		folders.addElement(new MessageType((byte) 6));
		folders.addElement(new MessageType((byte) 7));
		return folders;
	}

	public Vector getSystemFolders() {
		Vector folders = new Vector();
		folders.addElement(new MessageType((byte) 8));
		folders.addElement(new MessageType((byte) 9));
		folders.addElement(new MessageType((byte) 10));
		return folders;
	}

	public Vector getFolders(long accountId) {
		return AccountManager.getInstance().getAccountsByBelongId(accountId);
	}

	public boolean isMarkedLimitReached() {
		// Counts the entries of the last logged-in account that report isInbox and answers true
		// once that count reaches 8.
		Vector markedFolders = AccountManager.getInstance()
				.getAccountsByBelongId(SettingsStore.lastLoginId);
		int count = 0;
		for (int i = 0; i < markedFolders.size(); i++) {
			MailItem folder = (MailItem) markedFolders.elementAt(i);
			if (folder.isInbox()) {
				count++;
			}
		}
		if (count >= 8) {
			return true;
		}
		return false;
	}

	public boolean containsContact(String account) {
		return AccountManager.getInstance().hasBindedEmail(account);
	}

	public boolean hasAccount(String senderName) {
		return AccountManager.getInstance().hasBoxName(senderName);
	}

	public MailItem getContact(String emailAddress) {
		return AccountManager.getInstance().findByEmailIgnoreCase(
				emailAddress);
	}

	public boolean addContact(MailItem account) {
		// The store signals success with 0; success fires 5251 with the account, failure fires
		// 5263 with no payload.
		boolean added = AccountManager.getInstance().addAccount(account) == 0;
		if (added) {
			fireEvent(5251, account);
		} else {
			fireEvent(5263, null);
		}
		return added;
	}

	public boolean removeContact(MailItem account) {
		// Success fires 5255 with the account, failure fires 5267 with no payload.
		boolean added = AccountManager.getInstance().removeAccount(account) == 0;
		if (added) {
			fireEvent(5255, account);
		} else {
			fireEvent(5267, null);
		}
		return added;
	}

	public MailItem getContactById(long uid) {
		return AccountManager.getInstance().findById(uid);
	}

	public MailItem findContact(String column, String value) {
		return AccountManager.getInstance().findByAddress(column, value);
	}

	public MailItem getContactByName(String value) {
		return AccountManager.getInstance().findByMobileNumber(value);
	}

	public boolean updateContact(MailItem account) {
		// Rebuilds the full field map from the account; unlike updateContactFields this fires no
		// event.
		IntMap connData = buildContactFields(account);
		return AccountManager.getInstance().updateAccount(account, connData) == 0;
	}

	public boolean updateContactFields(MailItem entry, IntMap connData) {
		boolean updated = AccountManager.getInstance().updateAccount(
				entry, connData) == 0;
		if (updated) {
			fireEvent(5252, entry);
		} else {
			fireEvent(5264, null);
		}
		return updated;
	}

	public int updateContactById(long id, IntMap connData) {
		// Any nonzero store result is reported as -1.
		if (AccountManager.getInstance().updateAccountById(id, connData) == 0) {
			return 0;
		}
		return -1;
	}

	public MailItem findContactByKey(String key) {
		return AccountManager.getInstance().findByBindedEmail(key);
	}

	public int deleteContact(MailItem account) {
		// Calls addAccountChecked on the store and maps its result to 0 or -1.
		if (AccountManager.getInstance().addAccountChecked(account) == 0) {
			return 0;
		}
		return -1;
	}

	private IntMap buildContactFields(MailItem account) {
		// String fields are put only when non-null, so the map carries just the text fields the
		// account has; the numeric fields at keys 4, 9, 12 to 16 are always written.
		IntMap result = new IntMap();
		if (account.accountName != null) {
			result.putString(0, account.accountName);
		}
		if (account.address != null) {
			result.putString(1, account.address);
		}
		if (account.fullName != null) {
			result.putString(2, account.fullName);
		}
		if (account.mailId != null) {
			result.putString(3, account.mailId);
		}
		result.putShort(4, account.flags);
		result.putShort(16, account.storageFlags);
		if (account.sortKey != null) {
			result.putString(7, account.sortKey);
		}
		if (account.ownerName != null) {
			result.putString(8, account.ownerName);
		}
		result.putInt(9, account.pageSize);
		if (account.displayName != null) {
			result.putString(10, account.displayName);
		}
		if (account.emailAddress != null) {
			result.putString(11, account.emailAddress);
		}
		result.putInt(12, account.messageCount);
		result.putShort(13, account.state);
		result.putLong(14, account.timestamp);
		result.putShort(15, account.priority);
		return result;
	}

	public int countByFolder(byte category, long parentId) {
		// The count methods below pass their arguments straight to EmailStore and return its
		// result unchanged.
		return getStorage().countConversationsByType(category, parentId);
	}

	public Vector getEmails(long messageId) {
		return getStorage().getConversationsByAccount(messageId);
	}

	public Vector getEmailsByFolder(byte flags, long parentId) {
		return getStorage().getConversationsByType(flags, parentId);
	}

	public int countEmailsByFolder(byte category, long folderId) {
		return getStorage().countActiveConversations(category, folderId);
	}

	public int countByType(int typeFlags) {
		return getStorage().countMailsByGroup(typeFlags);
	}

	public Vector getByType(int messageType) {
		return getStorage().getMailsByGroup(messageType);
	}

	public Vector getEmailsByFlag(byte folderType, long parentId) {
		return getStorage().getMailsByType(folderType, parentId);
	}

	public Vector getEmailsByAccount(long accountId) {
		return getStorage().getMailsByAccount(accountId);
	}

	public String getEmailSummary(MmsMessage mail) {
		MailMessage info = getEmailInfo(mail);
		if (info != null) {
			return info.body;
		}
		return null;
	}

	public MailMessage getEmailInfo(MmsMessage mail) {
		return getStorage().loadEmailMoreInfo(mail);
	}

	public MmsMessage getEmailById(long gmailId) {
		return getStorage().findMailById(gmailId);
	}

	public int markEmail(MmsMessage mail, boolean enable) {
		// A locked message is left untouched yet still reported as success (0), and no event is
		// fired for it.
		if (mail.isLocked()) {
			return 0;
		}
		// Success fires 5002 when the flag is set and 5004 when it is cleared.
		if (getStorage().setMailFlag(mail, enable, mail.threadId) == 0) {
			if (enable) {
				fireEvent(5002, mail);
			} else {
				fireEvent(5004, mail);
			}
			return 0;
		}
		return -1;
	}

	public boolean markEmails(Vector folders, boolean enable) {
		// Returns false for null or empty input, and also when the entries hold no unlocked
		// messages, since setEmailsFlag rejects an empty list.
		if (folders == null || (folders != null && folders.size() <= 0)) {
			return false;
		}
		Vector emails = new Vector();
		// Each entry's kind selects a message group through getByType; locked messages are left
		// out of the batch.
		for (int i = 0; i < folders.size(); i++) {
			Vector children = getByType(((MessageEntry) folders
					.elementAt(i)).kind);
			for (int j = 0; j < children.size(); j++) {
				if (!((MmsMessage) children.elementAt(j)).isLocked()) {
					emails.addElement(children.elementAt(j));
				}
			}
		}
		return setEmailsFlag(emails, enable);
	}

	public boolean moveEmails(Vector folders, long folderId) {
		if (folders == null || (folders != null && folders.size() <= 0)) {
			return false;
		}
		Vector emails = new Vector();
		// Unlike markEmails, locked messages are included in the batch that is moved.
		for (int i = 0; i < folders.size(); i++) {
			Vector children = getByType(((MessageEntry) folders
					.elementAt(i)).kind);
			for (int j = 0; j < children.size(); j++) {
				emails.addElement(children.elementAt(j));
			}
		}
		return moveEmailsToFolder(emails, folderId);
	}

	public boolean deleteEmails(Vector folders) {
		if (folders == null || (folders != null && folders.size() <= 0)) {
			return false;
		}
		Vector emails = new Vector();
		for (int i = 0; i < folders.size(); i++) {
			// The kind is read as a long and narrowed to int for getByType.
			long accountId = ((MessageEntry) folders.elementAt(i)).kind;
			Vector messages = getByType((int) accountId);
			for (int j = 0; j < messages.size(); j++) {
				emails.addElement(messages.elementAt(j));
			}
		}
		return removeEmails(emails);
	}

	public boolean moveEmailsToFolder(Vector emails, long folderId) {
		if (emails == null || (emails != null && emails.size() <= 0)) {
			return false;
		}
		// The store call takes the whole list plus the target folder; success fires 5011 with the
		// list.
		if (getStorage().clearMailsFlag(emails, folderId) == 0) {
			fireEvent(5011, emails);
			return true;
		} else {
			return false;
		}
	}

	public boolean removeEmails(Vector emails) {
		if (emails == null || (emails != null && emails.size() <= 0)) {
			return false;
		}
		// Success fires 5006 with the list passed in.
		if (getStorage().setMailsMarked(emails) == 0) {
			fireEvent(5006, emails);
			return true;
		}
		return false;
	}

	public boolean restoreEmails(Vector emails) {
		if (emails == null || (emails != null && emails.size() <= 0)) {
			return false;
		}
		// Success fires 5007 with the list passed in.
		if (getStorage().setMailsRead(emails) == 0) {
			fireEvent(5007, emails);
			return true;
		}
		return false;
	}

	public boolean deleteEmail(MmsMessage mail) {
		// A null message counts as success and fires nothing.
		if (mail == null) {
			return true;
		}
		// The store call is keyed by the message and its threadId; success fires 5010.
		if (getStorage().clearMailFlag(mail, mail.threadId) == 0) {
			fireEvent(5010, mail);
			return true;
		} else {
			return false;
		}
	}

	public boolean purgeEmails(Vector emails) {
		if (emails == null || (emails != null && emails.size() <= 0)) {
			return false;
		}
		// Success fires 5013 with the list passed in.
		if (getStorage().clearMailsRead(emails) == 0) {
			fireEvent(5013, emails);
			return true;
		}
		return false;
	}

	public boolean deleteEmailsWithAttachments(Vector emails, long folderId) {
		// Here null or empty input returns true, where the other batch methods return false.
		if (emails == null || (emails != null && emails.size() <= 0)) {
			return true;
		}
		boolean result = getStorage().deleteMails(emails, folderId) == 0;
		if (result) {
			String attachPreviewDir;
			// After the rows are gone, AttachStore reports which ids were removed, and each id
			// names a preview file, e.g. id 42 becomes the preview directory plus 42.dat.
			long[] emailIds = AttachStore.getInstance().getDeletedIds();
			if (emailIds != null) {
				attachPreviewDir = StoragePaths.getInstance()
						.getAttachPreviewDir();
				for (int i = 0; i < emailIds.length; i++) {
					FileHandle fc = null;
					try {
						fc = FileHandle.openFile(attachPreviewDir + emailIds[i]
								+ ".dat", false);
						if (fc.exists()) {
							fc.delete();
						}
					} catch (IOException e) {
						e.printStackTrace();
						Log.writeMessage("error in deleteEmail in MailService: "
								+ e.toString());
					} finally {
						// Each handle is closed in its own finally, so a failed open or delete
						// does not leave it open for the next id.
						try {
							if (fc != null) {
								fc.close();
								fc = null;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			fireEvent(5015, emails);
		}
		return result;
	}

	public boolean deleteEmailById(long messageId) {
		// The same id selects the messages through getEmailsByAccount and is passed as the folder
		// id of the delete.
		return deleteEmailsWithAttachments(getEmailsByAccount(messageId),
				messageId);
	}

	public IntMap buildEmailRecord(MmsMessage mail, boolean includeMeta) {
		// Key 20 holds the message's sort key; saveMail reads key 20 as the id of an existing
		// mail, so a map built here takes its update path.
		if (mail == null) {
			return null;
		}
		IntMap connData = new IntMap();
		connData.putLong(20, mail.getSortKey());
		connData.putString(0, mail.subject);
		if (mail.preview != null) {
			connData.putString(1, mail.preview);
		}
		if (mail.address != null) {
			connData.putString(2, mail.address);
		}
		connData.putLong(3, mail.date);
		connData.putByte(4, mail.flags);
		connData.putByte(5, mail.getType());
		connData.putLong(21, mail.threadTime);
		if (mail.imagePath != null) {
			connData.putString(6, mail.imagePath);
		}
		connData.putLong(7, mail.threadId);
		// Key 22 receives the parts object only when the recipients text is non-empty and parts is
		// non-null; fillFlags later derives key 16 from key 22.
		if (mail.recipients != null && mail.recipients.length() > 0) {
			connData.putString(16, mail.recipients);
			if (mail.parts != null) {
				connData.putObject(22, mail.parts);
			} else {
				connData.putString(16, "");
			}
		}
		connData.putByte(17, mail.extraFlags);
		// Detail fields are loaded only when includeMeta is true; if the store has no detail
		// record the map holds just the list-level fields.
		MailMessage info = includeMeta ? getEmailInfo(mail) : null;
		if (info != null) {
			if (info.subject != null) {
				connData.putString(8, info.subject);
			}
			if (info.sender != null) {
				connData.putString(9, info.sender);
			}
			if (info.recipient != null) {
				connData.putString(10, info.recipient);
			}
			if (info.copyRecipient != null) {
				connData.putString(11, info.copyRecipient);
			}
			if (info.blindCopyRecipient != null) {
				connData.putString(12,
						info.blindCopyRecipient);
			}
			if (info.attachmentName != null) {
				connData.putString(13, info.attachmentName);
			}
			connData.putLong(14, info.byteCount);
			if (info.body != null) {
				connData.putString(15, info.body);
			}
			if (info.contentType != null) {
				connData.putString(18, info.contentType);
			}
			connData.putLong(19, info.fileSize);
			if (info.encoding != null) {
				connData.putString(25, info.encoding);
			}
			connData.putInt(28, info.priority);
		}
		return connData;
	}

	public boolean moveEmail(long fromFolderId, long toFolderId) {
		// The message is loaded by fromFolderId and toFolderId is written into its date field
		// before markDeleted; success here means the store returned 1, not 0.
		MmsMessage mail = getEmailRecord(fromFolderId);
		mail.date = toFolderId;
		boolean result = getStorage().markDeleted(mail, mail.threadId) == 1;
		if (result) {
			fireEvent(5008, mail);
		}
		return result;
	}

	public MmsMessage addEmail(long folderId, byte messageType, IntMap connData) {
		if (connData == null) {
			return null;
		}
		// Key 5 is forced to the given type, and keys 4 and 17 get defaults (65 and 0) only when
		// absent; key 17 must exist before truncateSubject, which reads it whenever a body is
		// present.
		connData.putByte(5, messageType);
		if (connData.getByte(4) == null) {
			connData.putByte(4, (byte) 65);
		}
		if (connData.getByte(17) == null) {
			connData.putByte(17, (byte) (0));
		}
		truncateSubject(connData);
		fillFlags(connData);
		// A positive id means the row was stored; the mail is reloaded by that id so event 5001
		// carries the stored record.
		long newRid = getStorage().saveIncoming(connData, folderId);
		if (newRid > 0) {
			MmsMessage mail = getStorage().findMailById(newRid);
			fireEvent(5001, mail);
			return mail;
		} else {
			return null;
		}
	}

	public MmsMessage addEmailWithFolder(long folderId, long currentFolderId,
			IntMap connData, long receivedFolderId) {
		// No default is set for key 17 here, so callers that supply a body at key 15 must also
		// supply key 17.
		truncateSubject(connData);
		fillFlags(connData);
		// Success is a store result of 0; the message is then reloaded by folderId and sent with
		// event 5016.
		if (getStorage().updateEmail(folderId, currentFolderId, connData,
				receivedFolderId) == 0) {
			MmsMessage mail = getStorage().findMailById(folderId);
			fireEvent(5016, mail);
			return mail;
		} else {
			return null;
		}
	}

	public long getDefaultFolderId() {
		// The three methods below read or write values in EmailStore keyed by the last login id: a
		// long read here, a long write and a string write below.
		return getStorage().readLongValue(SettingsStore.lastLoginId);
	}

	public int getFolderUnread(long folderId) {
		return getStorage().setLongValue(SettingsStore.lastLoginId, folderId);
	}

	public int getFolderIdByName(String folderName) {
		return getStorage().setStringValue(SettingsStore.lastLoginId, folderName);
	}

	public int getCountByFlag(byte typeFlags, long receivedFolderId) {
		return getStorage().countMailsByType(typeFlags, receivedFolderId);
	}
	
	public int getEmailCountForFolder(long parentId) {
		return getStorage().countPendingMails(parentId);
	}

	public int getThreadCount(long parentId) {
		return getStorage().countDraftMails(parentId);
	}

	public Vector getEmailsPage(long parentId) {
		return getStorage().getPendingMails(parentId);
	}

	public Vector getRecentEmails(long parentId) {
		return getStorage().getDraftMails(parentId);
	}

	public void createWelcomeMail( int state) {
		// Builds a new mail with no key 20, so saveMail stores it as a new message under the last
		// login id given at key 7.
		IntMap fields = new IntMap();
		fields.putByte(17, (byte) 0);
		fields.putLong(7, SettingsStore.lastLoginId);
		fields.putString(8, SettingsStore.getString(2));
		fields.putString(2, SettingsStore.getString(2));
		fields.putString(9, SettingsStore.activeStore.fullName);
		fields.putString(0, SettingsStore.getString(1));
		fields.putLong(3, System.currentTimeMillis());
		String body = AddressUtil.readText("/welcome.txt");
		// For state 1005 two labelled lines with the account name and address are inserted after
		// the first CRLF: for body "Hi\r\nText", pos is 2 and insertion starts at index 4; with no
		// CRLF pos is -1 and insertion starts at index 1.
		if (state == 1005) {
			StringBuffer welcome = new StringBuffer(body);
			int pos = body.indexOf("\r\n");
			StringBuffer sb = new StringBuffer();
			sb.append(SettingsStore.getString(306));
			sb.append(SettingsStore.activeStore.accountName);
			sb.append("\r\n");
			sb.append(SettingsStore.getString(307));
			sb.append(SettingsStore.activeStore.address);
			sb.append("\r\n");
			// inserted after the first line of the welcome text
			welcome.insert(pos + "\r\n".length(), sb.toString());
			sb = null;
			body = welcome.toString();
			welcome = null;
		}
		fields.putString(15, body);
		// The preview at key 1 is the first 30 characters; saveMail recomputes it anyway through
		// truncateSubject, since key 15 holds the body.
		if ( body.length() > 30) {
			fields.putString(1, body.substring(0, 30));
		} else {
			fields.putString(1, body);
		}
		fields.putInt(28, 1);
		getInstance().saveMail( fields);
	}

	public void handleRecipients(String recipients) {
		// the parsed list alternates names and addresses
		String[] items = ContactUtil.parseAddressList(recipients);
		// An empty list or an odd number of items is ignored as a whole, because names and
		// addresses must pair up.
		if (items == null || items.length <= 0 || items.length % 2 != 0) {
			return;
		}
		long[] messageIds = new long[items.length / 2];
		int messageCount = 0;
		MessageManager manager = MessageManager.getInstance();
		// Each step consumes one pair: items[i] is the name, items[i + 1] the address looked up in
		// MessageManager.
		for (int i = 0; i < items.length; i += 2) {
			Attribute account = manager.findMessage(items[i + 1]);
			// A found entry of any type other than 8 is kept; an entry of type 2 with a non-empty
			// name that no entry uses yet is also sent that name at key 3.
			if (account != null && account.type != 8) {
				if (account.type == 2
						&& items[i] != null && items[i].length() > 0
						&& manager.getMessageByAddress(items[i]) == null) {
					IntMap contactFields = new IntMap();
					contactFields.putString(3, items[i]);
					manager.sendMessage(account.getPosition(),
							contactFields);
					contactFields = null;
				}
				if (account != null) {
					messageIds[messageCount++] = account.getPosition();
				}
			} else {
				// An unknown address, or one whose entry has type 8, is passed to
				// ensureAddressEntry, which may create a new type 2 entry.
				ensureAddressEntry(items[i], items[i + 1]);
			}
		}
		// Only the filled positions are passed to queryStatus; with 4 items and both addresses
		// found, the two positions are copied into an array of length 2.
		if (messageCount > 0) {
			if (messageCount != items.length) {
				long[] data = new long[messageCount];
				System.arraycopy(messageIds, 0, data, 0, messageCount);
				messageIds = data;
			}
			manager.queryStatus(messageIds);
		}
	}

	private boolean setEmailsFlag(Vector folders, boolean enable) {
		// Success fires 5003 when setting the flag and 5005 when clearing it, with the whole list
		// as payload.
		if (folders == null || (folders != null && folders.size() <= 0)) {
			return false;
		}
		boolean result = getStorage().setMailsFlag(folders, enable) == 0;
		if (result) {
			if (enable) {
				fireEvent(5003, folders);
			} else {
				fireEvent(5005, folders);
			}
		}
		return result;
	}

	private MmsMessage getEmailRecord(long messageId) {
		return getStorage().findMailById(messageId);
	}

	public MmsMessage updateEmailFlags(MmsMessage mail, byte typeFlags,
			long receivedFolderId) {
		return getStorage().getNextMail(mail, typeFlags, receivedFolderId);
	}

	public MmsMessage updateEmailMeta(MmsMessage mail, byte messageType,
			long flagValue) {
		return getStorage().getPreviousMail(mail, messageType, flagValue);
	}

	private Attribute ensureAddressEntry(String name, String address) {
		// Rejects an empty address, one longer than 63 characters, or one that ContactUtil does
		// not accept as an email address, returning null.
		if (address == null || address.length() == 0) {
			return null;
		} else if (address.length() > 63
				|| !ContactUtil.isEmailAddress(address)) {
			return null;
		}
		IntMap fields = new IntMap();
		Vector kinds = new Vector();
		kinds.addElement(address);
		// With no name given, the first part from parseAddressPair is used, or the empty string if
		// it does not yield exactly two parts.
		if (name == null || name.length() == 0) {
			String[] pair = ContactUtil.parseAddressPair(address);
			if (pair != null && pair.length == 2) {
				name = pair[0];
			} else {
				name = "";
			}
		}
		// The new type 2 entry gets the name at key 3, a one-element address list at key 7 and the
		// creation time at key 8.
		fields.putString(3, name);
		fields.putObject(7, kinds);
		fields.putLong(8,
				System.currentTimeMillis());
		return MessageManager.getInstance().createMessage((byte) 2,
				fields);
	}

	public boolean saveMail(IntMap connData) {
		// The subject is normalized first; a null or blank result is replaced by the resource
		// string 630, so a saved mail never has an empty subject.
		connData.putString(0, AddressUtil
				.normalizeText(connData.getString(0)));
		if (connData.getString(0) == null
				|| connData.getString(0).trim().equals("")) {
			connData.putString(0, SettingsStore.getString(630));
		}
		// These run before the flags are read, so the attachment bit set or cleared by fillFlags
		// carries into the final flags.
		truncateSubject(connData);
		fillFlags(connData);
		byte flags = 0;
		if (connData.getByte(4) != null) {
			flags = connData.getByte(4).byteValue();
		}
		// Bits 0x51 are always added; a new mail also gets 0x42, so flags 0 become 0x53 while an
		// update keeps 0x51 plus its own bits.
		flags |= (byte) 0x51;
		Long oldId = connData.getLong(20);
		// A present key 20 means an existing mail: it is loaded, updated with its stored
		// threadTime and threadId, and a result of -1 fails the save.
		if (oldId != null) {
			connData.putByte(4, flags);
			MmsMessage mail = getEmailById(oldId.longValue());
			if (getStorage().updateEmail(oldId.longValue(),
					mail.threadTime, connData, mail.threadId) == -1) {
				return false;
			}
			fireEvent(5016, mail);
		} else {
			flags |= (byte) 0x42;
			connData.putByte(4, flags);
			if (connData.getByte(17) == null) {
				connData.putByte(17, (byte) (0));
			}
			connData.putByte(5, (byte) 1);
			// New mails need key 7, the owning id passed to saveIncoming; a missing send time at
			// key 3 defaults to now.
			if (connData.getLong(3) == null) {
				connData.putLong(3, System.currentTimeMillis());
			}
			long newRid = getStorage().saveIncoming(connData,
					connData.getLong(7).longValue());
			// Recipient and folder bookkeeping and event 5001 happen only when the new row can be
			// reloaded; the method returns true even if it cannot.
			if (newRid == -1) {
				return false;
			}
			MmsMessage mail = getStorage().findMailById(newRid);
			if (mail != null) {
				fillRecipients(connData);
				updateFolders(connData);
				fireEvent(5001, mail);
			}
		}
		return true;
	}

	public boolean updateMail(IntMap connData) {
		// Key 20 must hold the id of an existing mail, since it is read and unboxed without a null
		// check; a null result from the store means failure.
		truncateSubject(connData);
		fillFlags(connData);
		MmsMessage mail = getEmailById(connData.getLong(20)
				.longValue());
		MailMessage info = getStorage().updateEmailMoreInfo(mail,
				connData, mail.threadId);
		if (info == null) {
			return false;
		}
		fireEvent(5017, info);
		return true;
	}

	private void fillFlags(IntMap connData) {
		// A non-empty Vector at key 22 sets bit 0x04 in key 4 and encodes that list into key 16;
		// otherwise the bit is cleared and key 16 becomes empty, e.g. flags 0x41 with two parts
		// become 0x45.
		Object values = connData.getObject(22);
		byte data = 0;
		if (connData.getByte(4) != null) {
			data = connData.getByte(4).byteValue();
		}
		if (values != null && ((Vector) values).size() != 0) {
			data = withFlag(data, true, (byte) 4);
			connData.putByte(4, data);
			connData.putString(16, AddressUtil
					.encodeList((Vector) connData.getObject(22)));
		} else {
			data = withFlag(data, false, (byte) 4);
			connData.putByte(4, data);
			connData.putString(16, "");
		}
	}

	// fills the short preview text (at most 30 characters) from the body
	private void truncateSubject(IntMap connData) {
		// When bit 0x01 of key 17 is set the body is converted with HtmlText.toPlainText capped at
		// 30; otherwise the raw text is cut to 30 characters, and no body gives an empty preview.
		String content = connData.getString(15);
		if ( content != null) {
			if ((connData.getByte(17).byteValue() & 1) != 0) {
				content = HtmlText.toPlainText(content, 30, true);
				connData.putString(1, content);
			} else if ( content.length() > 30) {
				connData.putString(1, content.substring(0,
						30));
			} else {
				connData.putString(1, content);
			}
		} else {
			connData.putString(1, "");
		}
	}

	private void fillRecipients(IntMap connData) {
		StringBuffer recipients = new StringBuffer();
		// Only one address is passed on: key 8 when non-empty, otherwise key 9, each followed by a
		// semicolon.
		String to = connData.getString(8);
		String from = connData.getString(9);
		if (to != null && to.length() > 0) {
			recipients.append(to).append(";");
		} else if (from != null && from.length() > 0) {
			recipients.append(from).append(";");
		}
		handleRecipients(recipients.toString());
		recipients = null;
	}

	private void updateFolders(IntMap connData) {
		// The stored long value only grows: key 27 is written only when it is greater than the
		// value already stored for the last login.
		Long folderId = connData.getLong(27);
		if (folderId != null
				&& folderId.longValue() > getDefaultFolderId()) {
			getFolderUnread(folderId.longValue());
		}
		if (connData.getString(6) != null) {
			getFolderIdByName(connData.getString(6));
		}
	}

	private EmailStore getStorage() {
		return EmailStore.getInstance();
	}

	public CacheEntry getAttachment(long pid, String subPid) {
		// The returned entry has its flags reset to 0 before the caller sees it; no match gives
		// null.
		CacheEntry data = AttachStore.getInstance().findPreview(pid,
				subPid);
		if (data != null) {
			data.flags = 0;
			return data;
		}
		return null;
	}

	public String getAttachmentText(long messageId, int index) {
		// The file bytes are decoded as UTF-8; a missing path or file yields null.
		byte[] bytes = readAttachmentBytes(messageId, index);
		if (bytes == null) {
			return null;
		}
		try {
			return new String(bytes, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log
					.writeMessage("error in getTextByAttachPreviewIdAndCurrentPage in MailService: "
							+ e.toString());
			return null;
		}
	}

	public SyncRecord getAttachmentEntry(long accountId, int messageTimestamp) {
		return AttachStore.getInstance().findFile(accountId,
				messageTimestamp);
	}

	public String getAttachmentPath(long pid, int nid) {
		// Only unlocked records get a path: a record with timestamp 1234 maps to the preview
		// directory plus 1234.dat.
		SyncRecord attachment = AttachStore.getInstance().findFile(
				pid, nid);
		if (attachment != null && attachment.isUnlocked()) {
			String fileName = attachment.getTimestamp() + ".dat";
			String attachPreviewDir = StoragePaths.getInstance()
					.getAttachPreviewDir();
			return attachPreviewDir + fileName;
		}
		return null;
	}

	public byte[] readAttachmentBytes(long pid, int nid) {
		// Returns null when no path exists, when the file is absent, or on any read error, which
		// is logged.
		String attachPreviewPath = getAttachmentPath(pid, nid);
		if (attachPreviewPath == null) {
			return null;
		}
		FileHandle fc = null;
		InputStream in = null;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			fc = FileHandle.openFile(attachPreviewPath, true);
			if (!fc.exists()) {
				return null;
			}
			in = fc.openInputStream();
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			int length = 0;
			// Reads in 1024-byte chunks until read returns 0 or -1, collecting everything in
			// memory.
			while ((length = in.read(buffer)) > 0) {
				bo.write(buffer, 0, length);
			}
			byte[] data = bo.toByteArray();
			bo.close();
			bo = null;
			return data;
		} catch (IOException e) {
			e.printStackTrace();
			Log
					.writeMessage("error in getDataByAttachPreviewIdAndCurrentPage in MailService: "
							+ e.toString());
			return null;
		} finally {
			// The file handle and the stream are closed in separate try blocks, so a failure
			// closing one still lets the other close.
			try {
				if (fc != null) {
					fc.close();
					fc = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (in != null) {
					in.close();
					in = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void deleteAttachment(String ts, long pId) {
		// The preview must exist, since its timestamp is read without a null check; that timestamp
		// is then used as the record id with index 0 to find the file.
		CacheEntry preview = getInstance().getAttachment(pId, ts);
		long attachFileId = preview.getTimestamp();
		String attachPreviewPath = getAttachmentPath(attachFileId, 0);
		if (attachPreviewPath == null) {
			return;
		}
		FileHandle fc = null;
		try {
			fc = FileHandle.openFile(attachPreviewPath, false);
			if (fc.exists()) {
				fc.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log
					.writeMessage("error in deletePreviewAttachFile in MailService: "
							+ e.toString());
		} finally {
			try {
				if (fc != null) {
					fc.close();
					fc = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public int updateAttachment(CacheEntry data) {
		// The three methods below map the store's result to 0 for success and -1 for anything
		// else.
		if (AttachStore.getInstance().addPreview(data) == 0) {
			return 0;
		} else {
			return -1;
		}
	}

	public int addAttachment(SyncRecord attachment) {
		if (AttachStore.getInstance().addFile(attachment) == 0) {
			return 0;
		}
		return -1;
	}

	public int updateAttachmentWith(SyncRecord newAttach, IntMap connData) {
		if (AttachStore.getInstance().addFileFromSelection(newAttach,
				connData) == 0) {
			return 0;
		} else {
			return -1;
		}
	}

	public void startSync(NavigationController nc, String oldPassword,
			String newPassword) {
		// Replaces any earlier pendingTask reference and schedules the new task once with no
		// delay; stopSync can only reach the latest one.
		pendingTask = new LoginTask(this,nc, oldPassword, newPassword);
		TaskScheduler.getInstance().scheduleOnce(pendingTask, 0);
	}

	public void stopSync() {
		if (pendingTask != null) {
			pendingTask.cancelPending();
		}
	}

	public Task enqueueLookupByName(String key, long value,
			EventSink listener) {
		EmailTask task = EmailTask.createFetchResource(key, value);
		task.addListener(listener);
		getQueue().add(task);
		return task;
	}

	public Task enqueueSearch(String query, String key, boolean exactMatch,
			long value, EventSink listener) {
		EmailTask task = EmailTask.createTokenRequest(query, key, exactMatch,
				value);
		task.addListener(listener);
		getQueue().add(task);
		return task;
	}

	public Task enqueueSearchPage(String query, long key, int value,
			EventSink listener) {
		EmailTask task = EmailTask.createFetchImage(query, key, value);
		task.addListener(listener);
		getQueue().add(task);
		return task;
	}

	public RecordRegistry getQueue() {
		// Lazily recreates the queue if it is null, so callers never receive null here.
		if (this.queue == null) {
			this.queue = new RecordRegistry(this);
		}

		return this.queue;
	}

	public EmailTask getPendingCommand() {
		// Locks the queue object and scans its items in order, returning the first with mode 1 or
		// 2; each item is cast to EmailTask, so every queued item must be one.
		synchronized (queue) {
			Vector commands = this.queue.items;
			for (int i = 0; i < commands.size(); i++) {
				EmailTask task = (EmailTask) commands.elementAt(i);
				if (task.mode == 1 || task.mode == 2) {
					return task;
				}
			}
		}

		return null;
	}

	public EmailTask findSyncByAccount(long accountId) {
		synchronized (queue) {
			Vector commands = this.queue.items;
			for (int i = 0; i < commands.size(); i++) {
				EmailTask task = (EmailTask) commands.elementAt(i);
				// Mode 4 tasks are cast to AttachmentDownloader and match when key 20 of their
				// dispatch state equals accountId.
				if (task.mode == 4) {
					AttachmentDownloader download = (AttachmentDownloader) task;
					IntMap connData = download.dispatchState();
					if (connData.getLong(20).longValue() == accountId) {
						return task;
					}
				}
			}
		}

		return null;
	}

	public EmailTask findPendingFolderSync(long folderId) {
		synchronized (queue) {
			Vector commands = this.queue.items;
			for (int i = 0; i < commands.size(); i++) {
				EmailTask task = (EmailTask) commands.elementAt(i);
				// Mode 6 tasks are cast to MailFetchTask and match only while their uid equals
				// folderId and they are not finished.
				if (task.mode == 6) {
					MailFetchTask folderSync = (MailFetchTask) task;
					if (folderSync.uid == folderId && !folderSync.isFinished()) {
						return task;
					}
				}
			}
		}

		return null;
	}

	public EmailTask getNextCommand() {
		// Looks up the queue entry with id 7; getCurrentCommand below uses id 5, which syncMail
		// relies on to avoid queuing a second fetch.
		return queue.findById((byte) 7);
	}

	public EmailTask getCurrentCommand() {
		return queue.findById((byte) 5);
	}

	static boolean isCallbackSet() {
		return callbackSet;
	}

	static LoginTask getPendingTask(MailService service) {
		return service.pendingTask;
	}

	/**
	 * Stores the task on the given service and returns it, so the assignment can be used inside an
	 * expression.
	 */
	static LoginTask setPendingTask(MailService service, LoginTask task) {
		service.pendingTask = task;
		return task;
	}
}

package unnamed;

import java.util.Vector;

public class MessageManager extends EventSource {

  public ContactCache store = ContactCache.getInstance();

  NameMatcher encoder = NameMatcher.getInstance();

  public static int maxMessages;

  public static int maxBatchSize;

  static MessageManager instance = null;

  StringBuffer buffer;

  /**
   * Scratch vectors reused by sendBatch, copyMessageData and cloneMessage. Each of those clears
   * them on entry, so their contents never survive into a call of another.
   */
  Vector pendingMessages;

  Vector pendingTypes;

  static {
    if (PlatformFlags.isEmulator()) {
      maxMessages = 2500;
      maxBatchSize = 2500;
    } else {
      maxMessages = 1000;
      maxBatchSize = 500;
    }
  }

  private MessageManager() {

  }

  public static MessageManager getInstance() {
    if (instance == null) {
      instance = new MessageManager();
    }
    return instance;
  }

  public int queryStatus(long[] ids) {
    long now = System.currentTimeMillis();
    int result = this.store.moveToGroup(ids, now);
    return result;
  }

  /**
   * status is not read. Event 5218 carries the entry read before deletion.
   */
  public int updateStatus(int status, long id) {
    Attribute msg = this.store.getByLocalId(id);
    if (msg == null) {
      return -1;
    }
    int result = this.store.deleteContactByLocalId(id);
    if (result == 0) {
      this.fireEvent(5218, msg);
    }
    return result;
  }

  /**
   * Returns 0 for every non-null array, whatever removeContactsById reports. Event 5218 fires for
   * each element only when removal returns 0.
   */
  public int saveMessages(Attribute[] messages) {
    if (messages == null) {
      return -1;
    }
    Vector ids = new Vector();
    for (int i = 0; i < messages.length; i++) {
      ids.addElement(messages[i]);
    }
    int result = this.store.removeContactsById(ids);
    if (result == 0) {
      for (int i = 0; i < ids.size(); i++) {
        this.fireEvent(5218, ids.elementAt(i));
      }
    }
    ids = null;
    return 0;
  }

  public int insertMessages(Vector vec) {
    int count = this.store.removeContactsById(vec);
    return count;
  }

  /**
   * Returns -1 on null params, an unknown id, a blank address or a failed write. The store's copy
   * is cloned, so a failure leaves it unchanged.
   */
  public int sendMessage(long id, IntMap params) {
    if (params == null) {
      return -1;
    }
    Attribute src = this.store.getByLocalId(id);
    if (src == null) {
      return -1;
    }
    Attribute msg = this.cloneMessage(src);

    String address = params.getString(3);
    if (address != null && address.trim().length() != 0) {
      String normalized = this.encoder.normalize(address);
      this.encoder.reset();
      msg.setNameAndValue(address, normalized.toString());

      Vector names = (Vector) params.getObject(6);
      Vector values = (Vector) params.getObject(7);

      if (names != null) {
        msg.clearNames();
        for (int i = 0; i < names.size(); i++) {
          msg.addName((String) names.elementAt(i), (byte) 0);
        }
      }
      if (values != null) {
        msg.clearValues();
        for (int i = 0; i < values.size(); i++) {
          msg.addValue((String) values.elementAt(i));
        }
      }

      int rc = 0;

      // When a directory entry already uses this address, it takes msg's names and values and is
      // saved first. The replace only runs when that step returns 0.
      Attribute existing = this.getMessageByAddress(address);
      if (existing != null) {
        if (existing.isDirectory()) {
          this.copyMessageData(msg, existing);
          Attribute[] updateBatch = {
                existing
              };
          rc = this.saveMessages(updateBatch);
        }
      }
      if (rc == 0) {
        rc = this.store.replaceContact(msg);
        if (rc == 0) {
          // The event carries the entry re-read by id, not msg.
          Attribute updated = this.store.getByLocalId(id);
          this.fireEvent(5217, updated);
          return 0;
        }
        return -1;
      }
      return -1;
    }
    return -1;
  }

  public int updateMessage(int type, Attribute msg) {
    int status = this.store.indexOfContact(type, msg);
    return status;
  }

  public int updateMessages(int type, Vector batch) {
    int count = this.store.collectByType(type, batch);
    return count;
  }

  public int countByType(int type) {
    int count = this.store.countByType(type);
    return count;
  }

  public int addToGroup(String name, Vector containers) {
    int count = this.store.searchByName(1, name, containers);
    return count;
  }

  public int removeFromGroups(String name, Vector containers) {
    int removedA = this.store.searchByName(1, name, containers);
    int removedB = this.store.searchByName(8, name, containers);
    int removedC = this.store.searchByName(2, name, containers);
    return 0;
  }

  public Attribute findMessage(String address) {
    Attribute msg = this.store.getByKey(address);
    return msg;
  }

  /**
   * Returns null for directory entries as well as for unknown addresses. Lookup is by key here but
   * by name in isMessageAvailable.
   */
  public String getMessageBody(String address) {
    Attribute msg = this.findMessage(address);
    if (msg != null && !msg.isDirectory()) {
      return msg.getName();
    }
    return null;
  }

  public int deleteMessages(Vector filter) {
    int count = this.store.collectByPriority(filter);
    return count;
  }

  public boolean isMessageAvailable(String address) {
    Attribute msg = this.getMessageByAddress(address);
    if (msg != null && !msg.isDirectory()) {
      return true;
    }
    return false;
  }

  public Task createSendTask(Attribute[] messages, EventSink listener) {
    Task task = ContactTask.forSave(messages);
    task.addListener(listener);
    TaskRunner.getInstance().addTask(task);
    return task;
  }

  public Task createPollTask(EventSink listener) {
    Task task = ContactTask.forPhoneImport();
    task.addListener(listener);
    TaskRunner.getInstance().addTask(task);
    return task;
  }

  public Task createSyncTask(EventSink listener) {
    Task task = ContactTask.forCheck();
    task.addListener(listener);
    TaskRunner.getInstance().addTask(task);
    return task;
  }

  /**
   * someValue is passed before someId, the reverse of this method's parameter order.
   */
  public Task createTaskFromList(Vector vector, String someId, int someValue, EventSink listener) {
    Attribute[] messages = new Attribute[vector.size()];
    vector.copyInto(messages);
    vector = null;
    Task task = ContactTask.forExport(messages, someValue, someId);
    task.addListener(listener);
    TaskRunner.getInstance().addTask(task);
    return task;
  }

  public Task createListTask(Vector batch, EventSink listener) {
    Task task = ContactTask.forImport(batch);
    task.addListener(listener);
    TaskRunner.getInstance().addTask(task);
    return task;
  }

  /**
   * Category 22 here and 23 in createRestoreTask select the sync task kind.
   */
  public Task createBackupTask(EventSink listener) {
    Task task = ContactSyncTask.create((byte) 22);
    task.addListener(listener);
    TaskRunner.getInstance().addTask(task);
    return task;
  }

  public Task createRestoreTask(EventSink listener) {
    byte category = 23;
    Task task = ContactSyncTask.create(category);
    task.addListener(listener);
    TaskRunner.getInstance().addTask(task);
    return task;
  }

  /**
   * Returns -1 for a null batch, -2 when hasRoom(size, 8) is true, and otherwise the count from
   * add163Contacts. Each element is an IntMap with address at 3, names at 6 and values at 7.
   */
  public int sendBatch(Vector batch) {
    if (batch == null) {
      return -1;
    }
    if (this.store.hasRoom(batch.size(), 8)) {
      return -2;
    }
    if (this.pendingMessages == null) {
      this.pendingMessages = new Vector();
    } else {
      this.pendingMessages.removeAllElements();
    }
    int i = 0;
    while (i < batch.size()) {
      Attribute msg = new Attribute();
      IntMap params = (IntMap) batch.elementAt(i);
      Vector names = (Vector) params.getObject(6);
      Vector values = (Vector) params.getObject(7);
      if (names != null) {
        for (int j = 0; j < names.size(); j++) {
          msg.addName((String) names.elementAt(j), (byte) 0);
        }
      }
      if (values != null) {
        for (int j = 0; j < values.size(); j++) {
          msg.addValue((String) values.elementAt(j));
        }
      }
      names = null;
      values = null;

      String address = params.getString(3);
      // A blank address aborts the whole batch with -1; nothing is inserted.
      if (address == null || address.trim().length() == 0) {
        return -1;
      }
      if (this.buffer == null) {
        this.buffer = new StringBuffer();
      } else {
        this.buffer.setLength(0);
      }
      this.encoder.normalizeInto(address, this.buffer);
      this.encoder.reset();
      msg.setNameAndValue(address, this.buffer.toString());
      msg.type = 8;
      this.pendingMessages.addElement(msg);
      i++;
    }
    int inserted = this.store.add163Contacts(this.pendingMessages);
    this.pendingMessages.removeAllElements();
    if (this.buffer != null) {
      this.buffer.setLength(0);
    }
    return inserted;
  }

  public int countEmailsAll() {
    int result = this.store.clearContacts163();
    return result;
  }

  /**
   * For type 2, when hasRoom(1, type) is true, the entry with the first local id is deleted. This
   * happens before params and address are checked, so it happens even when null is returned.
   */
  public Attribute createMessage(byte type, IntMap params) {
    if (type == 2 && this.store.hasRoom(1, type)) {
      long oldId = this.store.getFirstLocalId();
      if (oldId != -1L) {
        this.store.deleteContactByLocalId(oldId);
      }
    }
    if (params == null) {
      return null;
    }
    Attribute msg = new Attribute();
    Vector names = (Vector) params.getObject(6);
    Vector values = (Vector) params.getObject(7);
    int i;
    if (names != null) {
      for (i = 0; i < names.size(); i++) {
        String name = (String) names.elementAt(i);
        msg.addName(name, (byte) 0);
      }
    }
    if (values != null) {
      for (i = 0; i < values.size(); i++) {
        String value = (String) values.elementAt(i);
        msg.addValue(value);
      }
    }
    String address = params.getString(3);
    if (address != null && address.trim().length() != 0) {
      String normalized = this.encoder.normalize(address);
      this.encoder.reset();
      msg.setNameAndValue(address, normalized);
      // start is -1 for every entry made here. end stays unset unless key 8 holds a timestamp.
      msg.start = -1;
      msg.type = type;
      Long ts = params.getLong(8);
      if (ts != null) {
        msg.end = ts.longValue();
      }
      msg = this.storeMessage(msg);
      return msg;
    }
    return null;
  }

  /**
   * Entries are stamped with SettingsStore.lastLoginId, and end values of 0 or below are stored as
   * 0. A new name is added and fires 5216. An existing name is merged instead.
   */
  protected Attribute storeMessage(Attribute msg) {
    Attribute result = null;
    msg.size = com.netease.rpmms.SettingsStore.lastLoginId;
    if (msg.end <= 0L) {
      msg.end = 0L;
    }
    String address = msg.getName();
    Attribute existing = this.getMessageByAddress(address);
    if (existing == null) {
      result = this.store.addContact(msg);
      if (result != null) {
        this.fireEvent(5216, result);
      }
    } else {
      result = this.mergeMessage(msg);
    }
    return result;
  }

  /**
   * Every element is stamped with the current login id and end 0 before the bulk add. Any nonzero
   * store result becomes -1.
   */
  public int updateMessageStates(Vector updates) {
    if (updates != null) {
      for (int i = 0; i < updates.size(); i++) {
        Attribute update = (Attribute) updates.elementAt(i);
        update.size = com.netease.rpmms.SettingsStore.lastLoginId;
        update.end = 0;
      }
      int result = this.store.addContacts(updates);
      if (result == 0) {
        return 0;
      }
      return -1;
    }
    return -1;
  }

  /**
   * The caller must already have found an entry under update's name; a null from getByName would
   * throw. For a directory entry, update takes that entry's names, values, position and end.
   * Otherwise a copy of the stored entry takes update's names and values. Either way, event 5217
   * carries the entry read before the replace.
   */
  protected Attribute mergeMessage(Attribute update) {
    Attribute existing = this.store.getByName(update.getName());
    int result;
    if (existing.isDirectory()) {
      this.copyMessageData(update, existing);
      update.setPosition(existing.getPosition());
      update.end = existing.end;
      result = this.store.replaceContact(update);
    } else {
      Attribute copy = this.cloneMessage(existing);
      this.copyMessageData(copy, update);
      result = this.store.replaceContact(copy);
    }
    if (result == 0) {
      this.fireEvent(5217, existing);
      return existing;
    }
    if (result == -1) {
      return null;
    }
    return null;
  }

  /**
   * Appends the source's names and values to the target; nothing is cleared first. Names and flags
   * are paired by index, so addFlagsTo must give one Byte per name in the same order as
   * addNamesTo.
   */
  public void copyMessageData(Attribute target, Attribute source) {
    if (this.pendingMessages == null) {
      this.pendingMessages = new Vector();
    } else {
      this.pendingMessages.removeAllElements();
    }
    if (this.pendingTypes == null) {
      this.pendingTypes = new Vector();
    } else {
      this.pendingTypes.removeAllElements();
    }
    source.addNamesTo(this.pendingMessages);
    source.addFlagsTo(this.pendingTypes);
    int i = 0;
    while (i < this.pendingMessages.size()) {
      String name = (String) this.pendingMessages.elementAt(i);
      byte flags = ((Byte) this.pendingTypes.elementAt(i)).byteValue();
      target.addName(name, flags);
      i++;
    }
    this.pendingMessages.removeAllElements();
    this.pendingTypes.removeAllElements();
    source.addValuesTo(this.pendingMessages);
    i = 0;
    while (i < this.pendingMessages.size()) {
      String value = (String) this.pendingMessages.elementAt(i);
      target.addValue(value);
      i++;
    }
    this.pendingMessages.removeAllElements();
  }

  /**
   * Field-by-field copy, including names with their flags and values, so changes to the result
   * leave the stored entry untouched until it is written back.
   */
  public Attribute cloneMessage(Attribute source) {
    Attribute result = new Attribute();
    result.setPosition(source.getPosition());
    result.size = source.size;
    result.setNameAndValue(source.getName(), source.getValue());
    result.start = source.start;
    result.end = source.end;
    result.type = source.type;
    if (this.pendingMessages == null) {
      this.pendingMessages = new Vector();
    } else {
      this.pendingMessages.removeAllElements();
    }
    if (this.pendingTypes == null) {
      this.pendingTypes = new Vector();
    } else {
      this.pendingTypes.removeAllElements();
    }
    source.addNamesTo(this.pendingMessages);
    source.addFlagsTo(this.pendingTypes);
    int i = 0;
    while (i < this.pendingMessages.size()) {
      String name = (String) this.pendingMessages.elementAt(i);
      byte flags = ((Byte) this.pendingTypes.elementAt(i)).byteValue();
      result.addName(name, flags);
      i++;
    }
    this.pendingMessages.removeAllElements();
    this.pendingTypes.removeAllElements();
    source.addValuesTo(this.pendingMessages);
    i = 0;
    while (i < this.pendingMessages.size()) {
      String value = (String) this.pendingMessages.elementAt(i);
      result.addValue(value);
      i++;
    }
    this.pendingMessages.removeAllElements();
    return result;
  }

  public boolean isStoreReady() {
    return this.store.hasRoom(1, 1);
  }

  public Attribute getMessageByAddress(String address) {
    return this.store.getByName(address);
  }

  public void onResume() {
  }

  public int getTotalCount() {
    int total = this.store.deleteSyncedContacts();
    return total;
  }

  public boolean isFlagSet(int flags, int mask) {
    return this.store.hasRoom(flags, mask);
  }

}

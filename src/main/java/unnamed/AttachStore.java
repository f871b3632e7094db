/*
 * Keeps two in-memory lists, one of attachment preview entries (CacheEntry) and one of per-page
 * file records (SyncRecord), mirrored as rows of the "AttachPreview" and "AttachFile" tables in
 * the session's RecordStoreCache. The single instance defines both schemas when it is built. Each
 * add or update writes to storage first and changes the list or object only if the write succeeds;
 * a failure calls storage.reset(). A preview links to a mail through item.size, and a file links
 * to its preview through record.length, which holds the preview's row id. deleteByIds follows that
 * chain from mail ids to preview ids to file ids, and reload rebuilds both lists from storage.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class AttachStore {
	
	/**
	 * Built on the first getInstance call and then reused.
	 */
	private static AttachStore instance;
	/**
	 * Holds CacheEntry objects; files below holds SyncRecord objects, each carrying its row id in
	 * its timestamp.
	 */
	private Vector previews;
	private Vector files;
	/**
	 * Row ids of the files chosen by the last deleteByIds call, read back through getDeletedIds;
	 * null before the first call.
	 */
	long[] selectedIds;
	
	/**
	 * Read once, when the instance is built, so AppController must already have a session before
	 * the first getInstance call.
	 */
	private RecordStoreCache storage = AppController.getInstance().getSession();

	private AttachStore() {
		previews = new Vector();
		files = new Vector();
		registerStores();
	}

	public static AttachStore getInstance() {
		if (instance == null) {
			instance = new AttachStore();
		}
		return instance;
	}

	private void registerStores() {
		
		storage.defineSchema("AttachPreview",
				previewFields(), previewDefaults());
		
		storage.defineSchema("AttachFile", fileFields(),
				fileDefaults());
	}

	/**
	 * Fields and values travel to storage as parallel arrays, so this column order must match
	 * previewValues and previewDefaults index by index.
	 */
	private String[] previewFields() {
		return new String[] { "url", "mailId", "pageCount" };
	}

	private Object[] previewDefaults() {
		return new Object[] { new Short((short) 2048),
				new Short((short) 1024), new Short((short) 768) };
	}

	private String[] fileFields() {
		return new String[] { "attachPreviewId", "currentPage",
				"state" };
	}

	private Object[] fileDefaults() {
		return new Object[] { new Short((short) 1024),
				new Short((short) 768), new Short((short) 256) };
	}

	/**
	 * Wrapper types here (Long for mailId, Integer for pageCount) are the ones loadAll casts back
	 * to, so changing one breaks reloading.
	 */
	private Object[] previewValues(CacheEntry item) {
		return new Object[] {
				item.name, new Long(item.size), new Integer(item.count) };
	}

	/**
	 * record.length is stored as the Long attachPreviewId, index as the Integer currentPage and
	 * flags as the Byte state; loadAll expects these exact types.
	 */
	private Object[] fileValues(SyncRecord record) {
		return new Object[] {
				new Long(record.length), new Integer(record.index),
				new Byte(record.flags) };
	}

	/**
	 * Returns 0 on success and -1 on null or a failed insert, while the private helpers use 1 for
	 * success.
	 */
	public int addPreview(CacheEntry item) {
		if (item == null) {
			return -1;
		}
		int result = savePreview(item);
		if (result == 1) {
			storage.releaseStore("AttachPreview");
			previews.addElement(item);
			return 0;
		} else {
			storage.reset();
			return -1;
		}
	}

	private int savePreview(CacheEntry item) {
		if (item == null) {
			return -1;
		}
		String[] fields = previewFields();
		Object[] values = previewValues(item);
		// Only a positive id counts as an insert; zero or a negative result is treated as failure.
		long id = storage.insertRecord(
				"AttachPreview", fields, values);
		if (id > 0L) {
			// The new row id becomes the entry's timestamp, which removePreviews and the
			// preview-to-file links in deleteByIds match against.
			item.setTimestamp(id);
			return 1;
		} else {
			return -1;
		}
	}

	public int addFile(SyncRecord record) {
		if (record == null) {
			return -1;
		}
		int result = saveFile(record);
		if (result == 1) {
			storage.releaseStore("AttachFile");
			files.addElement(record);
			return 0;
		} else {
			storage.reset();
			return -1;
		}
	}

	/**
	 * Writes only the columns whose keys 0, 1 or 2 appear in changes, to the row named by
	 * record.getTimestamp(). For example, changes {1: 3} gives fields ["currentPage"] and values
	 * [3], and record.index then becomes 3. If no key matches, both arrays are empty, so
	 * updateFile returns -1 and the call fails. The record is not added to files.
	 */
	public int addFileFromSelection(SyncRecord record, IntMap changes) {
		if (record == null || changes == null) {
			return -1;
		}
		Vector fieldList = new Vector();
		Vector valueList = new Vector();
		collectFileFields(changes, fieldList, valueList);
		String[] fields = new String[fieldList.size()];
		Object[] values = new Object[valueList.size()];
		fieldList.copyInto(fields);
		valueList.copyInto(values);
		int result = updateFile(record.getTimestamp(), fields,
				values);
		if (result == 1) {
			storage.releaseStore("AttachFile");
			// The in-memory record changes only after storage accepted the update, so memory never
			// runs ahead of the table.
			copyFileFields(record, changes);
			return 0;
		} else {
			storage.reset();
			return -1;
		}
	}

	private int updateFile(long id, String[] fields,
			Object[] values) {
		if (fields == null || values == null || fields.length == 0
				|| values.length == 0) {
			return -1;
		}
		long updated = storage.updateRecord("AttachFile", id,
				fields, values, false);
		if (updated > 0L) {
			return 1;
		} else {
			return -1;
		}
	}

	private void collectFileFields(IntMap changes, Vector fields,
			Vector values) {
		// Each case appends to both vectors together, so fields and values stay aligned whatever
		// order the keys come in; other keys are skipped.
		Enumeration keys = changes.keys();
		while (keys.hasMoreElements()) {
			int key = ((Integer) keys.nextElement()).intValue();
			switch (key) {
			case 0:
				fields.addElement("attachPreviewId");
				values.addElement(changes.getLong(key));
				break;
			case 1:
				fields.addElement("currentPage");
				values.addElement(changes.getInteger(key));
				break;
			case 2:
				fields.addElement("state");
				values.addElement(changes.getByte(key));
				break;
			}
		}
	}

	private void copyFileFields(SyncRecord record, IntMap changes) {
		Enumeration keys = changes.keys();
		while (keys.hasMoreElements()) {
			int key = ((Integer) keys.nextElement())
					.intValue();
			switch (key) {
			case 0:
				record.length = changes.getLong(key);
				break;
			case 1:
				record.index = changes.getInteger(key);
				break;
			case 2:
				record.flags = changes.getByte(key);
				break;
			}
		}
	}

	/**
	 * mailIds is searched with contains, which uses equals, so it must hold Long values. For
	 * example, with mailIds [7], a preview with size 7 and id 3 selects id 3, and a file with
	 * length 3 and id 12 selects id 12. Both tables are deleted from before either list is
	 * touched, and the lists are pruned only if both deletes report success.
	 */
	public boolean deleteByIds(Vector mailIds) {
		Vector previewIds = new Vector();
		Vector fileIds = new Vector();
		for (int i = 0; i < previews.size(); ++i) {
			CacheEntry item = (CacheEntry) previews.elementAt(i);
			if (mailIds.contains(new Long(item.size))) {
				previewIds.addElement(new Long(
						item.getTimestamp()));
			}
		}
		for (int i = 0; i < files.size(); ++i) {
			SyncRecord record = (SyncRecord) files.elementAt(i);
			if (previewIds.contains(new Long(record.length))) {
				fileIds.addElement(new Long(
						record.getTimestamp()));
			}
		}
		long[] previewIdArray = new long[previewIds.size()];
		for (int i = 0; i < previewIds.size(); ++i) {
			previewIdArray[i] = ((Long) previewIds.elementAt(i)).longValue();
		}
		previewIds.removeAllElements();
		previewIds = null;
		// Assigned before the deletes run, so getDeletedIds returns these ids even when this call
		// returns false.
		selectedIds = new long[fileIds.size()];
		for (int i = 0; i < fileIds.size(); ++i) {
			selectedIds[i] = ((Long) fileIds.elementAt(i)).longValue();
		}
		fileIds.removeAllElements();
		fileIds = null;
		// Both deletes run; the file delete is tried even when the preview delete failed.
		int previewResult = checkPreviews(previewIdArray);
		int fileResult = checkFiles(selectedIds);
		if (previewResult == 1 && fileResult == 1) {
			storage.releaseStore("AttachPreview");
			removePreviews(previewIdArray);
			removeFiles(selectedIds);
			return true;
		} else {
			storage.reset();
			return false;
		}
	}

	/**
	 * Returns the stored array itself, which is null until deleteByIds has run.
	 */
	public long[] getDeletedIds() {
		return selectedIds;
	}

	private int checkPreviews(long[] ids) {
		if (ids == null) {
			return -1;
		}
		long deleted = storage.deleteRecords("AttachPreview",
				ids);
		// Any non-negative result counts as success, zero included, unlike insert and update,
		// which need a positive result.
		if (deleted >= 0L) {
			return 1;
		} else {
			return -1;
		}
	}

	private void removePreviews(long[] ids) {
		// Walks backwards so that removeElementAt does not shift elements still to be visited; the
		// break stops matching against an index that has just been removed.
		for (int i = previews.size() - 1; i > -1; --i) {
			for (int j = 0; j < ids.length; ++j) {
				if (((CacheEntry) previews
						.elementAt(i)).getTimestamp() != ids[j]) {
					continue;
				}
				previews.removeElementAt(i);
				break;
			}
		}
	}

	private void removeFiles(long[] ids) {
		for (int i = files.size() - 1; i > -1; --i) {
			for (int j = 0; j < ids.length; ++j) {
				if (((SyncRecord) files
						.elementAt(i)).getTimestamp() != ids[j]) {
					continue;
				}
				files.removeElementAt(i);
				break;
			}
		}
	}

	private int checkFiles(long[] ids) {
		if (ids == null) {
			return -1;
		}
		long deleted = storage.deleteRecords("AttachFile", ids);
		if (deleted >= 0L) {
			return 1;
		} else {
			return -1;
		}
	}

	private int saveFile(SyncRecord record) {
		if (record == null) {
			return -1;
		}
		String[] fields = fileFields();
		Object[] values = fileValues(record);
		long id = storage.insertRecord("AttachFile",
				fields, values);
		if (id > 0L) {
			record.setTimestamp(id);
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Missing columns leave the new object's field at its default. The casts expect the Long,
	 * Integer and Byte wrappers written by previewValues and fileValues.
	 */
	private void loadAll() {
		previews.removeAllElements();
		RecordIterator previewIterator = storage.openAllStores("AttachPreview");
		while (previewIterator.next()) {
			CacheEntry item = new CacheEntry();
			item.setTimestamp(previewIterator.getId());
			Object url = previewIterator.getValue("url");
			if (url != null) {
				item.name = (String) url;
			}
			Object mailId = previewIterator.getValue("mailId");
			if (mailId != null) {
				item.size = ((Long) mailId)
						.longValue();
			}
			Object pageCount = previewIterator.getValue("pageCount");
			if (pageCount != null) {
				item.count = ((Integer) pageCount)
						.intValue();
			}
			previews.addElement(item);
		}
		previewIterator.close();
		files.removeAllElements();

		RecordIterator fileIterator = storage.openAllStores("AttachFile");
		while (fileIterator.next()) {
			SyncRecord record = new SyncRecord();
			record.setTimestamp(fileIterator.getId());
			Object previewId = fileIterator.getValue("attachPreviewId");
			if (previewId != null) {
				record.length = ((Long) previewId)
						.longValue();
			}
			Object currentPage = fileIterator.getValue("currentPage");
			if (currentPage != null) {
				record.index = ((Integer) currentPage).intValue();
			}
			Object state = fileIterator.getValue("state");
			if (state != null) {
				record.flags = ((Byte) state).byteValue();
			}
			files.addElement(record);
		}
		fileIterator.close();
	}

	/**
	 * Empties memory only; the stored rows stay and come back on reload.
	 */
	private void clearAll() {
		previews.removeAllElements();
		files.removeAllElements();
	}

	/**
	 * Linear search that returns the first entry matching both the mail id and the url, or null if
	 * none does.
	 */
	public CacheEntry findPreview(long mailId, String url) {
		for (int i = 0; i < previews.size(); ++i) {
			CacheEntry item = (CacheEntry) previews
					.elementAt(i);
			if (item.size == mailId
					&& item.name.equals(url)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Returns the first file whose preview id and page both match, or null.
	 */
	public SyncRecord findFile(long previewId, int page) {
		for (int i = 0; i < files.size(); ++i) {
			SyncRecord record = (SyncRecord) files
					.elementAt(i);
			if (record.length == previewId && record.index == page) {
				return record;
			}
		}
		return null;
	}

	public void reload() {
		loadAll();
	}

	public void clear() {
		clearAll();
	}
}

/*
 * Holds the application's persisted settings as shared static fields, reads them from and writes
 * them to one UTF-8 XML record in a MIDP record store, and also supplies localized strings and the
 * user-agent text. load first resets the fast key map to platform defaults, then parses the stored
 * XML and hands the User and Software groups to applySettings, which matches each element by a
 * lowercased "group.name" key. save builds a new tree from the current fields through putString,
 * putBool and putNode and writes it over record 1. Whichever of load or save runs last decides
 * what is in memory or in storage.
 */
package com.netease.rpmms;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import unnamed.XmlElement;
import unnamed.BaseGameCanvas;
import unnamed.PlatformFlags;
import unnamed.StringTable;
import unnamed.MailItem;
import unnamed.VideoCapture;
import unnamed.MailService;
import unnamed.XmlTreeParser;
import unnamed.AppController;
import unnamed.FileHandle;
import unnamed.TextUtils;

public class SettingsStore {
	public static String userName = "";
	public static long lastLoginId = 0L;
	public static String attachmentPath = "";
	public static String photoPath = "";
	public static String attachPreviewPath = "";
	public static boolean preserving = false;
	/**
	 * Starts at 4 when PlatformFlags.isEmulator() is true and 1 otherwise; a stored value replaces
	 * it, and text that does not parse sets it to 0, not back to this default.
	 */
	public static int remind = PlatformFlags.isEmulator() ? 4 : 1;
	public static boolean desktopRemind = true;
	public static int updateMode = 1;
	public static String phoneMemoryRoot = "";
	/**
	 * 10 * 1024 * 1024 = 10485760. applySettings falls back to this same value when the stored
	 * text does not parse, and also uses it in place of any parsed value between 1 and 1048575.
	 */
	public static long maxFlow = 10 * 1024 * 1024;
	public static long flow = 0L;
	public static String contactEmail = "support@mail.example";
	public static boolean firstRun = true;
	public static long updateTime = 0L;
	public static int mailReceiveNumFirst = 10;
	/**
	 * Maps Integer key codes to a one-character String, or to "" for an unassigned key;
	 * loadDefaultKeyMap fills it and parseKeyMap overlays stored entries.
	 */
	public static Hashtable fastKeyMap = new Hashtable();
	public static byte reserved = 0;
	/**
	 * These defaults are also the fallbacks when the stored text for either field does not parse.
	 */
	public static int reminderTimerStart = 0x80000;
	public static int reminderTimerEnd = 0x150000;
	
	public static final int[] modeIndexes = new int[]{0,1,2};
	/**
	 * Defaults to the first entry of modeIndexes, which is 0; applySettings also falls back to 0.
	 */
	public static int openMode = modeIndexes[0];
	public static boolean fetchVerifyCodeLast = false;
	public static String phoneNumberLast = "";//最后一次登陆所用手机号码
	public static int netSetting = 0;

	public static byte softwarePreNetType = 0x0;
	public static String softwarePreNetApn = "";
	public static boolean softwareForcePull = false;
	/** Localized strings loaded from the string table. */
    public static final String[] rootNames = new String[] { getString(672) };
    public static final String[] pathNames = new String[] { getString(673), getString(674), getString(675) };
    public static final String[] fileNames = new String[] { getString(676), getString(677), getString(678) };
    public static final String[] rootOnlyNames = new String[] { getString(680) };
    public static final String[] rootPairNames = new String[] { getString(679), getString(680) };
    /**
     * Shared result buffer: each getStrings call replaces it, so an array returned earlier is no
     * longer the one held here.
     */
    static String[] resolvedStrings;
	/**
	 * When set, saveAndClose passes it to MailService.updateContact before shutting down.
	 */
	public static MailItem activeStore = null;

	/**
	 * Settings are written before the contact update and the controller shutdown, so they reach
	 * storage even if a later step fails.
	 */
	public static void saveAndClose() {
		SettingsStore.save();
		if (activeStore != null) {
			MailService.getInstance().updateContact(activeStore);
		}
		AppController.getInstance().shutdown();
	}

	/**
	 * Written to and read from storage under the User.Path key; load and save themselves use a
	 * fixed record-store name, not this value.
	 */
	public static String userPath = "rms:///";

	public static void load() {
		try {
			String filePath = "rms:///rpmms.xml";
			String settingsXml = null;
			if (filePath.startsWith("file:///")) {
				FileHandle h = FileHandle.openFile(filePath, true);
				if (h.exists()) {
					byte[] data = new byte[(int) h.size()];
					InputStream is = h.openInputStream();
					is.read(data);
					is.close();
					is = null;
					settingsXml = new String(data, "utf-8");
				}
				h.close();
			} else if (filePath.startsWith("rms:///")) {
				// The store is opened without create, so a missing store throws, the exception is
				// dropped, and settingsXml stays null; the whole XML document is kept as record 1.
				try {
					RecordStore rs = RecordStore.openRecordStore(filePath,
							false);
					if ((rs != null) && (rs.getNumRecords() > 0)) {
						byte[] data = rs.getRecord(1);
						settingsXml = new String(data, "utf-8");
						data = null;
					}
					if (rs != null) {
						rs.closeRecordStore();
						rs = null;
					}
				}
                catch (Exception e) {
				}
			}

			// Defaults are installed before parsing so that key codes absent from the stored map,
			// or a run with no stored settings at all, still get a mapping.
			loadDefaultKeyMap();
			if (settingsXml != null) {
				XmlTreeParser parser = new XmlTreeParser();

				XmlElement top = parser.parse(settingsXml);
				// If either group is missing, getChildren is called on null and the outer catch
				// ends loading, so a missing User group also means no Software settings are
				// applied.
				XmlElement root = top.findChildByName("User");
				Vector rootChildren = root.getChildren();
				XmlElement root2 = top.findChildByName("Software");
				Vector root2Children = root2.getChildren();
				applySettings(rootChildren, "User");
				applySettings(root2Children, "Software");
			}
		} catch (Exception e) {
		} 
	}

	/**
	 * Applies each child element to the matching static field. The key is built as prefix + "." +
	 * element name and then lowercased, so "User" plus "LastLoginID" matches lastLoginIdKey. Names
	 * that match no key are ignored.
	 */
	private static void applySettings(Vector children, String prefix) {
		for (int i = 0; i < children.size(); i++) {
			XmlElement e = (XmlElement) children.elementAt(i);
			String key = prefix + "." + e.getName();

			key = key.toLowerCase();

			if (key.equals(userNameKey)) {
				userName = e.getText();
			} else if (key.equals(lastLoginIdKey)) {
				lastLoginId = parseLongOr(e.getText(), lastLoginId);
			} else if (key.equals(remindKey)) {
				// A non-numeric value gives 0 here instead of keeping the current value.
				remind = parseIntOr(e.getText(), 0);
			} else if (key.equals(desktopRemindKey)) {
				// Only the exact text "1" counts as true; any other text, including "true", sets
				// false.
				desktopRemind = e.getText().equals("1");
			} else if (key.equals(updateKey)) {
				updateMode = parseIntOr(e.getText(), 0);
			} else if (key.equals(phoneMemoryRootKey)) {
				phoneMemoryRoot = e.getText();
			} else if (key.equals(pathKey)) {
				userPath = e.getText();
			} else if (key.equals(attachmentPathKey)) {
				attachmentPath = e.getText();
			} else if (key.equals(photoPathKey)) {
				photoPath = e.getText();
			} else if (key.equals(attachPreviewPathKey)) {
				attachPreviewPath = e.getText();
			} else if (key.equals(qaKey)) {
				contactEmail = e.getText();
			} else if (key.equals(maxFlowKey)) {
				// For example, "524288" parses to 524288, which is above 0 and below 1048576, so
				// it becomes 10485760; "0" stays 0.
				maxFlow = parseLongOr(e.getText(), 10 * 1024 * 1024);
				if (maxFlow > 0 && maxFlow < 1 * 1024 * 1024) {
					maxFlow = 10 * 1024 * 1024;
				}
			} else if (key.equals(flowKey)) {
				flow = parseLongOr(e.getText(), 0);
			} else if (key.equals(firstRunKey)) {
				firstRun = e.getText().equals("1");
			} else if (key.equals(updateTimeKey)) {
				updateTime = parseLongOr(e.getText(), 0);
			} else if (key.equals(mailReceiveNumFirstKey)) {
				mailReceiveNumFirst = parseIntOr(e.getText(), 10);
			} else if (key.equals(preservingKey)) {
				preserving = e.getText().equals("1");
			} else if (key.equals(fastKeyMapKey)) {
				// Entries are merged over the defaults that load installed, not swapped in for the
				// whole map.
				parseKeyMap(fastKeyMap, e.getText());
			} else if (key.equals(openModeKey)) {
				openMode = parseIntOr(e.getText(), 0);
			}else if (key.equals(fetchVerifyCodeLastKey)) {
				fetchVerifyCodeLast = e.getText().equals("1");
			}
			else if (key.equals(phoneNumberLastKey)) {
				phoneNumberLast = e.getText();
			}
			else if (key.equals(netSettingKey)) {
				netSetting = parseIntOr(e.getText(), 0);
			}
			else if (key.equals(reminderTimerStartKey)) {
				reminderTimerStart = parseIntOr(e.getText(), reminderTimerStart);
			}
			else if (key.equals(reminderTimerEndKey)) {
				reminderTimerEnd = parseIntOr(e.getText(), reminderTimerEnd);
			}
			else if(key.equals(softwarePreNetTypeKey)){
				// The int is cast to byte, so only its low 8 bits are kept: "300" (0x12C) gives 44
				// (0x2C). save writes the signed byte value back as decimal.
				softwarePreNetType = (byte) parseIntOr(e.getText(), softwarePreNetType);
			}
			else if(key.equals(softwarePreNetApnKey)){
				softwarePreNetApn = e.getText();
			}
			else if(key.equals(softwareForcePullKey)){
				softwareForcePull = e.getText().equals("1");
			}

		}
	}

	/**
	 * Boxes the code as an Integer key because Hashtable keys must be objects; a later mapping for
	 * the same code replaces the earlier one.
	 */
	private static void putKeyMapping(int keyCode, String number) {
		fastKeyMap.put(new Integer(keyCode), number);
	}

	/** Resets the fast key map to the defaults for the current platform. */
	public static void loadDefaultKeyMap() {
		// Clearing first means no entry from a previous load or a stored map survives the reset.
		fastKeyMap.clear();
		if (PlatformFlags.isEmulator()) {
			if (BaseGameCanvas.getInstance().isAutoPaint()) {
				putKeyMapping(28001, "w");
				putKeyMapping(28002, "5");
				putKeyMapping(28003, " ");
				putKeyMapping(28004, "\u0120");
				putKeyMapping(28005, String.valueOf((char) 19));
				putKeyMapping(28006, "t");
				putKeyMapping(28007, "b");
				putKeyMapping(28008, "q");
				putKeyMapping(28009, "p");
				putKeyMapping(28010,"e"); 
				putKeyMapping(28011, "x");
				putKeyMapping(28012, "");
				putKeyMapping(28013, "");
				putKeyMapping(28014, "d");

				putKeyMapping(29001, "r"); 
				putKeyMapping(29002, "l"); 
				putKeyMapping(29003, "f");
				putKeyMapping(29004, "n");
				putKeyMapping(29005, "i"); 
				putKeyMapping(29006, "y");
				putKeyMapping(29007, "u");
				putKeyMapping(29008, "");
				putKeyMapping(30001, "a");
				putKeyMapping(30002, "c");
				putKeyMapping(30003, "z");
				putKeyMapping(30004, "");
				putKeyMapping(30005, "");
				putKeyMapping(31001, "1");
				putKeyMapping(31002, "2");
				putKeyMapping(31003, "3");
				putKeyMapping(31004, "");
				putKeyMapping(31005, "");
			} else {
				putKeyMapping(28001, "7");
				putKeyMapping(28002, "5");
				putKeyMapping(28003, "0");
				putKeyMapping(28004, String.valueOf((char) 32));
				putKeyMapping(28005, String.valueOf((char) 19));
				putKeyMapping(28006, "t");
				putKeyMapping(28007, "b");
				putKeyMapping(28008, "q");
				putKeyMapping(28009, "o");
				putKeyMapping(28010, "");
				putKeyMapping(28011, "");
				putKeyMapping(28012, "");
				putKeyMapping(28013, "");
				putKeyMapping(28014, "");

				putKeyMapping(29001, "1"); 
				putKeyMapping(29002, "l");
				putKeyMapping(29003, "4");
				putKeyMapping(29004, "9");
				putKeyMapping(29005, "3");
				putKeyMapping(29006, "");
				putKeyMapping(29007, "");
				putKeyMapping(29008, "");
				putKeyMapping(30001, "a");
				putKeyMapping(30002, "c");
				putKeyMapping(30003, "e");
				putKeyMapping(30004, "");
				putKeyMapping(30005, "");
				putKeyMapping(31001, "1");
				putKeyMapping(31002, "2");
				putKeyMapping(31003, "3");
				// Key code 31005 is registered only when VideoCapture reports support.
				if (VideoCapture.getInstance().isSupported()) {
					putKeyMapping(31005, "");
				}
			}
		} else {
			putKeyMapping(28001, "");
			putKeyMapping(28002, "");
			putKeyMapping(28003, "");
			putKeyMapping(28004, "");
			putKeyMapping(28005, "");
			putKeyMapping(28006, "");
			putKeyMapping(28007, "");
			putKeyMapping(28008, "");
			putKeyMapping(28009, "");
			putKeyMapping(28010, "");
			putKeyMapping(28011, "");
			putKeyMapping(28012, "");
			putKeyMapping(28013, "");
			putKeyMapping(28014, "");

			putKeyMapping(29001, ""); 
			putKeyMapping(29002, "");
			putKeyMapping(29003, "");
			putKeyMapping(29004, "");
			putKeyMapping(29005, "");
			putKeyMapping(29006, "");
			putKeyMapping(29007, "");
			putKeyMapping(29008, "");
			putKeyMapping(30001, "");
			putKeyMapping(30002, "");
			putKeyMapping(30003, "");
			putKeyMapping(30004, "");
			putKeyMapping(30005, "");
			putKeyMapping(31001, "");
			putKeyMapping(31002, "");
			putKeyMapping(31003, "");
			if (VideoCapture.getInstance().isSupported()) {
				putKeyMapping(31005, "");
			}

		}
	}

	/**
	 * Reads "code:char;code:char;" pairs in which both sides are decimal integers and the right
	 * side is a character code. Items that do not split into exactly two parts, or that contain
	 * non-numeric text, are skipped, so their default mapping stays.
	 */
	private static void parseKeyMap(Hashtable keyMap, String s) {
		if (s == null || s.length() == 0) {
			return;
		}
		String[] items = TextUtils.split(s, ';');
		for (int i = 0; i < items.length; i++) {
			String item = items[i];
			String[] kvp = TextUtils.split(item, ':');
			if (kvp.length == 2) {
				try {
					// The value is turned back into a one-character string, so "28002:53" maps
					// 28002 to "5".
					keyMap.put(Integer.valueOf(kvp[0]), String.valueOf((char) Integer
							.parseInt(kvp[1])));
				} catch (NumberFormatException e) {

				}
			}
		}
	}

	/**
	 * Writes each entry as "code:charCode;" using only the first character of the value, and
	 * writes "code:;" for an empty value, which parseKeyMap then skips. Entry order follows
	 * Hashtable enumeration, which is unspecified.
	 */
	private static String serializeKeyMap(Hashtable keyMap) {
		StringBuffer b = new StringBuffer();
		for (Enumeration enu = keyMap.keys(); enu.hasMoreElements();) {
			Integer key = (Integer) enu.nextElement();
			b.append(key.intValue()).append(':');
			String val = (String) keyMap.get(key);
			if (val.length() > 0) {
				b.append((int) val.charAt(0));
			}
			b.append(';');
		}
		return b.toString();
	}

	/**
	 * Keys are stored in lowercase so applySettings, which lowercases the names it builds, can
	 * compare them with equals; putNode splits each key at its first "." into group and element
	 * names.
	 */
	private final static String userNameKey = "User.UserName".toLowerCase();
	private final static String lastLoginIdKey = "User.LastLoginID".toLowerCase();
	private final static String phoneMemoryRootKey = "User.PhoneMemoryRoot".toLowerCase();
	private final static String pathKey = "User.Path".toLowerCase();
	private final static String preservingKey = "User.Preserving".toLowerCase();
	private final static String remindKey = "User.Remind".toLowerCase();
	private final static String desktopRemindKey = "User.DesktopRemind".toLowerCase();
	private final static String updateKey = "User.Update".toLowerCase();
	private final static String attachmentPathKey = "User.AttachmentPath".toLowerCase();
	private final static String photoPathKey = "User.PhotoPath".toLowerCase();
	private final static String attachPreviewPathKey = "User.AttachPreviewPath".toLowerCase();
	//Software
	private final static String qaKey = "Software.QA".toLowerCase();
	private final static String maxFlowKey = "Software.MaxFlow".toLowerCase();
	private final static String flowKey = "Software.Flow".toLowerCase();
	private final static String firstRunKey = "Software.FirstRun".toLowerCase();
	private final static String updateTimeKey = "Software.UpdateTime".toLowerCase();
	private final static String mailReceiveNumFirstKey = "Software.MailReceiveNumFirst".toLowerCase();
	private final static String fastKeyMapKey = "Software.FastKeyMap".toLowerCase();
	private final static String openModeKey = "Software.OpenMode".toLowerCase();
	private final static String fetchVerifyCodeLastKey = "Software.IsFetchVerifyCodeLast".toLowerCase();
	private final static String phoneNumberLastKey = "Software.PhoneNumberLast".toLowerCase();
	private final static String netSettingKey = "Software.NetSetting".toLowerCase();
	private final static String reminderTimerStartKey = "Software.ReminderTimerStart".toLowerCase();
	private final static String reminderTimerEndKey = "Software.ReminderTimerEnd".toLowerCase();
	private final static String softwarePreNetTypeKey = "Software.SoftwarePreNetType".toLowerCase();
	private final static String softwarePreNetApnKey = "Software.SoftwarePreNetAPN".toLowerCase();
	private final static String softwareForcePullKey = "Software.SoftwareForcePull".toLowerCase();
	/**
	 * Builds a new tree on every call, so a field removed from this list is dropped from storage
	 * the next time settings are saved.
	 */
	public static void save() {
		XmlElement top = new XmlElement();
		top.setName("rpmms");
		putString(top, userNameKey, userName);
		putString(top, lastLoginIdKey, lastLoginId + "");
		putString(top, remindKey, remind + "");
		putBool(top, desktopRemindKey, desktopRemind);
		putString(top, updateKey, updateMode + "");
		putBool(top, preservingKey, preserving);
		putString(top, phoneMemoryRootKey, phoneMemoryRoot);
		putString(top, pathKey, userPath);
		putString(top, attachmentPathKey, attachmentPath);
		putString(top, photoPathKey, photoPath);
		putString(top, attachPreviewPathKey, attachPreviewPath);
		putString(top, qaKey, contactEmail);
		putString(top, maxFlowKey, maxFlow + "");
		putString(top, flowKey, flow + "");
		putBool(top, firstRunKey, firstRun);
		putString(top, updateTimeKey, updateTime + "");
		putString(top, mailReceiveNumFirstKey, mailReceiveNumFirst + "");
		putString(top, fastKeyMapKey, serializeKeyMap(fastKeyMap));
		putString(top, openModeKey, openMode + "");
		putBool(top, fetchVerifyCodeLastKey, fetchVerifyCodeLast);
		putString(top, phoneNumberLastKey, phoneNumberLast);
		putString(top, netSettingKey, netSetting + "");
		putString(top, reminderTimerStartKey, reminderTimerStart + "");
		putString(top, reminderTimerEndKey, reminderTimerEnd + "");
		putString(top, softwarePreNetTypeKey, softwarePreNetType + "");
		putString(top, softwarePreNetApnKey, softwarePreNetApn);
		putBool(top, softwareForcePullKey, softwareForcePull);

		String content = top.toString();
		try {
			String filePath = "rms:///rpmms.xml";
			byte[] data = content.getBytes("UTF-8");
			if (filePath.startsWith("file:///")) {
				FileHandle h = FileHandle.openFile(filePath, false);
				if (!h.exists()) {
					h.create();
				} else {
					if (h.size() > data.length) {
						// recreate the file so no stale trailing bytes remain
						h.delete();
						h.create();
					}
				}
				OutputStream os = h.openOutputStream();
				os.write(data);
				os.close();
				os = null;
				h.close();
				h = null;
			} else if (filePath.startsWith("rms:///")) {
				RecordStore rs = RecordStore.openRecordStore(filePath, true);
				// The store is opened with create, so it exists here; record 1 is overwritten if
				// present, otherwise the first addRecord creates it.
				if ((rs != null) && (rs.getNumRecords() > 0)) {
					rs.setRecord(1, data, 0, data.length);
				} else {
					rs.addRecord(data, 0, data.length);
				}
				rs.closeRecordStore();
				rs = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Booleans are stored as "1" or "0", the only forms that applySettings reads back as true or
	 * false.
	 */
	private static void putBool(XmlElement top, String key, boolean b) {
		if (b) {
			putString(top, key, "1");
		} else {
			putString(top, key, "0");
		}
	}

	/**
	 * A null value is stored as an empty element, so it loads back as "" rather than null.
	 */
	private static void putString(XmlElement top, String key, String value) {
		if (value == null) {
			value = "";
		}
		XmlElement e = new XmlElement();
		e.setText(value);
		putNode(top, key, e);
	}

	/**
	 * Splits the key at its first "." ("user.username" gives group "user", element "username") and
	 * reuses an existing group element, so each group appears once. The key must contain ".", or
	 * substring throws.
	 */
	private static void putNode(XmlElement top, String key, XmlElement value) {
		int sep = key.indexOf(".");
		String topKey = key.substring(0, sep);
		String valKey = key.substring(sep + 1);
		XmlElement topChild = top.findChildByName(topKey);
		if (topChild == null) {
			topChild = new XmlElement();
			topChild.setName(topKey);
			top.addChild(topChild);
		}
		value.setName(valKey);
		topChild.addChild(value);
	}

	public static String getUserAgent() {
		StringBuffer b = new StringBuffer();
		b.append("RPMMS/");
		String[] versionParts = getVersionParts();
		for (int i = 0; i < versionParts.length; i++) {
			b.append(versionParts[i]);
			if (i < versionParts.length - 1) {
				b.append(".");
			}
		}
		b.append("(");
		b.append("j2me");
		b.append("/");
		b.append("sign");
		b.append(":");
		b.append("*/*");
		b.append(")");
		return b.toString();
	}

	/**
	 * Splits the text before the first space on "."; with no space, or a space at index 0, it
	 * returns {"0","0","0"}.
	 */
	public static String[] getVersionParts() {
		String version = "1.4.0 Build 20110221";
		int space = version.indexOf(" ");
		if (space > 0) {
			return TextUtils.split(version.substring(0, space), '.');
		} else {
			return new String[] { "0", "0", "0" };
		}
	}

	/**
	 * Returns the fallback when parsing fails for any reason, including null or empty text.
	 */
	private static long parseLongOr(String value, long other) {
		long i = other;
		try {
			i = Long.parseLong(value);
		} catch (Exception e) {
		}
		return i;
	}

	/**
	 * Returns the fallback when parsing fails for any reason, including null or empty text.
	 */
	private static int parseIntOr(String value, int other) {
		int i = other;
		try {
			i = Integer.parseInt(value);
		} catch (Exception e) {
		}
		return i;
	}

	/**
	 * Has no initializer, so a table already loaded by the array initializers above is not reset
	 * to null when static initialization reaches this field.
	 */
	static StringTable stringTable;

	/**
	 * Loads "/string.dat" on first use and reuses the same table for every later lookup.
	 */
	public static String getString(int id) {
		if (stringTable == null) {
			stringTable = StringTable.create("/string.dat");
		}
		String retString = stringTable.getString(id);
		return retString;

	}

	/** Get strings. */
	public static String[] getStrings(int[] ids) {
		int len = ids.length;
		// Allocates a new array on each call and also stores it in resolvedStrings; an empty ids
		// array gives an empty result.
		resolvedStrings = new String[len];
		for (int i = 0; i < len; i++) {
			resolvedStrings[i] = getString(ids[i]);
		}
		return resolvedStrings;
	}
}

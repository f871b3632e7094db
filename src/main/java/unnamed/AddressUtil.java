package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.netease.rpmms.RPMMSMIDlet;
import com.netease.rpmms.SettingsStore;

/**
 * Static helpers for text, addresses, ids, dates, painting and platform requests
 */
public class AddressUtil {

	/**
	 * The NetEase mail domains (as offered on the login screen)
	 */
	private static final String[] MAIL_DOMAINS = { "163.com", "126.com",
			"yeah.net", "188.com", "vip.163.com", "vip.126.com", "qiye.163.com" };

	/**
	 * Reply and forward prefixes dropped from a subject
	 */
	private static final String[] SUBJECT_PREFIXES = { "re:", "re\uff1a",
			"fw:", "fw\uff1a", "fwd:", "fwd\uff1a", "\u56de\u590d:",
			"\u56de\u590d\uff1a", "\u8f6c\u53d1:", "\u8f6c\u53d1\uff1a" };

	/**
	 * Vendor properties holding the handset IMEI
	 */
	private static final String[] IMEI_PROPERTIES = { "com.nokia.IMEI",
			"phone.imei", "com.sonyericsson.imei", "com.samsung.imei",
			"com.motorola.IMEI" };

	/**
	 * Links handled inside the application
	 */
	private static final String[] INNER_LINKS = { "firstPage", "prevPage",
			"nextPage", "lastPage", "img" };

	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm";

	private static final String SHORT_DATE_PATTERN = "MM-dd";

	/**
	 * Separators of the stored attachment list
	 */
	private static final char FIELD_SEPARATOR = '\u001f';

	private static final char ITEM_SEPARATOR = '\u001e';

	private static final String HEX = "0123456789ABCDEF";

	private static long lastId = System.currentTimeMillis();

	private static Calendar calendar;

	private AddressUtil() {
	}

	// ------------------------------------------------------------------
	// text and markup

	/**
	 * Escapes the XML special characters of a text or attribute value
	 */
	public static String encode(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Resolves the entities written by encode, and numeric character references
	 */
	public static String decode(String s) {
		if (s == null || s.indexOf('&') < 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int end = c == '&' ? s.indexOf(';', i) : -1;
			if (end > i + 1 && end - i <= 10) {
				String entity = s.substring(i + 1, end);
				int value = entityValue(entity);
				if (value >= 0) {
					sb.append((char) value);
					i = end + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static int entityValue(String entity) {
		if (entity.equals("amp")) {
			return '&';
		} else if (entity.equals("lt")) {
			return '<';
		} else if (entity.equals("gt")) {
			return '>';
		} else if (entity.equals("quot")) {
			return '"';
		} else if (entity.equals("apos")) {
			return '\'';
		} else if (entity.startsWith("#")) {
			try {
				if (entity.startsWith("#x") || entity.startsWith("#X")) {
					return Integer.parseInt(entity.substring(2), 16);
				}
				return Integer.parseInt(entity.substring(1));
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Decodes bytes with the given charset
	 */
	public static String decode(byte[] b, int off, int len, String charset)
			throws UnsupportedEncodingException {
		return new String(b, off, len, charset);
	}

	/**
	 * Escapes text spliced into the mail page HTML
	 */
	public static String escapeHtml(String s) {
		return encode(s);
	}

	/**
	 * URL-encodes the UTF-8 bytes of the text for a query parameter
	 */
	public static String urlEncode(String s) {
		if (s == null) {
			return null;
		}
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = s.getBytes();
		}
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z')
					|| (b >= '0' && b <= '9') || b == '-' || b == '_'
					|| b == '.' || b == '*') {
				sb.append((char) b);
			} else {
				sb.append('%');
				sb.append(HEX.charAt(b >> 4));
				sb.append(HEX.charAt(b & 0x0F));
			}
		}
		return sb.toString();
	}

	/**
	 * Resolves the %XX escapes of a reference (UTF-8), the inverse of urlEncode
	 */
	public static String decodeValue(String s) {
		if (s == null || s.indexOf('%') < 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer(s.length());
		ByteArrayOutputStream run = new ByteArrayOutputStream();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length()
					&& Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
				run.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
				i += 3;
				continue;
			}
			appendRun(sb, run);
			sb.append(c);
			i++;
		}
		appendRun(sb, run);
		return sb.toString();
	}

	private static void appendRun(StringBuffer sb, ByteArrayOutputStream run) {
		if (run.size() > 0) {
			String text = TextUtils.decodeBytes(run.toByteArray(), "UTF-8");
			if (text != null) {
				sb.append(text);
			}
			run.reset();
		}
	}

	/**
	 * Drops the characters XML 1.0 does not allow from a serialized batch
	 */
	public static String encodeText(String xml) {
		if (xml == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(xml.length());
		for (int i = 0; i < xml.length(); i++) {
			char c = xml.charAt(i);
			if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF || c == '\t'
					|| c == '\r' || c == '\n') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Subject clean-up: line breaks become spaces, then trimmed
	 */
	public static String normalizeText(String s) {
		if (s == null) {
			return null;
		}
		return s.replace('\r', ' ').replace('\n', ' ').trim();
	}

	/**
	 * Conversation key of a subject: reply and forward prefixes dropped, trimmed
	 */
	public static String normalize(String subject) {
		String s = subject.trim();
		boolean stripped = true;
		while (stripped) {
			stripped = false;
			String lower = s.toLowerCase();
			for (int i = 0; i < SUBJECT_PREFIXES.length; i++) {
				if (lower.startsWith(SUBJECT_PREFIXES[i])) {
					s = s.substring(SUBJECT_PREFIXES[i].length()).trim();
					stripped = true;
					break;
				}
			}
		}
		return s;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Whether a character of a phone contact name is kept
	 */
	public static boolean isAllowedChar(char c) {
		return c >= 0x20 && c != 0x7F && (c < 0xE000 || c > 0xF8FF);
	}

	/**
	 * Reads a text resource of the JAR (UTF-8); "" when it is missing
	 */
	public static String readText(String resource) {
		InputStream in = null;
		try {
			in = AddressUtil.class.getResourceAsStream(resource);
			if (in == null) {
				return "";
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			String text = TextUtils.decodeBytes(out.toByteArray(), "UTF-8");
			return text == null ? "" : text;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// ------------------------------------------------------------------
	// addresses and accounts

	/**
	 * The domain of a mail address; a mobile number's is its mailbox's (ContactUtil.toEmailAddress), else null
	 * when it has no '@'
	 */
	public static String getMailDomain(String email) {
		if (email == null) {
			return null;
		}
		int at = email.indexOf('@');
		if (at < 0) {
			String mailbox = ContactUtil.toEmailAddress(email);
			return mailbox == null ? null : getMailDomain(mailbox);
		}
		return email.substring(at + 1).trim();
	}

	/**
	 * The user part of a mail address (before '@'), or the whole text when it has no '@'
	 */
	public static String getLocalPart(String email) {
		int at = email.indexOf('@');
		return at < 0 ? email : email.substring(0, at);
	}

	/**
	 * POP3 server of a mail domain
	 */
	public static String getServerHost(String domain) {
		return "pop." + domain;
	}

	/**
	 * POP3 port of a mail domain, as text
	 */
	public static String getServerPort(String domain) {
		return "110";
	}

	/**
	 * Whether the address is on a NetEase mail domain
	 */
	public static boolean isEmailDomain(String addr) {
		String domain = getMailDomain(addr);
		if (domain == null) {
			return false;
		}
		domain = domain.toLowerCase();
		for (int i = 0; i < MAIL_DOMAINS.length; i++) {
			if (domain.equals(MAIL_DOMAINS[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The "who" text of a list row: contact names (or header names, or local
	 * parts) of the addresses, the user's own addresses shown as S(277)
	 */
	public static String formatAddress(String list, String ownAddress,
			String ownAddress2) {
		String[] entries = ContactUtil.parseAddressList(list);
		StringBuffer sb = new StringBuffer();
		String ownUser = SettingsStore.activeStore == null ? null
				: SettingsStore.activeStore.mailId;
		for (int j = 0; j + 1 < entries.length; j += 2) {
			String value = entries[j + 1];
			String localPart = getLocalPart(value);
			String name;
			if (!value.equals(ownAddress) && !value.equals(ownAddress2)
					&& !localPart.equals(ownUser)) {
				name = MessageManager.getInstance().getMessageBody(value);
				if (name == null) {
					name = entries[j];
					if (name == null || name.trim().equals("")) {
						name = localPart;
					}
				}
			} else {
				name = SettingsStore.getString(277);
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(name);
		}
		return sb.toString();
	}

	/**
	 * Rewrites an address-list header as "name" &lt;address&gt; pairs joined by ';' (the separator the
	 * program writes and MailDetailCanvas cuts at)
	 */
	public static String formatAddress(String list) {
		if (list == null) {
			return null;
		}
		String[] entries = ContactUtil.parseAddressList(list);
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j + 1 < entries.length; j += 2) {
			if (entries[j + 1].length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(";");
			}
			if (entries[j] == null || entries[j].length() == 0) {
				sb.append(entries[j + 1]);
			} else {
				sb.append(ContactUtil.formatAddress(entries[j], entries[j + 1]));
			}
		}
		return sb.toString();
	}

	/**
	 * Cleans a comma list: ';' and full-width separators become ',', spaces
	 * and empty items are dropped
	 */
	public static String normalizeList(String csv) {
		if (csv == null) {
			return null;
		}
		String s = csv.replace(';', ',').replace('\uff0c', ',').replace('\uff1b', ',');
		StringBuffer sb = new StringBuffer(s.length());
		StringBuffer item = new StringBuffer();
		for (int i = 0; i <= s.length(); i++) {
			char c = i < s.length() ? s.charAt(i) : ',';
			if (c == ',') {
				if (item.length() > 0) {
					if (sb.length() > 0) {
						sb.append(',');
					}
					sb.append(item.toString());
					item.setLength(0);
				}
			} else if (c != ' ' && c != '\t' && c != '\u3000') {
				item.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Store form of the signature (kept as typed)
	 */
	public static String encodeName(String s) {
		return s;
	}

	/**
	 * Display form of the stored signature (the inverse of encodeName)
	 */
	public static String decodeName(String s) {
		return s;
	}

	/**
	 * Store form of the signature user name (kept as typed)
	 */
	public static String encodeAddress(String s) {
		return s;
	}

	// ------------------------------------------------------------------
	// attachments

	/**
	 * Serializes a Vector of AttachmentItem for the RMS column attachmentUri
	 */
	public static String encodeList(Vector attachments) {
		if (attachments == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < attachments.size(); i++) {
			AttachmentItem item = (AttachmentItem) attachments.elementAt(i);
			if (i > 0) {
				sb.append(ITEM_SEPARATOR);
			}
			sb.append(item.name == null ? "" : item.name).append(FIELD_SEPARATOR);
			sb.append(item.size).append(FIELD_SEPARATOR);
			sb.append(item.uri == null ? "" : item.uri).append(FIELD_SEPARATOR);
			sb.append(item.offset).append(FIELD_SEPARATOR);
			sb.append(item.path == null ? "" : item.path).append(FIELD_SEPARATOR);
			sb.append(item.flags).append(FIELD_SEPARATOR);
			sb.append(item.preview ? "1" : "0").append(FIELD_SEPARATOR);
			sb.append(item.contentId == null ? "" : item.contentId).append(FIELD_SEPARATOR);
			sb.append(item.mimeType == null ? "" : item.mimeType);
		}
		return sb.toString();
	}

	/**
	 * Reads back the Vector of AttachmentItem written by encodeList
	 */
	public static Vector decodeList(String s) {
		if (s == null) {
			return null;
		}
		Vector items = new Vector();
		if (s.length() == 0) {
			return items;
		}
		Vector records = splitKeepingEmpty(s, ITEM_SEPARATOR);
		for (int i = 0; i < records.size(); i++) {
			Vector f = splitKeepingEmpty((String) records.elementAt(i), FIELD_SEPARATOR);
			if (f.size() < 9) {
				continue;
			}
			AttachmentItem item = new AttachmentItem();
			item.name = emptyToNull((String) f.elementAt(0));
			item.size = TextUtils.parseLongOrDefault((String) f.elementAt(1));
			item.uri = emptyToNull((String) f.elementAt(2));
			item.offset = TextUtils.parseLongOrDefault((String) f.elementAt(3));
			item.path = emptyToNull((String) f.elementAt(4));
			item.flags = (byte) TextUtils.parseIntOrDefault((String) f.elementAt(5));
			item.preview = "1".equals(f.elementAt(6));
			item.contentId = emptyToNull((String) f.elementAt(7));
			item.mimeType = emptyToNull((String) f.elementAt(8));
			items.addElement(item);
		}
		return items;
	}

	private static Vector splitKeepingEmpty(String s, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int index;
		while ((index = s.indexOf(separator, start)) >= 0) {
			parts.addElement(s.substring(start, index));
			start = index + 1;
		}
		parts.addElement(s.substring(start));
		return parts;
	}

	private static String emptyToNull(String s) {
		return s == null || s.length() == 0 ? null : s;
	}

	/**
	 * Attachment for a local file: name, size and path; null on error
	 */
	public static AttachmentItem createAttachment(String path) {
		FileHandle file = null;
		try {
			file = FileHandle.openFile(path, true);
			AttachmentItem item = new AttachmentItem();
			item.name = path.substring(path.lastIndexOf('/') + 1);
			item.size = file.size();
			item.path = path;
			item.flags = 4;
			return item;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// ------------------------------------------------------------------
	// ids and numbers

	/**
	 * A fresh id for iq ids and transfer sids
	 */
	public static synchronized String nextId() {
		lastId++;
		return String.valueOf(lastId);
	}

	public static long shiftByte(byte b, int bits) {
		return ((long) (b & 0xFF)) << bits;
	}

	/**
	 * Progress payload "total|current|percent"
	 */
	public static String formatProgress(int total, int current, int percent) {
		return total + "|" + current + "|" + percent;
	}

	/**
	 * Human size: 123B, 12K, 1.2M
	 */
	public static String formatSize(long bytes) {
		if (bytes < 1024L) {
			return bytes + "B";
		}
		if (bytes < 1024L * 1024L) {
			return bytes / 1024L + "K";
		}
		long tenths = bytes * 10L / (1024L * 1024L);
		return tenths / 10L + "." + tenths % 10L + "M";
	}

	/**
	 * Milliseconds from UTC to local time
	 */
	public static long getTimeOffset() {
		return TimeZone.getDefault().getRawOffset();
	}

	/**
	 * Date line of a quoted mail header
	 */
	public static String formatDate(long t) {
		return formatDate(t, DATE_PATTERN);
	}

	/**
	 * Local date and time by a pattern of yyyy, MM, dd, HH, mm, ss
	 */
	public static synchronized String formatDate(long t, String pattern) {
		Calendar c = calendarAt(t);
		String s = pattern;
		s = TextUtils.replaceAll(s, "yyyy", String.valueOf(c.get(Calendar.YEAR)));
		s = TextUtils.replaceAll(s, "MM", twoDigits(c.get(Calendar.MONTH) + 1));
		s = TextUtils.replaceAll(s, "dd", twoDigits(c.get(Calendar.DAY_OF_MONTH)));
		s = TextUtils.replaceAll(s, "HH", twoDigits(c.get(Calendar.HOUR_OF_DAY)));
		s = TextUtils.replaceAll(s, "mm", twoDigits(c.get(Calendar.MINUTE)));
		s = TextUtils.replaceAll(s, "ss", twoDigits(c.get(Calendar.SECOND)));
		return s;
	}

	/**
	 * Pattern of the date in the mail header
	 */
	public static String getDatePattern() {
		return DATE_PATTERN;
	}

	/**
	 * Pattern of the date column of the list
	 */
	public static String getDateFormat() {
		return SHORT_DATE_PATTERN;
	}

	/**
	 * Time column of the list: HH:mm today, MM-dd this year, else yyyy-MM-dd
	 */
	public static synchronized String formatTime(long t, long now) {
		Calendar c = calendarAt(now);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		c = calendarAt(t);
		if (c.get(Calendar.YEAR) != year) {
			return formatDate(t, "yyyy-MM-dd");
		}
		if (c.get(Calendar.MONTH) != month || c.get(Calendar.DAY_OF_MONTH) != day) {
			return formatDate(t, "MM-dd");
		}
		return formatDate(t, "HH:mm");
	}

	private static Calendar calendarAt(long t) {
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		calendar.setTime(new Date(t));
		return calendar;
	}

	private static String twoDigits(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	// ------------------------------------------------------------------
	// painting

	/**
	 * Fills the rectangle with the colour and tiles the image strip across it
	 * from its top-left corner, inside the current clip
	 */
	public static void drawImage(Graphics g, Image img, int x, int y, int w,
			int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
		drawImage(g, img, x, y, w, h);
	}

	/**
	 * Tiles the image strip across the rectangle, inside the current clip
	 */
	public static void drawImage(Graphics g, Image img, int x, int y, int w,
			int h) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, w, h);
		tile(g, img, x, y, w);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private static void tile(Graphics g, Image img, int x, int y, int w) {
		if (img == null || img.getWidth() <= 0) {
			return;
		}
		int step = img.getWidth();
		for (int dx = x; dx < x + w; dx += step) {
			g.drawImage(img, dx, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Width of one CJK character in the widget's font
	 */
	public static int getCharWidth(Widget w) {
		return w.getFont().charWidth('\u6211');
	}

	/**
	 * Frames of the waiting spinner
	 */
	public static Image[] getDefaultIcon() {
		ResourceManager rm = ResourceManager.getInstance();
		return new Image[] { rm.loadImage(ResourceManager.spinnerFrame1),
				rm.loadImage(ResourceManager.spinnerFrame2) };
	}

	// ------------------------------------------------------------------
	// links

	/**
	 * Kind of a link in a mail or preview page: 1001 other, 1002 web address,
	 * 1003 phone number, 1004 mail address, 1005 a link of the application
	 */
	public static int parseLinkType(String link) {
		if (link == null) {
			return 1001;
		}
		if (link.startsWith("mailto:") || link.startsWith("mailaddr:")) {
			return 1004;
		}
		if (link.startsWith("more://") || link.startsWith("attachment")) {
			return 1005;
		}
		for (int i = 0; i < INNER_LINKS.length; i++) {
			if (link.equals(INNER_LINKS[i])) {
				return 1005;
			}
		}
		switch (LayoutEngine.detectType(link.trim())) {
		case 1:
			return 1002;
		case 2:
			return 1003;
		case 3:
			return 1004;
		default:
			return 1001;
		}
	}

	// ------------------------------------------------------------------
	// platform

	/**
	 * Hands the URL to the platform; false when the platform cannot open it
	 */
	public static boolean openUrl(String url) {
		try {
			RPMMSMIDlet.getInstance().platformRequest(url);
			return true;
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Calls the phone number
	 */
	public static void openAddress(String number) {
		openUrl("tel:" + number);
	}

	/**
	 * Charset of the CSV export, or null when the handset has no GBK
	 */
	public static String getCharset() {
		try {
			"".getBytes("GBK");
			return "GBK";
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * The handset IMEI from the vendor properties, or ""
	 */
	public static String getDeviceId() {
		for (int i = 0; i < IMEI_PROPERTIES.length; i++) {
			String id = System.getProperty(IMEI_PROPERTIES[i]);
			if (id != null && id.trim().length() > 0) {
				return id.trim();
			}
		}
		return "";
	}

	/**
	 * New-mail ring
	 */
	public static void runSendTick() {
		AlertType.ALARM.playSound(Display.getDisplay(RPMMSMIDlet.getInstance()));
	}

	/**
	 * New-mail vibration
	 */
	public static void runReceiveTick() {
		Display.getDisplay(RPMMSMIDlet.getInstance()).vibrate(500);
	}
}

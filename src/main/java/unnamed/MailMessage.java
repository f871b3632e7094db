/*
 * Holds the header fields and body of one mail message and renders them as labelled text lines for
 * display.
 */
package unnamed;

import com.netease.rpmms.SettingsStore;

public class MailMessage {

	public long byteCount;

	public int priority;

	public String sender;

	public String body;

	public String encoding;

	public String charset;

	public String contentType;

	public String recipient;

	public String copyRecipient;

	public String blindCopyRecipient;

	public String subject;

	public long fileSize;

	public long timestamp;

	public String attachmentName;

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Each line is a label string from SettingsStore followed by a value. The sender, recipient
	 * and copy lines are left out when empty. The subject line and the line for mail.subject are
	 * written in every case. A non-null body is passed through toPlainText when mail reports
	 * isHighPriority.
	 */
	public String formatForDisplay(MmsMessage mail) {
		StringBuffer buffer = new StringBuffer();

		buffer.append(SettingsStore.getString(279)).append(subject).append('\n');
		if (sender != null && sender.length() > 0) {
			buffer.append(SettingsStore.getString(285)).append(sender).append('\n');
		}
		if (recipient != null && recipient.length() > 0) {
			buffer.append(SettingsStore.getString(287)).append(recipient).append('\n');
		}
		if (copyRecipient != null && copyRecipient.length() > 0) {
			buffer.append(SettingsStore.getString(288)).append(copyRecipient).append('\n');
		}

		buffer.append(SettingsStore.getString(293)).append(mail.subject).append('\n');

		if (body != null) {
			buffer.append(SettingsStore.getString(301));
			String bodyText = body;
			if (mail.isHighPriority()) {
				bodyText = HtmlText.toPlainText(body, Integer.MAX_VALUE, false);
			}
			// Body text longer than 10240 characters is cut to its first 10240.
			if (bodyText.length() > 10240) {
				buffer.append(bodyText.substring(0, 10240)).append('\n');
			} else {
				buffer.append(bodyText).append('\n');
			}
		}

		return buffer.toString();
	}
}

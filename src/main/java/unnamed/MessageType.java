/*
 * Pairs a message type byte with a display label looked up from SettingsStore when the object is
 * constructed.
 */
package unnamed;

import com.netease.rpmms.SettingsStore;

public class MessageType {
	
    public byte type; //1个字节
    public String label;
	public int index;

	public MessageType(byte bytes) {
		this.type = bytes;
		resolveLabel();
	}

	/**
	 * Types 1 to 10 map to settings strings, with 3 and 10 sharing one, and any other value gets
	 * an empty label. Call this again after changing type, since nothing else updates label.
	 */
	public void resolveLabel() {
		switch (type) {
		case 1:
			label = SettingsStore.getString(138);
			break;
		case 2:
			label = SettingsStore.getString(140);
			break;
		case 3:
		case 10:
			label = SettingsStore.getString(141);
			break;
		case 4:
			label = SettingsStore.getString(142);
			break;
		case 5:
			label = SettingsStore.getString(137);
			break;
		case 6:
			label = SettingsStore.getString(143);
			break;
		case 7:
			label = SettingsStore.getString(144);
			break;
		case 8:
			label = SettingsStore.getString(136);
			break;
		case 9:
			label = SettingsStore.getString(139);
			break;
		default:
			label = ""; //默认为空
			break;
		}
	}
	
}

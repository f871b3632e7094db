/*
 * Shows one account's message folders as a list, each row an icon plus a label and a count in
 * parentheses. The list is built once from MailService's default folders and indexed by folder
 * type in the folders table. refreshFolder recomputes a folder's count from MailService. onShow
 * refreshes every folder and subscribes to MailService; handleNotify then maps each change code to
 * the folders whose counts it affects and repaints. onEvent turns menu and list commands into new
 * screens or a mail sync.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.netease.rpmms.ErrorMessages;
import com.netease.rpmms.SettingsStore;

public class MessageListScreen extends ScrollPanel
        implements
        ItemRenderer,
        EventSink,
        Screen,
        Callback {

    /**
     * A null account falls back to the active settings store.
     */
    public MessageListScreen(MailItem account, NavigationController manager) {
        this.account = account;
        if (this.account == null)
            this.account = SettingsStore.activeStore;
        navigator = manager;
        snapToBounds();
    }

    /**
     * Builds the list and makes it the panel content on a white background.
     */
    private void snapToBounds() {
        setContent(stepFling());
        setBackground(0xffffff);
    }

    /**
     * Does nothing when no default folders were available.
     */
    private void addFolders() {
        if (folders != null) {
            Enumeration enumeration = folders.elements();
            while (enumeration.hasMoreElements())
                refreshFolder((MessageType) enumeration.nextElement());
        }
    }

    /**
     * The list is built only on the first call, and later calls return the same list. The inner
     * stepFling() call returns the listView just assigned rather than building another.
     */
    protected ItemList stepFling() {
        if (listView == null) {
            listView = new ItemList();
            listView.setHighlightColors(0x2F72C4, 0xffffff);
            listView.setOutlineColor(0);
            listView.setBackground(0xffffff);
            listView.setItemPainter(this);
            listView.setListener(this);
            Vector vector = new Vector();
            Vector vector1 = MailService.getInstance().getDefaultFolders();
            if (vector1 != null) {
                // folders stays null when MailService gives no folder list, which leaves the list
                // empty.
                folders = new Hashtable();
                for (int i = 0; i < vector1.size(); i++) {
                    MessageType messagetype = (MessageType) vector1.elementAt(i);
                    vector.addElement(messagetype);
                    // Keyed by the folder type byte, so handleNotify can find a folder from a
                    // message type. A later folder with the same type replaces the earlier table
                    // entry, but both stay in the list.
                    folders.put(new Byte(messagetype.type), messagetype);
                }

            }
            stepFling().setItems(vector);
            Image image = ResourceManager.getInstance().getImage(ResourceManager.SELECTION_IMAGE);
            // Row height is the larger of the selection image height and two font lines. For
            // example, font 12 with image 30 gives 30, and with image 20 gives 24.
            if (getFontHeight() * 2 < image.getHeight())
                listView.setRowHeight(image.getHeight());
            else
                listView.setRowHeight(getFontHeight() * 2);
            listView.setSelectedIndex(0);
        }
        return listView;
    }

    /**
     * 2105 opens a compose screen whose draft carries the account key under 7. 2107 opens the
     * account editor in mode 1. 9020 opens the selected row only when it is a MessageType.
     */
    public void onEvent(int i, Object obj) {
        switch (i) {
            default:
                break;

            case 2104:
                openCompose();
                break;

            case 2105: {
                IntMap draft = new IntMap();
                draft.putLong(7, account.getKey());
                navigator.show(new ComposeScreen(draft, navigator));
                break;
            }

            case 2107:
                navigator.show(new AccountEditPage(account, navigator, 1));
                break;

            case 9005:
                onRefresh();
                break;

            case 9020:
                Object selected = stepFling().getSelectedItem();
                if (selected instanceof MessageType)
                    navigator.show(new FolderPage((MessageType) selected, account, navigator));
                break;

            case 9101:
                ConfirmDialog.getInstance().dismiss();
                // A 6001 result from ConfirmDialog leads to openCompose; any other result only
                // dismisses the dialog.
                if (ConfirmDialog.getInstance().getResultCode() == 6001)
                    openCompose();
                break;
        }
    }

    /**
     * Reuses a running MailService command if there is one, attaching the loading screen to it.
     * Otherwise it starts syncMail for this account with the screen as listener. Either way the
     * loading screen is opened.
     */
    private void openCompose() {
        Task task = MailService.getInstance().getCurrentCommand();
        TaskScreen taskscreen = TaskScreen.createLoading();
        if (task != null)
            task.addListener(taskscreen);
        else
            MailService.getInstance().syncMail(true, account, true, taskscreen);
        taskscreen.open();
    }

    /**
     * Each code refreshes the folders whose counts may change, then repaints. A folder type
     * missing from folders gives null, which refreshFolder ignores.
     */
    public void handleNotify(int i, Object obj) {
        switch (i) {
            case 5001:
                if (obj != null && (obj instanceof MmsMessage)) {
                    MmsMessage message = (MmsMessage) obj;
                    refreshFolder((MessageType) folders.get(new Byte(message.getType())));
                    // A change to a type-1 message also refreshes folder 5, whose count is
                    // computed from folder 1.
                    if (message.getType() == 1)
                        refreshFolder((MessageType) folders.get(new Byte((byte) 5)));
                    invalidate();
                }
                break;

            case 5002:
            case 5003:
            case 5004:
            case 5005:
                // Codes 5002 to 5005 affect only folder 5's count.
                refreshFolder((MessageType) folders.get(new Byte((byte) 5)));
                invalidate();
                break;

            case 5006:
            case 5007:
                refreshFolder((MessageType) folders.get(new Byte((byte) 5)));
                refreshFolder((MessageType) folders.get(new Byte((byte) 1)));
                invalidate();
                break;

            case 5008:
            case 5009:
                refreshFolder((MessageType) folders.get(new Byte((byte) 4)));
                refreshFolder((MessageType) folders.get(new Byte((byte) 2)));
                invalidate();
                break;

            case 5010:
                if (obj != null && (obj instanceof MmsMessage)) {
                    MmsMessage message = (MmsMessage) obj;
                    // These branches key by the whole typeBits byte, while 5001 uses the low
                    // nibble from getType(). The two agree when only one nibble was pushed.
                    refreshFolder((MessageType) folders.get(new Byte(message.typeBits)));
                    if (message.typeBits == 1)
                        refreshFolder((MessageType) folders.get(new Byte((byte) 5)));
                }
                // Folder 6 is refreshed even when obj is not a message.
                refreshFolder((MessageType) folders.get(new Byte((byte) 6)));
                invalidate();
                break;

            case 5011:
                if (obj != null && (obj instanceof Vector)) {
                    Vector vector = (Vector) obj;
                    // An empty list returns without refreshing folder 6 or repainting.
                    if (vector.size() == 0)
                        return;
                    // Only the first message's type decides which folders refresh. For example, a
                    // batch starting with type 4 refreshes folders 4, 1 and 5.
                    MmsMessage first = (MmsMessage) vector.firstElement();
                    switch (first.getType()) {
                        default:
                            break;

                        case 1:
                        case 4:
                            refreshFolder((MessageType) folders.get(new Byte((byte) 4)));
                            refreshFolder((MessageType) folders.get(new Byte((byte) 1)));
                            refreshFolder((MessageType) folders.get(new Byte((byte) 5)));
                            break;

                        case 2:
                            refreshFolder((MessageType) folders.get(new Byte((byte) 2)));
                            break;

                        case 3:
                            refreshFolder((MessageType) folders.get(new Byte((byte) 3)));
                            break;
                    }
                }
                refreshFolder((MessageType) folders.get(new Byte((byte) 6)));
                invalidate();
                break;

            case 5012:
                if (obj != null && (obj instanceof MmsMessage)) {
                    MmsMessage message = (MmsMessage) obj;
                    refreshFolder((MessageType) folders.get(new Byte(message.typeBits)));
                    if (message.typeBits == 1)
                        refreshFolder((MessageType) folders.get(new Byte((byte) 5)));
                }
                refreshFolder((MessageType) folders.get(new Byte((byte) 6)));
                invalidate();
                break;

            case 5013:
                if (obj != null && (obj instanceof Vector)) {
                    Vector messages = (Vector) obj;
                    boolean hasType1 = false;
                    boolean hasType2 = false;
                    boolean hasSentType1 = false;
                    boolean hasType4 = false;
                    boolean hasType3 = false;
                    // Scans every message so that each affected folder refreshes only once. For
                    // example, two type-2 messages and one sent type-1 message refresh folders 1,
                    // 5 and 2, then 6.
                    for (int j = 0; j < messages.size(); j++) {
                        MmsMessage message = (MmsMessage) messages.elementAt(j);
                        switch (message.getType()) {
                            case 1:
                                if (message.isSent())
                                    hasSentType1 = true;
                                hasType1 = true;
                                break;

                            case 2:
                                hasType2 = true;
                                break;

                            case 3:
                                hasType3 = true;
                                break;

                            case 4:
                                hasType4 = true;
                                break;
                        }
                    }

                    if (hasType4)
                        refreshFolder((MessageType) folders.get(new Byte((byte) 4)));
                    if (hasType1)
                        refreshFolder((MessageType) folders.get(new Byte((byte) 1)));
                    if (hasSentType1)
                        refreshFolder((MessageType) folders.get(new Byte((byte) 5)));
                    if (hasType3)
                        refreshFolder((MessageType) folders.get(new Byte((byte) 3)));
                    if (hasType2)
                        refreshFolder((MessageType) folders.get(new Byte((byte) 2)));
                }
                refreshFolder((MessageType) folders.get(new Byte((byte) 6)));
                invalidate();
                break;
        }
    }

    /**
     * Stores the new count in messagetype.index, which drawItem2 displays. Types outside 1 to 7
     * keep their old count.
     */
    private void refreshFolder(MessageType messagetype) {
        if (messagetype == null)
            return;
        MailService mailservice = MailService.getInstance();
        switch (messagetype.type) {
            case 1:
            case 4:
                messagetype.index = mailservice.countEmailsByFolder(messagetype.type, account.getKey());
                break;

            case 2:
                messagetype.index = mailservice.getCountByFlag(messagetype.type, account.getKey());
                break;

            case 3:
                messagetype.index = mailservice.getCountByFlag(messagetype.type, account.getKey());
                break;

            case 5:
                // Folder 5 is counted with countByFolder on folder 1, while type 1 uses
                // countEmailsByFolder.
                messagetype.index = mailservice.countByFolder((byte) 1, account.getKey());
                break;

            case 6:
                messagetype.index = mailservice.getEmailCountForFolder(account.getKey());
                break;

            case 7:
                messagetype.index = mailservice.getThreadCount(account.getKey());
                break;
        }
        return;
    }

    /**
     * Registers this screen as the dialog's listener; onEvent's 9101 branch reads the dialog's
     * result.
     */
    public void handleError(int i, String s) {
        ConfirmDialog.show(ErrorMessages.getErrorMessage(i), 2, 1, -1);
        ConfirmDialog.getInstance().setListener(this);
    }

    /**
     * Focused rows get the selection image and the selected text color. Content is then inset by
     * 10 pixels on each side, so width 240 leaves 220 starting at x+10.
     */
    public void drawItem(Graphics g, ItemList list, int i, Object obj, int x, int y, int w, int h, boolean focus) {
        g.setFont(list.getFont());
        if (focus) {
            AddressUtil.drawImage(g, ResourceManager.getInstance().getImage(ResourceManager.SELECTION_IMAGE), x, y, w, h, 0x315883);
            g.setColor(list.getSelectedTextColor());
        } else {
            g.setColor(list.getTextColor());
        }
        int w_ = w - 20;
        drawItem2(g, list, i, obj, x + 10, y, w_, h, focus);
    }

    /**
     * Draws nothing for unknown folder types or when the icon image is missing.
     */
    private void drawItem2(Graphics g, ItemList list, int i, Object obj, int x, int y, int w, int h, boolean focused) {
        int icon = 0;
        MessageType fd = (MessageType) obj;
        switch (fd.type) {
            case 1:
                icon = ResourceManager.FOLDER_ICON_TYPE_1;
                break;
            case 4:
                icon = ResourceManager.FOLDER_ICON_TYPE_4;
                break;
            case 2:
                icon = ResourceManager.FOLDER_ICON_TYPE_2;
                break;
            case 3:
                icon = ResourceManager.FOLDER_ICON_TYPE_3;
                break;
            case 6:
                icon = ResourceManager.FOLDER_ICON_TYPE_6;
                break;
            case 7:
                icon = ResourceManager.FOLDER_ICON_TYPE_7;
                break;
            case 5:
                icon = ResourceManager.FOLDER_ICON_TYPE_5;
                break;
            default:
                return;
        }

        Image folderIcon;
        if ((folderIcon = ResourceManager.getInstance().getImage(icon)) == null)
            return;
        // Centres the icon vertically: h 30 and icon height 16 give y+7. Anchor 20 is
        // Graphics.TOP|LEFT.
        g.drawImage(folderIcon, x, y + (h - folderIcon.getHeight() >> 1), 20);
        // textBuffer is reused for every row, so no new buffer is made per draw.
        textBuffer.setLength(0);
        textBuffer.append(fd.label);
        textBuffer.append(" ");
        textBuffer.append("(");
        textBuffer.append(fd.index);
        textBuffer.append(")");
        // Text starts two icon widths from x, leaving a gap after the icon. Rows read "label (3)".
        g.drawString(textBuffer.toString(), x + 2 * folderIcon.getWidth(), y + (h - getFontHeight() >> 1), 20);
    }

    /**
     * Counts are refreshed before subscribing, so the first paint shows current totals and later
     * changes arrive through handleNotify.
     */
    public void onShow() {
        NavigationController.bindMenuKey(28002, navigator);
        NavigationController.bindMenuKey(28001, navigator);
        NavigationController.setInputLocked(true);
        addFolders();
        MailService.getInstance().addListener(this);
        BaseGameCanvas.getInstance().onVisibilityChanged(false);
    }

    /**
     * Both resume and pause unsubscribe; only onShow subscribes again.
     */
    public void onResume() {
        MailService.getInstance().removeListener(this);
    }

    public void onPause() {
        MailService.getInstance().removeListener(this);
    }

    public String getTitle() {
        return account.fullName;
    }

    public MenuCommand getBackCommand() {
        // Created on first use and cached.
        if (optionsMenu == null)
            optionsMenu = MainMenuHandler.getInstance().createItem(2005, 0, null);
        return optionsMenu;
    }

    public MenuCommand getMenu() {
        // Built once, so the spam check for item 2107 uses the account's state at the first call
        // only.
        if (newMenu == null) {
            TreeItem menu = ResourceManager.createMenuItem(0x1,
                    SettingsStore.getString(23));
            menu.setListener(this);
            int menuItems[] = {2105, 2107};
            MainMenuHandler.getInstance().buildItems(menuItems, menu, this);
            if (account.isSpam())
                menu.findChildById(2107).setEnabled(false);
            newMenu = menu;
        }
        return newMenu;
    }

    private void onRefresh() {

    }

    MenuCommand optionsMenu;
    MenuCommand newMenu;
    MailItem account;
    ItemList listView;
    NavigationController navigator;
    Hashtable folders;
    StringBuffer textBuffer = new StringBuffer();
}

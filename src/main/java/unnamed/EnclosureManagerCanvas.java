/*
 * Lists a message's attachments in an ItemList and drives the actions on them through numbered
 * event codes. Mode 1001 offers open, save and a selection toggle, and mode 1002 offers add and
 * remove. The back key in mode 1002 returns the list to listeners as code 3001. Row painting, menu
 * commands, file browser results and ConfirmDialog results all arrive through drawItem and
 * onEvent. Each dialog is given this object as listener, so its answers come back as codes 9101 or
 * 9104. Save and send requests build an email record and go to MailService.enqueueBatch with a
 * TaskScreen that shows progress. Attachment previews that are not cached are fetched and then
 * decoded in processBytes.
 */
package unnamed;

import com.netease.rpmms.ErrorMessages;
import com.netease.rpmms.SettingsStore;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EnclosureManagerCanvas extends ScrollPanel implements ItemRenderer, EventSink, Screen, Callback {

    NavigationController navigator;
    MenuCommand menu;
    MenuCommand backCommand;
    Vector listeners;
    ItemList list;
    MmsMessage session;
    /**
     * Holds the last login id, or the entry's threadId when an entry is given, and is passed to
     * each AttachPreview.
     */
    long quota;
    /**
     * Finished on dialog result 2050. Nothing in this class assigns it.
     */
    FileCopyTask pendingTask;
    /**
     * The fetch started by openAttachment, kept so that dialog result 2053 can finish it.
     */
    Task pendingTransfer;
    Object[] selectedItems;
    FileBrowser dialog;
    FileBrowser confirmDialog;
    String targetPath;
    ImageWidget emptyPanel;
    /**
     * Reused buffer of the items handed to enqueueBatch. It is cleared before each fill.
     */
    Vector selected = new Vector();
    /**
     * 1001 or 1002. It decides the menu, the back command, the title, the row icon and the extra
     * row label.
     */
    int mode;

    public EnclosureManagerCanvas(NavigationController controller, Vector items, MmsMessage entry, int type) {
        navigator = controller;
        listeners = new Vector();
        this.list = ensureList();
        mode = type;
        quota = SettingsStore.lastLoginId;
        if (entry != null) {
            quota = entry.threadId;
        }
        setItems(items, entry);
        setContent(ensureList());
        setBackground(16777215);
    }

    /**
     * With no items the list is emptied and the method returns before setContent. Otherwise the
     * items are copied into an array and shown in single-selection mode 0.
     */
    public void setItems(Vector items, MmsMessage session) {
        list.removeAllChildren();
        this.session = session;
        if (items == null || items.size() == 0) {
            list.setItems((Vector) null);
            return;
        }
        AttachmentItem[] attachments = new AttachmentItem[items.size()];
        for (int i = 0; i < items.size(); i++) {
            attachments[i] = (AttachmentItem) items.elementAt(i);
        }
        setContent(ensureList());
        list.setItemArray(attachments);
        list.setSelectionMode(0);
    }

    /**
     * Creates the list on first use and paints it through this object. Rows are two font heights
     * tall, and the background is reset on every call.
     */
    private ItemList ensureList() {
        if (list == null) {
            list = new ItemList();
            list.setItemPainter(this);
            list.setListener(this);
            list.setDividers(true);
            list.setRowHeight(getFontHeight() * 2);
            list.setHighlightColors(3109572, 16777215);
        }
        list.setBackground(16777215);
        return list;
    }

    /**
     * Single-selection rows draw an attachment icon, with another image for flags 2 in mode 1001.
     * In multi-select mode 1 each row shows a checkbox for its own state. Anchor 6 is
     * VCENTER|LEFT, so the icon is centred on the row height. The text starts 4 pixels after the
     * icon, and its width is reduced by the same amount.
     */
    public void drawItem(Graphics g, ItemList list1, int index, Object data, int x, int y, int width, int height, boolean selected) {
        if (!(data instanceof AttachmentItem)) {
            return;
        }
        AttachmentItem item = (AttachmentItem) data;
        if (selected) {
            AddressUtil.drawImage(g, ResourceManager.getInstance().getImage(ResourceManager.IMG_HIGHLIGHT), x, y, width, height, 3233923);
            g.setColor(list1.getSelectedTextColor());
        } else {
            g.setColor(list1.getTextColor());
        }
        int textX = x + 5;
        Image image;
        if (list1.getSelectionMode() == 1) {
            if (list1.isSelected(index)) {
                image = ResourceManager.getInstance().getImage(ResourceManager.IMG_CHECKBOX_ON);
            } else {
                image = ResourceManager.getInstance().getImage(ResourceManager.IMG_CHECKBOX_OFF);
            }
        } else {
            if (mode == 1001 && item.flags == 2) {
                image = ResourceManager.getInstance().getImage(ResourceManager.IMG_ATTACHMENT_ALT);
            } else {
                image = ResourceManager.getInstance().getImage(ResourceManager.IMG_ATTACHMENT);
            }
        }
        if (image != null) {
            g.drawImage(image, textX, y + height / 2, 6);
        }
        g.setFont(list1.getFont());
        drawItemText(g, (AttachmentItem) data, textX + image.getWidth() + 4, y, width - (textX + image.getWidth() + 4 - x), height);
    }

    /**
     * The name is cut with an ellipsis so that the size suffix fits, leaving 28 pixels spare plus
     * room for the extra label when one is shown. The suffix is right-aligned 4 pixels from the
     * row edge. Anchor 20 is TOP|LEFT.
     */
    private void drawItemText(Graphics g, AttachmentItem item, int x, int y, int width, int height) {
        String name = item.name;
        String sizeSuffix = new StringBuffer().append(" (").append(AddressUtil.formatSize(item.size)).append(")").toString();
        String extraSuffix = null;
        // The extra label appears only in mode 1002, for items that have a uri and whose flag bit
        // 4 is clear. It is drawn in gray right after the possibly shortened name.
        if (item.uri != null && (item.flags & 4) == 0 && mode == 1002) {
            extraSuffix = SettingsStore.getString(336);
        }
        int textX = x;
        int lineY = y + height / 2 - getFontHeight() / 2;
        int lineEndX = textX + width - TextUtils.stringWidthCjk(getFont(), sizeSuffix) - 28;
        int nameEndX = textX + width - TextUtils.stringWidthCjk(getFont(), sizeSuffix) - TextUtils.stringWidthCjk(getFont(), extraSuffix) - 28;
        int clipWidth = extraSuffix != null ? nameEndX : lineEndX;
        if (TextUtils.stringWidthCjk(getFont(), name) > clipWidth) {
            name = TextUtils.truncateWithEllipsis(name, clipWidth, getFont());
        }
        g.drawString(name, textX, lineY, 20);
        g.drawString(sizeSuffix, textX + width - TextUtils.stringWidthCjk(getFont(), sizeSuffix) - 4, lineY, 20);
        if (extraSuffix != null) {
            g.setColor(8224125);
            g.drawString(extraSuffix, textX + TextUtils.stringWidthCjk(getFont(), name), lineY, 20);
        }
    }

    /**
     * Null and already registered callbacks are ignored, so each listener is called once per
     * event.
     */
    public void addListener(Callback callback) {
        if (callback != null && !listeners.contains(callback)) {
            listeners.addElement(callback);
        }
    }

    public void notifyListeners(int code, Object payload) {
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                ((Callback) listeners.elementAt(i)).onEvent(code, payload);
            }
        }
    }

    /**
     * Built once with string 364 centred and reused whenever removals leave the list empty.
     */
    private ImageWidget getEmptyPanel() {
        if (emptyPanel == null) {
            emptyPanel = new ImageWidget();
            emptyPanel.setLayoutManager(new BorderLayout());
            emptyPanel.setBackground(16777215);
            emptyPanel.setPadding(10, 10, 10, 10);
            Widget textItem = new Label(SettingsStore.getString(364));
            textItem.setBackground(16777215);
            emptyPanel.addChildWithConstraints(textItem, "Center");
        }
        return emptyPanel;
    }

    /**
     * Only in mode 1001 with a starred session. It enables or disables the first two menu
     * children: both are off while MailService reports finished, and the first is off in
     * multi-select mode or when the selected item has no preview.
     */
    private void updateButtons() {
        if (mode == 1001 && session != null && session.isStarred()) {
            TreeItem cmd = (TreeItem) getMenu();
            Widget cmd1 = cmd.getChild(0);
            Widget cmd2 = cmd.getChild(1);
            AttachmentItem item = null;
            if (list.getSelectionMode() == 0) {
                selectedItems = list.getSelectedItems();
                item = (AttachmentItem) selectedItems[0];
            }
            if (MailService.getInstance().isFinished()) {
                cmd1.setEnabled(false);
                cmd2.setEnabled(false);
            } else {
                if (list.getSelectionMode() == 1 || !item.preview) {
                    cmd1.setEnabled(false);
                    cmd2.setEnabled(true);
                } else {
                    cmd1.setEnabled(true);
                    cmd2.setEnabled(true);
                }
            }
        }
    }

    public void onEvent(int code, Object payload) {
        switch (code) {
            case 2005:
                navigator.goBack();
                break;
            // The back command in mode 1002: collects every listed item in order and sends them to
            // listeners as 3001 before leaving.
            case 2012: {
                Vector vector = new Vector();
                int size = list.getItemCount();
                for (int i = 0; i < size; i++) {
                    vector.addElement((AttachmentItem) list.getItem(i));
                }
                notifyListeners(3001, vector);
                navigator.goBack();
                break;
            }
            case 2014:
                ensureList().setSelectionMode(1);
                break;
            case 2015:
                ensureList().setSelectionMode(1);
                ensureList().setAllSelected(true);
                break;
            case 2016:
                if (ensureList().getSelectionMode() == 1) {
                    ensureList().setSelectionMode(0);
                }
                break;
            case 2017:
                ensureList().setAllSelected(false);
                break;
            // Saves the selection. If any selected item's path already exists, a confirmation is
            // shown first (string 342 for multi-select, 341 otherwise) whose result 2052 still
            // opens the browser. Otherwise the folder browser opens directly. An empty selection
            // shows string 343.
            case 2401:
                selectedItems = list.getSelectedItems();
                if (selectedItems != null && selectedItems.length != 0) {
                    for (int z2 = 0; z2 < selectedItems.length; z2++) {
                        if (canOpen(((AttachmentItem) selectedItems[z2]).path, ((AttachmentItem) selectedItems[z2]).flags)) {
                            if (ensureList().getSelectionMode() == 1) {
                                ConfirmDialog.show(SettingsStore.getString(342), 2, 3, 2052);
                                ConfirmDialog.getInstance().setListener(this);
                                return;
                            }
                            ConfirmDialog.show(SettingsStore.getString(341), 2, 3, 2052);
                            ConfirmDialog.getInstance().setListener(this);
                            return;
                        }
                    }
                    confirmDialog = new FileBrowser(navigator, 273);
                    confirmDialog.setListener(this);
                    navigator.show(confirmDialog);
                    confirmDialog.showError(SettingsStore.getString(472));
                    break;
                }
                ConfirmDialog.show(SettingsStore.getString(343), 2, 1, -1);
                ConfirmDialog.getInstance().setListener(this);
                return;
            case 2414:
                if (mode == 1001 && session.isStarred()) {
                    openAttachment((AttachmentItem) list.getSelectedItem());
                }
                break;
            case 2601:
                // getDialog clears the old selection before the browser is shown. Chosen files
                // come back as code 4000.
                dialog = getDialog();
                dialog.dispose();
                navigator.show(dialog);
                if (ensureList().getItemCount() == 0) {
                    setContent(ensureList());
                }
                break;
            case 2602:
                ensureList().removeItem(ensureList().getSelectedItem());
                // Swaps in the placeholder panel once the last item is removed.
                if (ensureList().getItemCount() == 0) {
                    setContent(getEmptyPanel());
                }
                break;
            case 4000:
                // Adds the file paths returned by the browser. addPath drops duplicates and paths
                // that are not files.
                if (payload != null && (payload instanceof Vector)) {
                    Vector paths = (Vector) payload;
                    for (int i5 = 0; i5 < paths.size(); i5++) {
                        addPath((String) paths.elementAt(i5));
                    }
                }
                break;
            // The browser returns the target folder. The selection is copied into selected and
            // queued as one batch, and multi-select is turned off so the list returns to single
            // mode.
            case 4001:
                targetPath = (String) payload;
                selectedItems = list.getSelectedItems();
                if (selectedItems != null && selectedItems.length > 0) {
                    selected.removeAllElements();
                    for (int i2 = 0; i2 < selectedItems.length; i2++) {
                        selected.addElement(selectedItems[i2]);
                    }
                    TaskScreen task = TaskScreen.createUpload(session);
                    IntMap record = MailService.getInstance().buildEmailRecord(session, true);
                    MailService.getInstance().enqueueBatch(record, true, selected, task, targetPath);
                    ensureList().setSelectionMode(0);
                    task.open();
                    task.setListener(this);
                    break;
                }
                ConfirmDialog.show(SettingsStore.getString(343), 2, 1, -1);
                ConfirmDialog.getInstance().setListener(this);
                break;
            case 9005:
                onResult((TreeItem) payload);
                updateButtons();
                break;
            // The same checks as 2401 for single-selection mode. It is refused while MailService
            // reports finished, and does nothing in multi-select mode.
            case 9020:
                if (mode == 1001 && session.isStarred()) {
                    if (MailService.getInstance().isFinished()) {
                        if (ensureList().getSelectionMode() == 1) {
                            return;
                        }
                        ConfirmDialog.show(SettingsStore.getString(612), 2, 1, -1);
                        ConfirmDialog.getInstance().setListener(this);
                        return;
                    }
                    Object item2 = list.getSelectedItem();
                    if (ensureList().getSelectionMode() == 1) {
                        return;
                    }
                    selectedItems = list.getSelectedItems();
                    for (int i3 = 0; i3 < selectedItems.length; i3++) {
                        if (canOpen(((AttachmentItem) selectedItems[i3]).path,
                                ((AttachmentItem) selectedItems[i3]).flags)) {
                            ConfirmDialog.show(SettingsStore.getString(341), 2, 3, 2052);
                            ConfirmDialog.getInstance().setListener(this);
                            return;
                        }
                    }
                    confirmDialog = new FileBrowser(navigator, 273);
                    confirmDialog.setListener(this);
                    navigator.show(confirmDialog);
                    confirmDialog.showError(SettingsStore.getString(472));
                }
                break;
            // Answers from dialogs that use buttons 2051 and 2052. 2051 sends the current
            // selection to the saved targetPath.
            case 9101:
                ConfirmDialog.getInstance().dismiss();
                switch (ConfirmDialog.getInstance().getResultCode()) {
                    case 2051:
                        selectedItems = list.getSelectedItems();
                        sendSelected(selectedItems, false, targetPath);
                        break;
                    case 2052:
                        confirmDialog = new FileBrowser(navigator, 273);
                        confirmDialog.setListener(this);
                        navigator.show(confirmDialog);
                        confirmDialog.showError(SettingsStore.getString(472));
                        break;
                    default:
                        break;
                }
                break;
            // Answers from the progress dialogs. 2053 also clears pendingTransfer so a later
            // answer cannot finish it twice.
            case 9104:
                ConfirmDialog.getInstance().dismiss();
                switch (ConfirmDialog.getInstance().getResultCode()) {
                    case 2050:
                        if (pendingTask != null) {
                            pendingTask.finish();
                        }
                        break;
                    case 2053:
                        if (pendingTransfer != null) {
                            pendingTransfer.finish();
                            pendingTransfer = null;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void onResult(TreeItem command) {
        switch (command.itemId) {
            case 2018:
                setToggleCommand(ensureList(), command);
                break;
        }
    }

    /**
     * The first menu child switches between "leave multi-select" (2016, string 19) and "enter
     * multi-select" (2014, string 17), depending on the current mode.
     */
    protected void setToggleCommand(ItemList list1, TreeItem command) {
        if (list1.getSelectionMode() == 1) {
            command.getChild(0).setAction(2016,
                    new StringBuffer().append("1.").append(SettingsStore.getString(19)).toString());
        } else {
            command.getChild(0).setAction(2014,
                    new StringBuffer().append("1.").append(SettingsStore.getString(17)).toString());
        }
    }

    /**
     * Items without a preview show string 611. A cached entry whose text is present opens the
     * preview directly. Otherwise a fetch is queued and progress string 606 is shown, and the
     * bytes come back through handleNotify code 5304.
     */
    private void openAttachment(AttachmentItem item) {
        if (item == null) {
            return;
        }
        if (!item.preview) {
            ConfirmDialog.show(SettingsStore.getString(611), 2, 1, -1);
            ConfirmDialog.getInstance().setListener(this);
            return;
        }
        CacheEntry att = MailService.getInstance().getAttachment(session.getSortKey(), item.uri);
        if (att == null) {
            pendingTransfer = MailService.getInstance().enqueueFetchPage(this, item.uri, 0, session.getSortKey(), false);
            ConfirmDialog.show(SettingsStore.getString(606), 8, 4, -1);
            ConfirmDialog.getInstance().setListener(this);
        } else {
            try {
                String body = MailService.getInstance().getAttachmentText(att.getTimestamp(), 0);
                if (body == null) {
                    pendingTransfer = MailService.getInstance().enqueueFetchPage(this, item.uri, 0, session.getSortKey(), false);
                    ConfirmDialog.show(SettingsStore.getString(606), 8, 4, -1);
                    ConfirmDialog.getInstance().setListener(this);
                } else {
                    AttachPreview preview = new AttachPreview(navigator, quota, att, body);
                    navigator.show(preview);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the items into selected. When b is true, the first item with flags 1 stops with
     * string 340, and the first with flags 2 either asks for confirmation because its file exists
     * or queues the batch; other flags are skipped. Without such an item, string 545 is shown when
     * the traffic limit would be exceeded, and otherwise the batch is queued only while
     * MailService has no next command pending.
     */
    private void sendSelected(Object[] itemArr, boolean b, String targetPath) {
        selected.removeAllElements();
        for (int j = 0; itemArr != null && j < itemArr.length; j++) {
            selected.addElement(itemArr[j]);
        }
        if (b) {
            int i = 0;
            while (true) {
                if (i >= itemArr.length) {
                    break;
                }
                switch (((AttachmentItem) itemArr[i]).flags) {
                    case 1:
                        ConfirmDialog.show(SettingsStore.getString(340), 2, 1, 0);
                        ConfirmDialog.getInstance().setListener(this);
                        return;
                    case 2:
                        if (canOpen(((AttachmentItem) itemArr[i]).path, ((AttachmentItem) itemArr[i]).flags)) {
                            ConfirmDialog.show(SettingsStore.getString(341), 2, 3, 2052);
                            ConfirmDialog.getInstance().setListener(this);
                            return;
                        }
                        TaskScreen task = TaskScreen.createUpload(session);
                        IntMap record = MailService.getInstance().buildEmailRecord(session, true);
                        MailService.getInstance().enqueueBatch(record, true, selected, task, targetPath);
                        task.open();
                        task.setListener(this);
                        return;
                    default:
                        i++;
                }
            }
        }
        if (hasSpaceFor(selected)) {
            ConfirmDialog.show(SettingsStore.getString(545), 0, 1, -1);
            ConfirmDialog.getInstance().setListener(this);
        } else if (MailService.getInstance().getNextCommand() == null) {
            TaskScreen task2 = TaskScreen.createUpload(session);
            IntMap record2 = MailService.getInstance().buildEmailRecord(session, true);
            MailService.getInstance().enqueueBatch(record2, true, selected, task2, targetPath);
            task2.open();
            task2.setListener(this);
        }
    }

    // true when the file at the given path exists
    private boolean canOpen(String path, byte type) {
        if (path == null || path.trim().length() == 0) {
            return false;
        }
        try {
            return FileHandle.openFile(path, false).exists();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Adds each item's size to a base of 20480. For example two items of 10000 bytes give 40480.
     * It returns true when TrafficLimiter reports that this total would be exceeded.
     */
    private boolean hasSpaceFor(Vector vector) {
        int totalSize = 20480;
        if (vector != null) {
            for (int i = 0; i < vector.size(); i++) {
                totalSize = (int) (totalSize + ((AttachmentItem) vector.elementAt(i)).size);
            }
        }
        return TrafficLimiter.getInstance().wouldExceed(totalSize);
    }

    private void addPath(String path) {
        // 47 is the character '/', so only paths with a directory part and a file name after it
        // are accepted.
        if (path == null || path.equals("") || path.endsWith("/") || path.lastIndexOf(47) == -1) {
            return;
        }
        int size = list.getItemCount();
        // A path already in the list is skipped, so adding the same file twice leaves one entry.
        for (int i = 0; i < size; i++) {
            if (path.equals(((AttachmentItem) list.getItem(i)).path)) {
                return;
            }
        }
        AttachmentItem item = AddressUtil.createAttachment(path);
        if (item != null) {
            ensureList().addItem(item);
        }
    }

    /**
     * The add-file browser in mode 1 is created once and reused, with its selection cleared on
     * every call.
     */
    private FileBrowser getDialog() {
        if (dialog == null) {
            dialog = new FileBrowser(navigator, 1);
            dialog.setListener(this);
        }
        dialog.setSelected((String[]) null);
        return dialog;
    }

    /**
     * Reuses the current ConfirmDialog as a one-button error showing the text for code i. The
     * string argument is not used.
     */
    public void handleError(int i, String s) {
        ConfirmDialog.getInstance().setMode(2);
        ConfirmDialog.getInstance().setText(ErrorMessages.getErrorMessage(i));
        ConfirmDialog.getInstance().setButtons(1);
        ConfirmDialog.getInstance().setListener(this);
    }

    public void handleNotify(int i, Object o) {
        switch (i) {
            case 5304:
                if (o instanceof byte[]) {
                    processBytes((byte[]) o);
                }
                break;
            // Replaces the progress with string 392 and one button that sends 9101. The array has
            // three slots, but only the first is set.
            case 5316: {
                ConfirmDialog.getInstance().setText(SettingsStore.getString(392));
                ConfirmDialog.getInstance().finishProgress();
                TreeItem[] buttons = new TreeItem[3];
                buttons[0] = ResourceManager.createMenuItem(9101, SettingsStore.getString(4));
                buttons[0].setListener(this);
                ConfirmDialog.getInstance().applyButtons(buttons);
                break;
            }
            case 5317:
                ConfirmDialog.getInstance().finishProgress();
                ConfirmDialog.getInstance().dismiss();
                ConfirmDialog.show(SettingsStore.getString(393), 0, 1, 0);
                ConfirmDialog.getInstance().setListener(this);
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the cached entry for the selected item again and shows string 610 if it is gone.
     * Otherwise the bytes are decoded as UTF-8 and shown in an AttachPreview.
     */
    private void processBytes(byte[] data) {
        AttachmentItem item = (AttachmentItem) list.getSelectedItem();
        CacheEntry att = MailService.getInstance().getAttachment(session.getSortKey(), item.uri);
        if (att == null) {
            ConfirmDialog.getInstance().setMode(2);
            ConfirmDialog.getInstance().setText(SettingsStore.getString(610));
            ConfirmDialog.getInstance().setButtons(1);
            ConfirmDialog.getInstance().setListener(this);
            return;
        }
        ConfirmDialog.getInstance().dismiss();
        String body = null;
        try {
            body = new String(data, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.writeMessage(new StringBuffer().append("error in onHandle in EnclosureManagerCanvas: ").append(e.toString()).toString());
            ConfirmDialog.getInstance().setMode(2);
            ConfirmDialog.getInstance().setText(SettingsStore.getString(610));
            ConfirmDialog.getInstance().setButtons(1);
            ConfirmDialog.getInstance().setListener(this);
            return;
        }
        AttachPreview preview = new AttachPreview(navigator, quota, att, body);
        navigator.show(preview);
    }

    /**
     * In mode 1002, menu keys 28001 and 28002 are unbound each time the screen is shown.
     */
    public void onShow() {
        BaseGameCanvas.getInstance().onVisibilityChanged(false);
        if (mode == 1002) {
            NavigationController.unbindMenuKey(28002);
            NavigationController.unbindMenuKey(28001);
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public String getTitle() {
        if (mode == 1001) {
            return SettingsStore.getString(480);
        }
        return SettingsStore.getString(390);
    }

    /**
     * Built once and cached. A locked session gets a single 2407 item. Otherwise mode 1001 lists
     * open, save and toggle, and other modes list remove and add.
     */
    public MenuCommand getMenu() {
        if (menu == null) {
            if (session != null && session.isLocked()) {
                menu = MainMenuHandler.getInstance().createItem(2407, 0, this);
                return menu;
            }
            TreeItem t = ResourceManager.createMenuItem(1, SettingsStore.getString(23));
            t.setListener(this);
            int[] commands = null;
            if (mode == 1001) {
                commands = new int[] { 2414, 2401, 2018 };
            } else {
                commands = new int[] { 2602, 2601 };
            }
            MainMenuHandler.getInstance().buildItems(commands, t, this);
            menu = t;
        }
        return menu;
    }

    /**
     * Cached on first use. Mode 1001 uses 2005, which just goes back, and other modes use 2012,
     * which first returns the list to listeners.
     */
    public MenuCommand getBackCommand() {
        if (backCommand == null) {
            backCommand = MainMenuHandler.getInstance().createItem(mode == 1001 ? 2005 : 2012, 0,
                    this);
        }
        return backCommand;
    }
}

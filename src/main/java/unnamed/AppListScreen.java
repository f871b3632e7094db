package unnamed;

import com.netease.rpmms.ErrorMessages;
import com.netease.rpmms.SettingsStore;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lists the folders of SettingsStore.lastLoginId with SettingsStore.activeStore pinned first.
 * Fetch, delete, add and move run through confirm dialogs, and only one task may be pending at a
 * time.
 */
public class AppListScreen 
        extends ScrollPanel 
        implements ItemRenderer, EventSink, 
        Screen, Callback {

    private NavigationController navigator;

    private ItemList list;
    private ImageWidget emptyPanel;
    private MenuCommand menu;
    private MenuCommand backCommand;
    
    /**
     * The single in-flight task. While it is non-null, startOperation refuses to start another. A
     * completion notify, an error or a cancel clears it.
     */
    private Task pendingTask = null;
    
    public AppListScreen(NavigationController navigator) {
        super();
        this.navigator = navigator;
        initView();
    }

    private void initView() {
        setContent(getList());
        setBackground(0xffffff);
    }

    /**
     * Built once. The row height is the larger of the row image height and two font lines, e.g. a
     * 20px image with a 14px font gives 28.
     */
    private ItemList getList() {
        if (list == null) {
            list = new ItemList();
            list.setItemPainter((ItemRenderer)this);
            int h = ResourceManager.getInstance().getImage(ResourceManager.IMG_LIST_ROW).getHeight();
            if (h < getFontHeight() * 2) {
                h = getFontHeight() * 2;
            }
            list.setRowHeight(h);
            list.setListener((Callback)this);
            list.setBackground(0xffffff);
            list.setHighlightColors(0x2f72c4, 0xffffff);
        }
        return list;
    }
    
    /**
     * Reloads the folders and puts activeStore at index 0. The empty panel is shown only when the
     * vector has no elements.
     */
    private void refreshList() {        
        Vector accounts = MailService.getInstance()
            .getFolders(SettingsStore.lastLoginId);
        accounts.insertElementAt(SettingsStore.activeStore, 0);
        if (accounts != null && accounts.size() > 0) {
            getList().setItems(accounts);
            setContent(getList());
        } else {
            setContent(getEmptyPanel());
        }
        invalidate();
    }
    
    /**
     * Built once: a padded panel with a centred message for when there is nothing to list.
     */
    private ImageWidget getEmptyPanel() {
        if (emptyPanel == null) {
            emptyPanel = new ImageWidget();
            emptyPanel.setLayoutManager(new BorderLayout());
            emptyPanel.setBackground(0xffffff);
            emptyPanel.setPadding(10, 10, 10, 10);
            Widget emptyText = new Label(
                    SettingsStore.getString(365));
            emptyText.setBackground(0xffffff);
            emptyPanel.addChildWithConstraints(emptyText, "Center");
            
        }
        return emptyPanel;
    }

    /**
     * Paints one row: selection background, then an icon, then the name truncated to fit. Items
     * that are not MailItem are skipped. If the icon image is missing, the row stops after the
     * selection background.
     */
    public void drawItem(Graphics g, ItemList list, int index, 
            Object item, int x, int y, int width, int height, boolean sel) {
        if (item != null && item instanceof MailItem) {
            if (sel) {
                Image bgImg = ResourceManager.getInstance().getImage(ResourceManager.IMG_LIST_SELECTION);
                AddressUtil.drawImage(g, bgImg, x, y, width, height, 
                        0x315883);
                g.setColor(list.getSelectedTextColor());
            } else {
                g.setColor(list.getTextColor());
            }
            g.setFont(getFont());
            x += 10;
            MailItem acc = (MailItem)item;
            
            Image img = null;
            int bg = ResourceManager.IMG_DEFAULT;
            
            int id;
            // A key match with the active store takes precedence over the inbox check.
            if (acc.getKey() == SettingsStore.activeStore.getKey()) {
                id = ResourceManager.IMG_ACTIVE_ACCOUNT;
            } else if (acc.isInbox()) {
                id = ResourceManager.IMG_INBOX_ACCOUNT;
            } else {
                id = ResourceManager.IMG_ACCOUNT;
            }
            
            img = ResourceManager.getInstance().getImage(id);
            
            if (img == null) {
                return;
            }
            g.drawImage(img, x, y  
                    + ((height - img.getHeight()) >> 1), 
                    Graphics.LEFT | Graphics.TOP);
            String displayName = acc.displayName;
            if (displayName == null 
                    || displayName.length() == 0) {
                displayName = acc.fullName;
            }
            // Reserving 30px beyond the icon covers the 10px inset and the 5px gap and leaves 15px
            // on the right. With width 240 and a 24px icon, the text gets 186px.
            g.drawString(TextUtils.truncateWithEllipsis(
                    displayName,
                    width - img.getWidth() - 30, 
                    g.getFont()),
                    x + img.getWidth() + 5,
                    y + ((height - getFontHeight()) >> 1),
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Always reports the key as consumed, whatever the superclass did.
     */
    public boolean handleKey(int keyCode) {
        super.handleKey(keyCode);
        return true;
    }
    
    /**
     * 2007 cancels the pending task from the progress dialog. 9101 is a confirmation whose result
     * code picks the operation, with -1 meaning none. 9104 closes without finishing the task.
     */
    public void onEvent(int id, Object sender) {
        switch (id) {
        case 2007:
            if (pendingTask != null) {
                pendingTask.finish();
                pendingTask = null;
            }
            ConfirmDialog.getInstance().dismiss();
            break;
        case 2151:
            // A fetch starts only while the service does not report finished.
            if (!MailService.getInstance().isFinished()) {
                startOperation(1);                
            }
            break;
        case 2152:
        case 2154:
        case 2155:
        case 2156:
            confirmAction(id);
            break;
        case 2153:
        case 9020:
            MailItem selected = (MailItem) getList().getSelectedItem();
            navigator.show(new AccountEditPage(selected, navigator, 1));
            break;
        case 9005:
            updateMenuState();
            break;
        case 9101:
            ConfirmDialog.getInstance().dismiss();
            int res = ConfirmDialog.getInstance().getResultCode();
            if (res != -1) {
                startOperation(res);
            }
                
            break;
        case 9104:
            ConfirmDialog.getInstance().dismiss();
            pendingTask = null;
            break;
        default:
            break;
        }
    }

    /**
     * Child indices follow the ID order in getMenu, so child 3 is the 2154 entry. Its action
     * switches between 2154 and 2155 depending on whether the selection is an inbox. With no
     * MailItem selected, every entry except 2151 and 2152 is disabled.
     */
    private void updateMenuState() {
        TreeItem menu = (TreeItem) getMenu();
        Widget deleteItem = menu.findChildById(2156);
        Object item = getList().getSelectedItem();
        if (item != null && item instanceof MailItem) {
            MailItem acc = (MailItem)item;
            MenuCommand m = menu.getChild(3);
            if (acc.isInbox()) {
                deleteItem.setEnabled(false);
                m.setAction(2154,
                        "4." + SettingsStore.getString(49));
            } else {
                deleteItem.setEnabled(true);
                m.setAction(2155,
                        "4." + SettingsStore.getString(50));
            }
            if (!MailService.getInstance().isFinished()
                    && acc.getKey() != SettingsStore.lastLoginId) {
                m.setEnabled(true);
            } else {
                m.setEnabled(false);
            }
            
            menu.findChildById(2153)
                    .setEnabled(true);
            if (MailService.getInstance().isFinished()) {
                menu.getChild(0).setEnabled(false);
                menu.getChild(1).setEnabled(false);
            }
        } else {
            for (int i = 0; i < menu.getChildCount(); i++) {
                MenuCommand child = menu.getChild(i);
                if (child.itemId != 2152
                        && child.itemId != 2151) {
                    child.setEnabled(false);
                }
            }
        }
    }

    /**
     * showConfirm -1 gives an information-only dialog. Any other value becomes the dialog's result
     * code, which 9101 passes to startOperation: 2 delete, 3 add, 4 move.
     */
    private void confirmAction(int action) {
        int showConfirm = -1;
        String displayPrompt="";
        switch (action) {
        // Below the marked limit, this opens a blank account page directly. At the limit, it shows
        // the prompt with "8" put in for %x.
        case 2152:
            if (MailService.getInstance().isMarkedLimitReached()) {
                displayPrompt = TextUtils.replaceAll(SettingsStore.getString(549), 
                        "%x", "8");
            } else {
                navigator.show(new AccountEditPage(null, 
                    navigator, 0));
                return;
            }
            break;
        case 2154: 
            displayPrompt = SettingsStore.getString(197);
            showConfirm = 2;
            break;
        case 2155:
            Object item = getList().getSelectedItem();
            if (MailService.getInstance().isMarkedLimitReached()) {
                displayPrompt = TextUtils.replaceAll(SettingsStore.getString(549), 
                        "%x", "8");
            } else if (item != null && item instanceof MailItem) {
                MailItem acc = (MailItem) item;
                // An inbox item only gets a notice, with no operation to confirm.
                if (acc.state != MailItem.STATE_INBOX) {
                    displayPrompt = SettingsStore.getString(200);
                    showConfirm = 3;
                } else {
                    displayPrompt = SettingsStore.getString(495);
                }
            } else {
                return;
            }
            break;
        case 2156:
            displayPrompt = SettingsStore.getString(202);
            showConfirm = 4;
            break;
        default:
            break;
        }
        if (showConfirm == -1) {
            ConfirmDialog.show(displayPrompt, 0, 1, 
                    showConfirm);
        } else {
            ConfirmDialog.show(displayPrompt, 3, 3, 
                    showConfirm);
        }            
        ConfirmDialog.getInstance().setListener(this);
    }

    /**
     * Ignored while a task is pending or when no MailItem is selected; code 1 needs a selection
     * too. Unknown codes return before the progress dialog appears.
     */
    private void startOperation(int code) {
        String text = "";
        Object item = getList().getSelectedItem();
        if (pendingTask != null || item == null || !(item instanceof MailItem)) {
            return;
        }
        switch (code) {
        case 1:
            text = SettingsStore.getString(204);
            pendingTask = MailService.getInstance().enqueueFetchAll(this);
            break;
        case 2:
            text = SettingsStore.getString(198);
            pendingTask = MailService.getInstance()
                .enqueueContactDelete((MailItem)item, this);
            break;
        case 3:
            text = SettingsStore.getString(201);
            pendingTask = MailService.getInstance()
                .enqueueContactAdd((MailItem)item, this);
            break;
        case 4:
            text = SettingsStore.getString(203);
            pendingTask = MailService.getInstance()
                .enqueueContactMove((MailItem)item, this);
            break;
        default:                    
            return;
        }
        // The progress dialog reports to this screen, so its 2007 event can cancel the task.
        ConfirmDialog.show(text, 8, 4, -1);
        ConfirmDialog.getInstance().setListener(this);
    }

    /**
     * Any of these notifications ends the task, closes the progress dialog and reloads the list.
     */
    public void handleNotify(int ntype, Object o) {
        switch (ntype) {
        case 5256:
        case 5257:
        case 5259:
        case 5260:
        case 5261:
            pendingTask = null;
            ConfirmDialog.getInstance().dismiss();
            refreshList();
            break;
        default:
            break;
        }
    }

    /**
     * An error ends the task and replaces the progress dialog with the mapped message.
     */
    public void handleError(int errorCode, String detail) {
        pendingTask = null;
        ConfirmDialog.getInstance().dismiss();
        ConfirmDialog.show(ErrorMessages.getErrorMessage(errorCode), 
                2, 1, -1);
        ConfirmDialog.getInstance().setListener(this);
    }
    
    /**
     * The list is refreshed before registering with MailService, and registration happens on every
     * show.
     */
    public void onShow() {
        refreshList();
        MailService.getInstance().addListener(this);
        BaseGameCanvas.getInstance().onVisibilityChanged(false);
        NavigationController.setInputLocked(true);
    }

    public void onPause() {
        
    }
    
    public void onResume() {
    
    }

    public String getTitle() {
        return SettingsStore.getString(177);
    }
    
    /**
     * Built once. The order of IDs fixes the child indices that updateMenuState relies on.
     */
    public MenuCommand getMenu() {
        if (menu == null) {
           TreeItem m = ResourceManager.createMenuItem(1, SettingsStore.getString(23));
           m.setListener(this);
            int []items = new int [] {
                    2151,
                    2152,
                    2153,
                    2154,
                    2156
            };
            MainMenuHandler.getInstance().buildItems(items, m, 
                    this);
            menu = m;
        }
        return menu;
    }
    
    public MenuCommand getBackCommand() {
        if (backCommand == null) {
            backCommand = MainMenuHandler.getInstance()
                .createItem(2005, 
                        0, null);
        }
        return backCommand;
    }
}

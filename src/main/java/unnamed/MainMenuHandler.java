/*
 * Singleton that turns numeric menu and dialog event ids into navigation, confirm dialogs and
 * plain LCDUI forms, and builds the numbered menu trees that send those ids back. createItem and
 * buildItems recurse through fixed child-id lists. Items whose ids this class handles get this
 * object as their listener, so selecting them ends in onEvent. Forms shown by showForm and
 * showText carry backCommand, and commandAction puts the game canvas back. withNavigator must run
 * before any event that uses navigator, because getInstance alone leaves it null.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import com.netease.rpmms.ErrorMessages;
import com.netease.rpmms.SettingsStore;

public class MainMenuHandler implements EventSink, Callback, CommandListener {

    NavigationController navigator;
    /**
     * Command type 2 is the MIDP BACK type, and commandAction reacts only to that type.
     */
    Command backCommand = new Command(SettingsStore.getString(6), 2, 1);
    static MainMenuHandler instance;

    private MainMenuHandler() {
    }

    /**
     * Lazily creates the shared instance without a navigator.
     */
    public static MainMenuHandler getInstance() {
        if (instance == null) {
            instance = new MainMenuHandler();
        }
        return instance;
    }

    /**
     * Sets or replaces the navigator on the shared instance, so the most recent caller's
     * controller wins.
     */
    public static MainMenuHandler withNavigator(NavigationController navigator) {
        if (instance == null) {
            instance = new MainMenuHandler();
            instance.navigator = navigator;
        } else {
            instance.navigator = navigator;
        }
        return instance;
    }

    /**
     * Ids not listed here are ignored. Several ids reach this method through menu items that
     * createItem wired to this handler.
     */
    public void onEvent(int eventId, Object data) {
        switch (eventId) {
            case 2005:
            case 2006:
                navigator.goBack();
                break;
            case 2008:
                showWaitDialog();
                break;
            case 2051:
                showHelp();
                break;
            case 2052:
                openSummary();
                break;
            case 2057:
                showSettings();
                break;
            case 2058:
                showAboutDialog();
                break;
            case 2060:
                {
                    RegLoginCanvas login = RegLoginCanvas.forSetPassword(navigator);
                    navigator.show(login);
                    break;
                }
            case 2102:
                navigator.show(new OptionsScreen(1001, navigator, null, null));
                break;
            case 2103:
                goBackToRoot();
                break;
            case 2204:
                showForm();
                break;
            case 2702:
                navigator.show(new UpdateScreen(navigator));
                break;
            // Result 201 is the code showWaitDialog passes to ConfirmDialog.show, so confirming
            // that dialog exits the application. Any other result only dismisses it.
            case 9101:
                ConfirmDialog.getInstance().dismiss();
                int result = ConfirmDialog.getInstance().getResultCode();
                switch (result) {
                    case 201:
                        {
                            navigator.exit();
                            return;
                        }
                }
                break;
            case 9104:
                ConfirmDialog.getInstance().dismiss();
                break;
            case 28001:
                {
                    ComposeScreen composeScreen = new ComposeScreen(new IntMap(), navigator);
                    navigator.show(composeScreen);
                    break;
                }
            // Opens the message detail only when the title bar remembers a last message id. A null
            // id does nothing.
            case 28002:
                {
                    Long messageId = TitleBar.getInstance().getLastMessageId();
                    if (messageId != null) {
                        MmsMessage message = MailService.getInstance().getEmailById(messageId.longValue());
                        MailDetailCanvas detail = new MailDetailCanvas(message, navigator, (byte) 5);
                        navigator.show(detail);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Refreshing shows the confirm dialog through event 2008. handleNotify calls this for note
     * 5001.
     */
    public void refresh() {
        onEvent(2008, null);
    }

    /**
     * Pops previous screens until none remain and shows the last one popped, which is the bottom
     * of the back stack. With exactly one previous screen, the loop body never runs.
     */
    private void goBackToRoot() {
        Screen screen = navigator.popPrevious();
        while (navigator.peekPrevious() != null) {
            screen = navigator.popPrevious();
        }
        navigator.showScreen(screen, false);
    }

    /**
     * Builds a ToolsScreen and calls snapToBounds on it without passing it to the navigator.
     */
    private void openSummary() {
        new ToolsScreen(navigator).snapToBounds();
        TitleBar msgList = null;
    }

    /**
     * The listener is set after show, so that dialog's events reach onEvent, where 9101 and 9104
     * are handled.
     */
    private void showWaitDialog() {
        ConfirmDialog.show(SettingsStore.getString(535),
                3,
                3,
                201);
        ConfirmDialog.getInstance().setListener(this);
    }

    private void showSettings() {
        navigator.show(new OptionsScreen(1005, navigator, null, null));
    }

    /**
     * Fields use the same IntMap keys as showAboutDialog: 0 for the heading and 15 for the body
     * text.
     */
    private void showHelp() {
        IntMap fields = new IntMap();
        fields.putString(0, SettingsStore.getString(462));
        fields.putString(15, SettingsStore.getString(463));
        ComposeScreen composeScreen = new ComposeScreen(fields, navigator);
        navigator.show(composeScreen);
    }

    /**
     * Key 9 carries the contact email. The body is assembled from version, platform name and store
     * name lines, followed by a closing string after a blank line.
     */
    private void showAboutDialog() {
        IntMap fields = new IntMap();
        fields.putString(9, SettingsStore.contactEmail);
        fields.putString(0, SettingsStore.getString(461) + "（" + "j2me" + "）");
        StringBuffer buffer = new StringBuffer();
        buffer.append(SettingsStore.getString(297));
        buffer.append("1.4.0 Build 20110221");
        buffer.append(" " + "(");
        buffer.append("sign");
        buffer.append(")");
        buffer.append("\n");
        buffer.append(SettingsStore.getString(298));
        buffer.append(PlatformFlags.getPlatformName());
        buffer.append("\n");
        buffer.append(SettingsStore.getString(299));
        buffer.append(SettingsStore.activeStore.fullName);
        buffer.append("\n\n");
        buffer.append(SettingsStore.getString(300));
        fields.putString(15, buffer.toString());
        TitleBar msgList = null;
        ComposeScreen composeScreen = new ComposeScreen(fields, navigator);
        navigator.show(composeScreen);
    }

    /**
     * onVisibilityChanged(true) runs before the form replaces the canvas. The back command later
     * triggers the matching false call in commandAction.
     */
    private void showForm() {
        BaseGameCanvas.getInstance().onVisibilityChanged(true);
        Form form = BaseGameCanvas.getInstance().createForm();
        form.append(SettingsStore.getString(228));
        form.addCommand(backCommand);
        form.setCommandListener(this);
        Display.getDisplay(navigator.midlet).setCurrent(form);
    }

    /**
     * A null text becomes an empty form entry. For 2500 characters, the loop appends 0–1024 and
     * 1024–2048, then the tail appends the remaining 452. For exactly 2048 characters, the tail is
     * an empty string.
     */
    public void showText(String text) {
        Form form = BaseGameCanvas.getInstance().createForm();
        if (text == null) {
            text = "";
        }
        // Append the text in chunks of 1024 characters
        int i;
        for (i = 0; i < text.length() / 1024; i++) {
            form.append(text.substring(i * 1024, (i + 1) * 1024));
        }
        form.append(text.substring(i * 1024));
        form.addCommand(backCommand);
        form.setCommandListener(this);
        BaseGameCanvas.getInstance().onVisibilityChanged(true);
        Display.getDisplay(navigator.midlet).setCurrent(form);
    }

    public void showRecord(MmsMessage record, MailMessage msg) {
        String mailData = msg.formatForDisplay(record);
        showText(mailData);
    }

    /**
     * Only BACK commands act: the game canvas is made current again in full-screen mode and told
     * it is visible again.
     */
    public void commandAction(Command cmd, Displayable displayable) {
        switch (cmd.getCommandType()) {
            case 2:
                Display.getDisplay(navigator.midlet).setCurrent(BaseGameCanvas.getInstance());
                ((Canvas) BaseGameCanvas.getInstance()).setFullScreenMode(true);
                BaseGameCanvas.getInstance().onVisibilityChanged(false);
                break;
            default:
                break;
        }
    }

    /**
     * If capture is unsupported, string 572 is shown; if starting full-screen capture fails,
     * string 573 is shown. Only on success does the caller's listener go to VideoCapture.
     */
    public void checkAndConnect(Callback listener) {
        boolean b = VideoCapture.getInstance().isSupported();
        if (!b) {
            ConfirmDialog.show(SettingsStore.getString(572), 2, 1, -1);
            ConfirmDialog.getInstance().setListener(this);
        } else if (!VideoCapture.getInstance().startCapture(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight)) {
            ConfirmDialog.show(SettingsStore.getString(573), 2, 1, -1);
            ConfirmDialog.getInstance().setListener(this);
        } else {
            VideoCapture.getInstance().setListener(listener);
        }
    }

    /**
     * The index advances even when createItem returns null, so numbering can skip. For three ids
     * where the second has no label, the items read "1." and "3.".
     */
    public void buildItems(int[] itemIds, TreeItem parentItem, Callback listener) {
        int index = 1;
        for (int i = 0; i < itemIds.length; i++) {
            MenuCommand item = createItem(itemIds[i], index++, listener);
            if (item != null) {
                parentItem.addChild(item);
            }
        }
    }

    /**
     * Returns null when no label exists for the id. A positive index prefixes "n.". Ids not
     * claimed below fall back to the caller's listener, and children are built with the parent's
     * resolved callback.
     */
    public MenuCommand createItem(int itemId, int index, Callback listener) {
        String label = ErrorMessages.getErrorMessage(itemId);
        int[] childIds = null;
        boolean enabled = true;
        MenuCommand itemResult = null;
        Callback callback = null;
        switch (itemId) {
            case 2005:
            case 2006:
            case 2008:
            case 2051:
            case 2052:
            case 2057:
            case 2060:
            // These ids are handled by onEvent, so their items call back into this object.
            case 2204:
                callback = this;
                break;
            case 2018:
                childIds = new int[]{
                    2014, 2015, 2017
                };
                break;
            // Shown disabled but still routed to this handler.
            case 2053: {
                enabled = false;
                callback = this;
                break;
            }
            // Disabled items that keep the caller's listener.
            case 2054:
            case 2055:
                enabled = false;
                break;
            // Because the callback is this object, the children 2057, 2058, 2702 and 2102 inherit
            // it, and onEvent handles each of them.
            case 2101: {
                childIds = new int[]{
                    2057, 2058, 2702, 2102
                };
                callback = this;
                break;
            }
            case 2108:
                childIds = new int[]{
                    2109, 2110
                };
                break;
            // Becomes a submenu only when video capture is supported; otherwise it is a leaf item.
            case 2302: {
                if (VideoCapture.getInstance().isSupported()) {
                    childIds = new int[]{
                        2310, 2311
                    };
                }
                break;
            }
            case 2403:
                childIds = new int[]{
                    2411, 2404
                };
                break;
            case 2657:
                childIds = new int[]{
                    2660, 2662, 2658, 2659
                };
                break;
            case 2663:
                childIds = new int[]{
                    2664, 2105
                };
                break;
            default:
                break;
        }
        if (label != null) {
            if (index > 0) {
                label = index + "." + label;
            }
            if (callback == null) {
                callback = listener;
            }
            if (childIds != null) {
                // The parent node is created first so the recursive buildItems can attach children
                // to it.
                TreeItem treeItem = ResourceManager.createMenuItem(itemId, label);
                buildItems(childIds, treeItem, callback);
                itemResult = treeItem;
            } else {
                itemResult = ResourceManager.createMenuItem(itemId, label);
            }
            itemResult.setListener(callback);
            if (!enabled) {
                itemResult.setEnabled(false);
            }
        }
        return itemResult;
    }

    public void handleError(int errorCode, String errorMsg) {
    }

    public void handleNotify(int noteType, Object noteData) {
        switch (noteType) {
            case 5001:
                refresh();
                break;
            default:
                break;
        }
    }

    /**
     * Mode 1 checks on every call; modes 2–4 check only when the elapsed seconds since the stored
     * time reach the interval. Example: mode 3 with the last check three days ago gives 259200 <
     * 604800, so nothing runs.
     */
    public void checkUpdateInterval() {
        long updateTime = -1;
        // Intervals are in seconds: one day, seven days, thirty days
        switch (SettingsStore.updateMode) {
            case 1:
                UpdateChecker.getInstance().checkUpdate(null);
                updateTime = System.currentTimeMillis();
                break;
            case 2:
                // Milliseconds are divided by 1000 to compare against the second-based thresholds.
                long duration = (new Date().getTime() - SettingsStore.updateTime) / 1000;
                if (duration >= 86400L) {
                    UpdateChecker.getInstance().checkUpdate(null);
                    updateTime = System.currentTimeMillis();
                }
                break;
            case 3:
                duration = (new Date().getTime() - SettingsStore.updateTime) / 1000;
                if (duration >= 604800L) {
                    UpdateChecker.getInstance().checkUpdate(null);
                    updateTime = System.currentTimeMillis();
                }
                break;
            case 4:
                duration = (new Date().getTime() - SettingsStore.updateTime) / 1000;
                if (duration >= 2592000L) {
                    UpdateChecker.getInstance().checkUpdate(null);
                    updateTime = System.currentTimeMillis();
                }
                break;
            default:
                break;
        }
        // The stored time moves only when a check actually ran; it stays -1 otherwise.
        if (updateTime > 0) {
            SettingsStore.updateTime = updateTime;
        }
    }
}

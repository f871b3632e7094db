/*
 * Shows a grid of image buttons above a hint footer and dispatches their events and bound menu
 * keys to other screens. onShow binds keys 31001-31005 to this screen and 28001/28002 to the
 * controller, refreshes the unread count and registers with MailService; onPause detaches again.
 * Service results arrive through handleNotify and handleError, which update the count, schedule
 * retries or report errors in ConfirmDialog. This screen is set as the dialog listener, so dialog
 * closes come back as 9101 or 9104. String events 0 and 1 add and remove attachments on a compose
 * screen created on demand and dropped when its last attachment goes.
 */
package unnamed;

import java.util.Vector;
import com.netease.rpmms.ErrorMessages;
import com.netease.rpmms.SettingsStore;

public class MainMenuScreen extends ImageWidget implements EventSink,
        Screen, Callback {
    NavigationController controller;
    MenuCommand backCommand;
    MenuCommand eventSource;
    ImageWidget menuPanel;
    ImageButton firstItem;
    Label hintLabel;
    ComposeScreen chatWindow;
    /**
     * Strings added through event 0 and not yet removed; when it empties, the compose screen is
     * closed.
     */
    Vector chatHistory;
    /**
     * Last scheduled refresh task, cancelled when the service is stopped or the quit dialog is
     * confirmed.
     */
    TaskListener retryTask = null;
    /**
     * Consecutive retries after error 6000 or 6005; reset to zero on notify 5053 or after giving
     * up.
     */
    int retryCount = 0;

    public MainMenuScreen(NavigationController controller) {
        this.controller = controller;
        buildLayout();
    }

    private void buildLayout() {
        setBackground(16777215);
        setLayoutManager(new BorderLayout());
        menuPanel = new ImageWidget();
        // Top padding is one sixteenth of the screen height, e.g. 20 pixels on a 320-pixel screen.
        menuPanel.setPadding(BaseGameCanvas.screenHeight / 16, 0, 0, 0);
        firstItem = new ImageButton(this, 3001, SettingsStore
                .getString(448), ResourceManager.iconFirst, this);
        // Each button sits in its own wrapper, so menuPanel's children, and the indices handleKey
        // works with, are the wrappers.
        menuPanel.addChild(wrapItem(firstItem));
        ImageButton secondItem = new ImageButton(this, 3004, SettingsStore.getString(
                451), ResourceManager.iconSecond, this);
        menuPanel.addChild(wrapItem(secondItem));
        ImageButton thirdItem = new ImageButton(this, 3003, SettingsStore.getString(
                450), ResourceManager.iconThird, this);
        menuPanel.addChild(wrapItem(thirdItem));
        ImageButton fourthItem = new ImageButton(this, 3006, SettingsStore
                .getString(453), ResourceManager.iconFourth, this);
        menuPanel.addChild(wrapItem(fourthItem));
        // The fifth button exists only with video capture, giving four or five grid cells.
        if (VideoCapture.getInstance().isSupported()) {
            ImageButton fifthItem = new ImageButton(this, 3005, SettingsStore
                            .getString(452), ResourceManager.iconFifth, this);
            menuPanel.addChild(wrapItem(fifthItem));
        }
        // The layout depends on how many whole button heights fit the screen. With a 320-pixel
        // screen and 60-pixel items, 320/60 is 5, so GridLayout(3, 3) is used; with 80-pixel items
        // only 4 fit and GridLayout(2, 3) is used.
        int itemHeight = firstItem.getOffset().height;
        if (BaseGameCanvas.screenHeight / itemHeight >= 5)
            menuPanel.setLayoutManager(new GridLayout(3, 3));
        else
            menuPanel.setLayoutManager(new GridLayout(2, 3));
        ImageWidget footer = new ImageWidget();
        footer.setResizable(false);
        footer.setPadding(0, 0, 5, 5);
        footer.addChild(getHintLabel());
        footer.setFocusable(false);
        addChildWithConstraints(menuPanel, "Center");
        addChildWithConstraints(footer, "South");
        // The first button starts focused.
        firstItem.requestFocus();
    }

    private ImageWidget wrapItem(ImageButton item) {
        ImageWidget wrapper = new ImageWidget();
        wrapper.addChild(item);
        return wrapper;
    }

    private Label getHintLabel() {
        if (hintLabel == null) {
            hintLabel = new Label();
            hintLabel.setBackground(16777215);
            hintLabel.setTextColor(6710886);
            int rowHeight;
            // Screens 220 pixels high or less reserve one font line for the hint, taller screens
            // two.
            if (BaseGameCanvas.screenHeight <= 220)
                rowHeight = getFontHeight();
            else
                rowHeight = getFontHeight() * 2;
            hintLabel.setOffset(BaseGameCanvas.screenWidth - 20, rowHeight);
            hintLabel.setText(SettingsStore.getString(454));
            hintLabel.setFitToWidth(BaseGameCanvas.screenWidth - 20);
        }
        return hintLabel;
    }

    /**
     * Picks the hint string for a button id; unknown ids leave the hint unchanged.
     */
    private void updateHint(int id) {
        switch (id) {
        default:
            break;

        case 3001:
            getHintLabel().setText(SettingsStore.getString(454));
            break;

        case 3004:
            getHintLabel().setText(SettingsStore.getString(456));
            break;

        case 3003:
            getHintLabel().setText(SettingsStore.getString(457));
            break;

        case 3006:
            getHintLabel().setText(SettingsStore.getString(459));
            break;

        case 3005:
            getHintLabel().setText(SettingsStore.getString(458));
            break;

        case 3002:
            getHintLabel().setText(SettingsStore.getString(455));
            break;
        }
    }

    // Moves the focus within the three-column menu grid
    public boolean handleKey(int keyCode) {
        Widget focused = menuPanel.getFocused();
        int focusIndex = menuPanel.indexOfChild(focused);
        switch (keyCode) {
        case 10:
            // Adds three and clamps to the last child; if the clamped index stays in the same
            // group of three, focus is left alone. With five children and focus at 3, 3+3 clamps
            // to 4, still in group 1, so nothing moves; from 1 the target is 4 in group 1, so
            // focus moves.
            int oldIndex = focusIndex;
            if ((focusIndex += 3) >= menuPanel.getChildCount())
                focusIndex = menuPanel.getChildCount() - 1;
            if (oldIndex / 3 == focusIndex / 3)
                return true;
            menuPanel.getChild(focusIndex).requestFocus();
            return true;

        case 11:
            // Going below zero leaves focus where it is.
            focusIndex -= 3;
            if (focusIndex < 0)
                return true;
            menuPanel.getChild(focusIndex).requestFocus();
            return true;

        case 12:
            // Stepping back from the first child wraps to the last.
            if (--focusIndex < 0)
                focusIndex = menuPanel.getChildCount() - 1;
            menuPanel.getChild(focusIndex).requestFocus();
            return true;

        case 13:
            // Modulo wraps from the last child to the first: with five children, 4 becomes 0.
            int nextIndex = (focusIndex + 1) % menuPanel.getChildCount();
            menuPanel.getChild(nextIndex).requestFocus();
            return true;
        }
        // Other keys go to the inherited handling.
        return super.handleKey(keyCode);
    }

    public void onEvent(int id, Object data) {
        switch (id) {
        default:
            break;

        case 0:
            if (data instanceof String) {
                // The first attachment creates the compose screen, whose IntMap holds an empty
                // Vector under key 22, and shows it once; later attachments reuse it.
                if (chatWindow == null) {
                    IntMap reader = new IntMap();
                    reader.putObject(22, new Vector());
                    chatWindow = new ComposeScreen(reader, controller);
                    controller.show(chatWindow);
                }
                chatWindow.addAttachment((String) data);
                if (chatHistory == null)
                    chatHistory = new Vector();
                chatHistory.addElement(data);
            }
            break;

        case 1:
            // Removal is ignored without a compose screen or for non-string data.
            if (!(data instanceof String) || chatWindow == null)
                break;
            chatWindow.removeAttachment((String) data);
            if (chatHistory != null) {
                chatHistory.removeElement(data);
                // When the last attachment is gone the compose screen is left and both references
                // are cleared, so the next event 0 builds a fresh one.
                if (chatHistory.size() == 0) {
                    controller.goBack();
                    chatWindow = null;
                    chatHistory = null;
                }
            }
            break;

        case 3:
            ConfirmDialog.show(SettingsStore.getString(574), 2, 1, -1);
            ConfirmDialog.getInstance().setListener(this);
            break;

        case -1:
            ConfirmDialog.show(SettingsStore.getString(575), 2, 1, -1);
            ConfirmDialog.getInstance().setListener(this);
            break;

        case 3001:
        // Each button id has a matching menu key id bound in onShow, so both lead to the same
        // screen.
        case 31001:
            MmsListScreen listScreen = new MmsListScreen(controller);
            controller.show(listScreen);
            // When the active store is a draft and the mail service has not finished, a dialog
            // shows the configured receive count. The list screen, not this one, receives that
            // dialog's result.
            if (SettingsStore.activeStore.isDraft()
                    && !MailService.getInstance()
                            .isFinished()) {
                ConfirmDialog.getInstance().showWithButtons(
                        TextUtils.replaceAll(SettingsStore.getString(362), "%x",
                                SettingsStore.mailReceiveNumFirst + ""), 0, 1, 6001);
                ConfirmDialog.getInstance().setListener(listScreen);
            }
            break;

        case 3004:
        case 31002:
            controller.show(new ContactListScreen(controller,
                    2001));
            break;

        case 3003:
        case 31003:
            controller.show(new ToolsScreen(controller));
            break;

        case 3006:
        case 31004:
            controller.show(new SettingsScreen(controller, 0));
            break;

        case 3005:
        case 31005:
            MainMenuHandler.getInstance().checkAndConnect(this);
            break;

        case 2024:
            BaseGameCanvas.getInstance().onDestroy();
            break;

        case 2059:
            showQuitDialog();
            break;

        case 2062:
            // Stopping cancels the pending retry, shuts down the task runner and stops the service
            // before setting state 1004, which updateMenuState reads.
            if (retryTask != null)
                TaskScheduler.getInstance().cancel(retryTask);
            TaskRunner.getInstance().shutdown();
            MailService.getInstance().stopService();
            MailService.getInstance()
                    .setState(1004);
            break;

        case 2061:
            // Restarting sets state 1005 first, then stops any sync and queues the active account
            // with this screen as callback.
            MailService.getInstance()
                    .setState(1005);
            MailService.getInstance().stopSync();
            MailService.getInstance().enqueueAccount(this, SettingsStore.activeStore.accountName,
                    SettingsStore.activeStore.address);
            break;

        case 9005:
            updateMenuState();
            break;

        case 9101:
            ConfirmDialog.getInstance().dismiss();
            // 202 is the value showQuitDialog passes, so only the quit dialog's result cancels
            // retries and resets navigation.
            if (ConfirmDialog.getInstance().getResultCode() == 202) {
                if (retryTask != null)
                    TaskScheduler.getInstance().cancel(retryTask);
                controller.resetToStart(false);
            }
            break;

        case 9104:
            ConfirmDialog.getInstance().dismiss();
            break;
        }
    }

    private void showQuitDialog() {
        ConfirmDialog.show(SettingsStore.getString(534), 3,
                3, 202);
        ConfirmDialog.getInstance().setListener(this);
    }

    /**
     * Rewrites the first menu child as a toggle driven by the service state: 1005 shows 2062
     * disabled, 1004 shows 2061 enabled, and any other state shows 2062 enabled. Item 2702 under
     * 2101 is enabled in every state except 1004.
     */
    protected void updateMenuState() {
        TreeItem menu = (TreeItem) getMenu();
        MenuCommand menuItem = menu.getChild(0);
        Widget target = ((TreeItem) menu.findChildById(2101)).findChildById(2702);
        boolean enabled = false;
        if (MailService.getInstance().getState() == 1005) {
            menuItem.setAction(2062, "1." + SettingsStore.getString(38));
            menuItem.setEnabled(false);
            enabled = true;
        } else if (MailService.getInstance().getState() == 1004) {
            menuItem.setAction(2061, "1." + SettingsStore.getString(37));
            menuItem.setEnabled(true);
        } else {
            menuItem.setAction(2062, "1." + SettingsStore.getString(38));
            menuItem.setEnabled(true);
            enabled = true;
        }
        if (target != null)
            target.setEnabled(enabled);
    }

    private void updateItemCount() {
        int count = queryUnread();
        // A positive count is appended in brackets, so 3 gives the label followed by (3); zero or
        // less shows the bare label.
        if (count > 0)
            firstItem.setText(SettingsStore.getString(448) + "("
                    + count + ")");
        else
            firstItem.setText(SettingsStore.getString(448));
        invalidate();
    }

    public void handleError(int errorCode, String message) {
        switch (errorCode) {
        // Unlisted errors mark the service stopped with 1004 and show the message for the code.
        default:
            MailService.getInstance().setState(1004);
            ConfirmDialog.show(ErrorMessages.getErrorMessage(errorCode),
                    2, 1, -1);
            ConfirmDialog.getInstance().setListener(this);
            break;

        case 5051:
            ConfirmDialog.show(SettingsStore.getString(561), 2,
                    1, -1);
            ConfirmDialog.getInstance().setListener(this);
            break;

        case 6000:
        case 6005:
            // Up to four retries are scheduled, each a new RefreshTask passed with 30000. The
            // fifth consecutive failure resets the counter, marks the service stopped and shows
            // string 565.
            if (retryCount < 4) {
                retryCount++;
                retryTask = new RefreshTask(this);
                TaskScheduler.getInstance().scheduleRepeating(retryTask, 30000, 0);
            } else {
                retryCount = 0;
                MailService.getInstance().setState(1004);
                ConfirmDialog.show(SettingsStore.getString(565), 2, 1, -1);
                ConfirmDialog.getInstance().setListener(this);
            }
            break;
        }
    }

    public void registerListeners() {
        MailService.getInstance().enqueueAccount(this, SettingsStore.activeStore.accountName,
                SettingsStore.activeStore.address);
    }

    public void handleNotify(int code, Object data) {
        switch (code) {
        default:
            break;

        case 5053:
            // A successful connection clears the retry counter, starts a mail sync, adds a folder
            // sync on a direct gateway and shows the gateway type's name in the menu bar.
            retryCount = 0;
            MailService.getInstance().syncMail(true, null, true, null);
            if (GatewayDetector.getInstance().isDirect())
                MailService.getInstance().enqueueFolderSync((EventSink) null);
            controller.getMenuBar()
                    .showText(TextUtils.replaceAll(SettingsStore.getString(464), "%x",
                                    GatewayDetector.getInstance().nameForType(
                                            GatewayDetector.getInstance()
                                                    .getCurrentType())));
            break;

        case 5001:
        case 5002:
        case 5003:
        case 5006:
        case 5010:
        case 5011:
        case 5012:
        case 5013:
            // These notifications only refresh the count on the first button.
            updateItemCount();
            break;
        }
    }

    private int queryUnread() {
        return MailService.getInstance().countByFolder((byte) 1, -1L);
    }

    public void onShow() {
        BaseGameCanvas.getInstance().onVisibilityChanged(false);
        // Menu keys 28001 and 28002 go to the controller, and 31001 to 31005 to this screen's
        // onEvent.
        NavigationController.bindMenuKey(28002, controller);
        NavigationController.bindMenuKey(28001, controller);
        NavigationController.bindMenuKey(31005, this);
        NavigationController.bindMenuKey(31004, this);
        NavigationController.bindMenuKey(31003, this);
        NavigationController.bindMenuKey(31002, this);
        NavigationController.bindMenuKey(31001, this);
        NavigationController.setInputLocked(true);
        updateItemCount();
        MailService.getInstance().addListener(this);
        // Clearing these means an attachment arriving after returning here opens a new compose
        // screen.
        chatWindow = null;
        chatHistory = null;
    }

    public void onPause() {
        MailService.getInstance().removeListener(this);
    }

    public void onResume() {
        MailService.getInstance().removeListener(this);
    }

    public String getTitle() {
        return SettingsStore.getString(491);
    }

    public MenuCommand getMenu() {
        // Built once: whether it starts with 2061 or 2062 depends on the service state at that
        // moment, and later changes are applied by updateMenuState.
        if (eventSource == null) {
            TreeItem menuScreen = ResourceManager.createMenuItem(1, SettingsStore.getString(23));
            menuScreen.setListener(this);
            Object placeholder = null;
            int items[];
            if (MailService.getInstance().isFinished())
                items = (new int[] { 2061, 2051, 2101,
                        2059, 2008 });
            else
                items = (new int[] { 2062, 2051, 2101,
                        2059, 2008 });
            MainMenuHandler.getInstance().buildItems(items, menuScreen,
                    this);
            eventSource = menuScreen;
        }
        return eventSource;
    }

    public MenuCommand getBackCommand() {
        if (backCommand == null) {
            // With the platform flag set, back is command 2008 with no listener; otherwise it is
            // 2024 with this screen as listener, which onEvent answers by calling onDestroy.
            if (PlatformFlags.isFeatureEnabled())
                backCommand = MainMenuHandler.getInstance()
                        .createItem(2008, 0, null);
            else
                backCommand = MainMenuHandler.getInstance()
                        .createItem(2024, 0, this);
        }
        return backCommand;
    }

    // Static access to the private hint update
    static void showHint(MainMenuScreen screen, int id) {
        screen.updateHint(id);
    }
}

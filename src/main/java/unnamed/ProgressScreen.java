/*
 * Shows the progress and the outcome of a background task chosen by mode. stepFling asks a service
 * for the task and passes this screen as its Callback. The callbacks then rewrite the status label
 * with a percentage, or replace the content with a result, error or notice panel. The state field
 * records the stage, and getMenu, getBackCommand and handleKey read it to decide which commands
 * and keys are offered. Commands built here come back through onEvent, where 2001 leaves the
 * screen and 2007 cancels the running task.
 */
package unnamed;

import com.netease.rpmms.ErrorMessages;
import com.netease.rpmms.SettingsStore;
import javax.microedition.lcdui.Image;

public class ProgressScreen extends ScrollPanel implements EventSink, Screen, Callback {
    String title;
    int mode;
    Label statusLabel;
    Label infoLabel;
    AnimationItem spinnerFrames;
    NavigationController host;
    /**
     * 0 while running, 3 after a cancel, and 5 once a result, error or notice panel is shown. The
     * handlers set 1, 2, 4 or 6 along the way but always finish at 5.
     */
    int state;
    /**
     * Task started by stepFling. It is null when no task is running, and then snapToBounds does
     * nothing.
     */
    Task task;

    public ProgressScreen(NavigationController host, String title, int mode) {
        this.mode = mode;
        this.host = host;
        this.title = title;
        this.init();
    }

    private void init() {
        this.state = 0;
        this.setContent(this.buildMainPanel());
        this.setBackground(16777215);
    }

    /**
     * The top padding is a quarter of the screen height, for example 80 on a screen 320 high.
     * Below it come the spinner, the status label and the info label.
     */
    private ImageWidget buildMainPanel() {
        ImageWidget widget = new ImageWidget();
        int topMargin = BaseGameCanvas.screenHeight / 4;
        widget.setPadding(topMargin, 0, 0, 0);
        widget.setLayoutManager(new BoxLayout(1, 5));
        widget.setBackground(16777215);
        widget.addChild(this.getSpinner());
        widget.addChild(this.getStatusLabel());
        String infoText = SettingsStore.getString(426);
        widget.addChild(this.createInfoLabel(infoText));
        return widget;
    }

    /**
     * Created once. Modes 0 and 1 start with a 0% suffix that updateProgress later rewrites, modes
     * 2 and 3 show a fixed text, and other modes leave the label empty.
     */
    private Label getStatusLabel() {
        if (this.statusLabel == null) {
            this.statusLabel = new Label("");
            switch (this.mode) {
                case 0:
                    String text = SettingsStore.getString(427);
                    this.statusLabel.setText(text + "  0%");
                    break;
                case 1:
                    String text2 = SettingsStore.getString(428);
                    this.statusLabel.setText(text2 + "  0%");
                    break;
                case 2:
                    String text3 = SettingsStore.getString(431);
                    this.statusLabel.setText(text3);
                    break;
                case 3:
                    String text4 = SettingsStore.getString(429);
                    this.statusLabel.setText(text4);
                    break;
            }
            this.statusLabel.setBackground(16777215);
        }
        return this.statusLabel;
    }

    /**
     * The text matters only on the first call; later calls return the existing label unchanged.
     */
    private Label createInfoLabel(String text) {
        if (this.infoLabel == null) {
            this.infoLabel = new Label(text);
            this.infoLabel.setResizable(false);
        }
        return this.infoLabel;
    }

    /**
     * Built lazily from two frames, so every handler that stops the spinner reaches the same
     * instance.
     */
    private AnimationItem getSpinner() {
        if (this.spinnerFrames == null) {
            Image frame1 = ResourceManager.getInstance().loadImage(ResourceManager.spinnerFrame1);
            Image frame2 = ResourceManager.getInstance().loadImage(ResourceManager.spinnerFrame2);
            this.spinnerFrames = new AnimationItem(new Image[]{frame1, frame2});
            this.spinnerFrames.setBackground(16777215);
        }
        return this.spinnerFrames;
    }

    /**
     * A null message leaves out the second label, as 7028 results do.
     */
    private ImageWidget buildDialogPanel(String title, String message) {
        ImageWidget widget = new ImageWidget();
        int topMargin = BaseGameCanvas.screenHeight / 4;
        widget.setPadding(topMargin, 0, 0, 0);
        widget.setLayoutManager(new BoxLayout(1, 5));
        widget.setBackground(16777215);
        Label titleItem = new Label(title);
        titleItem.setIcon(ResourceManager.getInstance().loadImage(ResourceManager.dialogIcon));
        titleItem.setTextAlign(1);
        titleItem.setImageAlign(4);
        titleItem.setResizable(false);
        widget.addChild(titleItem);
        if (message != null) {
            Widget messageItem = new Label(message);
            messageItem.setResizable(false);
            widget.addChild(messageItem);
        }
        return widget;
    }

    private ImageWidget buildTextPanel(String text) {
        ImageWidget widget = new ImageWidget();
        widget.setBackground(16777215);
        Widget textItem = new Label(text);
        textItem.setResizable(false);
        widget.addChild(textItem);
        return widget;
    }

    private ImageWidget buildSimplePanel(String text) {
        ImageWidget widget = new ImageWidget();
        widget.setBackground(16777215);
        Widget textItem = new Label(text);
        textItem.setResizable(false);
        widget.addChild(textItem);
        return widget;
    }

    /**
     * Modes 0 and 1 cast the created task to ContactSyncTask, which throws ClassCastException for
     * any other Task type. Mode 3 clears the flag on the active settings store before enqueuing.
     * Mode 2 and unknown modes start nothing, so task stays null.
     */
    public void stepFling() {
        switch (this.mode) {
            case 0:
                this.task = (ContactSyncTask) MessageManager.getInstance().createBackupTask(this);
                return;
            case 1:
                this.task = (ContactSyncTask) MessageManager.getInstance().createRestoreTask(this);
                return;
            case 2:
            default:
                return;
            case 3:
                SettingsStore.activeStore.setFlagged(false);
                this.task = MailService.getInstance().enqueueByteCommand(this);
                return;
        }
    }

    /**
     * Cancels only a running task. State 3 makes getBackCommand and getMenu return null, and the
     * reference is dropped after finish so a second cancel does nothing.
     */
    public void snapToBounds() {
        if (this.task != null) {
            this.state = 3;
            this.task.finish();
            String text = SettingsStore.getString(445);
            this.getStatusLabel().setText(text);
            this.task = null;
            BaseGameCanvas.getInstance().restoreOverlay();
        }
    }

    /**
     * 2001 comes from the command built by createNextScreen and 2007 from createBackScreen. The
     * 2005 home command is built with a null sink instead of this screen.
     */
    public void onEvent(int eventId, Object data) {
        switch (eventId) {
            case 2001:
                this.host.goBack();
                return;
            case 2007:
                this.snapToBounds();
                return;
            default:
                return;
        }
    }

    /**
     * Key 14 closes the screen only in state 5, once a final panel is shown, and it re-enables
     * keys first. Every other key or state goes to the scrolling base class.
     */
    protected boolean handleKey(int keyCode) {
        if (keyCode != 14 || this.state != 5) {
            return super.handleKey(keyCode);
        } else {
            this.host.enableKeys();
            this.host.goBack();
            return true;
        }
    }

    /**
     * A failure ends the task: the reference is cleared, the spinner stops, and the error text for
     * the code replaces the content. When no screen is stacked on top, the menu bar is reset to a
     * single home button in slot 2.
     */
    public void handleError(int errorCode, String message) {
        this.task = null;
        this.state = 2;
        if (BaseGameCanvas.getInstance().topScreen() == null) {
            this.host.getMenuBar().clearButtons();
            this.host.getMenuBar().setButton(this.createHomeScreen(), 2);
        }
        this.getSpinner().stop();
        // Every branch shows the same kind of panel and differs only in the intermediate state.
        // State 5 below overwrites that value, so menus behave the same for every code.
        switch (errorCode) {
            case 5202:
            case 5206:
            case 5209:
                this.getSpinner().stop();
                this.state = 2;
                String errorMsg1 = ErrorMessages.getErrorMessage(errorCode);
                this.setContent(this.buildTextPanel(errorMsg1));
                this.state = 6;
                BaseGameCanvas.getInstance().restoreOverlay();
                break;
            case 5223:
                this.state = 4;
                String errorMsg2 = ErrorMessages.getErrorMessage(errorCode);
                this.setContent(this.buildTextPanel(errorMsg2));
                break;
            case 6000:
            case 6005:
                String errorMsg3 = ErrorMessages.getErrorMessage(errorCode);
                this.setContent(this.buildTextPanel(errorMsg3));
                break;
            default:
                String errorMsg4 = ErrorMessages.getErrorMessage(errorCode);
                this.setContent(this.buildTextPanel(errorMsg4));
                break;
        }
        this.state = 5;
        BaseGameCanvas.getInstance().restoreOverlay();
    }

    /**
     * 5204 and 5207 carry progress, the result codes build a result panel, and 5223 shows the
     * notice panel. 7026 and 7027 only change the status text, and unknown codes are ignored.
     */
    public void handleNotify(int notifyCode, Object data) {
        switch (notifyCode) {
            case 5204:
            case 5207:
                this.updateProgress(notifyCode, data);
                return;
            case 5203:
            case 5205:
            case 5208:
            case 5221:
            case 7028:
                this.showResult(notifyCode, data);
                return;
            case 5223:
                this.scrollBy(notifyCode);
                return;
            case 7026:
                String status1 = SettingsStore.getString(431);
                this.getStatusLabel().setText(status1);
                return;
            case 7027:
                String status2 = SettingsStore.getString(430);
                this.getStatusLabel().setText(status2);
                return;
            default:
                return;
        }
    }

    /**
     * Only Integer data is shown; for example, 42 becomes the mode's text followed by two spaces
     * and 42%. Other data leaves the label as it is. The field is used directly, relying on the
     * label built during init.
     */
    private void updateProgress(int type, Object data) {
        switch (type) {
            case 5204:
                if (data instanceof Integer) {
                    int progress1 = ((Integer) data).intValue();
                    String resId1 = SettingsStore.getString(427);
                    this.statusLabel.setText(resId1 + "  " + progress1 + "%");
                    return;
                }
                return;
            case 5207:
                if (data instanceof Integer) {
                    int progress2 = ((Integer) data).intValue();
                    String resId2 = SettingsStore.getString(428);
                    this.statusLabel.setText(resId2 + "  " + progress2 + "%");
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * For 5205, 5203 and 5208, a non-null data value must be an Integer, and its text replaces %x
     * in the count pattern, so 12 turns %x into 12. A null value omits the count line. 7028 shows
     * a title only, and 5221 shows two fixed strings.
     */
    private void showResult(int resultType, Object data) {
        this.task = null;
        this.state = 1;
        this.getSpinner().stop();
        if (resultType == 7028) {
            String resId1 = SettingsStore.getString(441);
            this.setContent(this.buildDialogPanel(resId1, null));
        } else if (resultType == 5205) {
            String countMsg = null;
            if (data != null) {
                String pattern = SettingsStore.getString(432);
                countMsg = TextUtils.replaceAll(pattern, "%x", ((Integer) data).toString());
            }
            String resId2 = SettingsStore.getString(442);
            this.setContent(this.buildDialogPanel(resId2, countMsg));
        } else if (resultType == 5208 || resultType == 5203) {
            String countMsg = null;
            if (data != null) {
                String pattern = SettingsStore.getString(432);
                countMsg = TextUtils.replaceAll(pattern, "%x", ((Integer) data).toString());
            }
            Log.writeMessage(countMsg);
            String resId3 = SettingsStore.getString(443);
            this.setContent(this.buildDialogPanel(resId3, countMsg));
        } else if (resultType == 5221) {
            String resId4 = SettingsStore.getString(444);
            String resId5 = SettingsStore.getString(433);
            this.setContent(this.buildDialogPanel(resId4, resId5));
        }
        this.state = 5;
        BaseGameCanvas.getInstance().restoreOverlay();
    }

    /**
     * Stops the spinner, resets the menu bar the same way handleError does, and shows a notice
     * chosen by mode. Modes 1 and 3 share the same text.
     */
    private void scrollBy(int type) {
        this.getSpinner().stop();
        this.state = 4;
        if (BaseGameCanvas.getInstance().topScreen() == null) {
            this.host.getMenuBar().clearButtons();
            this.host.getMenuBar().setButton(this.createHomeScreen(), 2);
        }
        String message = null;
        switch (this.mode) {
            case 0:
                message = SettingsStore.getString(410);
                break;
            case 1:
            case 3:
                message = SettingsStore.getString(411);
                break;
        }
        this.setContent(this.buildSimplePanel(message));
        this.state = 5;
        BaseGameCanvas.getInstance().restoreOverlay();
    }

    /**
     * Tells the canvas that visibility changed with false, unbinds two menu keys and starts the
     * spinner animation.
     */
    public void onShow() {
        BaseGameCanvas.getInstance().onVisibilityChanged(false);
        NavigationController.unbindMenuKey(28002);
        NavigationController.unbindMenuKey(28001);
        this.getSpinner().start();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * A forward command is offered only after a result (state 1) or on a final panel (state 5).
     */
    public MenuCommand getMenu() {
        switch (this.state) {
            case 1:
            case 5:
                return this.createNextScreen();
            default:
                return null;
        }
    }

    /**
     * Back cancels while running (0), leaves after a result (1) and goes home after an error or
     * notice (2, 4, 6). No back command is offered after a cancel (3) or in state 5.
     */
    public MenuCommand getBackCommand() {
        switch (this.state) {
            case 0:
                return this.createBackScreen();
            case 1:
                return this.createNextScreen();
            case 2:
            case 4:
            case 6:
                return this.createHomeScreen();
            case 3:
                return null;
            default:
                return null;
        }
    }

    public String getTitle() {
        return this.title;
    }

    protected MenuCommand createBackScreen() {
        return MainMenuHandler.getInstance().createItem(2007, 0, this);
    }

    public MenuCommand createNextScreen() {
        return MainMenuHandler.getInstance().createItem(2001, 0, this);
    }

    public MenuCommand createHomeScreen() {
        return MainMenuHandler.getInstance().createItem(2005, 0, null);
    }
}

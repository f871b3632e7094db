/*
 * A waiting screen that drives the login steps while showing an animated icon, a status line and a
 * cycling hint line. open looks up the account's stored contact and, through result and nextStep,
 * picks one of three step machines that dispatchState runs. beginCreate, beginUpdate and beginSend
 * first run an AccountBinder operation, and its handleNotify callback then calls open. Each flow
 * loops through steps until one must wait for an asynchronous answer. The answer (handleNotify
 * 5053, 5210 or 10001, or handleError) re-enters through dispatchState, with event 1 meaning go on
 * and -1 or -2 meaning failure. A run ends in completeLogin, which shows the main menu, in finish,
 * or in an error dialog whose listener is this object.
 */
package unnamed;

import com.netease.rpmms.ErrorMessages;
import com.netease.rpmms.SettingsStore;
import javax.microedition.lcdui.Image;

public class LoginFlow extends ScrollPanel implements EventSink, Screen, Callback, TaskListener {

    /**
     * Three hint strings, read once when the class is initialized; onFinish steps through them by
     * index.
     */
    public static final String[] hints = {SettingsStore.getString(274), SettingsStore.getString(275), SettingsStore.getString(276)};
    /**
     * Picks the flow dispatchState runs: 1001 runFirstFlow, 1002 runRetryFlow, 1003 runSecondFlow.
     * Until open sets it, the value 0 makes dispatchState do nothing.
     */
    private int result = 0;
    public int hintIndex;
    Label topLabel;
    Label bottomLabel;
    AnimationItem iconBar;
    /**
     * Last step entered. finish and handleError use it to tell the binder stages 0 to 2 from the
     * login steps 3 and up.
     */
    int currentStep;
    /**
     * Step the active flow runs on its next pass; finish sets it to -1.
     */
    int nextStep;
    NavigationController navigator;
    String account;
    String userKey;
    String token;
    String domain;
    String extra;
    int mode;
    boolean saveFlag;
    boolean autoFlag;
    boolean secureFlag;
    boolean finished;
    /**
     * Text from a 5051 error, shown by scrollBy when it receives event -1.
     */
    String errorMessage = null;

    public LoginFlow(int mode, NavigationController navigator) {
        this.mode = mode;
        this.navigator = navigator;
        init();
    }

    private void init() {
        hintIndex = 0;
        setContent(buildScreen());
        setBackground(0xffffff);
    }

    private ImageWidget buildScreen() {
        ImageWidget screen = new ImageWidget();
        // Children are stacked below a top gap of a quarter of the screen height, in order: icon
        // bar, status label, hint label.
        screen.setPadding(BaseGameCanvas.screenHeight / 4, 0, 0, 0);
        screen.setLayoutManager(new BoxLayout(1, 5));
        screen.setBackground(0xffffff);
        screen.addChild(getIconBar());
        screen.addChild(getTopLabel());
        screen.addChild(getBottomLabel());
        return screen;
    }

    private Label getTopLabel() {
        if (topLabel == null) {
            topLabel = new Label();
            topLabel.setTextAlign(1);
            topLabel.setFitToWidth(BaseGameCanvas.screenWidth - 10);
            topLabel.setBackground(0xffffff);
        }
        return topLabel;
    }

    private Label getBottomLabel() {
        if (bottomLabel == null) {
            // Starts on the first hint and sits three font heights below its place, aligned with
            // value 16.
            bottomLabel = new Label(hints[0]);
            bottomLabel.setFitToWidth(BaseGameCanvas.screenWidth - 10);
            bottomLabel.setOffset(0, getFontHeight() * 3);
            bottomLabel.setVerticalAlign(16);
            bottomLabel.setBackground(0xffffff);
        }
        return bottomLabel;
    }

    private AnimationItem getIconBar() {
        if (iconBar == null) {
            Image image = ResourceManager.getInstance().getImage(ResourceManager.ICON_FIRST);
            Image second = ResourceManager.getInstance().getImage(ResourceManager.ICON_SECOND);
            iconBar = new AnimationItem(new Image[]{image, second});
            iconBar.setBackground(0xffffff);
        }
        return iconBar;
    }

    private void setCurrentStep(int step) {
        currentStep = step;
    }

    private void setNextStep(int step) {
        nextStep = step;
    }

    private void setTopText(String text) {
        if (getTopLabel() != null) {
            getTopLabel().setText(text);
        }
    }

    private void setBottomText(String text) {
        if (getBottomLabel() != null) {
            getBottomLabel().setText(text);
        }
    }

    /**
     * Stores the login options and looks up the contact, by name for a mobile number and by key
     * otherwise. It sets MailService busy unless the account is a mobile number or an e-mail
     * address. With no contact it chooses the retry flow at step 7. With a contact it chooses step
     * 3 in the first flow when saveFlag is set and in the second flow when it is not. The chosen
     * flow then starts with event 1.
     */
    public void open(String account, String domain, boolean saveFlag, boolean autoFlag, boolean secureFlag) {
        this.account = account;
        this.domain = domain;
        this.saveFlag = saveFlag;
        this.autoFlag = autoFlag;
        this.secureFlag = secureFlag;
        MailItem contact = null;
        if (ContactUtil.isMobileNumber(account)) {
            contact = MailService.getInstance().getContactByName(account);
        } else {
            contact = MailService.getInstance().findContactByKey(account);
        }
        if (ContactUtil.isMobileNumber(account) || ContactUtil.isEmailAddress(account)) {
            MailService.getInstance().setBusy(false);
        } else {
            MailService.getInstance().setBusy(true);
        }
        if (contact == null) {
            result = 1002;
            setNextStep(7);
        } else if (saveFlag && contact != null) {
            result = 1001;
            setNextStep(3);
        } else if (!saveFlag && contact != null) {
            result = 1003;
            setNextStep(3);
        }
        dispatchState(1);
    }

    private void dispatchState(int event) {
        switch (result) {
            case 1001:
                runFirstFlow(event);
                break;
            case 1002:
                runRetryFlow(event);
                break;
            case 1003:
                runSecondFlow(event);
            default:
                break;
        }
    }

    /**
     * Step machine for a known contact with saveFlag set. Steps 3 and 4 run straight through in
     * one call. Step 5 starts a sync task and stops. Later 5210 notifications move on through step
     * 6 to 8 (another sync task) and then to 9, which finishes the login, or shows message 570
     * when the event is -1.
     */
    private void runFirstFlow(int event) {
        boolean looping = true;
        while (looping) {
            switch (nextStep) {
                case 3:
                    setCurrentStep(3);
                    setTopText(SettingsStore.getString(245));
                    MailService.getInstance().setState(1005);
                    // Second lookup by account and domain; on failure it sets state 1001, leaves
                    // the screen and shows message 561.
                    MailItem contact = MailService.getInstance().findContact(account, domain);
                    if (contact == null) {
                        MailService.getInstance().setState(1001);
                        navigator.goBack();
                        ConfirmDialog.show(SettingsStore.getString(561), 2, 1, -1);
                        ConfirmDialog.getInstance().setListener(this);
                        event = -1;
                        looping = false;
                    } else {
                        MailService.getInstance().setState(1004);
                        event = 1;
                        SettingsStore.activeStore = contact;
                        setNextStep(4);
                        looping = true;
                    }
                    break;
                case 4:
                    if (event == 1) {
                        setCurrentStep(4);
                        IntMap properties = new IntMap();
                        // apply the save, auto and secure bits to the stored flags
                        short flags = SettingsStore.activeStore.flags;
                        if (saveFlag) {
                            flags |= 0x800;
                        } else {
                            flags &= ~0x800;
                        }
                        if (autoFlag) {
                            flags |= 2;
                        } else {
                            flags &= ~2;
                        }
                        if (secureFlag) {
                            flags |= 1;
                        } else {
                            flags &= ~1;
                        }
                        properties.putShort(4, flags);
                        SettingsStore.activeStore.accountName = account;
                        // On success the contact becomes the remembered login: userName takes its
                        // mailId and lastLoginId its key.
                        if (MailService.getInstance().updateContactFields(SettingsStore.activeStore, properties)) {
                            SettingsStore.userName = SettingsStore.activeStore.mailId;
                            SettingsStore.preserving = true;
                            SettingsStore.lastLoginId = SettingsStore.activeStore.getKey();
                            event = 1;
                            setNextStep(5);
                            looping = true;
                        } else {
                            navigator.goBack();
                            ConfirmDialog.show(SettingsStore.getString(569), 2, 1, -1);
                            ConfirmDialog.getInstance().setListener(this);
                            event = -1;
                            looping = false;
                        }
                    } else {
                        looping = false;
                    }
                    break;
                case 5:
                    if (event == 1) {
                        setCurrentStep(5);
                        AppController.getInstance().loadAccountProperties();
                        AppController.getInstance().loadAccountMails();
                        // The loop stops here; the sync task's 5210 notification resumes the flow
                        // at step 6.
                        MessageManager.getInstance().createSyncTask(this);
                        setNextStep(6);
                    }
                    looping = false;
                    break;
                case 6:
                    if (isFinished()) {
                        looping = false;
                    } else {
                        event = 1;
                        setNextStep(8);
                        looping = true;
                    }
                    break;
                case 8:
                    if (event == 1) {
                        setCurrentStep(8);
                        snapToBounds();
                        setNextStep(9);
                        looping = false;
                    } else {
                        looping = false;
                    }
                    break;
                case 9:
                    if (event == 1) {
                        setCurrentStep(9);
                        completeLogin();
                        looping = false;
                    } else if (event == -1) {
                        navigator.goBack();
                        ConfirmDialog.show(SettingsStore.getString(570), 2, 1, -1);
                        ConfirmDialog.getInstance().setListener(this);
                        looping = false;
                    } else {
                        looping = false;
                    }
                    break;
                default:
                    if (isFinished()) {
                        looping = false;
                    }
                    break;
            }
        }
    }

    /**
     * Step machine for an account with no usable stored contact. Step 7 sends an account request
     * and waits. The 5053 answer runs step 4 (scrollBy), which saves the contact and returns true
     * to go on to step 5. From there it follows the same 5, 6, 8, 9 path as runFirstFlow. Step 9
     * also queues a folder sync when the gateway is direct.
     */
    private void runRetryFlow(int event) {
        boolean looping = true;
        while (looping) {
            switch (nextStep) {
                case 4:
                    // scrollBy returns true only after it has stored the contact and set step 5;
                    // otherwise the loop stops.
                    looping = scrollBy(event);
                    break;
                case 5:
                    if (event == 1) {
                        setCurrentStep(5);
                        AppController.getInstance().loadAccountProperties();
                        AppController.getInstance().loadAccountMails();
                        MessageManager.getInstance().createSyncTask(this);
                        setNextStep(6);
                    }
                    looping = false;
                    break;
                case 6:
                    if (isFinished()) {
                        looping = false;
                    } else {
                        event = 1;
                        setNextStep(8);
                        looping = true;
                    }
                    break;
                case 7:
                    looping = stepFling();
                    break;
                case 8:
                    if (event == 1) {
                        setCurrentStep(8);
                        snapToBounds();
                        setNextStep(9);
                        looping = false;
                    } else {
                        looping = false;
                    }
                    break;
                case 9:
                    if (event == 1) {
                        setCurrentStep(9);
                        completeLogin();
                        if (GatewayDetector.getInstance().isDirect()) {
                            MailService.getInstance().enqueueFolderSync((EventSink) null);
                        }
                        looping = false;
                    } else if (event == -1) {
                        navigator.goBack();
                        ConfirmDialog.show(SettingsStore.getString(570), 2, 1, -1);
                        ConfirmDialog.getInstance().setListener(this);
                        looping = false;
                    } else {
                        looping = false;
                    }
                    break;
                default:
                    if (isFinished()) {
                        looping = false;
                    }
                    break;
            }
        }
    }

    /**
     * Queues the account request with this as listener, shows message 244 and sets step 4. It
     * returns false so the retry loop stops until the answer arrives.
     */
    public boolean stepFling() {
        setCurrentStep(7);
        MailService.getInstance().setState(1005);
        MailService.getInstance().enqueueAccount(this, account, domain);
        MailService.getInstance().setState(1005);
        setTopText(SettingsStore.getString(244));
        setNextStep(4);
        return false;
    }

    /**
     * Handles the answer to the account request. Event 1 looks up a contact by the returned token.
     * If none exists, it builds a new MailItem whose folderPath joins userKey and cacheKey with
     * "@", and stores it through deleteContact. If one exists, it clears 0x400, applies the same
     * three flag bits as runFirstFlow, sets domain under key 1 and calls updateContactById. A
     * result of -1 from either store leaves the screen with message 568. Event -1 shows
     * errorMessage and -2 shows message 559.
     */
    public boolean scrollBy(int event) {
        MailItem contact;
        IntMap properties;
        short flags;
        if (event == 1) {
            setCurrentStep(4);
            MailService.getInstance().setState(1002);
            if (MailService.getInstance().getPendingCommand() != null) {
                // Detaches this screen from the pending command so it gets no further callbacks
                // from it.
                MailService.getInstance().getPendingCommand().removeListener(this);
            }
            contact = MailService.getInstance().findContactByKey(token);
            if (contact == null) {
                SettingsStore.activeStore = new MailItem();
                SettingsStore.activeStore.accountName = account;
                SettingsStore.activeStore.address = domain;
                SettingsStore.activeStore.fullName = token;
                SettingsStore.activeStore.mailId = userKey;
                SettingsStore.activeStore.cacheKey = AddressUtil.getMailDomain(token);
                SettingsStore.activeStore.folderPath = new StringBuffer().append(userKey).append("@").
                        append(SettingsStore.activeStore.cacheKey).toString();
                SettingsStore.activeStore.setSystem(saveFlag);
                SettingsStore.activeStore.setReadOnly(autoFlag);
                SettingsStore.activeStore.setSelectable(secureFlag);
                if (MailService.getInstance().deleteContact(SettingsStore.activeStore) == -1) {
                    navigator.goBack();
                    ConfirmDialog.show(SettingsStore.getString(568), 2, 1, -1);
                    ConfirmDialog.getInstance().setListener(this);
                    event = -1;
                } else {
                    SettingsStore.userName = SettingsStore.activeStore.mailId;
                    SettingsStore.preserving = true;
                    SettingsStore.lastLoginId = SettingsStore.activeStore.getKey();
                    event = 1;
                    setNextStep(5);
                    return true;
                }
            } else {
                SettingsStore.activeStore = contact;
                properties = new IntMap();
                flags = (short) (SettingsStore.activeStore.flags & ~0x400);
                if (saveFlag) {
                    flags |= 0x800;
                } else {
                    flags &= ~0x800;
                }
                if (autoFlag) {
                    flags |= 2;
                } else {
                    flags &= ~2;
                }
                if (secureFlag) {
                    flags |= 1;
                } else {
                    flags &= ~1;
                }
                properties.putShort(4, flags);
                properties.putString(1, domain);
                // The dialog here passes 9102, a code that onEvent answers by dismissing the
                // dialog.
                if (MailService.getInstance().updateContactById(SettingsStore.activeStore.getKey(), properties)
                        == -1) {
                    navigator.goBack();
                    ConfirmDialog.show(SettingsStore.getString(568), 2, 9102, -1);
                    ConfirmDialog.getInstance().setListener(this);
                    event = -1;
                } else {
                    // Unlike the new-contact branch, userName here is the returned userKey rather
                    // than the stored mailId.
                    SettingsStore.userName = userKey;
                    SettingsStore.preserving = true;
                    SettingsStore.lastLoginId = SettingsStore.activeStore.getKey();
                    event = 1;
                    setNextStep(5);
                    return true;
                }
            }
        } else {
            if (event == -1) {
                navigator.goBack();
                ConfirmDialog.show(errorMessage, 2, 1, -1);
                ConfirmDialog.getInstance().setListener(this);
            } else if (event == -2) {
                navigator.goBack();
                ConfirmDialog.show(SettingsStore.getString(559), 2, 1, -1);
                ConfirmDialog.getInstance().setListener(this);
            }
            return false;
        }
        return false;
    }

    /**
     * Step machine for a known contact with saveFlag clear. It follows runFirstFlow's steps 3 to
     * 9, with two differences. A failed lookup at step 3 switches result to the retry flow and
     * runs it at step 7 at once. Step 9 finishes the login and then runs step 7 here, which starts
     * a sync and parks at step 10; the default case stops the loop for step 10.
     */
    private void runSecondFlow(int event) {
        IntMap properties;
        short flags;
        boolean looping = true;
        while (looping) {
            switch (nextStep) {
                case 3:
                    setCurrentStep(3);
                    setTopText(SettingsStore.getString(245));
                    MailService.getInstance().setState(1005);
                    MailItem contact = MailService.getInstance().findContact(account, domain);
                    if (contact == null) {
                        event = -1;
                        looping = false;
                        result = 1002;
                        setNextStep(7);
                        // Runs the retry flow nested inside this call; later callbacks go to
                        // runRetryFlow because result is now 1002.
                        runRetryFlow(1);
                    } else {
                        event = 1;
                        SettingsStore.activeStore = contact;
                        setNextStep(4);
                        looping = true;
                    }
                    break;
                case 4:
                    if (event == 1) {
                        setCurrentStep(4);
                        properties = new IntMap();
                        flags = SettingsStore.activeStore.flags;
                        if (saveFlag) {
                            flags |= 0x800;
                        } else {
                            flags &= ~0x800;
                        }
                        if (autoFlag) {
                            flags |= 2;
                        } else {
                            flags &= ~2;
                        }
                        if (secureFlag) {
                            flags |= 1;
                        } else {
                            flags &= ~1;
                        }
                        properties.putShort(4, flags);
                        SettingsStore.activeStore.accountName = account;
                        if (MailService.getInstance().updateContactFields(SettingsStore.activeStore, properties)) {
                            SettingsStore.userName = SettingsStore.activeStore.mailId;
                            SettingsStore.preserving = true;
                            SettingsStore.lastLoginId = SettingsStore.activeStore.getKey();
                            event = 1;
                            setNextStep(5);
                            looping = true;
                        } else {
                            navigator.goBack();
                            ConfirmDialog.show(SettingsStore.getString(569), 2, 1, -1);
                            ConfirmDialog.getInstance().setListener(this);
                            event = -1;
                            looping = false;
                        }
                    } else {
                        looping = false;
                    }
                    break;
                case 5:
                    if (event == 1) {
                        setCurrentStep(5);
                        AppController.getInstance().loadAccountProperties();
                        AppController.getInstance().loadAccountMails();
                        MessageManager.getInstance().createSyncTask(this);
                        setNextStep(6);
                    }
                    looping = false;
                    break;
                case 6:
                    if (isFinished()) {
                        looping = false;
                    } else {
                        event = 1;
                        setNextStep(8);
                        looping = true;
                    }
                    break;
                case 7:
                    if (event == 1) {
                        setCurrentStep(7);
                        MailService.getInstance().startSync(navigator, account, domain);
                        setNextStep(10);
                        looping = false;
                    } else {
                        looping = false;
                    }
                    break;
                case 8:
                    if (event == 1) {
                        setCurrentStep(8);
                        snapToBounds();
                        setNextStep(9);
                        looping = false;
                    } else {
                        looping = false;
                    }
                    break;
                case 9:
                    if (event == 1) {
                        setCurrentStep(9);
                        completeLogin();
                        event = 1;
                        setNextStep(7);
                        looping = true;
                    } else if (event == -1) {
                        navigator.goBack();
                        ConfirmDialog.show(SettingsStore.getString(570), 2, 1, -1);
                        ConfirmDialog.getInstance().setListener(this);
                        looping = false;
                    } else {
                        looping = false;
                    }
                    break;
                default:
                    looping = false;
                    break;
            }
        }
    }

    /**
     * Starts a bind with the given token, domain and extra text, registers for its callbacks and
     * marks step 0. The callback handling continues in handleNotify, which ends in open.
     */
    public void beginCreate(String account, String domain, String token, String extra) {
        this.account = account;
        this.userKey = account;
        this.domain = domain;
        this.token = token;
        this.extra = extra;
        AccountBinder.getInstance().startBind(userKey, token, domain, extra);
        AccountBinder.getInstance().addListener(this);
        setCurrentStep(0);
        setTopText(SettingsStore.getString(243));
    }

    /**
     * Same as beginCreate but uses the register variant and marks step 1.
     */
    public void beginUpdate(String account, String domain, String token, String extra) {
        this.account = account;
        this.userKey = account;
        this.domain = domain;
        this.token = token;
        this.extra = extra;
        AccountBinder.getInstance().startBindRegister(userKey, token, domain, extra);
        AccountBinder.getInstance().addListener(this);
        setCurrentStep(1);
        setTopText(SettingsStore.getString(246));
    }

    /**
     * Binds by phone, using extra and userKey, and marks step 2. domain is left as it was.
     */
    public void beginSend(String userKey, String extra) {
        this.userKey = userKey;
        this.extra = extra;
        AccountBinder.getInstance().startBindPhone(extra, userKey);
        AccountBinder.getInstance().addListener(this);
        setCurrentStep(2);
        setTopText(SettingsStore.getString(246));
    }

    /**
     * Used by step 8 of every flow: starts another sync task with this as listener and shows
     * message 221.
     */
    public void snapToBounds() {
        MessageManager.getInstance().createSyncTask(this);
        setTopText(SettingsStore.getString(221));
    }

    /**
     * Runs at most once, guarded by finished. It stops the timer, the animation and the task
     * runner, then saves settings. For steps 0 to 2 it only goes back. For later steps it first
     * disposes of the pending command and stops sync. In mode 1001 it then goes back; in other
     * modes it empties the navigation stack and shows a new login canvas.
     */
    public void finish() {
        if (finished) {
            return;
        }
        finished = true;
        TaskScheduler.getInstance().cancel(this);
        getIconBar().stop();
        TaskRunner.getInstance().shutdown();
        TitleBar.getInstance().refreshItems();
        SettingsStore.saveAndClose();
        if (currentStep == 0 || currentStep == 1 || currentStep == 2) {
            navigator.goBack();
        } else if (currentStep != -1) {
            EmailTask cmd = MailService.getInstance().getPendingCommand();
            if (cmd != null) {
                cmd.removeListener(this);
                MailService.getInstance().getQueue().dispose(cmd);
            }
            MailService.getInstance().stopSync();
            AppController.getInstance().shutdown();
            if (mode == 1001) {
                navigator.goBack();
            } else {
                while (navigator.popPrevious() != null) {
                }
                RegLoginCanvas loginCanvas = RegLoginCanvas.forLogin(navigator, SettingsStore.preserving);
                navigator.showScreen(loginCanvas, false);
            }
        }
        setNextStep(-1);
    }

    /**
     * 2007 comes from the back command built in getBackCommand. 9101 and 9102 close the current
     * dialog.
     */
    public void onEvent(int event, Object param) {
        switch (event) {
            case 2007:
                finish();
                break;
            case 9101:
            case 9102:
                ConfirmDialog.getInstance().dismiss();
                break;
        }
    }

    /**
     * 5051 keeps the message and 5211 sends event -1 into the active flow, while 5054 is ignored.
     * 6000 or 6005 during login steps (3 and up) becomes event -2. During a bind stage they, like
     * every other code, remove this from AccountBinder, go back and show the mapped error text.
     */
    public void handleError(int code, String message) {
        switch (code) {
            case 5051:
                errorMessage = message;
                dispatchState(-1);
                break;
            case 5054:
                break;
            case 5211:
                dispatchState(-1);
                break;
            case 6000:
            case 6005:
                if (currentStep >= 3) {
                    dispatchState(-2);
                    break;
                }
                AccountBinder.getInstance().removeListener(this);
                navigator.goBack();
                ConfirmDialog.show(ErrorMessages.getErrorMessage(code), 2, 1, -1);
                ConfirmDialog.getInstance().setListener(this);
                break;
            case 7400:
            case 7401:
            case 7402:
            case 7403:
            case 7404:
            case 7405:
            case 7410:
            case 7411:
            case 7412:
            case 7500:
            case 7501:
            case 7502:
                AccountBinder.getInstance().removeListener(this);
                navigator.goBack();
                ConfirmDialog.show(ErrorMessages.getErrorMessage(code), 2, 1, -1);
                ConfirmDialog.getInstance().setListener(this);
                break;
            default:
                AccountBinder.getInstance().removeListener(this);
                navigator.goBack();
                ConfirmDialog.show(ErrorMessages.getErrorMessage(code), 2, 1, -1);
                ConfirmDialog.getInstance().setListener(this);
                break;
        }
    }

    /**
     * 2048, 2560 and 3072 end a bind and call open with save off, auto on and secure off; 3072
     * first takes token and domain from the string array. 5053 carries token and an optional
     * userKey, with account as the fallback; a null payload counts as failure. 5210 advances the
     * flow unless finish has run. 10001 re-enters the flow, passing the pending step number as the
     * event value.
     */
    public void handleNotify(int action, Object param) {
        switch (action) {
            case 2048:
            case 2560:
                AccountBinder.getInstance().removeListener(this);
                open(userKey, domain, false, true, false);
                break;
            case 3072:
                AccountBinder.getInstance().removeListener(this);
                if (param != null) {
                    String[] params = (String[]) param;
                    token = params[0];
                    domain = params[1];
                }
                open(userKey, domain, false, true, false);
                break;
            case 5053:
                if (param == null) {
                    dispatchState(-1);
                    break;
                }
                String[] params = (String[]) param;
                token = params[0];
                if (params[1] != null && params[1].length() > 0) {
                    userKey = params[1];
                } else {
                    userKey = account;
                }
                dispatchState(1);
                break;
            case 5210:
                if (isFinished()) {
                    break;
                }
                dispatchState(1);
                // In the retry flow, also shows message 464 with "%x" replaced by the name of the
                // current gateway type.
                if (result == 1002) {
                    navigator.getMenuBar().showText(TextUtils.replaceAll(SettingsStore.getString(
                            464), "%x", GatewayDetector.getInstance().nameForType(GatewayDetector.getInstance().getCurrentType())));
                }
                break;
            case 10001:
                dispatchState(nextStep);
                break;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Enables the traffic limiter, stops the animation and timer, clears the navigation stack and
     * shows the main menu. A flagged account gets a welcome mail and has bit 0x10 cleared in its
     * stored flags. Otherwise, in state 1002, a mail sync starts. It then passes the count for
     * folder 1 to the canvas, resets the verify fields and saves. Mode 1005 finally pushes an
     * options screen over the menu.
     */
    private void completeLogin() {
        TrafficLimiter.getInstance().enable();
        getIconBar().stop();
        TaskScheduler.getInstance().cancel(this);
        MainMenuScreen mainMenu = new MainMenuScreen(navigator);
        while (navigator.popPrevious() != null) {
        }
        navigator.showScreen(mainMenu, false);
        TitleBar.getInstance().updateIcon(SettingsStore.remind);
        if (SettingsStore.activeStore.isFlagged()) {
            MailService.getInstance().createWelcomeMail(mode);
            IntMap properties = new IntMap();
            properties.putShort(4, (short) (SettingsStore.activeStore.flags & ~0x10));
            MailService.getInstance().updateContactFields(SettingsStore.activeStore, properties);
        } else if (MailService.getInstance().getState() == 1002) {
            MailService.getInstance().syncMail(true, null, true, null);
        }
        int count = MailService.getInstance().countByFolder((byte) 1, -1L);
        BaseGameCanvas.getInstance().onKeyHold(count);
        BaseGameCanvas.getInstance().onHide(count);
        SettingsStore.fetchVerifyCodeLast = false;
        SettingsStore.phoneNumberLast = "";
        if (MailService.getInstance().getState() == 1002) {
            MainMenuHandler.getInstance().checkUpdateInterval();
        }
        SettingsStore.save();
        if (mode == 1005) {
            OptionsScreen optionsScreen = new OptionsScreen(1003, navigator, token, domain);
            navigator.show(optionsScreen);
        }
    }

    /**
     * Advances cyclically through the three hints: 0, 1, 2, then back to 0.
     */
    public void onFinish() {
        hintIndex++;
        hintIndex %= hints.length;
        setBottomText(hints[hintIndex]);
    }

    /**
     * Schedules a repeating task for this object with a 3000 ms delay and a 3000 ms period, and
     * starts the icon animation; finish and completeLogin cancel that task.
     */
    public void onShow() {
        BaseGameCanvas.getInstance().onVisibilityChanged(false);
        NavigationController.unbindMenuKey(28002);
        NavigationController.unbindMenuKey(28001);
        TaskScheduler.getInstance().scheduleRepeating(this, 3000, 3000);
        getIconBar().start();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public String getTitle() {
        return SettingsStore.getString(490);
    }

    public MenuCommand getBackCommand() {
        return MainMenuHandler.getInstance().createItem(2007, 0, this);
    }

    public MenuCommand getMenu() {
        return null;
    }
}

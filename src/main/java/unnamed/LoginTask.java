/*
 * Logs one account in and retries, reacting to the events of the task it enqueues. The first
 * onFinish call enqueues the account with MailService and keeps the task in connection. An error
 * 6000 or 6005 on the first attempt restarts the owner's pending task every 60000 ms and switches
 * onFinish to counting retries. Other errors, or a notify 5053 naming a different account, end the
 * login and show the login screen with a dialog; a matching profile starts mail sync instead.
 */
package unnamed;

import com.netease.rpmms.ErrorMessages;
import com.netease.rpmms.SettingsStore;

/**
 * 
 * login task
 * 
 */
class LoginTask implements EventSink, TaskListener {
    private NavigationController screen;
    private String account, password;
    private int retryCount;
    /**
     * Task returned by enqueueAccount; it is set to null each time it is finished, and a null
     * value lets onFinish enqueue again.
     */
    public Task connection;
    /**
     * True until the first 6000 or 6005 error; while true, onFinish enqueues directly without
     * counting retries.
     */
    private boolean firstAttempt;
    private final MailService owner;

    /**
     * @param ms the owning MailService
     * @param canvas the navigation controller
     */
    public LoginTask(MailService ms, NavigationController canvas, String user, String pass) {
        owner = ms;
        retryCount = 0;
        firstAttempt = true;
        screen = canvas;
        account = user;
        password = pass;
    }

    public void onFinish() {
        if (firstAttempt) {
            connection = MailService.getInstance().enqueueAccount(this, account, password);
            return;
        }

        // retryCount is never reset, so each case below is reached at most once.
        retryCount++;

        switch (retryCount) {
            // The sixth call gives up, showing message 579 only when a callback is set; calls
            // after the sixth reach the empty default.
            case 6:
                cancelPending();

                if (MailService.isCallbackSet()) {
                    ConfirmDialog.show(SettingsStore.getString(579), 2, 1, -1);
                    ConfirmDialog.getInstance().setListener(MainMenuHandler.getInstance());
                }

                break;
            // Calls 1, 3 and 5 retry, and only when no task is still open, so two tasks are never
            // enqueued for one account here.
            case 1:
            case 3:
            case 5:
                if (connection == null) {
                    connection = MailService.getInstance().enqueueAccount(this, account, password);
                }
                break;
            default:
        }
    }

    public void handleError(int errno, String msg) {
        switch (errno) {
            case 6000:
            case 6005:

                // Both codes count as retryable: the open task is closed so a later onFinish may
                // enqueue a fresh one.
                if (connection != null) {
                    connection.finish();
                    connection = null;
                }

                if (firstAttempt) {
                    // Cancelling first keeps the pending task from running on two schedules; it
                    // then repeats with no delay every 60000 ms, and clearing firstAttempt makes
                    // this happen once.
                    TaskScheduler.getInstance().cancel(MailService.getPendingTask(owner));
                    TaskScheduler.getInstance().scheduleRepeating(MailService.getPendingTask(owner), 0, 60000);
                    firstAttempt = false;
                }

                return;
            default:
        }

        // The pending task is stopped and settings saved before the login screen is built from
        // SettingsStore.preserving.
        cancelPending();
        MailService.getInstance().setState(1001);
        MessageManager.getInstance().onResume();
        TitleBar.getInstance().refreshItems();

        SettingsStore.saveAndClose();

        // Navigate to login screen
        RegLoginCanvas loginlc = RegLoginCanvas.forLogin(screen, SettingsStore.preserving);
        screen.showScreen(loginlc, false);

        ConfirmDialog.show(ErrorMessages.getErrorMessage(errno), 2, 1, -1);
        ConfirmDialog.getInstance().setListener(MainMenuHandler.getInstance());
    }

    public void handleNotify(int type, Object param) {
        switch (type) {
            case 5053:

                if (param != null) {
                    String[] profile = (String[]) param;
                    if (profile[0].equals(SettingsStore.activeStore.accountName)) {

                        if (profile[1] != null
                                && profile[1].length() > 0
                                && !profile[1].equals(SettingsStore.activeStore.mailId)) {// "profile==currentStore" but "profile.token != currentStore.token"
                            SettingsStore.activeStore.mailId = profile[1];
                        }
                        MailService.getInstance().syncMail(true, null, true, null);
                        if (GatewayDetector.getInstance().isDirect()) {
                            MailService.getInstance().enqueueFolderSync((EventSink) null);
                        }
                        MainMenuHandler.getInstance().checkUpdateInterval();

                    } else {// Returned profile is not current account
                        // Sets bit 0x400 in the stored flags and writes it under key 4; a false
                        // result adds message 580.
                        short refreshAddr = (short) (SettingsStore.activeStore.flags | 0x400);
                        IntMap mapping = new IntMap();
                        mapping.putShort(4, refreshAddr);
                        boolean isinit = MailService.getInstance().updateContactFields(SettingsStore.activeStore, mapping);

                        if (!isinit) {
                            ConfirmDialog.show(SettingsStore.getString(580), 2, 1, -1);
                            ConfirmDialog.getInstance().setListener(MainMenuHandler.getInstance());
                        }

                        MailService.getInstance().setState(1001);
                        MessageManager.getInstance().onResume();
                        // Unlike the error path, this branch also shuts the task runner down and
                        // empties the owner's queue.
                        TaskRunner.getInstance().shutdown();
                        owner.getQueue().clear();
                        TitleBar.getInstance().refreshItems();
                        SettingsStore.saveAndClose();

                        // Navigate
                        RegLoginCanvas loginlc2 = RegLoginCanvas.forLogin(screen, SettingsStore.preserving);
                        screen.showScreen(loginlc2, false);

                        // An open dialog, such as the one for message 580, gets new text instead
                        // of a second dialog.
                        if (ConfirmDialog.getInstance().isActive()) {
                            ConfirmDialog.getInstance().setText(SettingsStore.getString(563));
                        } else {
                            ConfirmDialog.show(SettingsStore.getString(563), 2, 1, -1);
                            ConfirmDialog.getInstance().setListener(MainMenuHandler.getInstance());
                        }
                    }
                    // Update menu title
                    screen.getMenuBar().showText(TextUtils.replaceAll(SettingsStore.getString(464), "%x", GatewayDetector.getInstance().nameForType(GatewayDetector.getInstance().getCurrentType())));
                    // A non-null profile leaves through this break, so the connection is kept;
                    // only a null param reaches the teardown below.
                    break;
                }
                if (connection != null) {
                    connection.finish();
                    connection = null;
                }
                return;
            default:
        }
    }

    /**
     * 
     * cancel the pending task and drop the connection
     * 
     */
    public void cancelPending() {
        // With no pending task this does nothing, and the connection is left open.
        if (MailService.getPendingTask(owner) != null) {
            TaskScheduler.getInstance().cancel(MailService.getPendingTask(owner));
            MailService.setPendingTask(owner, null);

            if (connection != null) {
                connection.finish();
                connection = null;
            }
        }
    }
}

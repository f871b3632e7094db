package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.netease.rpmms.ErrorMessages;
import com.netease.rpmms.SettingsStore;

import standin.MailServer;

/**
 * Log in, automatic login, register by phone, online/offline/log out and change password, each through the
 * program's screens (RegLoginCanvas → LoginFlow → EmailTask/AccountBinder) against the stand-in, with the program's
 * own frame loop running. Accounts login-test@ and passwd-test@ (stubs/data/accounts.txt) are used only here.
 */
public class LoginJobsTest {

    /** The program running as on the device (its frame thread) and the navigation its launch screen built. */
    private static NavigationController navigator() throws Exception {
        TestHost.server();
        TestHost.midlet();
        BaseGameCanvas canvas = BaseGameCanvas.getInstance();
        TestHost.logOut();
        if (!(canvas.getBaseScreen() instanceof NavigationController)) {
            return TestHost.launch();
        }
        return (NavigationController) canvas.getBaseScreen();
    }

    /** The login screen's fields filled in and its login soft key (2201) pressed. */
    private static RegLoginCanvas login(NavigationController nav, String account, String password) {
        RegLoginCanvas login = RegLoginCanvas.forLogin(nav, false);
        nav.show(login);
        login.accountInput.setText(account);
        login.passwordInput.setText(password);
        login.onEvent(2201, null);
        return login;
    }

    private static MainMenuScreen loggedIn(NavigationController nav, String account, String password) throws Exception {
        login(nav, account, password);
        assertTrue("no main menu", TestHost.await(() -> nav.getCurrent() instanceof MainMenuScreen));
        assertTrue(TestHost.await(() -> MailService.getInstance().getState() == 1002
                && PushWorker.getInstance().isRunning())); // the push login after it is done
        return (MainMenuScreen) nav.getCurrent();
    }

    @Test
    public void mailAddressLoginReachesTheMainMenu() throws Exception {
        NavigationController nav = navigator();
        loggedIn(nav, "login-test@163.com", "login1");
        assertEquals("login-test@163.com", SettingsStore.activeStore.fullName);
        assertEquals("13700000001", SettingsStore.activeStore.mailId);
    }

    @Test
    public void emptyAccountShowsItsPromptAndARefusedLoginItsErrorText() throws Exception {
        NavigationController nav = navigator();
        RegLoginCanvas empty = login(nav, "", "login1");
        assertEquals(SettingsStore.getString(0x1fa), ConfirmDialog.getInstance().text);
        assertTrue(nav.getCurrent() == empty);
        ConfirmDialog.getInstance().dismiss();
        login(nav, "login-test@163.com", "wrong1");
        assertTrue(TestHost.await(() -> ErrorMessages.getErrorMessage(1002).equals(ConfirmDialog.getInstance().text)
                && nav.getCurrent() instanceof RegLoginCanvas));
    }

    @Test
    public void savedAccountLogsInAgainAtTheNextStart() throws Exception {
        SettingsStore.firstRun = false; // the terms were accepted
        loggedIn(navigator(), "login-test@163.com", "login1");
        MailService.getInstance().stopService(); // as the exit leaves it
        MailService.getInstance().setState(1001);
        NavigationController next = TestHost.launch();
        assertTrue("" + next.getCurrent(), TestHost.await(() -> next.getCurrent() instanceof MainMenuScreen));
        assertTrue("no background login", TestHost.await(() -> MailService.getInstance().getState() == 1002));
    }

    /** The phone-number screen's code button (206): the code the stand-in "sent" by SMS. */
    private static RegLoginCanvas codeSent(NavigationController nav, String phone) throws Exception {
        RegLoginCanvas bind = RegLoginCanvas.forMobileBind(nav);
        nav.show(bind);
        bind.accountInput.setText(phone);
        SettingsStore.fetchVerifyCodeLast = false;
        bind.onEvent(206, null); // get the code: AccountBinder's <phone/> iq, countdown
        java.lang.reflect.Field sent = MailServer.class.getDeclaredField("smsCodes");
        sent.setAccessible(true);
        Map codes = (Map) sent.get(TestHost.server());
        assertTrue("no SMS code", TestHost.await(() -> SettingsStore.fetchVerifyCodeLast)); // the client has the reply
        bind.codeInput.setText((String) codes.get(phone));
        return bind;
    }

    @Test
    public void phoneBoundWithItsSmsCodeLogsInAndShowsTheNewAccount() throws Exception {
        NavigationController nav = navigator();
        SettingsStore.openMode = 2; // "log in with the phone number" on OptionsScreen 1004
        codeSent(nav, "13700000003").onEvent(2207, null); // next: autobindreg, then the login as 13700000003
        assertTrue(TestHost.await(() -> nav.getCurrent() instanceof OptionsScreen));
        assertEquals("13700000003", SettingsStore.activeStore.mailId);
        assertEquals("13700000003@163.com", SettingsStore.activeStore.folderPath); // the second sender address
    }

    @Test
    public void bindingAMailboxWithAWrongPasswordIsRefusedAndItsPasswordKept() throws Exception {
        NavigationController nav = navigator();
        SettingsStore.openMode = 1; // "bind an existing mailbox"
        codeSent(nav, "13700000005").onEvent(2207, null);
        RegLoginCanvas bind = (RegLoginCanvas) nav.getCurrent();
        bind.emailInput.setText("friend@163.com");
        bind.passwordInput.setText("wrong9");
        bind.confirmPasswordInput.setText("wrong9");
        bind.onEvent(2202, null); // LoginFlow.beginUpdate: <bindreg>
        assertTrue(TestHost.await(() -> SettingsStore.getString(263).equals(ConfirmDialog.getInstance().text)));
        String saved = new String(java.nio.file.Files.readAllBytes(new java.io.File(TestHost.DATA, "accounts.txt").toPath()), "UTF-8");
        assertTrue(saved.contains("friend@163.com\tabc123\t13900000000"));
    }

    @Test
    public void goOfflineOnlineAndLogOut() throws Exception {
        NavigationController nav = navigator();
        MainMenuScreen menu = loggedIn(nav, "login-test@163.com", "login1");
        menu.onEvent(2062, null);
        assertEquals(1004, MailService.getInstance().getState());
        menu.onEvent(2061, null);
        assertTrue("not online again", TestHost.await(() -> MailService.getInstance().getState() == 1002));
        menu.onEvent(2059, null); // asks S(534)
        assertEquals(SettingsStore.getString(534), ConfirmDialog.getInstance().text);
        menu.onEvent(9101, null); // its confirm button
        assertTrue(TestHost.await(() -> nav.getCurrent() instanceof RegLoginCanvas));
        assertEquals(1001, MailService.getInstance().getState());
    }

    @Test
    public void changedPasswordReachesTheServer() throws Exception {
        NavigationController nav = navigator();
        loggedIn(nav, "passwd-test@163.com", "passwd1");
        RegLoginCanvas form = RegLoginCanvas.forSetPassword(nav);
        nav.show(form);
        form.oldPasswordInput.setText("passwd1");
        form.newPasswordInput.setText("passwd2");
        form.confirmPasswordInput.setText("passwd2");
        form.onEvent(2209, null);
        assertTrue(TestHost.await(() -> ErrorMessages.getErrorMessage(5302).equals(ConfirmDialog.getInstance().text)));
        String saved = new String(java.nio.file.Files.readAllBytes(new java.io.File(TestHost.DATA, "accounts.txt").toPath()), "UTF-8");
        assertTrue(saved.contains("passwd-test@163.com\tpasswd2"));
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

import com.netease.rpmms.SettingsStore;

/**
 * Main menu, tools list, preferences, other mail accounts, help/feedback and the update check, each through the
 * program's screens with its frame loop running, logged in as menu-test@ (stubs/data/accounts.txt, used only here).
 */
public class MenuJobsTest {

    /** The running program logged in as menu-test@, on its main menu. */
    private static MainMenuScreen mainMenu() throws Exception {
        TestHost.server();
        TestHost.midlet();
        BaseGameCanvas canvas = BaseGameCanvas.getInstance();
        if (!(canvas.getBaseScreen() instanceof NavigationController)) {
            TestHost.launch();
        }
        NavigationController nav = (NavigationController) canvas.getBaseScreen();
        if (nav.getCurrent() instanceof MainMenuScreen && SettingsStore.activeStore != null && "menu-test@163.com".equals(SettingsStore.activeStore.fullName)
                && MailService.getInstance().getState() == 1002) {
            return (MainMenuScreen) nav.getCurrent();
        }
        TestHost.logOut(); // the last login lost its connection (1003, e.g. after the traffic limit)
        RegLoginCanvas login = RegLoginCanvas.forLogin(nav, false);
        nav.show(login);
        login.accountInput.setText("menu-test@163.com");
        login.passwordInput.setText("menu1");
        login.onEvent(2201, null);
        assertTrue("no main menu", TestHost.await(() -> nav.getCurrent() instanceof MainMenuScreen
                && MailService.getInstance().getState() == 1002));
        ConfirmDialog.getInstance().dismiss();
        return (MainMenuScreen) nav.getCurrent();
    }

    private static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ItemList items(AppListScreen list) {
        return (ItemList) field(list, "list");
    }

    private static NavigationController nav(MainMenuScreen menu) {
        return menu.controller;
    }

    @Test
    public void mainMenuCountsUnreadMailAndItsKeysAndOptionsOpenTheirScreens() throws Exception {
        MainMenuScreen menu = mainMenu();
        NavigationController nav = nav(menu);
        int unread = MailService.getInstance().countByFolder((byte) 1, -1L);
        assertTrue(unread > 0); // at least the welcome mail
        menu.onShow();
        assertEquals(SettingsStore.getString(448) + "(" + unread + ")", menu.firstItem.text);
        int[] actions = { 31003, 31004, 28001 }; // tools, preferences, compose
        Class[] screens = { ToolsScreen.class, SettingsScreen.class, ComposeScreen.class };
        BaseGameCanvas canvas = BaseGameCanvas.getInstance();
        try {
            KeyConfigScreen keys = new KeyConfigScreen(nav); // the tools list's fast-key screen
            nav.show(keys);
            int[] rows = { 27, 28, 0 }; // its rows for 31003, 31004, 28001
            for (int i = 0; i < rows.length; i++) {
                ((TextInputField) keys.keyItems.elementAt(rows[i])).setText("7");
            }
            keys.onEvent(2004, null); // the same key twice among the menu keys is refused
            assertEquals(TextUtils.replaceAll(SettingsStore.getString(581), "%x", "7"), ConfirmDialog.getInstance().text);
            ConfirmDialog.getInstance().dismiss();
            for (int i = 0; i < rows.length; i++) {
                ((TextInputField) keys.keyItems.elementAt(rows[i])).setText("" + (7 + i));
            }
            keys.onEvent(2004, null);
            assertTrue(nav.getCurrent() == menu);
            for (int i = 0; i < actions.length; i++) {
                canvas.keyPressed('7' + i);
                canvas.keyReleased('7' + i);
                Class screen = screens[i];
                assertTrue(screen.getSimpleName(), TestHost.await(() -> screen.isInstance(nav.getCurrent())));
                nav.goBack();
                assertTrue(TestHost.await(() -> nav.getCurrent() == menu));
            }
            TitleBar.getInstance().refreshItems(); // no new mail since
            MainMenuHandler.getInstance().onEvent(28002, null); // the newest-mail key has nothing to open
            assertTrue(nav.getCurrent() == menu);
        } finally {
            SettingsStore.fastKeyMap.clear();
            NavigationController.clearKeyBindings();
        }
        TreeItem options = (TreeItem) menu.getMenu();
        menu.onEvent(9005, options); // the options menu opens: its entries follow the online state
        TreeItem help = (TreeItem) options.findChildById(2101);
        assertNotNull(help.findChildById(2702));
        assertTrue(help.findChildById(2702).isEnabled());
        assertEquals(2062, options.getChild(0).itemId); // online: "go offline"
    }

    @Test
    public void trafficLimitIsSavedAndNetworkUseStopsPastIt() throws Exception {
        MainMenuScreen menu = mainMenu();
        NavigationController nav = nav(menu);
        CacheSizeForm form = new CacheSizeForm(nav);
        nav.show(form);
        form.sizeInput.setText("1");
        form.onEvent(2004, null);
        assertTrue(nav.getCurrent() == menu);
        SettingsStore.save();
        SettingsStore.maxFlow = 0;
        SettingsStore.load();
        assertEquals(1024 * 1024, SettingsStore.maxFlow);
        TrafficLimiter limiter = TrafficLimiter.getInstance();
        try {
            limiter.setUsed(limiter.getLimit() + 1);
            final int[] error = { 0 };
            MailService.getInstance().enqueueFetchAll(new EventSink() {
                public void handleError(int code, String detail) { error[0] = code; }
                public void handleNotify(int code, Object data) { error[0] = -1; }
            });
            assertTrue(TestHost.await(() -> limiter.dialog.isActive()));
            assertEquals(SettingsStore.getString(543), limiter.dialog.text);
            assertTrue(TestHost.await(() -> error[0] != 0));
            assertTrue("refused request answered", error[0] > 0);
        } finally {
            limiter.dialog.dismiss();
            limiter.setUsed(0);
            limiter.setLimit(10 * 1024 * 1024);
            SettingsStore.save();
        }
    }

    @Test
    public void quietTimeRefusesAnHourOutOfRangeAndSavesAValidOne() throws Exception {
        MainMenuScreen menu = mainMenu();
        NavigationController nav = nav(menu);
        QuietTimeScreen quiet = new QuietTimeScreen(nav);
        nav.show(quiet);
        int before = SettingsStore.reminderTimerStart;
        quiet.startHour.setText("25");
        quiet.onEvent(2004, null);
        assertEquals(SettingsStore.getString(494), ConfirmDialog.getInstance().text);
        assertEquals(before, SettingsStore.reminderTimerStart);
        ConfirmDialog.getInstance().dismiss();
        quiet.startHour.setText("07");
        quiet.startMinute.setText("30");
        quiet.endHour.setText("22");
        quiet.onEvent(2004, null);
        assertTrue(nav.getCurrent() == menu);
        SettingsStore.reminderTimerStart = 0;
        SettingsStore.reminderTimerEnd = 0;
        SettingsStore.load();
        assertEquals(7 << 16 | 30, SettingsStore.reminderTimerStart);
        assertEquals(22 << 16, SettingsStore.reminderTimerEnd);
    }

    @Test
    public void preferencesAreSavedToRmsAndToTheAccount() throws Exception {
        MainMenuScreen menu = mainMenu();
        NavigationController nav = nav(menu);
        SettingsScreen prefs = new SettingsScreen(nav, 0);
        nav.show(prefs);
        int updateMode = SettingsStore.updateMode;
        try {
            prefs.volumeChoice.setItems((Vector) prefs.volumeChoice.items.clone(), 4); // update check: never
            prefs.languageChoice.setItems((Vector) prefs.languageChoice.items.clone(), 1); // alert: vibrate
            prefs.fontChoice.setItems((Vector) prefs.fontChoice.items.clone(), 1); // 25 mails per fetch
            prefs.modeChoice.setItems((Vector) prefs.modeChoice.items.clone(), 1); // body format: plain text
            prefs.sizeChoice.setItems((Vector) prefs.sizeChoice.items.clone(), 1); // pictures: on request (field 16 too)
            prefs.onEvent(2019, null);
            assertTrue(nav.getCurrent() == menu);
            SettingsStore.updateMode = 1;
            SettingsStore.remind = 1;
            SettingsStore.load();
            assertEquals(0, SettingsStore.updateMode);
            assertEquals(2, SettingsStore.remind);
            MailItem saved = MailService.getInstance().getContactById(SettingsStore.activeStore.getKey());
            assertEquals(25, saved.pageSize);
            assertTrue("both field-16 choices kept", !saved.isCached() && !saved.isOffline());
        } finally {
            SettingsStore.updateMode = updateMode;
            SettingsStore.save();
        }
    }

    @Test
    public void otherMailAccountIsAddedDisabledAndDeletedOnTheServer() throws Exception {
        MainMenuScreen menu = mainMenu();
        NavigationController nav = nav(menu);
        File pop = new File(TestHost.DATA, "pop/menu-test@163.com.txt");
        AppListScreen list = new AppListScreen(nav);
        nav.show(list);
        int before = items(list).getItemCount();
        list.onEvent(2152, null);
        AccountEditPage page = (AccountEditPage) nav.getCurrent();
        String[] values = { "work", "Menu", "menu-pop@example.com", "secret", "pop.example.com", "110" };
        for (int i = 0; i < values.length; i++) {
            ((TextInputField) page.fields.elementAt(i)).setText(values[i]);
        }
        page.onEvent(2019, null);
        assertTrue(TestHost.await(() -> nav.getCurrent() == list && items(list).getItemCount() == before + 1));
        assertTrue(new String(Files.readAllBytes(pop.toPath()), "UTF-8").contains("menu-pop@example.com\tsecret\tpop.example.com\t110"));

        items(list).setSelectedIndex(before);
        list.onEvent(2153, null); // edit
        AccountEditPage edit = (AccountEditPage) nav.getCurrent();
        ((TextInputField) edit.fields.elementAt(5)).setText("");
        edit.onEvent(2005, null); // back with the port cleared: asks S(600) whether to save
        assertEquals(SettingsStore.getString(600), ConfirmDialog.getInstance().text);
        ((TextInputField) edit.fields.elementAt(5)).setText("110");
        ((TextInputField) edit.fields.elementAt(0)).setText("office");
        edit.onEvent(9102, null); // yes: saved, and back to the list only
        assertTrue(TestHost.await(() -> nav.getCurrent() == list));
        items(list).setSelectedIndex(before);
        list.onEvent(2154, null); // disable: asks S(197)
        assertEquals(SettingsStore.getString(197), ConfirmDialog.getInstance().text);
        list.onEvent(9101, null);
        assertTrue(TestHost.await(() -> field(list, "pendingTask") == null));
        assertFalse(new String(Files.readAllBytes(pop.toPath()), "UTF-8").contains("menu-pop@example.com"));
        list.onEvent(2156, null); // delete: asks S(202)
        assertEquals(SettingsStore.getString(202), ConfirmDialog.getInstance().text);
        list.onEvent(9101, null);
        assertTrue(TestHost.await(() -> field(list, "pendingTask") == null && items(list).getItemCount() == before));
        nav.goBack();
    }

    @Test
    public void feedbackMailIsAddressedToSupportAndSentThroughTheServer() throws Exception {
        MainMenuScreen menu = mainMenu();
        NavigationController nav = nav(menu);
        MainMenuHandler.withNavigator(nav).onEvent(2058, null);
        ComposeScreen compose = (ComposeScreen) nav.getCurrent();
        compose.onEvent(2301, null);
        File sent = new File(TestHost.DATA, "sent/menu-test@163.com");
        assertTrue(TestHost.await(() -> sent.list() != null && sent.list().length > 0));
        String mail = new String(Files.readAllBytes(sent.listFiles()[0].toPath()), "UTF-8");
        assertTrue(mail.contains("To: " + SettingsStore.contactEmail));
        assertTrue(mail.contains(SettingsStore.getString(461)));
        assertTrue(mail.contains("1.4.0 Build 20110221"));
        ConfirmDialog.getInstance().dismiss();
        nav.goBack();
    }

    @Test
    public void updateCheckOffersOnlyANewerVersion() throws Exception {
        TestHost.server();
        TestHost.midlet();
        File soft = new File(TestHost.DATA, "update/soft.xml");
        String same = new String(Files.readAllBytes(soft.toPath()), "UTF-8");
        final int[] answer = { 0 };
        EventSink sink = new EventSink() {
            public void handleError(int code, String detail) { answer[0] = code; }
            public void handleNotify(int code, Object data) { answer[0] = code; }
        };
        try {
            UpdateChecker.getInstance().checkUpdate(sink);
            assertTrue(TestHost.await(() -> answer[0] != 0));
            assertEquals(2102, answer[0]); // the same version: no update
            Files.write(soft.toPath(), same.replace("1.4.0 Build", "1.4.1 Build").getBytes("UTF-8"));
            answer[0] = 0;
            UpdateChecker.getInstance().checkUpdate(sink);
            assertTrue(TestHost.await(() -> answer[0] != 0));
            assertEquals(2101, answer[0]);
            Files.write(soft.toPath(), same.replace("1.4.0 Build", "1.4.0.1 Build").getBytes("UTF-8"));
            answer[0] = 0;
            UpdateChecker.getInstance().checkUpdate(sink);
            assertTrue(TestHost.await(() -> answer[0] != 0));
            assertEquals(2101, answer[0]); // one part more than ours is newer too
            SettingsStore.updateMode = 1; // after a login, without a listener: the user is asked
            MainMenuHandler.getInstance().checkUpdateInterval();
            assertTrue(TestHost.await(() -> UpdateChecker.getInstance().dialog.isActive()));
            assertEquals(SettingsStore.getString(376), UpdateChecker.getInstance().dialog.text);
        } finally {
            UpdateChecker.getInstance().dialog.dismiss();
            Files.write(soft.toPath(), same.getBytes("UTF-8"));
        }
    }
}

package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.netease.rpmms.SettingsStore;

/** The program's start: the launch screen leads to the terms on a first run and to the login once accepted. */
public class StartTest {

    @Test
    public void firstRunShowsTheTermsAndTheNextRunTheLogin() throws Exception {
        NavigationController first = TestHost.launch(); // a fresh JVM: nothing saved yet
        assertTrue(TestHost.await(() -> first.getCurrent() instanceof ClauseScreen));

        BaseGameCanvas canvas = BaseGameCanvas.getInstance();
        canvas.keyPressed(-6); // left soft key: accept, the box is ticked
        canvas.keyReleased(-6);
        assertTrue(TestHost.await(() -> first.getCurrent() instanceof RegLoginCanvas));
        RecordStore saved = RecordStore.openRecordStore("rms:///rpmms.xml", false);
        assertNotNull(saved.getRecord(1));
        saved.closeRecordStore();

        SettingsStore.firstRun = true; // its value at a start: only the saved settings may turn it off
        NavigationController second = TestHost.launch();
        assertTrue(TestHost.await(() -> second.getCurrent() instanceof RegLoginCanvas));

        MailItem me = TestHost.loggedIn("13700000021", "13700000021@163.com", "start1", "13700000021");
        SettingsStore.userName = me.accountName; // automatic login, with the mail folder on a card that is gone
        SettingsStore.userPath = "file:///e/gone/";
        SettingsStore.save();
        NavigationController third = TestHost.launch();
        assertTrue(TestHost.await(() -> third.getCurrent() instanceof RegLoginCanvas));
        Thread.sleep(500);
        assertTrue(BaseGameCanvas.getInstance().getBaseScreen() == third); // the login shown once, not at every tick
    }
}

package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

import com.netease.rpmms.RPMMSMIDlet;
import com.netease.rpmms.SettingsStore;

/** The program's start: the launch screen leads to the terms on a first run and to the login once accepted. */
public class StartTest {

    @Test
    public void firstRunShowsTheTermsAndTheNextRunTheLogin() throws Exception {
        RPMMSMIDlet midlet = TestHost.midlet();
        try {
            RecordStore.deleteRecordStore("rms:///rpmms.xml");
        } catch (RecordStoreNotFoundException e) {
            // never saved in this JVM
        }
        SettingsStore.firstRun = true; // its value in a fresh JVM; only the saved settings may turn it off
        NavigationController first = launch(midlet, null);
        assertTrue(TestHost.await(() -> first.getCurrent() instanceof ClauseScreen));

        BaseGameCanvas canvas = BaseGameCanvas.getInstance();
        canvas.keyPressed(-6); // left soft key: accept, the box is ticked
        canvas.keyReleased(-6);
        assertTrue(TestHost.await(() -> first.getCurrent() instanceof RegLoginCanvas));
        RecordStore saved = RecordStore.openRecordStore("rms:///rpmms.xml", false);
        assertNotNull(saved.getRecord(1));
        saved.closeRecordStore();

        SettingsStore.firstRun = true;
        NavigationController second = launch(midlet, first);
        assertTrue(TestHost.await(() -> second.getCurrent() instanceof RegLoginCanvas));
    }

    /** startApp as the device does; when the frame thread already runs, a new launch screen as its run() makes. */
    private static NavigationController launch(RPMMSMIDlet midlet, Object previous) throws Exception {
        java.lang.reflect.Field thread = RPMMSMIDlet.class.getDeclaredField("thread");
        thread.setAccessible(true);
        BaseGameCanvas canvas = BaseGameCanvas.getInstance();
        Object before = previous != null ? previous : canvas.getBaseScreen();
        if (thread.get(midlet) == null) {
            java.lang.reflect.Method start = RPMMSMIDlet.class.getDeclaredMethod("startApp");
            start.setAccessible(true);
            start.invoke(midlet);
        } else {
            Widget screen = new LaunchScreen(midlet);
            screen.setBounds(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
            canvas.setBaseScreen(screen);
        }
        assertTrue(TestHost.await(() -> canvas.getBaseScreen() instanceof NavigationController
                && canvas.getBaseScreen() != before));
        return (NavigationController) canvas.getBaseScreen();
    }
}

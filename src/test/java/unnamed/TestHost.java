package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.EmulatorContext;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.netease.rpmms.RPMMSMIDlet;
import com.netease.rpmms.SettingsStore;

import standin.MailServer;

/**
 * Test wiring: MicroEmulator's headless device (RMS in memory, file roots in target/test-files), the MIDlet
 * instance the program's classes reach through RPMMSMIDlet.getInstance(), and the stand-in servers on
 * 127.0.0.9:8081 (src/test/resources/hosts maps the code's host names there) over a fresh copy of stubs/data.
 */
public final class TestHost {
    public static final File FILES = new File("target/test-files");
    public static final File DATA = new File("target/test-data");
    private static boolean device;
    private static MailServer server;
    private static RPMMSMIDlet midlet;

    private TestHost() {
    }

    /** The emulated device; once per test JVM. */
    public static synchronized void device() {
        if (device) {
            return;
        }
        EmulatorContext ctx = new EmulatorContext() {
            DisplayComponent dc = new NoUiDisplayComponent();
            InputMethod im = new J2SEInputMethod();
            DeviceDisplay dd = new J2SEDeviceDisplay(this);
            FontManager fm = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return TestHost.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(ctx);
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        new File(FILES, "c").mkdirs();
        new File(FILES, "e").mkdirs();
        Map fs = new HashMap();
        fs.put("fsRoot", FILES.getAbsolutePath() + "/");
        emulator.registerImplementation("org.microemu.cldc.file.FileSystem", fs, true);
        strings();
        device = true;
    }

    /**
     * StringTable reads /string.dat through "".getClass(), which only MicroEmulator's MIDlet class loader points at
     * the MIDlet's resources; here the table is filled from the same file the build generated.
     */
    private static void strings() {
        try (java.io.DataInputStream in = new java.io.DataInputStream(TestHost.class.getResourceAsStream("/string.dat"))) {
            StringTable table = StringTable.create("/string.dat");
            table.strings = new String[in.readInt()];
            for (int i = 0; i < table.strings.length; i++) {
                table.strings[i] = in.readUTF();
            }
            java.lang.reflect.Field f = SettingsStore.class.getDeclaredField("stringTable");
            f.setAccessible(true);
            f.set(null, table);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The program's MIDlet object (its constructor wires BaseGameCanvas), without starting it. */
    public static synchronized RPMMSMIDlet midlet() {
        device();
        if (midlet == null) {
            midlet = new RPMMSMIDlet();
            MIDletBridge.setCurrentMIDlet(midlet);
        }
        return midlet;
    }

    /** The stand-in servers over a fresh copy of stubs/data; once per test JVM. */
    public static synchronized MailServer server() throws Exception {
        if (server == null) {
            copy(new File("stubs/data").toPath(), DATA.toPath());
            server = new MailServer(DATA);
            server.start("127.0.0.9", 8081);
        }
        return server;
    }

    private static void copy(Path from, Path to) throws Exception {
        if (Files.exists(to)) {
            try (Stream<Path> old = Files.walk(to)) {
                old.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path q = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(q);
                } else {
                    Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** startApp as the device does, or, when its frame thread already runs, a new launch screen as its run() makes. */
    public static NavigationController launch() throws Exception {
        RPMMSMIDlet midlet = midlet();
        BaseGameCanvas canvas = BaseGameCanvas.getInstance();
        Object before = canvas.getBaseScreen();
        java.lang.reflect.Field thread = RPMMSMIDlet.class.getDeclaredField("thread");
        thread.setAccessible(true);
        if (thread.get(midlet) == null) {
            java.lang.reflect.Method start = RPMMSMIDlet.class.getDeclaredMethod("startApp");
            start.setAccessible(true);
            start.invoke(midlet);
        } else {
            Widget screen = new LaunchScreen(midlet);
            screen.setBounds(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
            canvas.setBaseScreen(screen);
        }
        assertTrue(await(() -> canvas.getBaseScreen() instanceof NavigationController && canvas.getBaseScreen() != before));
        return (NavigationController) canvas.getBaseScreen();
    }

    /** The last user logged out, as NavigationController.resetToStart does. */
    public static void logOut() throws InterruptedException {
        ConfirmDialog.getInstance().dismiss();
        MailService.getInstance().stopSync();
        TaskRunner.getInstance().shutdown();
        MailService.getInstance().stopService();
        MailService.getInstance().setState(1001);
        Thread.sleep(1500); // the push thread ends within a second; a user takes longer to log in again
    }

    /** The RMS cache handed to AppController, as RPMMSMIDlet.startApp does. */
    public static void session() {
        midlet();
        if (AppController.getInstance().getSession() == null) {
            AppController.getInstance().setSession(RecordStoreCache.getInstance());
        }
    }

    /** The account stored as LoginFlow saves a logged-in one (stubs/data/accounts.txt), and made the current one. */
    public static MailItem loggedIn(String login, String address, String password, String mobile) {
        session();
        MailItem me = MailService.getInstance().findContactByKey(address);
        if (me == null) {
            me = new MailItem();
            me.accountName = login;
            me.address = password;
            me.fullName = address;
            me.mailId = mobile;
            me.cacheKey = address.substring(address.indexOf('@') + 1);
            me.folderPath = address;
            assertEquals(0, MailService.getInstance().deleteContact(me));
        }
        SettingsStore.activeStore = me;
        SettingsStore.lastLoginId = me.getKey();
        return me;
    }

    /** Runs the canvas loop's event dispatch until the condition holds (up to ten seconds). */
    public static boolean pump(java.util.function.BooleanSupplier condition) throws InterruptedException {
        return await(() -> {
            EventQueue.getInstance().dispatchAll();
            return condition.getAsBoolean();
        });
    }

    /** Waits up to ten seconds for a condition the program reaches on its own threads. */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}

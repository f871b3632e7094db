package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestHost.pump;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

import com.netease.rpmms.SettingsStore;

/**
 * Compose and send with an attached file, the empty-recipient prompt, a camera photo attached from compose, and
 * saving a mail's attachment to a file root, through ComposeScreen, CameraCanvas and MailService's tasks against
 * the stand-in. Account compose-test@163.com (stubs/data/accounts.txt) is used only here.
 */
public class ComposeJobsTest {

    private static NavigationController navigator;

    private static synchronized NavigationController me() throws Exception {
        TestHost.server();
        TestHost.loggedIn("compose-test@163.com", "compose-test@163.com", "compose1", "13700000006");
        if (navigator == null) {
            navigator = new NavigationController(TestHost.midlet());
        }
        return navigator;
    }

    private static File delivered(String subject) throws Exception {
        File[] mails = new File(TestHost.DATA, "mail/compose-test@163.com").listFiles((d, n) -> n.endsWith(".eml"));
        if (mails != null) {
            for (File f : mails) {
                if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("Subject: " + subject)) {
                    return f;
                }
            }
        }
        return null;
    }

    @Test
    public void mailWithAnAttachedFileIsUploadedAndDelivered() throws Exception {
        NavigationController nav = me();
        byte[] data = "会议记录 compose".getBytes(StandardCharsets.UTF_8);
        File local = new File(TestHost.FILES, "c/compose-test/notes.txt");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), data);
        String subject = "带附件 " + AddressUtil.nextId();
        IntMap fields = new IntMap();
        fields.putString(9, "compose-test@163.com");
        fields.putString(0, subject);
        fields.putString(15, "正文");
        ComposeScreen screen = new ComposeScreen(fields, nav);
        screen.onEvent(0, "file:///c/compose-test/notes.txt"); // as the file browser / camera hand a file over
        screen.onEvent(2301, null); // send
        assertTrue("not delivered", pump(() -> {
            try {
                return delivered(subject) != null;
            } catch (Exception e) {
                return false;
            }
        }));
        File mail = delivered(subject);
        File att = new File(mail.getPath().replace(".eml", ".files"), "notes.txt");
        assertArrayEquals(data, Files.readAllBytes(att.toPath()));
    }

    /** Opens a folder or toggles a file of the browser's list, as fire on that row does. */
    private static void choose(FileBrowser browser, String label) {
        for (int i = 0; i < browser.list.getItemCount(); i++) {
            String row = ((PageState) browser.list.getItem(i)).label;
            if (row.equals(label) || row.equals(label + "/")) {
                browser.list.setSelectedIndex(i);
                browser.onEvent(9020, null);
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    @Test
    public void filesChosenInTheBrowserAreAttachedUnchanged() throws Exception {
        NavigationController nav = me();
        byte[] data = "两个文件 files".getBytes(StandardCharsets.UTF_8);
        File dir = new File(TestHost.FILES, "c/compose-pick");
        dir.mkdirs();
        Files.write(new File(dir, "a.txt").toPath(), data);
        Files.write(new File(dir, "b.txt").toPath(), data);
        ComposeScreen screen = new ComposeScreen(new IntMap(), nav);
        nav.show(screen);
        screen.onEvent(2310, null); // attach a local file
        FileBrowser browser = (FileBrowser) nav.getCurrent();
        choose(browser, "c");
        choose(browser, "compose-pick");
        choose(browser, "a.txt");
        choose(browser, "b.txt");
        browser.onEvent(2004, null); // OK
        Vector attached = (Vector) screen.settings.getObject(22);
        assertEquals(2, attached.size());
        for (int i = 0; i < 2; i++) {
            AttachmentItem item = (AttachmentItem) attached.elementAt(i);
            assertEquals(data.length, item.size);
            assertEquals(4, item.flags & 4); // to be uploaded on send
        }
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "a.txt").toPath())); // the readability test kept it
    }

    @Test
    public void emptyOrInvalidRecipientShowsItsPrompt() throws Exception {
        NavigationController nav = me();
        ComposeScreen screen = new ComposeScreen(new IntMap(), nav);
        int before = MailService.getInstance().getEmailsByAccount(SettingsStore.lastLoginId).size();
        screen.onEvent(2301, null);
        assertEquals(SettingsStore.getString(681), ConfirmDialog.getInstance().getOption(0));
        ConfirmDialog.getInstance().dismiss();
        IntMap fields = new IntMap();
        fields.putString(9, "not-an-address");
        new ComposeScreen(fields, nav).onEvent(2301, null);
        assertEquals(SettingsStore.getString(518) + "\u3010not-an-address\u3011", ConfirmDialog.getInstance().text);
        ConfirmDialog.getInstance().dismiss();
        assertEquals(before, MailService.getInstance().getEmailsByAccount(SettingsStore.lastLoginId).size());
    }

    @Test
    public void cameraPhotoIsSavedAndAttached() throws Exception {
        NavigationController nav = me();
        ComposeScreen screen = new ComposeScreen(new IntMap(), nav);
        MainMenuHandler.getInstance().checkAndConnect(screen); // 2311 take a photo
        CameraCanvas camera = CameraCanvas.getInstance();
        boolean[] done = new boolean[1];
        javax.microedition.lcdui.Display.getDisplay(TestHost.midlet()).callSerially(() -> { // on the event thread, as keys are
            camera.commandAction(camera.captureCommand, camera);
            camera.commandAction(camera.exitCommand, camera);
            done[0] = true;
        });
        assertTrue(TestHost.await(() -> done[0]));
        Vector attached = (Vector) screen.settings.getObject(22);
        assertEquals(1, attached.size());
        AttachmentItem photo = (AttachmentItem) attached.elementAt(0);
        assertTrue(photo.path, photo.path.indexOf("/rpmms/13700000006/photo/") > 0 && photo.path.endsWith(".jpg"));
        File saved = new File(TestHost.FILES, photo.path.substring("file:///".length()));
        assertTrue(saved.length() > 0);
        assertEquals(saved.length(), photo.size);
        assertNotNull(javax.microedition.lcdui.Image.createImage(Files.readAllBytes(saved.toPath()), 0, (int) saved.length()));

        screen.onEvent(2309, null); // the attachment row removed, then a file attached again
        screen.addAttachment(photo.path);
        java.lang.reflect.Field rows = ComposeScreen.class.getDeclaredField("rowsPanel");
        java.lang.reflect.Field row = ComposeScreen.class.getDeclaredField("attachRow");
        rows.setAccessible(true);
        row.setAccessible(true);
        assertTrue(((ImageWidget) rows.get(screen)).indexOfChild((Widget) row.get(screen)) > 0); // shown again
    }

    @Test
    public void attachmentIsSavedToTheChosenFolder() throws Exception {
        me();
        AttachmentItem item = new AttachmentItem(); // as the stand-in lists 0003-attach's first part
        item.uri = "att/13800000000@163.com/0003-attach/0";
        item.name = "notes.txt";
        item.size = 65;
        Vector parts = new Vector();
        parts.addElement(item);
        IntMap fields = new IntMap();
        String subject = "附件保存 " + AddressUtil.nextId();
        fields.putString(0, subject);
        fields.putString(2, "lisi@example.com");
        fields.putLong(7, SettingsStore.lastLoginId);
        fields.putString(6, "0003-attach");
        fields.putObject(22, parts);
        assertTrue(MailService.getInstance().saveMail(fields));
        MmsMessage mail = null;
        Vector mails = MailService.getInstance().getEmailsByAccount(SettingsStore.lastLoginId);
        for (int i = 0; i < mails.size(); i++) {
            if (subject.equals(((MmsMessage) mails.elementAt(i)).subject)) {
                mail = (MmsMessage) mails.elementAt(i);
            }
        }
        IntMap record = MailService.getInstance().buildEmailRecord(mail, true);
        File dir = new File(TestHost.FILES, "e/compose-test");
        dir.mkdirs();
        File saved = new File(dir, "notes.txt");
        saved.delete();
        int[] done = new int[1];
        EventSink sink = new EventSink() {
            public void handleNotify(int what, Object param) {
                if (what == 5159) {
                    done[0] = 1;
                }
            }

            public void handleError(int code, String message) {
                done[0] = code;
            }
        };
        MailService.getInstance().enqueueBatch(record, true, (Vector) record.getObject(22), sink, "file:///e/compose-test/");
        assertTrue("not saved", pump(() -> done[0] != 0));
        assertEquals(1, done[0]);
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/mail/13800000000@163.com/0003-attach.files/notes.txt").toPath()),
                Files.readAllBytes(saved.toPath()));
    }
}

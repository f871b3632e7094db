package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

/** Mails and attachment rows in RMS (RecordStoreCache), and requests framed for the wire and read back. */
public class StorageTest {

    private static final long ACCOUNT = 9009L; // an account id no other test uses

    @Test
    public void mailWithAttachmentsIsReadBackFromTheStore() throws Exception {
        TestHost.session(); // in the MIDlet context: images by resource name
        AttachmentItem photo = new AttachmentItem();
        photo.name = "照片.jpg";
        photo.size = 1234;
        photo.uri = "a1";
        photo.mimeType = "image/jpeg";
        photo.preview = true;
        Vector parts = new Vector();
        parts.addElement(photo);
        IntMap fields = new IntMap(); // as MailFetchTask hands a fetched mail over
        fields.putString(0, "存储测试 " + AddressUtil.nextId());
        fields.putString(2, "store-test@163.com");
        fields.putLong(7, ACCOUNT);
        fields.putString(9, "\"张三\" <store-test@163.com>");
        fields.putObject(22, parts);
        MailService service = MailService.getInstance();
        assertTrue(service.saveMail(fields));
        MmsMessage saved = find(service.getEmailsByAccount(ACCOUNT), fields.getString(0));
        assertEquals(0, service.markEmail(saved, true)); // the state byte goes to the Property store
        CacheEntry preview = new CacheEntry();
        preview.name = "a1";
        preview.size = saved.getSortKey();
        preview.count = 2;
        assertEquals(0, service.updateAttachment(preview));

        EmailStore store = EmailStore.getInstance(); // log out and in again: memory from RMS
        long[] loaded = accountsInMemory(store);
        store.clear();
        store.loadMails(loaded);
        AttachStore.getInstance().reload();

        MmsMessage back = find(service.getEmailsByAccount(ACCOUNT), fields.getString(0));
        assertEquals(saved.getSortKey(), back.getSortKey());
        assertEquals(saved.flags, back.flags);
        assertTrue((back.flags & 0x2) != 0 && (back.flags & 0x4) != 0); // marked, has attachments
        assertEquals(1, back.parts.size());
        AttachmentItem part = (AttachmentItem) back.parts.elementAt(0);
        assertEquals("照片.jpg", part.name);
        assertEquals(1234, part.size);
        assertEquals("a1", part.uri);
        assertEquals("image/jpeg", part.mimeType);
        assertTrue(part.preview);
        assertEquals("\"张三\" <store-test@163.com>", service.getEmailInfo(back).sender);
        CacheEntry row = service.getAttachment(back.getSortKey(), "a1");
        assertNotNull(row);
        assertEquals(2, row.count);
    }

    @Test
    public void schemaWithARenamedFieldIsWrittenAndUsed() throws Exception {
        TestHost.device();
        RecordStoreCache db = RecordStoreCache.getInstance();
        Object[] text = { new Short((short) 0x0800) };
        assertEquals(0, db.defineSchema("Renamed", new String[] { "subject" }, text));
        assertEquals(0, db.defineSchema("Renamed", new String[] { "title" }, text)); // same count, another name
        assertTrue(db.insertRecord("Renamed", new String[] { "title" }, new Object[] { "标题" }) >= 0);
    }

    @Test
    public void requestFramesKeepTheirContentOverTheWire() throws Exception {
        TestHost.device();
        StanzaBuilder builder = StanzaBuilder.getInstance();
        HttpRequest password = builder.buildChangePassword("旧<密码>&'1", "新\"pw\"2");
        HttpRequest batch = builder.buildAttachBatch(new String[] { "u/1", "u&2" }, true);
        try (ServerSocket echo = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            Thread peer = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    byte[] b = new byte[4096];
                    for (int n; (n = in.read(b)) > 0;) {
                        out.write(b, 0, n);
                    }
                } catch (Exception e) {
                    // test ends
                }
            });
            peer.start();
            RecordStream stream = RecordStream.wrap(new SocketStreamConnection()); // as ChannelManager
            stream.addRecord("127.0.0.1:" + echo.getLocalPort(), (byte) 1, null);
            stream.openOutput();
            stream.writeBytes(password.data);
            stream.writeBytes(batch.data);
            stream.flushOutput();
            stream.openInput();
            DataChannel reader = new RequestManager();

            XmlElement iq = reader.readResource(stream);
            assertEquals("set", iq.getAttribute("t"));
            XmlElement act = iq.findChildByName("act");
            assertEquals("changePWD", act.getAttribute("t"));
            assertEquals("旧<密码>&'1", act.findChildByName("old").getText());
            assertEquals("新\"pw\"2", act.findChildByName("new").getText());
            assertEquals("u/1", reader.readResource(stream).getChild(0).getAttribute("uri"));
            XmlElement second = reader.readResource(stream).getChild(0);
            assertEquals("u&2", second.getAttribute("uri"));
            assertEquals("true", second.getAttribute("preview"));
            XmlElement ok = reader.readResource(stream);
            assertEquals("ok", ok.getAttribute("t"));
            assertEquals("mobilemail.com", ok.getAttribute("from"));
            stream.closeAll();
        }
    }

    private static MmsMessage find(Vector mails, String subject) {
        for (int i = 0; mails != null && i < mails.size(); i++) {
            MmsMessage m = (MmsMessage) mails.elementAt(i);
            if (subject.equals(m.subject)) {
                return m;
            }
        }
        throw new AssertionError("no mail " + subject);
    }

    /** The accounts whose mails are in memory now, so reloading keeps other tests' mails too. */
    private static long[] accountsInMemory(EmailStore store) throws Exception {
        java.lang.reflect.Field f = EmailStore.class.getDeclaredField("mails");
        f.setAccessible(true);
        Vector mails = (Vector) f.get(store);
        java.util.Set<Long> ids = new java.util.HashSet<>();
        ids.add(ACCOUNT);
        for (int i = 0; i < mails.size(); i++) {
            ids.add(((MmsMessage) mails.elementAt(i)).threadId);
        }
        long[] out = new long[ids.size()];
        int i = 0;
        for (Long id : ids) {
            out[i++] = id;
        }
        return out;
    }

    @Test
    public void draftSavedBeforeExitIsInTheDraftFolderAfterLoggingInAgain() throws Exception {
        TestHost.server(); // account storage-test@163.com (stubs/data/accounts.txt) is used only here
        TestHost.midlet();
        TestHost.logOut();
        com.netease.rpmms.SettingsStore.firstRun = false;
        NavigationController nav = TestHost.launch();
        int drafts = -1;
        for (int run = 0; run < 2; run++) { // log in, save a draft, exit (退出); log in again
            RegLoginCanvas login = RegLoginCanvas.forLogin(nav, false);
            nav.show(login);
            login.accountInput.setText("storage-test@163.com");
            login.passwordInput.setText("storage1");
            login.onEvent(2201, null);
            assertTrue("no main menu", TestHost.await(() -> nav.getCurrent() instanceof MainMenuScreen));
            long me = com.netease.rpmms.SettingsStore.lastLoginId;
            if (run == 0) {
                IntMap draft = new IntMap(); // as ComposeScreen's 存草稿 (2303) stores it
                draft.putString(0, "草稿存储 " + AddressUtil.nextId());
                draft.putString(10, "friend@163.com");
                draft.putLong(7, me);
                assertNotNull(MailService.getInstance().addEmail(me, (byte) 3, draft));
                drafts = MailService.getInstance().getCountByFlag((byte) 3, me);
                com.netease.rpmms.SettingsStore.saveAndClose(); // what destroyApp runs: the memory is emptied
                TestHost.logOut();
            } else {
                assertEquals(drafts, MailService.getInstance().getCountByFlag((byte) 3, me)); // read back from RMS
            }
        }
    }
}

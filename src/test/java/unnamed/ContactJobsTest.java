package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

import com.netease.rpmms.SettingsStore;

/** Contacts: the local book in RMS, the phone book (PIM stand-in), .csv/.vcf files and the server backup. */
public class ContactJobsTest {

    private static final long ACCOUNT = 9014L; // SettingsStore.lastLoginId no other test uses

    private static MessageManager contacts() {
        return contacts(ACCOUNT);
    }

    /** The book of one account, as the login loads it. */
    private static synchronized MessageManager contacts(long account) {
        TestHost.session();
        SettingsStore.lastLoginId = account;
        reload();
        return MessageManager.getInstance();
    }

    private static IntMap fields(String name, String phone, String mail) {
        IntMap form = new IntMap(); // as ContactEditScreen fills it
        form.putString(3, name);
        Vector phones = new Vector();
        phones.addElement(phone);
        form.putObject(6, phones);
        Vector mails = new Vector();
        mails.addElement(mail);
        form.putObject(7, mails);
        return form;
    }

    /** Reloads the book from RMS as the login does (ContactTask.forCheck). */
    private static Vector reload() {
        assertEquals(0, ContactCache.getInstance().synchronize());
        Vector all = new Vector();
        MessageManager.getInstance().updateMessages(1, all);
        return all;
    }

    @Test
    public void newContactIsEditedFoundAndDeleted() {
        MessageManager mm = contacts();
        Attribute kim = mm.createMessage((byte) 1, fields("Kim", "13912345678", "kim@example.com"));
        assertNotNull(kim);
        assertEquals(0, mm.sendMessage(kim.getPosition(), fields("王小明", "13912345678", "kim@example.com")));
        Vector found = new Vector();
        mm.addToGroup("wxm", found); // pinyin initials (NameMatcher)
        assertEquals(1, found.size());
        Vector all = reload();
        assertEquals(1, all.size());
        Attribute stored = (Attribute) all.elementAt(0);
        assertEquals("王小明", stored.getName());
        assertEquals("13912345678", stored.getNames()[0]);
        assertEquals(0, mm.updateStatus(1, stored.getPosition()));
        assertEquals(0, reload().size());
        assertEquals(-1, mm.sendMessage(stored.getPosition(), fields("王小明", "13912345678", "kim@example.com"))); // gone meanwhile
    }

    private static Attribute byName(Vector all, String name) {
        for (int i = 0; i < all.size(); i++) {
            if (name.equals(((Attribute) all.elementAt(i)).getName())) {
                return (Attribute) all.elementAt(i);
            }
        }
        return null;
    }

    @Test
    public void phoneBookImportAndExportGoThroughThePimList() throws Exception {
        MessageManager mm = contacts();
        File book = new File(TestHost.FILES, "pim-contacts.txt");
        Files.write(book.toPath(), "FN:张三\nTEL:13500000001\nEMAIL:zhangsan@163.com\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("rpmms.pim.file", book.getAbsolutePath());
        ContactTask.forPhoneImport().execute();
        Attribute zhang = byName(reload(), "张三");
        assertNotNull(zhang);
        assertEquals("13500000001", zhang.getNames()[0]);
        Attribute li = mm.createMessage((byte) 1, fields("李四", "13600000002", "lisi@126.com"));
        ContactTask.forSave(new Attribute[] {li}).execute();
        String saved = new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.indexOf("李四") > 0 && saved.indexOf("TEL:13600000002") > 0
                && saved.indexOf("EMAIL:lisi@126.com") > 0);
        mm.updateStatus(1, zhang.getPosition());
        mm.updateStatus(1, li.getPosition());
    }

    @Test
    public void gb2312CsvIsReadAndAMalformedLineSkipped() throws Exception {
        contacts();
        String csv = "last name,mobile phone,e-mail address\r\n\"赵六\",13600000000,zhaoliu@126.com\r\n"
                + "只有一个字段\r\n王五,,wangwu@163.com\r\n";
        Files.write(new File(TestHost.FILES, "c/book.csv").toPath(), csv.getBytes(Charset.forName("GB2312")));
        Vector read = new Vector();
        assertEquals(0, ContactFormat.create().readContacts("file:///c/book.csv", read));
        assertEquals(2, read.size());
        Attribute zhao = (Attribute) read.elementAt(0);
        assertEquals("赵六", zhao.getName());
        assertEquals("13600000000", zhao.getNames()[0]);
        assertEquals("wangwu@163.com", firstValue((Attribute) read.elementAt(1)));
    }

    @Test
    public void filesWithoutAFinalLineBreakAreReadWhole() throws Exception {
        contacts();
        Files.write(new File(TestHost.FILES, "c/last.vcf").toPath(),
                "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Kim\r\nNOTE:met at work\r\nTEL:13912345678\r\nEND:VCARD".getBytes("UTF-8"));
        Vector read = new Vector();
        assertEquals(0, ContactFormat.create().readContacts("file:///c/last.vcf", read));
        assertEquals("Kim", ((Attribute) read.elementAt(0)).getName()); // not the note
        Files.write(new File(TestHost.FILES, "c/last.csv").toPath(),
                "last name,mobile phone,e-mail address\r\n王五,13600000000,wangwu@163.com".getBytes(Charset.forName("GB2312")));
        read.removeAllElements();
        assertEquals(0, ContactFormat.create().readContacts("file:///c/last.csv", read));
        assertEquals(1, read.size());
    }

    private static String firstValue(Attribute a) {
        Vector v = new Vector();
        a.addValuesTo(v);
        return v.isEmpty() ? null : (String) v.elementAt(0);
    }

    @Test
    public void vCardItWroteIsReadBack() throws Exception {
        contacts();
        Vector mails = new Vector();
        mails.addElement("kim@example.com");
        Vector phones = new Vector();
        phones.addElement("13912345678");
        assertEquals(0, ContactFormat.create().writeVCard(mails, phones, "金小姐", "file:///c/"));
        Vector read = new Vector();
        assertEquals(0, ContactFormat.create().readContacts("file:///c/金小姐.vcf", read));
        Attribute a = (Attribute) read.elementAt(0);
        assertEquals("金小姐", a.getName());
        assertEquals("13912345678", a.getNames()[0]);
        assertEquals("kim@example.com", firstValue(a));
    }

    /** The account the server backup uses. */
    private static MailItem me() throws Exception {
        TestHost.server();
        MailItem me = TestHost.loggedIn("contacts-test@163.com", "contacts-test@163.com", "contacts1", "13700000014");
        contacts(me.getKey());
        return me;
    }

    /** Runs a contact task to its end event; returns that event (or the error code). */
    private static int run(java.util.function.Function<EventSink, Task> start, int done) throws Exception {
        final int[] got = new int[1];
        start.apply(new EventSink() {
            public void handleNotify(int event, Object data) { got[0] = event == done ? event : got[0]; }
            public void handleError(int code, String text) { got[0] = code; }
        });
        assertTrue(TestHost.pump(() -> got[0] != 0));
        return got[0];
    }

    @Test
    public void backupThenRestoreBringsTheContactsBack() throws Exception {
        MailItem me = me();
        MessageManager mm = MessageManager.getInstance();
        Attribute a = mm.createMessage((byte) 1, fields("备份甲", "13700000101", "jia@163.com"));
        Attribute b = mm.createMessage((byte) 1, fields("Backup B", "13700000102", "b@163.com"));
        assertEquals(5205, run(s -> mm.createBackupTask(s), 5205));
        String stored = new String(Files.readAllBytes(new File(TestHost.DATA, "contacts/contacts-test@163.com.txt").toPath()),
                StandardCharsets.UTF_8);
        assertEquals(2, stored.split("<imcontact", -1).length - 1);
        mm.updateStatus(1, a.getPosition());
        mm.updateStatus(1, b.getPosition());
        assertEquals(0, reload().size());
        assertEquals(5208, run(s -> mm.createRestoreTask(s), 5208));
        Vector all = reload();
        assertEquals(2, all.size());
        assertEquals("13700000101", byName(all, "备份甲").getNames()[0]);
        assertEquals("b@163.com", firstValue(byName(all, "Backup B")));
    }

    @Test
    public void serverAddressBookIsDownloaded() throws Exception {
        me();
        assertEquals(5203, run(s -> MailService.getInstance().enqueueByteCommand(s), 5203));
        Vector found = new Vector();
        ContactCache.getInstance().searchByName(8, "王五", found); // the server book (recipient picker), not the local one
        assertEquals(1, found.size());
    }
}

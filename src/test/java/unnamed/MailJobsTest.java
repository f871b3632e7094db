package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestHost.pump;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

import com.netease.rpmms.SettingsStore;

/**
 * Mail home, folder lists, a folder's list and its actions, receive now (first-fetch question) and push, through
 * the program's screens and MailService/MailFetchTask against the stand-in. Account mail-test@163.com
 * (stubs/data/accounts.txt, three mails in stubs/data/mail/mail-test@163.com) is used only here.
 */
public class MailJobsTest {

    private static NavigationController navigator;

    /** The logged-in account; a new account still has the first-fetch flag 0x20 (AccountManager.addAccountChecked). */
    private static synchronized MailItem me() throws Exception {
        TestHost.server();
        MailItem me = TestHost.loggedIn("mail-test@163.com", "mail-test@163.com", "mail1", "13700000004");
        if (navigator == null) { // the login as LoginFlow does it, once
            MailService.getInstance().enqueueAccount(new EventSink() {
                public void handleNotify(int event, Object data) { }
                public void handleError(int code, String text) { }
            }, me.accountName, me.address);
            assertTrue("not logged in", pump(() -> MailService.getInstance().getState() == 1002));
            navigator = new NavigationController(TestHost.midlet());
        }
        return me;
    }

    private static int inbox(MailItem me) {
        return MailService.getInstance().getEmailsByAccount(me.getKey()).size();
    }

    /** The mail tile's first-fetch question answered with its button (6001): the flag is cleared and mail fetched. */
    private static MailItem received() throws Exception {
        MailItem me = me();
        if (me.isDraft()) {
            MmsListScreen home = new MmsListScreen(navigator);
            ConfirmDialog.getInstance().showWithButtons("", 0, 1, 6001);
            home.onEvent(9101, null);
            assertTrue("no mail fetched", pump(() -> inbox(me) >= 3 && MailService.getInstance().getCurrentCommand() == null));
        }
        return me;
    }

    private static MmsMessage find(MailItem me, String subject) {
        Vector mails = MailService.getInstance().getEmailsByAccount(me.getKey());
        for (int i = 0; i < mails.size(); i++) {
            if (subject.equals(((MmsMessage) mails.elementAt(i)).subject)) {
                return (MmsMessage) mails.elementAt(i);
            }
        }
        return null;
    }

    @Test
    public void receiveNowAfterTheFirstFetchQuestionStoresTheServerMails() throws Exception {
        MailItem me = received();
        assertFalse(me.isDraft());
        assertTrue(find(me, "Re: 周报") != null && find(me, "周报") != null && find(me, "你好") != null);
        assertTrue(me.getMessageSize() > 0); // the last receive time, so the next fetch asks only for newer mail
        final int[] got = new int[1];
        MailService.getInstance().syncMail(true, null, true, new EventSink() { // receive again: nothing new
            public void handleNotify(int event, Object data) { got[0] = event == 5159 || event == 5160 ? event : got[0]; }
            public void handleError(int code, String text) { got[0] = code; }
        });
        int before = inbox(me);
        assertTrue(pump(() -> got[0] != 0));
        assertEquals(5160, got[0]);
        assertEquals(before, inbox(me));
    }

    @Test
    public void mailHomeShowsTheSystemFoldersAndTheAccountWithItsCount() throws Exception {
        MailItem me = received();
        MmsListScreen home = new MmsListScreen(navigator);
        home.onShow();
        assertEquals(3, home.folderGroup.getChildCount()); // 全部未读, 全部收件箱, 草稿箱
        MailItem shown = (MailItem) home.messageById.get(new Long(me.getKey()));
        assertEquals(MailService.getInstance().countEmailsByFolder((byte) 1, me.getKey()), shown.unreadCount);
        assertTrue(shown.unreadCount > 0);
        home.onPause();
    }

    @Test
    public void accountFolderListCountsItsInbox() throws Exception {
        MailItem me = received();
        MessageListScreen folders = new MessageListScreen(me, navigator);
        folders.onShow();
        MessageType inbox = (MessageType) folders.folders.get(new Byte((byte) 1));
        assertEquals(MailService.getInstance().countEmailsByFolder((byte) 1, me.getKey()), inbox.index);
        assertTrue(inbox.index > 0);
        folders.onPause();
    }

    @Test
    public void inboxGroupsBySubjectAndTheConversationListsItsMails() throws Exception {
        MailItem me = received();
        FolderPage inbox = new FolderPage(new MessageType((byte) 1), me, navigator);
        inbox.onShow();
        ItemList rows = inbox.getList();
        select(rows, "周报"); // 周报 and Re: 周报
        MessageListPage talk = new MessageListPage(new MessageType((byte) 1), (MessageEntry) rows.getSelectedItem(), navigator);
        talk.onShow();
        assertEquals(2, talk.list.getItemCount());
        talk.onPause();
        inbox.onPause();
    }

    @Test
    public void mailToSeveralShowsItsFirstRecipientAndMore() throws Exception {
        MmsMessage mail = find(received(), "你好"); // stubs/data: To mail-test@163.com, friend@163.com
        MailDetailCanvas view = new MailDetailCanvas(mail, navigator, (byte) 1);
        CommandMenu header = view.mainMenu;
        navigator.show(view);
        assertTrue("body never came", pump(() -> view.mainMenu != header));
        java.lang.reflect.Method build = MailDetailCanvas.class.getDeclaredMethod("buildSummaryHtml");
        build.setAccessible(true);
        String html = (String) build.invoke(view);
        int start = html.indexOf("<hide hideid='1001'>");
        String shortTo = html.substring(start, html.indexOf("</hide>", start));
        assertTrue(shortTo, shortTo.indexOf("more://sendto") > 0 && shortTo.indexOf("friend") < 0);
    }

    @Test
    public void emptyFolderShowsItsEmptyText() throws Exception {
        MailItem me = me(); // nothing deleted is left in 已删除 (6) by the other tests
        FolderPage bin = new FolderPage(new MessageType((byte) 6), me, navigator);
        bin.onShow();
        assertEquals(0, bin.getList().getItemCount());
        assertTrue(bin.getContent() == bin.titlePanel); // S(363)
        bin.onPause();
    }

    private static void select(ItemList list, String subject) {
        assertTrue(subject + " not listed", indexOf(list, subject) >= 0);
        list.setSelectedIndex(indexOf(list, subject));
    }

    private static int indexOf(ItemList list, String subject) {
        for (int i = 0; i < list.getItemCount(); i++) {
            Object row = list.getItem(i);
            if (subject.equals(row instanceof MessageEntry ? ((MessageEntry) row).fullPath : ((MmsMessage) row).subject)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void listActionsMarkMoveDeleteRestoreDeletePermanentlyAndEmptyTheTrash() throws Exception {
        MailItem me = received();
        MailService mails = MailService.getInstance();
        long key = me.getKey();
        FolderPage inbox = new FolderPage(new MessageType((byte) 1), me, navigator);
        inbox.onShow();
        select(inbox.getList(), "周报");
        int unread = mails.countByFolder((byte) 1, key);
        inbox.onEvent(2504, null); // mark read
        assertEquals(unread - 1, mails.countByFolder((byte) 1, key));
        inbox.onEvent(2506, null); // mark unread
        assertEquals(unread, mails.countByFolder((byte) 1, key));
        inbox.onEvent(2509, null); // move the conversation's two mails to 垃圾邮件 (7)
        assertEquals(2, mails.getThreadCount(key));
        FolderPage spam = new FolderPage(new MessageType((byte) 7), me, navigator);
        spam.onShow();
        spam.getList().setSelectedIndex(0);
        spam.onEvent(2409, null); // delete: to 已删除 (6)
        assertEquals(1, mails.getEmailCountForFolder(key));
        assertTrue(pump(() -> spam.getList().getItemCount() == 1));
        spam.onEvent(2508, null); // move the other back
        assertEquals(0, mails.getThreadCount(key));
        FolderPage bin = new FolderPage(new MessageType((byte) 6), me, navigator);
        bin.onShow();
        bin.getList().setSelectedIndex(0);
        bin.onEvent(2501, null); // restore
        assertEquals(0, mails.getEmailCountForFolder(key));
        assertEquals(unread, mails.countByFolder((byte) 1, key));
        int all = inbox(me);
        for (int i = 0; i < 2; i++) { // two mails of this test, stored as MailFetchTask stores a fetched one, deleted
            IntMap own = new IntMap();
            own.putString(0, "清空测试" + i);
            own.putString(2, "wangwu@example.com");
            own.putLong(7, key);
            assertTrue(mails.saveMail(own));
            String subject = "清空测试" + i;
            assertTrue(pump(() -> indexOf(inbox.getList(), subject) >= 0));
            select(inbox.getList(), subject);
            inbox.onEvent(2409, null);
        }
        assertTrue(pump(() -> bin.getList().getItemCount() == 2));
        bin.onEvent(2412, null); // delete permanently: asks S(446) first
        assertEquals(SettingsStore.getString(446), ConfirmDialog.getInstance().text);
        bin.onEvent(9101, null);
        assertEquals(1, mails.getEmailCountForFolder(key));
        assertTrue(pump(() -> bin.getList().getItemCount() == 1));
        bin.onEvent(2502, null); // empty the trash: asks S(447)
        assertEquals(SettingsStore.getString(447), ConfirmDialog.getInstance().text);
        bin.onEvent(9101, null);
        assertEquals(0, mails.getEmailCountForFolder(key));
        assertEquals(all, inbox(me));
        inbox.onPause();
        spam.onPause();
        bin.onPause();
    }

    @Test
    public void outboxResendsItsMailAndADraftOpensInCompose() throws Exception {
        MailItem me = received();
        MailService mails = MailService.getInstance();
        IntMap out = new IntMap(); // a mail whose sending failed, as ComposeScreen leaves it in the outbox (2)
        out.putString(0, "发件测试");
        out.putString(2, "friend@163.com");
        out.putString(9, "mail-test@163.com");
        out.putString(10, "friend@163.com");
        out.putString(15, "正文");
        out.putLong(7, me.getKey());
        mails.addEmail(me.getKey(), (byte) 2, out);
        int sent = mails.getCountByFlag((byte) 4, me.getKey());
        FolderPage outbox = new FolderPage(new MessageType((byte) 2), me, navigator);
        outbox.onShow();
        select(outbox.getList(), "发件测试");
        outbox.onEvent(2507, null); // resend
        assertTrue("not sent", pump(() -> mails.getCountByFlag((byte) 2, me.getKey()) == 0)); // AttachmentDownloader's send
        assertEquals(sent + 1, mails.getCountByFlag((byte) 4, me.getKey())); // 已发送
        assertTrue(new File(TestHost.DATA, "sent/mail-test@163.com").list().length > 0); // the stand-in has it
        IntMap draft = new IntMap();
        draft.putString(0, "草稿测试");
        draft.putString(10, "friend@163.com");
        draft.putLong(7, me.getKey());
        mails.addEmail(me.getKey(), (byte) 3, draft);
        FolderPage drafts = new FolderPage(new MessageType((byte) 3), me, navigator);
        drafts.onShow();
        select(drafts.getList(), "草稿测试");
        drafts.onEvent(9020, null); // fire
        assertTrue(navigator.getCurrent() instanceof ComposeScreen);
        ComposeScreen compose = (ComposeScreen) navigator.getCurrent();
        java.lang.reflect.Field field = ComposeScreen.class.getDeclaredField("subjectField");
        field.setAccessible(true);
        TextInputField subject = (TextInputField) field.get(compose);
        subject.setText("草稿测试 改");
        compose.onEvent(9004, subject); // as the field reports an edit
        compose.onEvent(2303, null); // the changed draft saved again: 草稿已保存, not 保存草稿失败
        assertEquals(SettingsStore.getString(304), ConfirmDialog.getInstance().text);
        ConfirmDialog.getInstance().dismiss();
        outbox.onPause();
        drafts.onPause();
    }

    @Test
    public void mailDeliveredWhileOnlineIsPushedAndFetched() throws Exception {
        MailItem me = received();
        MailService.getInstance().enqueueFolderSync(null); // the push login LoginFlow starts after the login
        assertTrue("no push connection", TestHost.await(() -> PushWorker.getInstance().isRunning()));
        File eml = new File(TestHost.DATA, "mail/mail-test@163.com/0009-push.eml");
        Files.write(eml.toPath(), ("From: 王五 <wangwu@example.com>\nTo: mail-test@163.com\nSubject: 推送\n"
                + "Content-Type: text/plain\n\n推送来的邮件。\n").getBytes(StandardCharsets.UTF_8));
        assertTrue("not pushed", pump(() -> find(me, "推送") != null));
    }
}

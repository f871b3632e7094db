package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestHost.pump;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.netease.rpmms.SettingsStore;

/** Reading a mail: the detail view on a stored mail, its menu jobs, and the page/image requests to the stand-in. */
public class ReadJobsTest {

    private static NavigationController navigator;

    private static synchronized NavigationController navigator() {
        TestHost.loggedIn("13800000000", "13800000000@163.com", "123456", "13800000000"); // logged in by phone
        if (navigator == null) {
            navigator = new NavigationController(TestHost.midlet());
        }
        return navigator;
    }

    /** A mail stored as MailFetchTask hands a fetched one over (html body, one page). */
    private static MmsMessage store(String subject, String body) {
        return store(subject, body, null, 1);
    }

    private static MmsMessage store(String subject, String body, String uri, int pages) {
        return store(subject, body, uri, pages, "mid-" + AddressUtil.nextId(), "\"张三\" <friend@163.com>");
    }

    private static MmsMessage store(String subject, String body, String uri, int pages, String serverId, String from) {
        navigator();
        IntMap fields = new IntMap();
        fields.putString(0, subject + " " + AddressUtil.nextId());
        fields.putString(2, from);
        fields.putString(8, from);
        fields.putString(9, "read-test@163.com");
        fields.putLong(7, SettingsStore.lastLoginId);
        fields.putString(10, "lisi@example.com");
        fields.putString(6, serverId);
        fields.putByte(17, (byte) 1);
        fields.putBoolean(26, true);
        fields.putInt(28, pages);
        if (uri != null) {
            fields.putString(13, uri);
        }
        if (body != null) {
            fields.putString(15, body);
        }
        assertTrue(MailService.getInstance().saveMail(fields));
        java.util.Vector mails = MailService.getInstance().getEmailsByAccount(SettingsStore.lastLoginId);
        for (int i = 0; i < mails.size(); i++) {
            MmsMessage m = (MmsMessage) mails.elementAt(i);
            if (fields.getString(0).equals(m.subject)) {
                return m;
            }
        }
        throw new AssertionError("not stored");
    }

    /** Opens a stored mail and waits until its body is shown. */
    private static MailDetailCanvas open(MmsMessage mail) throws Exception {
        NavigationController nav = navigator();
        MailDetailCanvas view = new MailDetailCanvas(mail, nav, (byte) 1);
        CommandMenu header = view.mainMenu; // the header-only view shown while SyncTask loads the body
        nav.show(view);
        assertTrue("body never came", pump(() -> view.mainMenu != header));
        return view;
    }

    @Test
    public void storedHtmlMailIsRenderedAndShowsItsImagesOnRequest() throws Exception {
        TestHost.server();
        String logo = "http://img.example/logo.png"; // stubs/data/web/logo.png
        MmsMessage mail = store("网页邮件", "<p>你好 <b>世界</b></p><a href=\"http://www.163.com\">网易</a>"
                + "<table border=\"1\"><tr><td>项目</td></tr></table><img src=\"" + logo + "\"/>");
        int headerOnly = new MailDetailCanvas(mail, navigator(), (byte) 1).mainMenu.getHeight2();
        MailDetailCanvas view = open(mail);
        assertTrue(view.summary.body.indexOf("世界") > 0);
        int w = BaseGameCanvas.screenWidth, h = BaseGameCanvas.screenHeight;
        view.setBounds(0, 0, w, h);
        view.render(Image.createImage(w, h).getGraphics());
        assertTrue(view.mainMenu.getHeight2() > headerOnly); // the body is laid out below the header

        view.onEvent(5000, "img"); // "show images"
        view.render(Image.createImage(w, h).getGraphics()); // laying out the <img> asks getObject for it
        assertTrue("image never came", pump(() -> view.loadingCount == 0
                && MailService.getInstance().getAttachment(view.mail.getSortKey(), logo) != null));
        CacheEntry cached = MailService.getInstance().getAttachment(view.mail.getSortKey(), logo);
        assertNotNull(MailService.getInstance().readAttachmentBytes(cached.getTimestamp(), 0)); // attachPreview file
    }

    @Test
    public void nextPageOfALongMailIsFetchedAndCached() throws Exception {
        TestHost.server();
        MailDetailCanvas view = open(store("长邮件", "<p>第 1 页</p>", "body/13800000000@163.com/0002-long", 4));
        view.onEvent(5000, "nextPage");
        assertTrue("page 2 never came", pump(() -> view.pageInfo.flags == 1));
        String page = MailService.getInstance().getAttachmentText(view.pageInfo.getTimestamp(), 1);
        assertNotNull(page); // cached in the attachPreview folder
        assertTrue(page.indexOf("段") >= 0);
    }

    @Test
    public void missingBodyIsDownloadedOrOfflineAsksToConnect() throws Exception {
        TestHost.server();
        NavigationController nav = navigator();
        // a mail on the stand-in, from a sender without an address (as the welcome mail is filed: S(2))
        MmsMessage mail = store("正文已清出缓存", null, null, 1, "0001-welcome", SettingsStore.getString(2));
        mail.setHiddenFlag(false); // its body left the local cache (EmailStore keeps the latest ones)
        MailService.getInstance().setState(1004); // offline
        try {
            MailDetailCanvas offline = new MailDetailCanvas(mail, nav, (byte) 1);
            nav.show(offline);
            assertTrue(pump(() -> SettingsStore.getString(321).equals(ConfirmDialog.getInstance().text)));
            ConfirmDialog.getInstance().dismiss();
            for (int key = 29001; key <= 29003; key++) {
                offline.onEvent(key, null); // the reply, reply-all and forward keys wait for the body
            }
            assertTrue(nav.getCurrent() == offline);
        } finally {
            MailService.getInstance().setState(1001);
        }

        MailDetailCanvas view = new MailDetailCanvas(mail, nav, (byte) 1);
        nav.show(view);
        assertTrue("body never downloaded", pump(() -> view.summary != null && view.summary.body != null));
        assertTrue(view.summary.body.indexOf("HTML") > 0);
    }

    @Test
    public void cidPictureOfAMailIsShownOnRequest() throws Exception {
        TestHost.server();
        MmsMessage mail = store("图表", "<p>本周的图表：</p><p><img src=\"cid:chart.png\"/></p>", null, 1, "0004-cid",
                "\"张三\" <friend@163.com>");
        AttachmentItem part = new AttachmentItem(); // as MailFetchTask lists stubs/data's 0004-cid part (<amp><fl cid>)
        part.uri = "att/13800000000@163.com/0004-cid/0";
        part.name = part.contentId = "chart.png";
        part.mimeType = "image/png";
        part.preview = true;
        java.util.Vector parts = new java.util.Vector();
        parts.addElement(part);
        mail.setRecipients(AddressUtil.encodeList(parts));
        MailDetailCanvas view = open(mail);
        int w = BaseGameCanvas.screenWidth, h = BaseGameCanvas.screenHeight;
        view.setBounds(0, 0, w, h);
        view.onEvent(5000, "img"); // "show images"
        view.render(Image.createImage(w, h).getGraphics()); // the part's preview page names the picture, then its url
        String picture = "img/13800000000@163.com/0004-cid/0";
        assertTrue("picture never came", pump(() -> view.loadingCount == 0
                && MailService.getInstance().getAttachment(view.mail.getSortKey(), picture) != null));
        byte[] png = MailService.getInstance().readAttachmentBytes(
                MailService.getInstance().getAttachment(view.mail.getSortKey(), picture).getTimestamp(), 0);
        assertEquals(90, Image.createImage(png, 0, png.length).getWidth()); // chart.png itself
    }

    @Test
    public void replyAllAndForwardOpenComposeFilledIn() throws Exception {
        MailDetailCanvas view = open(store("会议", "<html><body><p>请查收</p><table><tr><td>议程</td></tr></table></body></html>"));
        NavigationController nav = view.navigator;
        view.onEvent(2404, null); // reply all
        IntMap reply = ((ComposeScreen) nav.getCurrent()).settings;
        assertEquals("Re:" + view.mail.subject, reply.getString(0));
        assertTrue(reply.getString(9).indexOf("friend@163.com") >= 0);
        assertTrue(reply.getString(9).indexOf("13800000000@163.com") < 0); // not to myself
        assertTrue(reply.getString(10).indexOf("lisi@example.com") >= 0);
        assertTrue(reply.getString(15).indexOf("请查收") >= 0);
        assertTrue(reply.getString(15).endsWith("议程")); // the quote's trailing breaks cut, not NUL (refused by XML)

        view = open(view.mail);
        view.onEvent(2405, null); // forward
        IntMap forward = ((ComposeScreen) nav.getCurrent()).settings;
        assertTrue(forward.getString(0).endsWith(view.mail.subject));
        assertEquals(null, forward.getString(9));
        assertTrue(forward.getString(15).indexOf("请查收") >= 0);

        view = open(store("空格", "<p>Hello <b>World</b> again &#20320;&#22909;</p>"));
        view.onEvent(2404, null);
        assertTrue(((ComposeScreen) nav.getCurrent()).settings.getString(15).endsWith("Hello World again 你好"));
    }

    @Test
    public void nextPreviousMoveAndDetails() throws Exception {
        MmsMessage older = store("较早", "<p>1</p>");
        MmsMessage newer = store("较新", "<p>2</p>");
        MailDetailCanvas view = open(older);
        NavigationController nav = view.navigator;
        view.onEvent(29004, null); // previous
        MailDetailCanvas other = (MailDetailCanvas) nav.getCurrent();
        assertTrue(other != view && other.mail.getSortKey() != older.getSortKey());
        other.onEvent(29005, null); // next: back again
        view = (MailDetailCanvas) nav.getCurrent();
        assertEquals(older.getSortKey(), view.mail.getSortKey());

        view.onEvent(2410, null); // details
        assertTrue(nav.getCurrent() instanceof MessageDetailView);
        nav.goBack();
        assertTrue(view.mail.isPlain()); // the menu offers 2509 "move to spam"
        view.onEvent(2509, null);
        assertTrue(!view.mail.isPlain()); // in folder 7 now: the menu offers 2508 "move back"
        assertTrue(nav.getCurrent() != view);

        view = open(newer);
        view.onEvent(2409, null); // delete: to the deleted folder
        assertTrue(!newer.isRead() && nav.getCurrent() != view);
    }

    @Test
    public void linksInTheBodyOfferTheirActions() throws Exception {
        MailDetailCanvas view = open(store("链接", "<p>电话 13912345678</p>"));
        NavigationController nav = view.navigator;
        view.onEvent(5000, "13912345678");
        assertEquals(1201, ConfirmDialog.getInstance().getResultCode());
        view.onEvent(9105, new Integer(0)); // mail to the number
        assertEquals("13912345678@163.com", ((ComposeScreen) nav.getCurrent()).settings.getString(9));

        view = open(view.mail);
        view.onEvent(5000, "mailto:friend@163.com");
        assertEquals(1202, ConfirmDialog.getInstance().getResultCode());
        view.onEvent(9105, new Integer(1)); // new contact
        assertTrue(nav.getCurrent() instanceof ContactEditScreen);

        view = open(view.mail);
        view.onEvent(5000, "http://www.163.com");
        assertEquals(1200, ConfirmDialog.getInstance().getResultCode());
    }
}

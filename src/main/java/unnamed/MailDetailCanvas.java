package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.netease.rpmms.ErrorMessages;
import com.netease.rpmms.SettingsStore;

/**
 * 邮件详情页。
 */
public class MailDetailCanvas extends ScrollPanel implements KeyValueStore, EventSink, Screen, Callback {
    /**
     * The mail being shown; its subject, address, date and parts feed the header markup, and its
     * sort key is the owner key for attachment cache lookups.
     */
    MmsMessage mail;
    /**
     * Paging record for the body: flags holds the 0-based page now shown, count the number of
     * pages, and name and size are handed to enqueueSearchPage; it is non-null whenever summary
     * is, since stepFling and notification 5017 both build a fallback entry.
     */
    CacheEntry pageInfo;
    /**
     * Loaded body summary; null until stepFling or notification 5017 sets it, and reply, forward
     * and the menu enabling in updateMenuState all depend on it.
     */
    MailMessage summary;
    MenuCommand cancelCommand;
    /**
     * Link text from the last event 5000, trimmed and without any mailto: prefix; handleResult and
     * showAttachmentContent read it later, after a dialog answers.
     */
    String linkTarget;
    MenuCommand menu;
    NavigationController navigator;
    /**
     * Kind given at construction; kinds 8, 9 and 10 make folderId -1, and it is passed unchanged
     * to the neighbour mail lookups and to replacement canvases.
     */
    byte mailKind;
    long folderId;
    /**
     * Result of AddressUtil.parseLinkType for linkTarget; openMailto and addContact branch on 1003
     * and 1004.
     */
    int linkType;
    /**
     * Task loading this mail; it is finished and unregistered before leaving for reply, forward, a
     * neighbour mail or the back command, and dropped when notification 5602 delivers the finished
     * menu.
     */
    Task activeTask;
    /**
     * Image loads in flight: getObject raises it, notification 5310 and error 5311 lower it, and
     * the menu-bar animation stops when it reaches zero while attached.
     */
    int loadingCount = 0;
    CommandMenu mainMenu;
    /**
     * Image tasks started by getObject, finished and dropped by releaseTasks; it also holds plain
     * Object markers for images served from cache, which releaseTasks skips.
     */
    Vector pendingTasks;
    /**
     * True after releaseTasks and false after onShow; while true, showStatusMessage does nothing
     * and getObject returns null.
     */
    boolean detached = false;
    /**
     * True when the summary's Cc text contains a semicolon, which selects the shortened Cc block
     * with a more link.
     */
    boolean ccPresent;
    /**
     * Set while building markup: true when the mail has more than one part, which selects the
     * shortened attachment line.
     */
    boolean multiAttachment;
    /**
     * Address count of the summary's sender list; stays 0 until the summary markup is built, and
     * while it is 0 the flags of blocks 1000 and 1001 are left alone.
     */
    int recipientCount;
    /**
     * Loading step shown in the menu bar; starts at STEP_WAITING_HEAD and is advanced by
     * notifications 5600 and 5602, and only the two named values produce a status message.
     */
    int state;
    private static final int STEP_WAITING_HEAD = 1400;
    private static final int STEP_WAITING_BODY = 1401;
    /**
     * Page download started by scrollBy; cleared when the page arrives (5312), on error 5313 or
     * other errors, or when the wait dialog answers 1302.
     */
    Task pendingTask;
    /**
     * Page index asked for by scrollBy, copied into pageInfo.flags once notification 5312 brings
     * that page's HTML.
     */
    int pendingPage;
    EnclosureManagerCanvas attachmentMenu;

    Vector items = new Vector();

    /**
     * Stores the navigator, mail and kind, then picks the folder used to find the previous and
     * next mail: -1 for kinds 8, 9 and 10, otherwise the mail's threadId. Example: kind 9 gives -1
     * whatever the threadId is.
     */
    public MailDetailCanvas(MmsMessage info, NavigationController controller, byte kind) {
        this.navigator = controller;
        this.mail = info;
        this.mailKind = kind;
        this.pendingTasks = new Vector();

        switch(this.mailKind) {
            case 8:
            case 9:
            case 10:
                this.folderId = -1L;
                break;
            default:
                this.folderId = info.threadId;
        }

        // Runs last so every field read by the setup steps is already assigned.
        this.initialize();
    }

    /**
     * Order matters: the menu is built before the task is queued so mainMenu exists for the
     * notifications that refill it, and state is set before showStatusMessage so the first text
     * matches the waiting-for-head step.
     */
    private void initialize() {
        this.buildMenus();
        this.state = STEP_WAITING_HEAD;
        this.showStatusMessage();
        // Queues the load with this canvas as listener; its results arrive later through
        // handleNotify and handleError.
        this.activeTask = MailService.getInstance().enqueueTask(this.mail, this);
        this.updateMenuState2();
        this.onEnter2();
    }

    private void updateMenuState2() {
    }

    private void onEnter2() {
    }

    /**
     * Starts the menu-bar animation for the current step: localized string 334 while waiting for
     * the head, 335 while waiting for the body; any other state, or a detached screen, shows
     * nothing.
     */
    private void showStatusMessage() {
        if (!this.detached) {
            switch(this.state) {
                case STEP_WAITING_HEAD:
                    this.navigator.getMenuBar().startAnimation(SettingsStore.getString(334), AddressUtil.getDefaultIcon(), 0);
                    break;
                case STEP_WAITING_BODY:
                    this.navigator.getMenuBar().startAnimation(SettingsStore.getString(335), AddressUtil.getDefaultIcon(), 0);
            }

        }
    }

    /**
     * Fetches the summary straight from MailService and, when one exists, looks up the cached
     * paging record for its attachment name. Without a cached record, a new one starts at page 0
     * with its page count taken from the summary's priority field. Returns the summary, possibly
     * null, in which case pageInfo is left as it was.
     */
    public MailMessage stepFling() {
        this.summary = MailService.getInstance().getEmailInfo(this.mail);
        if (this.summary != null) {
            this.pageInfo = MailService.getInstance().getAttachment(this.mail.getSortKey(), this.summary.attachmentName);
            if (this.pageInfo == null) {
                // Same fallback as notification 5017 builds: size holds the mail's sort key, which
                // loadRemoteImage and enqueueSearchPage later use as the owner key.
                this.pageInfo = new CacheEntry();
                this.pageInfo.size = this.mail.getSortKey();
                this.pageInfo.name = this.summary.attachmentName;
                this.pageInfo.count = this.summary.priority;
                this.pageInfo.flags = 0;
            }
        }

        return this.summary;
    }

    /**
     * The first page is built before any summary exists, so it carries only the header markup; the
     * screen width and 5 are passed to resizeAndShow here and in every relayout. 16777215 is
     * 0xFFFFFF, white as an RGB int.
     */
    private void buildMenus() {
        this.mainMenu = this.createMainMenu();
        this.fillMenuState(this.mainMenu);
        this.mainMenu.resizeAndShow(BaseGameCanvas.screenWidth, 5);
        this.setContent(this.mainMenu);
        this.setBackground(16777215);
        this.invalidate();
    }

    /**
     * Creates the attachment screen once, with id 1001 and this canvas as listener, and reuses it;
     * showAttachmentMenu refreshes its items before each showing.
     */
    private EnclosureManagerCanvas getAttachmentMenu() {
        if (this.attachmentMenu == null) {
            this.attachmentMenu = new EnclosureManagerCanvas(this.navigator, null, this.mail, 1001);
            this.attachmentMenu.addListener(this);
        }

        return this.attachmentMenu;
    }

    /**
     * The form gets three button images for its normal, focused and pressed states, takes this
     * canvas, a KeyValueStore, as its data source and listener, and is placed just below the title
     * bar.
     */
    public CommandMenu createMainMenu() {
        Image normal = ResourceManager.getInstance().getImage(ResourceManager.FORM_NORMAL_IMAGE);
        Image focus = ResourceManager.getInstance().getImage(ResourceManager.FORM_FOCUS_IMAGE);
        Image pressed = ResourceManager.getInstance().getImage(ResourceManager.FORM_PRESSED_IMAGE);
        CommandMenu form = new CommandMenu(null, false, normal, focus, pressed);
        form.setDataSource(this);
        form.setListener(this);
        form.setBackground(16777215);
        form.setOffset(BaseGameCanvas.screenWidth, 0);
        form.setPosition(this.getX(), TitleBar.getInstance().getHeight2());
        return form;
    }

    /**
     * Reapplies the width-based offset and size so the page follows the current screen width, then
     * repaints.
     */
    public void layoutChildren() {
        this.mainMenu.setOffset(BaseGameCanvas.screenWidth, 0);
        this.mainMenu.resizeAndShow(BaseGameCanvas.screenWidth, 5);
        this.invalidate2();
    }

    private void fillMenuState(CommandMenu menu) {
        if (menu == null) {
            return;
        }

        // The markup is built before the checks below because building it sets multiAttachment,
        // which they read.
        menu.setTitle(this.buildHeaderHtml());
        if (recipientCount > 1) {
            menu.setScrolled(false, 1000);
            menu.setScrolled(true, 1001);
        }
        if (recipientCount == 1) {
            menu.setScrolled(true, 1000);
            menu.setScrolled(false, 1001);
        }
        if (ccPresent) {
            menu.setScrolled(false, 1002);
            menu.setScrolled(true, 1003);
        }
        if (!ccPresent) {
            menu.setScrolled(true, 1002);
            menu.setScrolled(false, 1003);
        }
        if (multiAttachment) {
            menu.setScrolled(false, 1005);
            menu.setScrolled(true, 1006);
        }
        if (!multiAttachment) {
            menu.setScrolled(true, 1005);
            menu.setScrolled(false, 1006);
        }

        // Block 1010, the image link, is flagged only once the menu reports ready; following the
        // img link clears that flag again.
        if (menu.isReady()) {
            menu.setScrolled(true, 1010);
        }
    }

    /**
     * Refills the page: the parameter named header is the body HTML in every call here
     * (summary.body or a fetched page). Page one gets the summary markup as title, later pages
     * only the pager row, and the visibility flags are reset as in fillMenuState.
     */
    public void fillMailMenu(String header, CommandMenu menu) {
        if (menu == null) {
            return;
        }

        // Both strings are built before any use because building the summary markup updates
        // recipientCount, ccPresent and multiAttachment, which the flag checks below read.
        String summaryHtml = this.buildSummaryHtml();
        String pagerHtml = this.buildPagerHtml();

        // the first page shows the full summary, later pages only the pager
        if (this.pageInfo != null) {
            if (this.pageInfo.flags == 0) {
                menu.setTitle(summaryHtml);
            } else {
                menu.setTitle(pagerHtml);
            }
        } else {
            menu.setTitle(summaryHtml);
        }

        // fill menu footer/subtitle
        if (this.mail.isHighPriority()) {
            menu.setSubtitle(header);
        } else {
            menu.setFooter(header);
        }
        // The pager row is always passed to setSubtitle after the body, whatever the priority; it
        // is an empty string for mails with 0 or 1 pages.
        menu.setSubtitle(pagerHtml);
        // Same flag setup as fillMenuState, so every refill, including each page change, starts
        // with lists in their shortened form again.
        if (recipientCount > 1) {
            menu.setScrolled(false, 1000);
            menu.setScrolled(true, 1001);
        }
        if (recipientCount == 1) {
            menu.setScrolled(true, 1000);
            menu.setScrolled(false, 1001);
        }
        if (ccPresent) {
            menu.setScrolled(false, 1002);
            menu.setScrolled(true, 1003);
        }
        if (!ccPresent) {
            menu.setScrolled(true, 1002);
            menu.setScrolled(false, 1003);
        }
        if (multiAttachment) {
            menu.setScrolled(false, 1005);
            menu.setScrolled(true, 1006);
        }
        if (!multiAttachment) {
            menu.setScrolled(true, 1005);
            menu.setScrolled(false, 1006);
        }

        if (menu.isReady()) {
            menu.setScrolled(true, 1010);
        }
    }

    /**
     * Header markup used before the summary arrives: subject, sender and date, then the attachment
     * line and the image link; To and Cc need the summary and come only from buildSummaryHtml.
     */
    private String buildHeaderHtml() {
        StringBuffer sb = new StringBuffer();

        String subject = this.mail.subject;
        if (subject == null || subject.trim().length() == 0) {
            // A null or all-blank subject is replaced by localized string 630 before it is escaped
            // and put where %s stands in the template.
            subject = SettingsStore.getString(630);
        }
        sb.append(TextUtils.replaceAll("<DIV bgcolor=#E0E9F0 headspace=\"5\" footspace=\"5\" style='text-align: left; background-color:#E0E9F0;'><b>%s</b><br/>", "%s", AddressUtil.escapeHtml(subject)));

        String sender = SettingsStore.activeStore.fullName;
        // The sender line passes true for requireMail, whereas the To and Cc lines pass false; the
        // owner name and folder path let formatAddresses label the user's own address.
        sb.append(this.formatAddresses(this.mail.address, sender, SettingsStore.activeStore.folderPath, true));

        // The date is formatted with AddressUtil's date pattern, escaped and placed in a
        // right-aligned block.
        String timeText = AddressUtil.formatDate(this.mail.date, AddressUtil.getDatePattern());
        sb.append(TextUtils.replaceAll("<div special=\"\" align=\"right\">%s</div><br/>",
            "%s", AddressUtil.escapeHtml(timeText)));

        // The attachment line is built only when recipients is non-null and not empty, and it then
        // reads parts.elementAt(0) unconditionally, so parts must hold at least one element in
        // that case.
        if (this.mail.recipients != null && !this.mail.recipients.equals("")) {
            // Shortened form: just the first part, without a link, used in block 1006.
            Vector firstOnly = new Vector();
            firstOnly.addElement(this.mail.parts.elementAt(0));
            String firstAttachment = this.formatAttachments(firstOnly, false);
            if (this.mail.parts.size() > 1) {
                this.multiAttachment = true;
            } else {
                this.multiAttachment = false;
            }

            sb.append("<font style='color: #1f5f8b;'>");
            sb.append(SettingsStore.getString(313));
            sb.append("</font>");

            sb.append("<hide hideid='1005'>");
            if (this.mail.isStarred()) {
                sb.append(this.formatAttachments(this.mail.parts, true));
                sb.append(TextUtils.replaceAll("</hide><hide hideid='1006'><a  href=\"attachment\">%x</a>,", "%x", firstAttachment));
            } else {
                sb.append(this.formatAttachments(this.mail.parts, false));
                sb.append("</hide><hide hideid='1006'>");
                sb.append(TextUtils.replaceAll("%x,", "%x", firstAttachment));
            }
            sb.append("<a  href=\"more://attach\">");
            sb.append(SettingsStore.getString(314));
            sb.append("</a>");
            sb.append("</hide><br/>");
        }

        // Image link block, always emitted; whether it shows is decided by the 1010 flag set in
        // fillMenuState and fillMailMenu.
        sb.append("<hide hideid='1010'>");
        sb.append("<a  style='color: #1f5f8b;' href=\"img\">");
        sb.append(SettingsStore.getString(605));
        sb.append("</a>");
        sb.append("</hide><br/>");

        sb.append("</DIV><font color=\"rgb(180,194,198)\"><hr></font>");
        return sb.toString();
    }

    /**
     * Full page header once the summary is loaded: the same subject, sender and date as
     * buildHeaderHtml, then To, Cc, attachments and the image link. Returns an empty string while
     * summary is null. Building it sets recipientCount, ccPresent and multiAttachment for the flag
     * checks that follow.
     */
    private String buildSummaryHtml() {
        if (this.summary == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();

        String subject = this.mail.subject;
        if (subject == null || subject.trim().length() == 0) {
            subject = SettingsStore.getString(630);
        }
        sb.append(TextUtils.replaceAll("<DIV bgcolor=#E0E9F0 headspace=\"5\" footspace=\"5\" style='text-align: left; background-color:#E0E9F0;'><b>%s</b><br/>", "%s", AddressUtil.escapeHtml(subject)));

        String sender = SettingsStore.activeStore.fullName;
        sb.append(this.formatAddresses(this.mail.address, sender, SettingsStore.activeStore.folderPath, true));

        String timeText = AddressUtil.formatDate(this.mail.date, AddressUtil.getDatePattern());
        sb.append(TextUtils.replaceAll("<div special=\"\" align=\"right\">%s</div><br/>",
            "%s", AddressUtil.escapeHtml(timeText)));

        sender = sender;
        String addrList;
        int sepIndex;
        String addr;
        // The To section is built only when summary.sender is non-empty.
        if (this.summary.sender != null && this.summary.sender.length() > 0) {
            addrList = this.summary.sender;
            // parseAddressList returns display names and addresses alternately, so half its length
            // is the address count; two addresses give a 4-element array and recipientCount 2.
            this.recipientCount = ContactUtil.parseAddressList(addrList).length / 2;
            // The shortened form keeps everything before the first semicolon, or the whole list
            // when there is none. Example: a@x;b@y shortens to a@x.
            sepIndex = addrList.indexOf(";");
            addr = null;

            if (sepIndex < 0) {
                addr = addrList;
            } else {
                addr = addrList.substring(0, sepIndex);
            }

            sb.append("<font style='color: #000000;'>");
            sb.append(SettingsStore.getString(294));
            sb.append("</font>");
            sb.append("<hide hideid='1000'>");
            sb.append(this.formatAddresses(addrList, sender, SettingsStore.activeStore.folderPath, false));
            sb.append("</hide>");
            sb.append("<hide hideid='1001'>");
            sb.append(this.formatAddresses(addr, sender, SettingsStore.activeStore.folderPath, false));
            sb.append(",");
            sb.append("<a href=\"more://sendto\">");
            sb.append(SettingsStore.getString(314));
            sb.append("</a>");
            sb.append("</hide>");
            sb.append("<br/>");
        }

        // Cc section from summary.recipient; a semicolon anywhere marks several addresses, sets
        // ccPresent and cuts the shortened form at the first semicolon.
        if (this.summary.recipient != null && this.summary.recipient.length() > 0) {
            if (this.summary.recipient.indexOf(";") < 0) {
                addr = this.summary.recipient;
                this.ccPresent = false;
            } else {
                sepIndex = this.summary.recipient.indexOf(";");
                addr = this.summary.recipient.substring(0, sepIndex);
                this.ccPresent = true;
            }

            sb.append("<font style='color: #000000;'>");
            sb.append(SettingsStore.getString(295));
            sb.append("</font>");
            sb.append("<hide hideid='1002'>");
            sb.append(this.formatAddresses(this.summary.recipient, sender, SettingsStore.activeStore.folderPath, false));
            sb.append("</hide>");

            sb.append("<hide hideid='1003'>");
            sb.append(this.formatAddresses(addr, sender, SettingsStore.activeStore.folderPath, false));
            sb.append(",");
            sb.append("<a href=\"more://cc\">");
            sb.append(SettingsStore.getString(314));
            sb.append("</a>");
            sb.append("</hide>");
            sb.append("<br/>");
        }

        // Same attachment section as in buildHeaderHtml, with the same need for at least one part.
        if (this.mail.recipients != null && !this.mail.recipients.equals("")) {
            Vector firstOnly = new Vector();
            firstOnly.addElement(this.mail.parts.elementAt(0));
            String firstAttachment = this.formatAttachments(firstOnly, false);
            if (this.mail.parts.size() > 1) {
                this.multiAttachment = true;
            } else {
                this.multiAttachment = false;
            }

            sb.append("<font style='color: #000000;'>");
            sb.append(SettingsStore.getString(313));
            sb.append("</font>");

            sb.append("<hide hideid='1005'>");
            if (this.mail.isStarred()) {
                sb.append(this.formatAttachments(this.mail.parts, true));
                sb.append(TextUtils.replaceAll("</hide><hide hideid='1006'><a  href=\"attachment\">%x</a>,", "%x", firstAttachment));
            } else {
                sb.append(this.formatAttachments(this.mail.parts, false));
                sb.append("</hide><hide hideid='1006'>");
                sb.append(TextUtils.replaceAll("%x,", "%x", firstAttachment));
            }
            sb.append("<a  href=\"more://attach\">");
            sb.append(SettingsStore.getString(314));
            sb.append("</a>");
            sb.append("</hide><br/>");
        }

        sb.append("<hide hideid='1010'>");
        sb.append("<a  style='color: #1f5f8b;' href=\"img\">");
        sb.append(SettingsStore.getString(605));
        sb.append("</a>");
        sb.append("</hide><br/>");

        sb.append("</DIV><font color=\"rgb(180,194,198)\"><hr></font>");
        return sb.toString();
    }

    /**
     * Builds the first, previous, counter, next and last cells. Returns an empty string when
     * pageInfo is null or count is 0 or 1. A cell that cannot be used is emitted with tag NotA and
     * color #808080 instead of tag a and #1E50A2: first and previous on page 0, next and last once
     * flags + 1 reaches count.
     */
    private String buildPagerHtml() {
        if (this.pageInfo == null || this.pageInfo.count == 1 || this.pageInfo.count == 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer();

        sb.append("<br>");
        sb.append("<div bgcolor=#D0EDFD>");
        sb.append("<stable><str>");
        sb.append("<std><");
        if (this.pageInfo.flags == 0) {
            sb.append("NotA");
        } else {
            sb.append("a");
        }
        sb.append(" href=firstPage");
        sb.append(" color=");
        if (this.pageInfo.flags == 0) {
            sb.append("#808080");
        } else {
            sb.append("#1E50A2");
        }
        sb.append(">");
        sb.append(SettingsStore.getString(601));
        sb.append("</");
        if (this.pageInfo.flags == 0) {
            sb.append("NotA");
        } else {
            sb.append("a");
        }
        sb.append("></std>");

        sb.append("<std><");
        if (this.pageInfo.flags == 0) {
            sb.append("NotA");
        } else {
            sb.append("a");
        }
        sb.append(" href=");
        sb.append("prevPage");
        sb.append(" color=");
        if (this.pageInfo.flags == 0) {
            sb.append("#808080");
        } else {
            sb.append("#1E50A2");
        }
        sb.append(">");
        sb.append(SettingsStore.getString(602));
        sb.append("</");
        if (this.pageInfo.flags == 0) {
            sb.append("NotA");
        } else {
            sb.append("a");
        }
        sb.append("></std>");
        sb.append("<std>");
        sb.append("<font color=#1E50A2>");
        // The counter is 1-based: flags 2 with count 5 shows [3/5], and next and last use tag a
        // because 3 is below 5.
        sb.append("[");
        sb.append(this.pageInfo.flags + 1);
        sb.append("/");
        sb.append(this.pageInfo.count);
        sb.append("]");
        sb.append("</font>");
        sb.append("</std>");

        sb.append("<std><");
        // On the last page, for example flags 4 with count 5, flags + 1 equals count, so next and
        // last get NotA.
        if (this.pageInfo.flags + 1 >= this.pageInfo.count) {
            sb.append("NotA");
        } else {
            sb.append("a");
        }
        sb.append(" href=");
        sb.append("nextPage");
        sb.append(" color=");
        if (this.pageInfo.flags + 1 >= this.pageInfo.count) {
            sb.append("#808080");
        } else {
            sb.append("#1E50A2");
        }
        sb.append(">");
        sb.append(SettingsStore.getString(603));
        sb.append("</");
        if (this.pageInfo.flags + 1 >= this.pageInfo.count) {
            sb.append("NotA");
        } else {
            sb.append("a");
        }
        sb.append("></std>");

        sb.append("<std><");
        if (this.pageInfo.flags + 1 >= this.pageInfo.count) {
            sb.append("NotA");
        } else {
            sb.append("a");
        }
        sb.append(" href=");
        sb.append("lastPage");
        sb.append(" color=");
        if (this.pageInfo.flags + 1 >= this.pageInfo.count) {
            sb.append("#808080");
        } else {
            sb.append("#1E50A2");
        }

        sb.append(">");
        sb.append(SettingsStore.getString(604));
        sb.append("</");
        if (this.pageInfo.flags + 1 >= this.pageInfo.count) {
            sb.append("NotA");
        } else {
            sb.append("a");
        }

        sb.append("></std>");

        sb.append("</str></stable></div>");
        return sb.toString();
    }

    /**
     * Renders each part as its escaped name followed by the size text in parentheses, with commas
     * only between items. With includeLinks true each item is wrapped in a link whose href is
     * attachment followed by the item's index, which onEvent parses back; two parts give hrefs
     * attachment0 and attachment1. A null or empty vector yields an empty string.
     */
    protected String formatAttachments(Vector items, boolean includeLinks) {
        StringBuffer sb = new StringBuffer();
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); ++i) {
                AttachmentItem part = (AttachmentItem) items.elementAt(i);
                String sizeStr = AddressUtil.formatSize(part.size);
                if (includeLinks) {
                    sb.append("<a href=\"");
                }
                if (includeLinks) {
                    sb.append("attachment");
                    sb.append(i);
                }
                if (includeLinks) {
                    sb.append("\">");
                }

                sb.append(part.name == null ? null : AddressUtil.escapeHtml(part.name));
                sb.append("(");
                sb.append(sizeStr);
                sb.append(")");
                if (includeLinks) {
                    sb.append("</a>");
                }

                if (i < items.size() - 1) {
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Turns an address list into comma-separated green bold links. The shown name comes from the
     * MessageManager lookup, else the parsed display name, else the address's local part; an
     * address equal to ownerName or defaultName, or whose local part equals the active store's
     * mailId, is shown as localized string 277 instead. A null list yields an empty string.
     */
    protected String formatAddresses(String addressList, String ownerName, String defaultName, boolean requireMail) {
        StringBuffer sb = new StringBuffer();
        if (addressList == null) {
            return "";
        }

        String[] addressEntries = ContactUtil.parseAddressList(addressList);

        Vector nameList = new Vector();
        Vector valueList = new Vector();

        MessageManager messageManager = MessageManager.getInstance();

        int j;
        // Entries come in pairs: index j holds the display name and j + 1 the address.
        for (j = 0; j < addressEntries.length; j += 2) {
            // The address is HTML-escaped before it is stored, compared with the owner values and
            // later encoded into the link.
            String value = AddressUtil.escapeHtml(addressEntries[j + 1]);
            valueList.addElement(value);
            String localPart = AddressUtil.getLocalPart(value);
            String name;

            if (!value.equals(ownerName) && !value.equals(defaultName) && !localPart.equals(SettingsStore.activeStore.mailId)) {
                name = messageManager.getMessageBody(value);
                if (name == null) {
                    name = addressEntries[j];
                    // A null or blank parsed display name falls back to what
                    // AddressUtil.getLocalPart returns for the address.
                    if (name == null || name.trim().equals("")) {
                        name = AddressUtil.getLocalPart(value);
                    }
                }
            } else {
                name = SettingsStore.getString(277);
            }

            nameList.addElement(name);
        }

        // Second pass, one link per collected name; nameList and valueList stay aligned because
        // each pair adds exactly one element to both.
        for (j = 0; j < nameList.size(); ++j) {
            sb.append("<a  href=\"");
            sb.append("mailaddr:");
            // the link carries "name" <address> as Base64 of its UTF-8 bytes
            String composed = new StringBuffer().append("\"").append(nameList.elementAt(j)).append("\"").append(" <").append(valueList.elementAt(j)).append(">").toString();

            // If UTF-8 is unsupported the platform default encoding is used; handleResult decodes
            // mailaddr: links with the same fallback.
            byte[] bytes;
            try {
                bytes = composed.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                bytes = composed.getBytes();
            }
            String encoded = new String(Base64Codec.encode(bytes));
            sb.append(encoded);
            sb.append("\">");

            // The name has its angle brackets escaped and is cut, with an ellipsis, to the screen
            // width minus the canvas font width of the sample text ...0000-00-00.
            String titleNameDesc = TextUtils.truncateWithEllipsis(
                    TextUtils.replaceAll(TextUtils.replaceAll((String) nameList.elementAt(j), "<", "&lt;"), ">", "&gt;"), BaseGameCanvas.screenWidth - this.getFont().stringWidth("...0000-00-00"), this.getFont());

            sb.append("<font style='color: ");
            sb.append("#16960E");
            sb.append("'>");
            sb.append("<b>");
            sb.append(titleNameDesc);
            sb.append("</b>");
            sb.append("</font></a>");
            if (j < nameList.size() - 1) {
                sb.append(",");
            }
        }

        return sb.toString();
    }

    /**
     * Reports this panel as a container of child content.
     */
    public boolean isContainer() {
        return true;
    }

    /**
     * Commands 28003 and 28004 move by the panel height minus one font height, passed through
     * scrollClamped; with height 300 and font height 20 that is 280. 28003 gives the negative
     * value to scrollContentAt, 28004 negates the clamped positive value for scrollContentBy.
     * Other commands go to the superclass.
     */
    public boolean handleCommand(int command) {
        switch(command) {
            case 28003:
                this.scrollContentAt(this.scrollClamped(-1 * this.getHeight2() + this.getFontHeight()), this.getHeight2());
                return true;
            case 28004:
                this.scrollContentBy(-1 * this.scrollClamped(this.getHeight2() - this.getFontHeight()), this.getHeight2());
                return true;
            default:
                return super.handleCommand(command);
        }
    }

    /**
     * Key code 12 runs command 28004 and 13 runs 28003, both returning true; any other key is left
     * to the superclass.
     */
    public boolean handleKey(int unicode) {
        switch(unicode) {
            case 12:
                this.handleCommand(28004);
                break;
            case 13:
                this.handleCommand(28003);
                break;
            default:
                return super.handleKey(unicode);
        }

        return true;
    }

    public void onEvent(int eventId, Object arg) {
        switch(eventId) {
            // 2003 leaves the screen only while no summary has loaded.
            case 2003:
                if (this.summary == null) {
                    this.cancelTask();
                }
                break;
            // 2023 is the id of the back command made in getBackCommand; it stops the load task
            // and goes back.
            case 2023:
                this.cancelTask();
                break;
            // summary.subject and summary.sender joined by a semicolon become the To list and
            // summary.recipient the Cc list; nothing happens before the summary loads.
            case 2404:
            case 29002:
                if (this.summary != null) {
                    this.sendWithRecipients(summary.subject + ";" + summary.sender, this.summary.recipient);
                }
                break;
            case 2405:
            case 29003:
                if (this.summary != null) {
                    this.forwardMail();
                }
                break;
            case 2406:
                this.openLink();
                break;
            case 2407:
                this.showAttachmentMenu();
                break;
            case 2408:
                this.showAttachmentMenu();
                break;
            // An unread mail asks for confirmation first; its result 1304 returns through event
            // 9101, which runs the same saveMail and cancelTask as the read branch here.
            case 2409:
            case 28005:
                if (!this.mail.isRead()) {
                    ConfirmDialog.show(SettingsStore.getString(446), 2, 3, 1304);
                    ConfirmDialog.getInstance().setListener(this);
                } else {
                    this.saveMail(this.mail);
                    this.cancelTask();
                }
                break;
            case 2410:
                this.navigator.show(new MessageDetailView(this.mail, this.navigator));
                break;
            case 2411:
            case 29001:
                if (this.summary != null) {
                    this.sendWithRecipients(this.summary.subject, (String) null);
                }
                break;
            // Emulator only. On page 0 the record for the mail and summary is shown; on later
            // pages the cached HTML of that page is shown as plain text, or nothing when that page
            // is not cached. pageInfo is non-null here because summary is.
            case 2413:
                if (PlatformFlags.isEmulator() && this.mail != null && this.summary != null) {
                    if (this.pageInfo.flags == 0) {
                        MainMenuHandler.getInstance().showRecord(this.mail, this.summary);
                    } else {
                        String html = MailService.getInstance().getAttachmentText(this.pageInfo.getTimestamp(), this.pageInfo.flags);
                        if (html != null) {
                            MainMenuHandler.getInstance().showText(HtmlText.toPlainText(html, Integer.MAX_VALUE, false));
                        }
                    }
                }
                break;
            // 2508 and 2509 are the two actions getMenu can give its delete item.
            case 2508:
                this.moveMail();
                break;
            case 2509:
                this.deleteMail();
                break;
            // An Attribute argument, the chosen contact, is extended by addContact; any other
            // argument shows localized string 356.
            case 4102:
                if (arg != null && arg instanceof Attribute) {
                    this.addContact((Attribute) arg);
                } else {
                    ConfirmDialog.show(SettingsStore.getString(356), 0, 1, -1);
                    ConfirmDialog.getInstance().setListener(this);
                }
                break;
            // Clicked link. The type from AddressUtil.parseLinkType picks the flow: 1002, 1003 and
            // 1004 open option lists whose answers reach handleResult under result codes 1200,
            // 1201 and 1202, and 1005 covers the links this canvas writes into its own markup.
            case 5000:
                if (arg instanceof String) {
                    String link = (String) arg;
                    if (link.startsWith("mailto:")) {
                        link = link.substring("mailto:".length()).trim();
                    }

                    this.linkType = AddressUtil.parseLinkType(link);
                    this.linkTarget = link.trim();
                    switch(this.linkType) {
                        case 1001:
                            Log.writeMessage("inside link: " + link);
                            break;
                        case 1002:
                            ConfirmDialog.getInstance().showList(null, SettingsStore.rootNames, 1200);
                            ConfirmDialog.getInstance().setListener(this);
                            break;
                        case 1003:
                            ConfirmDialog.getInstance().showList(null, SettingsStore.pathNames, 1201);
                            ConfirmDialog.getInstance().setListener(this);
                            break;
                        case 1004:
                            ConfirmDialog.getInstance().showList(null, SettingsStore.fileNames, 1202);
                            ConfirmDialog.getInstance().setListener(this);
                            break;
                        case 1005:
                            if (link.equals("more://sendto")) {
                                this.mainMenu.setScrolled(true, 1000);
                                this.mainMenu.setScrolled(false, 1001);
                                this.mainMenu.resizeAndShow(BaseGameCanvas.screenWidth, 5);
                                this.invalidate2();
                            } else if (link.equals("more://cc")) {
                                this.mainMenu.setScrolled(true, 1002);
                                this.mainMenu.setScrolled(false, 1003);
                                this.mainMenu.resizeAndShow(BaseGameCanvas.screenWidth, 5);
                                this.invalidate2();
                            } else if (link.equals("more://attach")) {
                                this.mainMenu.setScrolled(true, 1005);
                                this.mainMenu.setScrolled(false, 1006);
                                this.mainMenu.resizeAndShow(BaseGameCanvas.screenWidth, 5);
                                this.invalidate2();
                            } else if (link.startsWith("attachment")) {
                                int attachmentIndex;
                                if (this.linkTarget.equals("attachment")) {
                                    attachmentIndex = 0;
                                } else {
                                    attachmentIndex = Integer.parseInt(this.linkTarget.substring("attachment".length()));
                                }

                                AttachmentItem part = (AttachmentItem) this.mail.parts.elementAt(attachmentIndex);
                                if (MailService.getInstance().isFinished() || !part.preview) {
                                    ConfirmDialog.getInstance().showList(null, SettingsStore.rootOnlyNames, 1203);
                                } else {
                                    ConfirmDialog.getInstance().showList(null, SettingsStore.rootPairNames, 1203);
                                }

                                ConfirmDialog.getInstance().setListener(this);
                            } else if (link.equals("img")) {
                                this.mainMenu.reset();
                                this.mainMenu.setScrolled(false, 1010);
                                this.mainMenu.resizeAndShow(BaseGameCanvas.screenWidth, 5);
                                this.invalidate2();
                            } else if (link.equals("firstPage")) {
                                this.pageInfo.flags = 0;
                                this.showHtml(this.summary.body);
                            } else if (link.equals("prevPage")) {
                                if (this.pageInfo.flags - 1 > 0) {
                                    this.scrollBy(this.pageInfo.flags - 1);
                                } else {
                                    this.pageInfo.flags = 0;
                                    this.showHtml(this.summary.body);
                                }
                            } else if (link.equals("nextPage")) {
                                if (this.pageInfo.flags + 1 >= this.pageInfo.count) {
                                    this.scrollBy(this.pageInfo.count - 1);
                                } else {
                                    this.scrollBy(this.pageInfo.flags + 1);
                                }
                            } else if (link.equals("lastPage")) {
                                this.scrollBy(this.pageInfo.count - 1);
                            }
                    }
                }
                break;
            // 9005 re-evaluates which menu items are enabled.
            case 9005:
                this.updateMenuState();
                break;
            // Confirmation answer: 1301 shows the record, 1304 is the unread-mail confirmation
            // from 2409/28005, and 1305 starts the download offered after error 5601.
            case 9101:
                ConfirmDialog.getInstance().dismiss();
                int dialogResult1 = ConfirmDialog.getInstance().getResultCode();
                if (dialogResult1 == 1301) {
                    MainMenuHandler.getInstance().showRecord(this.mail, this.summary);
                } else if (dialogResult1 == 1304) {
                    this.saveMail(this.mail);
                    this.cancelTask();
                } else if (dialogResult1 == 1305) {
                    this.startLoading();
                }
                break;
            // Answer to a page wait dialog: 1302, the code scrollBy shows, abandons the page
            // download; 1305 leaves the screen.
            case 9104:
                ConfirmDialog.getInstance().dismiss();
                int dialogResult = ConfirmDialog.getInstance().getResultCode();
                if (dialogResult == 1302) {
                    if (this.pendingTask != null) {
                        this.pendingTask.finish();
                        this.pendingTask.removeListener(this);
                        this.pendingTask = null;
                    }
                } else if (dialogResult == 1305) {
                    this.cancelTask();
                }
                break;
            // List selections are dispatched by the dialog's result code in handleResult.
            case 9105:
                this.handleResult(arg);
                break;
            // 29004 and 29005 open the neighbouring mails; 29008 deletes a plain mail and moves
            // any other, matching the delete menu item.
            case 29004:
                this.openPreviousMail();
                break;
            case 29005:
                this.openNextMail();
                break;
            case 29008:
                if (this.mail.isPlain()) {
                    this.deleteMail();
                } else {
                    this.moveMail();
                }
        }

    }

    /**
     * Stops the load task if one is running, then returns to the previous screen; delete, move,
     * the back command and the read-state action all leave through here.
     */
    private void cancelTask() {
        if (this.activeTask != null) {
            this.activeTask.finish();
            this.activeTask.removeListener(this);
            this.activeTask = null;
        }

        this.navigator.goBack();
    }

    /**
     * Items 2403, 2405 and 2410 are enabled together, only once the summary has loaded.
     */
    private void updateMenuState() {
        TreeItem menuTree = (TreeItem) this.getMenu();
        MenuCommand mark = menuTree.findChildById(2403);
        MenuCommand next = menuTree.findChildById(2405);
        MenuCommand record = menuTree.findChildById(2410);
        if (this.summary == null) {
            mark.setEnabled(false);
            next.setEnabled(false);
            record.setEnabled(false);
        } else {
            mark.setEnabled(true);
            next.setEnabled(true);
            record.setEnabled(true);
        }
    }

    /**
     * Starts a download for this mail only when MailService has no pending folder sync for its
     * sort key, so a request while one is queued does nothing; progress shows in a TaskScreen that
     * reports to this canvas.
     */
    public void startLoading() {
        if (MailService.getInstance().findPendingFolderSync(this.mail.getSortKey()) == null) {
            TaskScreen progress = TaskScreen.createRemove(this.mail);
            MailService.getInstance().enqueueDownload(this.mail.getSortKey(), this.mail.imagePath, progress);
            progress.open();
            progress.setListener(this);
        }

    }

    /**
     * delta is used as an absolute page index. A cached page is shown at once; otherwise its
     * download is queued, pendingPage is remembered and a wait dialog with result code 1302 is
     * shown, and the page appears when notification 5312 arrives. A SecurityException is printed
     * and the current page stays.
     */
    private void scrollBy(int delta) {
        try {
            int pageIndex = delta;
            String html = MailService.getInstance().getAttachmentText(this.pageInfo.getTimestamp(), delta);
            if (html == null) {
                this.pendingPage = pageIndex;
                this.pendingTask = MailService.getInstance().enqueueSearchPage(this.pageInfo.name, this.pageInfo.size, pageIndex, this);
                String message = SettingsStore.getString(348);
                ConfirmDialog.show(message, 8, 4, 1302);
                ConfirmDialog.getInstance().setListener(this);
            } else {
                this.pageInfo.flags = pageIndex;
                this.showHtml(html);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles choices from the option lists opened for links and attachments. The dialog's result
     * code tells which list answered, arg carries the chosen index as an Integer, and linkTarget
     * still holds the link from event 5000.
     */
    private void handleResult(Object arg) {
        int menuIndex;
        switch(ConfirmDialog.getInstance().getResultCode()) {
            // Web link list: option 0 opens linkTarget with AddressUtil.openUrl; other options do
            // nothing.
            case 1200:
                if (arg != null && arg instanceof Integer) {
                    ConfirmDialog.getInstance().dismiss();
                    menuIndex = (Integer) arg;
                    switch(menuIndex) {
                        case 0:
                            AddressUtil.openUrl(this.linkTarget);
                    }
                }
                break;
            case 1201:
                if (arg != null && arg instanceof Integer) {
                    ConfirmDialog.getInstance().dismiss();
                    menuIndex = (Integer) arg;
                    switch(menuIndex) {
                        case 0:
                            // Option 0 composes to the target with localized string 0 appended;
                            // option 1 opens the contact editor and option 2 the contact picker.
                            this.openCompose(this.linkTarget + SettingsStore.getString(0));
                            break;
                        case 1:
                            this.openMailto(this.linkTarget);
                            break;
                        case 2:
                            this.openAddressPicker();
                    }
                }
                break;
            // Address link list. The target is normalised first: a mailto: prefix is dropped, and
            // a mailaddr: link from formatAddresses is Base64-decoded back into the quoted name
            // and bracketed address, as UTF-8 or the platform default.
            case 1202:
                if (arg != null && arg instanceof Integer) {
                    ConfirmDialog.getInstance().dismiss();
                    menuIndex = (Integer) arg;
                    if (this.linkTarget.startsWith("mailto:")) {
                        this.linkTarget = this.linkTarget.substring("mailto:".length()).trim();
                    } else if (this.linkTarget.startsWith("mailaddr:")) {

                        byte[] bytes = this.linkTarget.substring("mailaddr:".length()).getBytes();
                        byte[] decoded = Base64Codec.decode(bytes);
                        try {

                            this.linkTarget = new String(decoded, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            this.linkTarget = new String(decoded);
                        }
                    }

                    switch(menuIndex) {
                        case 0:
                            this.openCompose(this.linkTarget);
                            break;
                        case 1:
                            this.openMailto(this.linkTarget);
                            break;
                        case 2:
                            this.openAddressPicker();
                    }
                }
                break;
            // Attachment list: option 0 previews the part, option 1 opens the attachment screen.
            case 1203:
                if (arg != null && arg instanceof Integer) {
                    ConfirmDialog.getInstance().dismiss();
                    menuIndex = (Integer) arg;
                    int attachmentIndex;
                    if (this.linkTarget.equals("attachment")) {
                        attachmentIndex = 0;
                    } else {
                        attachmentIndex = Integer.parseInt(this.linkTarget.substring("attachment".length()));
                    }

                    AttachmentItem part = (AttachmentItem) this.mail.parts.elementAt(attachmentIndex);

                    // only the single-option list was offered here, so fall back to the attachment list
                    if (MailService.getInstance().isFinished() || !part.preview) {
                        menuIndex = 1;
                    }

                    switch(menuIndex) {
                        case 0: {
                            if (part == null) {
                                return;
                            }
                            // A part without a preview shows localized string 611 instead.
                            if (!part.preview) {
                                ConfirmDialog.show(SettingsStore.getString(611), 2, 1, -1);
                                ConfirmDialog.getInstance().setListener(this);
                                return;
                            }
                            // Without a cache entry, or when the entry has no text for page 0, the
                            // page is fetched with this canvas as listener and a wait dialog with
                            // string 606 is shown; otherwise the preview opens with the cached
                            // HTML.
                            CacheEntry info = MailService.getInstance().getAttachment(this.mail.getSortKey(), part.uri);
                            if (info == null) {
                                MailService.getInstance().enqueueFetchPage(this, part.uri, 0, this.mail.getSortKey(), false);
                                ConfirmDialog.show(SettingsStore.getString(606), 8, 4, -1);
                                ConfirmDialog.getInstance().setListener(this);
                                break;
                            }
                            try {
                                String html = MailService.getInstance().getAttachmentText(info.getTimestamp(), 0);
                                if (html == null) {
                                    MailService.getInstance().enqueueFetchPage(this, part.uri, 0, this.mail.getSortKey(), false);
                                    ConfirmDialog.show(SettingsStore.getString(606), 8, 4, -1);
                                    ConfirmDialog.getInstance().setListener(this);
                                    break;
                                }
                                AttachPreview preview = new AttachPreview(this.navigator, this.mail.threadId, info, html);
                                this.navigator.show(preview);
                                break;
                            } catch (SecurityException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        case 1:
                            this.showAttachmentMenu();
                    }
                }
        }

    }

    /**
     * Asks MailService for the neighbouring mail through updateEmailFlags with kind and folderId;
     * none gives localized string 360, otherwise this canvas is replaced. openNextMail does the
     * same with updateEmailMeta and string 359.
     */
    private void openPreviousMail() {
        MmsMessage previous = MailService.getInstance().updateEmailFlags(this.mail, this.mailKind, this.folderId);
        if (previous == null) {
            ConfirmDialog.show(SettingsStore.getString(360), 1, 1, -1);
            ConfirmDialog.getInstance().setListener(this);
        } else {
            this.replaceWith(previous);
        }

    }

    private void openNextMail() {
        MmsMessage item = MailService.getInstance().updateEmailMeta(this.mail, this.mailKind, this.folderId);
        if (item == null) {
            ConfirmDialog.show(SettingsStore.getString(359), 1, 1, -1);
            ConfirmDialog.getInstance().setListener(this);
        } else {
            this.replaceWith(item);
        }

    }

    /**
     * The current load task is stopped first so it stops reporting here; the new canvas keeps the
     * navigator and kind and is shown with false passed to showScreen.
     */
    private void replaceWith(MmsMessage next) {
        if (this.activeTask != null) {
            this.activeTask.finish();
            this.activeTask.removeListener(this);
            this.activeTask = null;
        }

        MailDetailCanvas replacement = new MailDetailCanvas(next, this.navigator, this.mailKind);
        this.navigator.showScreen(replacement, false);
    }

    /**
     * Opens a compose screen with key 9 holding the recipients and key 7 the mail's threadId.
     */
    private void openCompose(String recipients) {
        IntMap fields = new IntMap();
        fields.putString(9, recipients);
        fields.putLong(7, this.mail.threadId);
        ComposeScreen screen = new ComposeScreen(fields, this.navigator);
        this.navigator.show(screen);
    }

    private void openMailto(String email) {
        Attribute contact = new Attribute();
        if (this.linkType == 1004) {
            String[] parsedAddr = ContactUtil.parseAddress(email);
            if (parsedAddr[0].trim().length() == 0) {
                parsedAddr[0] = email.substring(0, email.indexOf("@"));
            }

            contact.name = parsedAddr[0];
            contact.addValue(parsedAddr[1]);
        } else if (this.linkType == 1003) {
            contact.addName(email, (byte) 0);
        }

        ContactEditScreen compose = new ContactEditScreen(contact, this.navigator, 0);
        this.navigator.show(compose);
    }

    /**
     * Fills a vector through MessageManager.updateMessages with 1; when it ends up non-empty the
     * contact picker with id 2002 opens with this canvas as listener, otherwise localized string
     * 353 is shown.
     */
    private void openAddressPicker() {
        Vector accounts = new Vector();
        MessageManager.getInstance().updateMessages(1, accounts);
        if (accounts.size() > 0) {
            ContactListScreen picker = new ContactListScreen(this.navigator, 2002);
            picker.setListener(this);
            this.navigator.show(picker);
        } else {
            ConfirmDialog.show(SettingsStore.getString(353), 2, 1, -1);
            ConfirmDialog.getInstance().setListener(this);
        }

    }

    /**
     * Adds the link target to the chosen contact and stores it with MessageManager.sendMessage at
     * the contact's position. Type 1004 appends the parsed address to the values unless there are
     * already 3; type 1003 appends the raw target to the names unless there are already 8. Result
     * 0 shows string 357, any other result string 358.
     */
    private void addContact(Attribute contact) {
        int result;
        Vector data;
        IntMap params;
        if (this.linkType == 1004) {
            if (contact.getValueCount() == 3) {
                ConfirmDialog.show(SettingsStore.getString(354), 0, 1, -1);
                ConfirmDialog.getInstance().setListener(this);
            } else {
                params = new IntMap();
                data = new Vector();
                contact.addValuesTo(data);
                data.addElement(ContactUtil.parseAddress(this.linkTarget)[1]);
                params.putString(3, contact.getName());
                params.putObject(7, data);
                result = MessageManager.getInstance().sendMessage(contact.getPosition(), params);
                if (result == 0) {
                    ConfirmDialog.show(SettingsStore.getString(357), 7, 1, -1);
                    ConfirmDialog.getInstance().setListener(this);
                } else {
                    ConfirmDialog.show(SettingsStore.getString(358), 0, 1, -1);
                    ConfirmDialog.getInstance().setListener(this);
                }
            }
        } else if (this.linkType == 1003) {
            if (contact.getNameCount() == 8) {
                ConfirmDialog.show(SettingsStore.getString(355), 0, 1, -1);
                ConfirmDialog.getInstance().setListener(this);
            } else {
                params = new IntMap();
                data = new Vector();
                contact.addNamesTo(data);
                data.addElement(this.linkTarget);
                params.putString(3, contact.getName());
                params.putObject(6, data);
                result = MessageManager.getInstance().sendMessage(contact.getPosition(), params);
                if (result == 0) {
                    ConfirmDialog.show(SettingsStore.getString(357), 7, 1, -1);
                    ConfirmDialog.getInstance().setListener(this);
                } else {
                    ConfirmDialog.show(SettingsStore.getString(358), 0, 1, -1);
                    ConfirmDialog.getInstance().setListener(this);
                }
            }
        }

    }

    /**
     * Creates a refresh TaskScreen reporting to this canvas, removes the mail through MailService,
     * then leaves the screen.
     */
    private void deleteMail() {
        TaskScreen.createRefresh().setListener(this);
        Vector mails = new Vector();
        mails.addElement(this.mail);
        MailService.getInstance().removeEmails(mails);
        this.cancelTask();
    }

    /**
     * Passes the mail to restoreEmails and leaves the screen; getMenu and event 29008 choose this
     * for mails that are not plain.
     */
    private void moveMail() {
        Vector mails = new Vector();
        mails.addElement(this.mail);
        MailService.getInstance().restoreEmails(mails);
        this.cancelTask();
    }

    /**
     * Only a mail with a non-empty recipients field gets the attachment screen; otherwise the
     * request is ignored.
     */
    private void showAttachmentMenu() {
        if (this.mail.recipients != null && !this.mail.recipients.equals("")) {
            this.attachmentMenu = this.getAttachmentMenu();
            this.attachmentMenu.setItems(this.mail.parts, this.mail);
            this.navigator.show(this.attachmentMenu);
        }
    }

    /**
     * Builds a contact from an address pair parsed from summary.subject when mail flag 16 is set,
     * otherwise from summary.sender; the summary must be loaded. When the user part of the address
     * is a mobile number it is also added as a name entry. No parsable pair shows localized string
     * 538.
     */
    private void openLink() {
        Attribute contact = new Attribute();
        String[] parsedAddr = null;
        if (MailService.getInstance().hasFlag(this.mail.flags, (byte) 16)) {
            parsedAddr = ContactUtil.parseAddressPair(this.summary.subject);
        } else {
            parsedAddr = ContactUtil.parseAddressPair(this.summary.sender);
        }

        if (parsedAddr == null) {
            ConfirmDialog.show(SettingsStore.getString(538), 0, 1, -1);
            ConfirmDialog.getInstance().setListener(this);
        } else {
            if (parsedAddr != null) {
                contact.setNameAndValue(parsedAddr[0], null);
                String addressValue = parsedAddr[1];
                String username = ContactUtil.getEmailUser(addressValue);
                if (ContactUtil.isMobileNumber(username)) {
                    contact.addName(username, (byte) 0);
                }

                contact.addValue(addressValue);
                ContactEditScreen compose = new ContactEditScreen(contact, this.navigator, 0);
                this.navigator.show(compose);
            }

        }
    }

    /**
     * A read mail goes to deleteEmail, an unread one to deleteEmailsWithAttachments with its
     * threadId; null does nothing.
     */
    private void saveMail(MmsMessage item) {
        if (item == null) {
            return;
        }

        if (item.isRead()) {
            MailService.getInstance().deleteEmail(item);
        } else {
            Vector emails = new Vector();
            emails.addElement(item);
            MailService.getInstance().deleteEmailsWithAttachments(emails, item.threadId);
        }

    }

    /**
     * Stops the load task, builds forward fields from the body and sender, and replaces this
     * screen with the composer.
     */
    private void forwardMail() {
        if (this.activeTask != null) {
            this.activeTask.finish();
            this.activeTask.removeListener(this);
            this.activeTask = null;
        }

        IntMap params = this.mail.buildForward(this.summary.body, this.summary.sender);
        ComposeScreen screen = new ComposeScreen(params, this.navigator);
        this.navigator.showScreen(screen, false);
    }

    /**
     * Stops the load task and builds reply fields, then overrides To (key 9) and Cc (key 10) when
     * they are non-empty. A list is normalised only when it contains the user's own full name or
     * folder path; other lists pass through as given.
     */
    private void sendWithRecipients(String to, String cc) {
        if (activeTask != null) {
            activeTask.finish();
            activeTask.removeListener(this);
            activeTask = null;
        }
        IntMap fields = this.mail.buildReply(this.summary.body, this.summary.sender);
        String normalizedTo = to;
        String normalizedCc = cc;
        if (to != null && isPlaceholderAddress(to)) {
            normalizedTo = normalizeRecipients(to);
        }

        if (cc != null && isPlaceholderAddress(cc)) {
            normalizedCc = normalizeRecipients(cc);
        }

        if (normalizedTo != null && normalizedTo.length() > 0) {
            fields.putString(9, normalizedTo);
        }

        if (normalizedCc != null && normalizedCc.length() > 0) {
            fields.putString(10, normalizedCc);
        }

        ComposeScreen composer = new ComposeScreen(fields, this.navigator);
        this.navigator.showScreen(composer, false);
    }

    /**
     * Commas become semicolons, then the list is split. A single entry is returned as it stands;
     * otherwise each entry with an at sign after its first character is kept once, skipping the
     * user's own, each followed by a semicolon. If only own entries were found, the user's full
     * name is returned. Example with full name me@x: me@x, bob@y,bob@y gives bob@y; and me@x;me@x
     * gives me@x.
     */
    private String normalizeRecipients(String recipientString) {
        recipientString = recipientString.replace(',', ';');
        String[] parsed = null;
        Vector cache = null;
        StringBuffer buffer = null;
        boolean flag = false;
        parsed = TextUtils.split(recipientString, ';');
        cache = new Vector();
        buffer = new StringBuffer();
        if (parsed != null) {
            if (parsed.length == 1) {
                return recipientString;
            }

            for (int index = 0; index < parsed.length; ++index) {
                String entry = parsed[index].trim();
                if (entry.indexOf("@") > 0) {
                    if (!isPlaceholderAddress(entry) && !cache.contains(entry)) {
                        cache.addElement(entry);
                        buffer.append(entry);
                        buffer.append(";");
                    }

                    if (isPlaceholderAddress(entry)) {
                        flag = true;
                    }
                }
            }
        }

        parsed = null;
        cache = null;
        if (flag && buffer.toString().equals("")) {
            buffer.append(SettingsStore.activeStore.fullName);
        }

        return buffer.toString();
    }

    /**
     * True when the address contains the user's full name or folder path anywhere as a substring.
     */
    private boolean isPlaceholderAddress(String address) {
        if (address.indexOf(SettingsStore.activeStore.fullName) >= 0) {
            return true;
        } else {
            return address.indexOf(SettingsStore.activeStore.folderPath) >= 0 ? true : false;
        }
    }

    /**
     * Shows one page: refills the menu with the given HTML, resizes it, sets the pending scroll to
     * 0, 0 and repaints.
     */
    private void showHtml(String html) {
        this.fillMailMenu(html, this.mainMenu);
        this.mainMenu.resizeAndShow(BaseGameCanvas.screenWidth, 5);
        this.setPendingScroll(0, 0);
        this.invalidate2();
    }

    /**
     * Error callback. 5311 is a failed image, counted down like a finished one, with a null field
     * set under the error text. 5313 and unknown codes clear pendingTask and show a message. 5601
     * stops the animation and either starts the download or, when the service state is 1004, asks
     * first with result 1305.
     */
    public void handleError(int errorCode, String error) {
        switch(errorCode) {
            case 5305:
                ConfirmDialog.getInstance().setMode(2);
                ConfirmDialog.getInstance().setText(SettingsStore.getString(610));
                ConfirmDialog.getInstance().setButtons(1);
                ConfirmDialog.getInstance().setListener(this);
                break;
            case 5311:
                --this.loadingCount;
                if (this.loadingCount == 0 && !this.detached) {
                    this.navigator.getMenuBar().stopAnimation();
                }

                this.mainMenu.setField(error, null, -1);
                break;
            case 5313:
                this.pendingTask = null;
                String unsupportedText = SettingsStore.getString(349);
                ConfirmDialog.getInstance().setMode(2);
                ConfirmDialog.getInstance().setText(unsupportedText);
                ConfirmDialog.getInstance().setButtons(1);
                ConfirmDialog.getInstance().setListener(this);
                break;
            case 5601:
                this.navigator.getMenuBar().stopAnimation();
                if (MailService.getInstance().getState() == 1004) {
                    ConfirmDialog.show(SettingsStore.getString(321), 2, 3, 1305);
                    ConfirmDialog.getInstance().setListener(this);
                } else {
                    this.startLoading();
                }
                break;
            default:
                this.pendingTask = null;
                ConfirmDialog.getInstance().setMode(2);
                ConfirmDialog.getInstance().setText(ErrorMessages.getErrorMessage(errorCode));
                ConfirmDialog.getInstance().setButtons(1);
                ConfirmDialog.getInstance().setListener(this);
                break;
        }

    }

    /**
     * Result callback for the load task, page downloads and image lookups; arg's type is checked
     * before each cast except for 5310.
     */
    public void handleNotify(int eventId, Object arg) {
        switch(eventId) {
            // Summary arrived: the paging record is looked up or built as in stepFling, and page
            // one is drawn from the summary body.
            case 5017:
                if (arg != null && arg instanceof MailMessage) {
                    this.summary = (MailMessage) arg;

                    this.pageInfo = MailService.getInstance().getAttachment(this.mail.getSortKey(), this.summary.attachmentName);

                    if (this.pageInfo == null) {
                        this.pageInfo = new CacheEntry();
                        this.pageInfo.size = this.mail.getSortKey();
                        this.pageInfo.name = this.summary.attachmentName;
                        this.pageInfo.count = this.summary.priority;
                        this.pageInfo.flags = 0;
                    }

                    this.fillMailMenu(this.summary.body, this.mainMenu);
                    this.mainMenu.resizeAndShow(BaseGameCanvas.screenWidth, 5);
                    this.invalidate2();
                }
                break;
            case 5304:
                if (arg instanceof byte[]) {
                    this.showAttachmentContent((byte[]) ((byte[]) arg));
                }
                break;
            // Image data. A 2-element array holds the key and bytes, as loadRemoteImage posts
            // them; a 3-element array from resolveCidImage holds the storage key, bytes and cid
            // key, where the cid key names the field and the storage key the cache entry. When
            // setField rejects the bytes, that cached attachment is deleted. Each arrival counts
            // one load down.
            case 5310:
                if (this.mainMenu != null) {
                    Object[] cidInfo = (Object[]) ((Object[]) arg);
                    if (cidInfo.length == 2) {
                        String thumbnailUrl = (String) cidInfo[0];
                        byte[] imageBytes = (byte[]) ((byte[]) cidInfo[1]);
                        if (!this.mainMenu.setField(thumbnailUrl, imageBytes, 0)) {
                            try {
                                MailService.getInstance().deleteAttachment(thumbnailUrl, this.mail.getSortKey());
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        String cid = (String) cidInfo[0];
                        byte[] content = (byte[]) ((byte[]) cidInfo[1]);
                        String fallbackUrl = (String) cidInfo[2];
                        if (!this.mainMenu.setField(fallbackUrl, content, 0)) {
                            try {
                                MailService.getInstance().deleteAttachment(cid, this.mail.getSortKey());
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    --this.loadingCount;
                    if (this.loadingCount == 0 && !this.detached) {
                        this.navigator.getMenuBar().stopAnimation();
                    }
                }
                break;
            // Page HTML from a scrollBy download. A pageInfo with timestamp 0 is replaced by the
            // service's entry for this mail and attachment name before pendingPage is applied. If
            // UTF-8 is unavailable, localized string 349 is shown and the page stays.
            case 5312:
                if (arg instanceof byte[]) {
                    this.pendingTask = null;
                    byte[] data = (byte[]) ((byte[]) arg);

                    try {
                        String html = new String(data, "utf-8");
                        ConfirmDialog.getInstance().dismiss();
                        if (this.pageInfo.getTimestamp() == 0L) {
                            this.pageInfo = MailService.getInstance().getAttachment(this.mail.getSortKey(), this.summary.attachmentName);
                        }

                        this.pageInfo.flags = this.pendingPage;
                        this.showHtml(html);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        String notSupported = SettingsStore.getString(349);
                        ConfirmDialog.getInstance().setMode(2);
                        ConfirmDialog.getInstance().setText(notSupported);
                        ConfirmDialog.getInstance().setButtons(1);
                        ConfirmDialog.getInstance().setListener(this);
                    }
                }
                break;
            // Each 5600 advances the loading step and refreshes the status text.
            case 5600:
                ++this.state;
                this.showStatusMessage();
                break;
            default:
                break;
            // A finished menu replaces the content and takes focus; the load is complete, so
            // activeTask is dropped without calling finish.
            case 5602:
                if (arg instanceof CommandMenu) {
                    this.mainMenu = (CommandMenu) arg;
                    this.setContent(this.mainMenu);
                    this.mainMenu.requestFocus();
                    this.navigator.getMenuBar().stopAnimation();
                    this.activeTask = null;
                    ++this.state;
                    this.invalidate2();
                }
        }

    }

    /**
     * Reads the part index from linkTarget as onEvent does, then needs a cache entry for the
     * part's uri to open the preview; without one, or if the bytes cannot be decoded as UTF-8,
     * localized string 610 is shown.
     */
    private void showAttachmentContent(byte[] data) {
        int index;
        if (this.linkTarget.equals("attachment")) {
            index = 0;
        } else {
            index = Integer.parseInt(this.linkTarget.substring("attachment".length()));
        }

        AttachmentItem part = (AttachmentItem) this.mail.parts.elementAt(index);
        CacheEntry info = MailService.getInstance().getAttachment(this.mail.getSortKey(), part.uri);
        if (info == null) {
            ConfirmDialog.getInstance().setMode(2);
            ConfirmDialog.getInstance().setText(SettingsStore.getString(610));
            ConfirmDialog.getInstance().setButtons(1);
            ConfirmDialog.getInstance().setListener(this);
        } else {
            ConfirmDialog.getInstance().dismiss();
            String html = null;

            try {
                html = new String(data, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.writeMessage("error in onHandle in EnclosureManagerCanvas: " + e.toString());
                ConfirmDialog.getInstance().setMode(2);
                ConfirmDialog.getInstance().setText(SettingsStore.getString(610));
                ConfirmDialog.getInstance().setButtons(1);
                ConfirmDialog.getInstance().setListener(this);
                return;
            }

            AttachPreview preview = new AttachPreview(this.navigator, this.mail.threadId, info, html);
            this.navigator.show(preview);
        }

    }

    /**
     * Runs when the screen appears: re-allows status text and image loading, binds the menu keys
     * onEvent handles, registers with MailService, and for a sent mail calls markEmail with false.
     */
    public void onShow() {
        this.detached = false;
        this.showStatusMessage();
        BaseGameCanvas.getInstance().onVisibilityChanged(false);
        NavigationController.bindMenuKey(28005, this);
        NavigationController.bindMenuKey(29005, this);
        NavigationController.bindMenuKey(29004, this);
        NavigationController.bindMenuKey(29003, this);
        NavigationController.bindMenuKey(29002, this);
        NavigationController.bindMenuKey(29001, this);
        NavigationController.bindMenuKey(29008, this);
        MailService.getInstance().addListener(this);
        if (this.mail.isSent()) {
            long now = System.currentTimeMillis();
            MailService.getInstance().markEmail(this.mail, false);
        }

    }

    /**
     * onResume and onPause both detach the screen: tasks are finished and the MailService listener
     * removed.
     */
    public void onResume() {
        this.releaseTasks();
        MailService.getInstance().removeListener(this);
    }

    public void onPause() {
        this.releaseTasks();
        MailService.getInstance().removeListener(this);
    }

    /**
     * detached is set first so no new status text or image load starts; each queued Task is
     * finished, the Object markers for cached images are skipped, and the counter goes to 0 after
     * the animation stops.
     */
    private void releaseTasks() {
        this.detached = true;

        for (int i = 0; i < this.pendingTasks.size(); ++i) {
            Object obj = this.pendingTasks.elementAt(i);
            if (obj instanceof Task) {
                ((Task) obj).finish();
                ((Task) obj).removeListener(this);
            }
        }

        this.pendingTasks.removeAllElements();
        this.navigator.getMenuBar().stopAnimation();
        this.loadingCount = 0;
    }

    public String getTitle() {
        return SettingsStore.getString(468);
    }

    /**
     * Creates the back command once, with id 2023, which onEvent handles by leaving the screen.
     */
    public MenuCommand getBackCommand() {
        if (this.cancelCommand == null) {
            this.cancelCommand = MainMenuHandler.getInstance().createItem(2023, 0, this);
        }

        return this.cancelCommand;
    }

    /**
     * Built once. The emulator adds item 2413. Item 2509 becomes delete (2509, string 94) for
     * plain mails or move (2508, string 93) otherwise, its label prefixed with ids.length - 1,
     * giving 6. for seven items or 5. for six. Unread mails disable it and relabel item 2409 with
     * 3. and string 130. Together the two checks leave item 2408 enabled only for a mail that is
     * both a draft and starred.
     */
    public MenuCommand getMenu() {
        if (this.menu == null) {
            TreeItem root = ResourceManager.createMenuItem(1, SettingsStore.getString(23));
            root.setListener(this);
            int[] ids = null;
            if (PlatformFlags.isEmulator()) {
                ids = new int[]{2403, 2405, 2409, 2413, 2408, 2509, 2410};
            } else {
                ids = new int[]{2403, 2405, 2409, 2408, 2509, 2410};
            }

            MainMenuHandler.getInstance().buildItems(ids, root, this);
            if (!this.mail.isDraft() || !this.mail.isStarred()) {
                MenuCommand mark = root.findChildById(2408);
                mark.setEnabled(false);
            }

            MenuCommand delete = root.findChildById(2509);
            String textPrefix = ids.length - 1 + ".";
            if (this.mail.isPlain()) {
                delete.setAction(2509, textPrefix + SettingsStore.getString(94));
            } else {
                delete.setAction(2508, textPrefix + SettingsStore.getString(93));
            }

            if (!this.mail.isRead()) {
                delete.setEnabled(false);
                MenuCommand back = root.findChildById(2409);
                if (back != null) {
                    back.setAction(2409, "3." + SettingsStore.getString(130));
                }
            }

            if (!this.mail.isStarred()) {
                MenuCommand mark = root.findChildById(2408);
                mark.setEnabled(false);
            }

            this.menu = root;
        }

        return this.menu;
    }

    /**
     * Image lookup for the page; returns null when detached. The animation with string 348 starts
     * before the first load, cid: keys are resolved from the mail's parts and other keys from the
     * cache or a lookup, and each non-null result is remembered and counted so callbacks can stop
     * the animation.
     */
    public Object getObject(String key) {
        Object task = null;
        if (!this.detached) {
            if (this.loadingCount == 0) {
                this.navigator.getMenuBar().startAnimation(SettingsStore.getString(348), AddressUtil.getDefaultIcon(), 0);
            }

            if (key.startsWith("cid")) {
                task = this.resolveCidImage(key);
            } else {
                task = this.loadRemoteImage(key);
            }

            if (task != null) {
                this.pendingTasks.addElement(task);
                ++this.loadingCount;
            }

            return task;
        } else {
            return task;
        }
    }

    /**
     * Looks up the image under pageInfo.size as owner key. A missing entry or missing bytes queues
     * enqueueLookupByName; cached bytes are posted as a 5310 result with key and bytes through the
     * EventQueue, and a plain Object is returned so getObject counts it like a task. A
     * SecurityException returns null and stops the animation when nothing else is loading.
     */
    private Object loadRemoteImage(String key) {
        Object task = null;
        CacheEntry info = MailService.getInstance().getAttachment(this.pageInfo.size, key);
        byte[] data;
        if (info == null) {
            task = MailService.getInstance().enqueueLookupByName(key, this.pageInfo.size, this);
        } else {
            try {
                data = MailService.getInstance().readAttachmentBytes(info.getTimestamp(), 0);
                if (data == null) {
                    task = MailService.getInstance().enqueueLookupByName(key, this.pageInfo.size, this);
                } else {
                    // cached image: deliver it through the event queue like a finished download
                    task = new Object();
                    Result result = Result.ofObject(5310, new Object[]{key, data}, this);
                    EventQueue.getInstance().enqueue(result);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                if (this.loadingCount == 0) {
                    this.navigator.getMenuBar().stopAnimation();
                }

                return null;
            }
        }

        return task;
    }

    /**
     * Maps the cid to the part's uri; the text cached under that uri names the real storage key
     * between its first two double quotes, so ab"img7"cd gives img7. The search is queued with
     * true when that text is missing and with false when only the bytes are missing; cached bytes
     * are posted as a 5310 result with storage key, bytes and cid. Any dead end returns null.
     */
    private Object resolveCidImage(String key) {
        Object task = null;
        String storageKey = this.findAttachmentIdByCid(key);
        if (storageKey == null) {
            if (this.loadingCount == 0) {
                this.navigator.getMenuBar().stopAnimation();
            }

            return null;
        } else {
            try {
                String fileName = this.readCachedText(storageKey, this.mail.getSortKey());
                if (fileName == null) {
                    task = MailService.getInstance().enqueueSearch(key, storageKey, true, this.mail.getSortKey(), this);
                } else {
                    // the cached text holds the real storage key between double quotes
                    storageKey = null;
                    int firstQuote = fileName.indexOf("\"");
                    int secondQuote = fileName.indexOf("\"", firstQuote + 1);
                    if (firstQuote != -1 && secondQuote != -1) {
                        storageKey = fileName.substring(firstQuote + 1, secondQuote);
                    }

                    if (storageKey != null) {
                        byte[] data = this.readCachedBytes(storageKey, this.mail.getSortKey());
                        if (data == null) {
                            task = MailService.getInstance().enqueueSearch(key, storageKey, false, this.mail.getSortKey(), this);
                        } else {
                            task = new Object();
                            Result result = Result.ofObject(5310, new Object[]{storageKey, data, key}, this);
                            EventQueue.getInstance().enqueue(result);
                        }
                    } else if (this.loadingCount == 0) {
                        this.navigator.getMenuBar().stopAnimation();
                    }
                }
            } catch (SecurityException e) {
                if (this.loadingCount == 0) {
                    this.navigator.getMenuBar().stopAnimation();
                }

                return null;
            }

            return task;
        }
    }

    /**
     * Text lookup: cid: keys follow the same chain as resolveCidImage but never queue a download
     * and return null at any gap; other keys are read directly. Both paths end in
     * readCachedString, which returns the page 0 path of the entry.
     */
    public String getString(String key) {
        if (key.startsWith("cid")) {
            String storageKey = this.findAttachmentIdByCid(key);
            if (storageKey == null) {
                return null;
            } else {
                try {
                    String fileName = this.readCachedText(storageKey, this.mail.getSortKey());
                    if (fileName == null) {
                        return null;
                    } else {
                        storageKey = null;
                        int firstQuote = fileName.indexOf("\"");
                        int secondQuote = fileName.indexOf("\"", firstQuote + 1);
                        if (firstQuote != -1 && secondQuote != -1) {
                            storageKey = fileName.substring(firstQuote + 1, secondQuote);
                            String html = this.readCachedString(storageKey, this.mail.getSortKey());
                            return html;
                        } else {
                            return null;
                        }
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        } else {
            return this.readCachedString(key, this.mail.getSortKey());
        }
    }

    /**
     * Returns the uri of the part whose contentId, prefixed with cid:, equals the key, so cid:logo
     * matches contentId logo; null when no part matches or there are no parts.
     */
    private String findAttachmentIdByCid(String cid) {
        Vector attachments = this.mail.parts;
        if (attachments != null && attachments.size() != 0) {
            for (int i = 0; i < attachments.size(); ++i) {
                AttachmentItem item = (AttachmentItem) attachments.elementAt(i);
                if (cid.equals("cid:" + item.contentId)) {
                    return item.uri;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * The three readers share one pattern: find the cache entry for key under the given owner key,
     * then read page 0 as text, bytes or path; a missing entry gives null. The parameter named
     * timestamp is the mail's sort key in every call here.
     */
    private String readCachedText(String key, long timestamp) {
        CacheEntry info = MailService.getInstance().getAttachment(timestamp, key);
        return info == null ? null : MailService.getInstance().getAttachmentText(info.getTimestamp(), 0);
    }

    private byte[] readCachedBytes(String key, long timestamp) {
        CacheEntry info = MailService.getInstance().getAttachment(timestamp, key);
        return info == null ? null : MailService.getInstance().readAttachmentBytes(info.getTimestamp(), 0);
    }

    private String readCachedString(String key, long timestamp) {
        CacheEntry info = MailService.getInstance().getAttachment(timestamp, key);
        return info == null ? null : MailService.getInstance().getAttachmentPath(info.getTimestamp(), 0);
    }
}

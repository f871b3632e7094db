/*
 * Builds a read-only, scrollable screen showing one MmsMessage's header fields. The constructor
 * stores the message and controller, then stepFling assembles a white box layout and sets it as
 * this panel's content. Children are added in display order: a wrapped subject block, a row from
 * MailService's info, a formatted date row, and sender, recipient and copy rows only when those
 * strings are non-empty. Each row pairs a top-aligned caption label with value labels, and wraps
 * values that are too wide onto extra lines by measuring them with the panel font. The lifecycle
 * callbacks do little, and the back command is created lazily and cached.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.netease.rpmms.SettingsStore;

public class MessageDetailView extends ScrollPanel implements Screen, Callback {

    NavigationController listener;

    MmsMessage mail;

    MenuCommand commandItem;

    public MessageDetailView(MmsMessage info, NavigationController controller) {
        listener = controller;
        mail = info;

        // The content is built here, once, after mail is set, because every builder reads mail.
        stepFling();
    }

    public void stepFling() {
        ImageWidget _layout = new ImageWidget();
        _layout.setLayoutManager(new FillBoxLayout(1));
        _layout.setBackground(0xffffff);

        // The subject block is added first so that it appears at the top of the stacked children.
        _layout.addChild(snapToBounds());

        MailMessage info = MailService.getInstance().getEmailInfo(
            mail);
        _layout.addChild(createFieldRow(SettingsStore.getString(279), info.subject));
        _layout.addChild(createDateRow());

        // A null or empty sender adds no row at all, rather than a caption with a blank value.
        if (info.sender != null && !info.sender.equals("")) {
            _layout.addChild(createFieldRow(SettingsStore.getString(285),
                    info.sender));
        }

        if (info.recipient != null && !info.recipient.equals("")) {
            _layout.addChild(createFieldRow(SettingsStore.getString(287),
                   info.recipient));
        }
        if (info.copyRecipient != null && !info.copyRecipient.equals("")) {
            _layout.addChild(createFieldRow(SettingsStore.getString(288),
                    info.copyRecipient));
        }
        // The 5-pixel padding on each side is why value widths below subtract 10 from the screen
        // width.
        _layout.setPadding(5, 5, 5, 5);
        setContent(_layout);
        setBackground(0xffffff);
    }

    /**
     * Caption labels are top-aligned so that they line up with the first line of a value that
     * wraps onto several lines.
     */
    private Label createLabel(String content) {
        Label prefix = new Label(content);
        prefix.setVerticalAlign(Graphics.TOP);
        prefix.setTextAlign(Graphics.LEFT);
        prefix.setFontSize(ResourceManager.smallFontSize);
        prefix.setBackground(0xffffff);
        return prefix;
    }

    private Label createValue(String content) {
        Label item = new Label(content);
        item.setBackground(0xffffff);
        // Values may be as wide as the screen minus the 10 pixels of padding.
        item.setFitToWidth(BaseGameCanvas.screenWidth - 10);
        item.setTextAlign(Graphics.LEFT);
        return item;
    }

    /**
     * Builds the subject block. A null or whitespace-only subject falls back to string 630. The
     * subject shares a row with caption 289 when it fits; otherwise it is split across that row
     * and further full-width rows.
     */
    private ImageWidget snapToBounds() {
        String subject;
        if (mail.subject != null && mail.subject.trim().length() != 0) {
            subject = mail.subject;
        } else {
            subject = SettingsStore.getString(630);
        }
        ImageWidget _layout = new ImageWidget();
        _layout.setLayoutManager(new FillBoxLayout(1));
        _layout.setBackground(0xffffff);

        ImageWidget titleLayout = new ImageWidget();
        titleLayout.setLayoutManager(new BorderLayout());
        titleLayout.setBackground(0xffffff);
        titleLayout.addChildWithConstraints(createLabel(SettingsStore.getString(289)), "West");
       // The room beside the caption is the screen width minus the caption width minus 10. For
       // example, with a 240-pixel screen and a 40-pixel caption, a subject narrower than 190
       // pixels stays on one row.
       if(getFont().stringWidth(subject) < BaseGameCanvas.screenWidth - TextUtils.stringWidthCjk(getFont(), SettingsStore.getString(289)) - 10) {
           titleLayout.addChildWithConstraints(createValue(subject), "East");
           _layout.addChild(titleLayout);
       }else {
           String[] titles = TextUtils.splitByWidth(subject, BaseGameCanvas.screenWidth - TextUtils.stringWidthCjk(getFont(), SettingsStore.getString(289)) - 10, getFont());
           titleLayout.addChildWithConstraints(createValue(titles[0]), "East");
           _layout.addChild(titleLayout);
           // This relies on the first piece from splitByWidth being a prefix of subject. The rest
           // is then re-split to the full screen width minus 10, e.g. 230 pixels, with one row per
           // piece.
           String[] part = TextUtils.splitByWidth(subject.substring(titles[0].length()), BaseGameCanvas.screenWidth - 10, getFont());
           for(int i = 0; i < part.length; i++) {
               _layout.addChild(createValue(part[i]));
           }
       }
       return _layout;
    }

    /**
     * Formats mail.date as year-month-day with no padding, plus a zero-padded hour:minute. For
     * example, hour 9 and minute 5 give "09:05".
     */
    private ImageWidget createDateRow() {
        StringBuffer sbuf = new StringBuffer();
        HttpDate hd = new HttpDate(mail.date);
        sbuf.append(hd.getYear()).append("-").append(hd.getMonth()).append(
                "-").append(hd.getDay()).append(" ");
        if(hd.getHour() < 10) {
            sbuf.append("0");
        }
        sbuf.append(hd.getHour()).append(":");
        if(hd.getMinute() < 10) {
            sbuf.append("0");
        }
        sbuf.append(hd.getMinute());
        ImageWidget layout = new ImageWidget();
        layout.setLayoutManager(new BorderLayout());
        layout.setBackground(0xffffff);
        layout.addChildWithConstraints(createLabel(SettingsStore.getString(296)),
            "West");
       // The value is built like createValue but placed in the Center slot, so it takes the space
       // left beside the caption.
       Label item = new Label(sbuf.toString());
       item.setBackground(0xffffff);
       item.setFitToWidth(BaseGameCanvas.screenWidth - 10);
       item.setTextAlign(Graphics.LEFT);
       layout.addChildWithConstraints(item, "Center");
       return layout;
    }

    /**
     * Renders an address list under a caption. parseAddressList yields name/address pairs at
     * even/odd indexes. The first pair goes beside the caption, and the remaining pairs are joined
     * and wrapped below it.
     */
    private ImageWidget createFieldRow(String title, String content) {
        String meAddress = SettingsStore.activeStore.fullName;
        String meName = SettingsStore.activeStore.folderPath;
        ImageWidget layout = new ImageWidget();
        layout.setLayoutManager(new FillBoxLayout(1));
        layout.setBackground(0xffffff);
        ImageWidget row = new ImageWidget();
        row.setLayoutManager(new BorderLayout());
        row.setBackground(0xffffff);
        row.addChildWithConstraints(createLabel(title), "West");
        String rt[] = ContactUtil.parseAddressList(content);
        if(rt != null && rt.length >= 2) {
            // The loop steps by two and reads rt[j+1], so it needs an even-length array. A name is
            // replaced by string 277 when its address equals the active store's fullName or
            // folderPath.
            for(int  j = 0; j < rt.length;j=j+2) {
                if(rt[j+1].equals(meAddress)||rt[j+1].equals(meName)){
                    rt[j] = SettingsStore.getString(277);
                }
            }
        }
        // With fewer than one full pair, the empty layout is returned without the caption row, so
        // the field shows nothing.
        if(rt.length < 2) {
            return layout;
        }
        // If "name<address>" fits beside the title it stays on one row. Otherwise the name takes
        // the caption row and "<address>" gets its own line.
        if(getFont().stringWidth(rt[0] + "<" + rt[1] + ">") < BaseGameCanvas.screenWidth - getFont().stringWidth(title) - 10) {
            row.addChildWithConstraints(createValue(rt[0] + "<" + rt[1] + ">"), "East");
            layout.addChild(row);
        }else {
            row.addChildWithConstraints(createValue(rt[0]), "East");
            layout.addChild(row);
            layout.addChild(createValue("<" + rt[1] + ">"));
        }
        //需要将其他收件人和抄送合并
        if(rt.length > 2) {
            String other = "";
            // Pairs from index 2 on are joined with ", ". For example, a six-entry array gives
            // "c<d>, e<f>", which is then wrapped to the screen width minus 10.
            for(int k = 2; k< rt.length; k+=2) {
                if(k != 2) {
                    other += ", ";
                }
                other += rt[k] + "<" + rt[k+1] + ">";
            }
            String part[] = TextUtils.splitByWidth(other, BaseGameCanvas.screenWidth - 10, getFont());
            for(int i = 0; i < part.length; i++) {
                layout.addChild(createValue(part[i]));
            }
        }
        return layout;
    }

    public void onEvent(int eventId, Object object) {
    }

    public void onShow() {
        // Showing this screen reports visibility false to the canvas.
        BaseGameCanvas.getInstance().onVisibilityChanged(false);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public String getTitle() {
        return SettingsStore.getString(489);
    }

    public MenuCommand getBackCommand() {
        // Created on first request and then reused, so every call returns the same command object.
        if (commandItem == null) {
            commandItem = MainMenuHandler.getInstance()
                    .createItem(2005, 0, null);
        }
        return commandItem;
    }

    public MenuCommand getMenu() {
        return null;
    }

}

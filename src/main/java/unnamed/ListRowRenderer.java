/*
 * Paints one row of an ItemList, with the layout chosen by the item's type. A menu entry draws an
 * optional image and one or two text lines. A message or conversation draws a checkbox or status
 * icon, then a name with a right-aligned time above the row's middle, and a second text line with
 * an optional flag below it. Formatted strings are cached in fields of the item and rebuilt only
 * when stale, so repeated repaints skip formatting.
 */
package unnamed;

import com.netease.rpmms.SettingsStore;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListRowRenderer implements ItemRenderer {
    public void drawItem(Graphics g, ItemList list, int index, Object item, int x, int y, int width, int height, boolean selected) {
        g.setFont(list.getFont());
        if(selected) {
            // The selection background fills the whole row before the text color is set, so the
            // text draws over it.
            AddressUtil.drawImage(g, ResourceManager.getInstance().getImage(ResourceManager.ICON_SELECTION_BG), x, y, width, height, 3233923);
            g.setColor(list.getSelectedTextColor());
        } else {
            g.setColor(list.getTextColor());
        }

        // Leaves a 10-pixel margin on each side; for example, x 0 and width 240 become 10 and 220.
        // Message and conversation rows lose 5 more pixels on the right.
        x += 10;
        width -= 20;
        if(item instanceof MenuEntry) {
            MenuEntry entry = (MenuEntry)item;
            if(entry.image != null) {
                g.drawImage(entry.image, x, y + height / 2, Graphics.VCENTER | Graphics.LEFT);
                x += entry.image.getWidth() + 1;
            }

            // The label sits above the middle and the command below it. Only unselected rows
            // recolor the command.
            if(entry.label != null && entry.command != null) {
                g.drawString(entry.label, x, y + height / 2, Graphics.BOTTOM | Graphics.LEFT);
                if(!selected) {
                    g.setColor(5592405);
                }

                g.drawString(entry.command, x, y + height / 2, Graphics.TOP | Graphics.LEFT);
            } else if(entry.label != null) {
                // A label alone is centered vertically by (height - font height) >> 1, so a
                // 40-pixel row with a 16-pixel font puts its top at y + 12. The extra horizontal
                // shift is half the image width when the default font size is 0, and the full
                // width otherwise.
                if(Widget.getDefaultFontSize() == 0) {
                    g.drawString(entry.label, x + (entry.image.getWidth() >> 1), y + (height - g.getFont().getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(entry.label, x + entry.image.getWidth(), y + (height - g.getFont().getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if(item instanceof MmsMessage) {
            this.paintMessage(g, list, index, item, x, y, width - 5, height, selected);
        } else if(item instanceof MessageEntry) {
            this.paintContact(g, list, index, item, x, y, width - 5, height, selected);
        }

    }

    /**
     * Codes 1 and 4 defer to the item's status. Code 2 shows whether MailService holds a sync
     * record for the sort key, 3 always shows the normal icon, and 6 highlights sent messages.
     * Other codes give null.
     */
    private Image pickIcon(MessageType messageType, Object item) {
        if(item == null) {
            return null;
        } else {
            Image icon = null;
            switch(messageType.type) {
                case 1:
                case 4:
                    icon = this.pickStatusIcon(item);
                    break;
                case 2:
                    if(item != null && item instanceof MmsMessage) {
                        MmsMessage mail = (MmsMessage)item;
                        if(MailService.getInstance().findSyncByAccount(mail.getSortKey()) != null) {
                            icon = ResourceManager.getInstance().getImage(ResourceManager.ICON_ACCOUNT_LINKED);
                        } else {
                            icon = ResourceManager.getInstance().getImage(ResourceManager.ICON_ACCOUNT_UNLINKED);
                        }
                    }
                    break;
                case 3:
                    icon = ResourceManager.getInstance().getImage(ResourceManager.ICON_NORMAL);
                    break;
                case 6:
                    if(item != null && item instanceof MmsMessage) {
                        if(((MmsMessage)item).isSent()) {
                            icon = ResourceManager.getInstance().getImage(ResourceManager.ICON_HIGHLIGHT);
                        } else {
                            icon = ResourceManager.getInstance().getImage(ResourceManager.ICON_NORMAL);
                        }
                    }
                    break;
                default:
                    break;
            }

            return icon;
        }
    }

    private Image pickStatusIcon(Object item) {
        Image icon = null;
        if(item instanceof MessageEntry) {
            if(((MessageEntry)item).isDeleted()) {
                icon = ResourceManager.getInstance().getImage(ResourceManager.ICON_HIGHLIGHT);
            } else {
                icon = ResourceManager.getInstance().getImage(ResourceManager.ICON_NORMAL);
            }
        } else if(item instanceof MmsMessage) {
            if(((MmsMessage)item).isSent()) {
                icon = ResourceManager.getInstance().getImage(ResourceManager.ICON_HIGHLIGHT);
            } else {
                icon = ResourceManager.getInstance().getImage(ResourceManager.ICON_NORMAL);
            }
        }

        return icon;
    }

    private void paintMessage(Graphics g, ItemList list, int index, Object item, int left, int y, int width, int height, boolean selected) {
        MmsMessage mail = (MmsMessage)item;
        MessageType messageType = new MessageType(mail.getType());
        Object icon = null;
        int x = left;
        // Selection mode 1 swaps the type icon for a checkbox that reflects this index.
        if(list.getSelectionMode() == 1) {
            if(list.isSelected(index)) {
                icon = ResourceManager.getInstance().getImage(ResourceManager.ICON_CHECKED);
            } else {
                icon = ResourceManager.getInstance().getImage(ResourceManager.ICON_UNCHECKED);
            }

            g.drawImage((Image)icon, x, y + height / 2, Graphics.VCENTER | Graphics.LEFT);
        } else {
            icon = this.pickIcon(messageType, mail);
            if(icon != null) {
                g.drawImage((Image)icon, x, y + height / 2, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        // Text starts a fixed 25 pixels in, whatever the icon's width.
        x += 25;
        Image flagIcon = ResourceManager.getInstance().getImage(ResourceManager.ICON_FLAG);
        g.setFont(list.getFont());
        String subject = mail.subject;
        Object font;
        if(mail.isSent() && messageType.type != 3) {
            font = Widget.fontFor(ResourceManager.emphasisFontStyle);
        } else {
            font = list.getFont();
        }

        g.setFont((Font)font);
        String name = this.getDisplayName(mail);
        String time = null;
        time = this.formatMessageTime(mail);
        // The time's width plus a 5-pixel gap is kept free for the name's truncation: left 10,
        // width 215, x 35 and a 40-pixel time leave 10 + 215 - 35 - 45 = 145 pixels.
        int timeWidth = 5 + ((Font)font).stringWidth(time);
        g.drawString(TextUtils.truncateWithEllipsis(name, left + width - x - timeWidth, (Font)font), x, y + height / 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(time, left + width, y + height / 2, Graphics.BOTTOM | Graphics.RIGHT);
        Font plainFont = list.getFont();
        g.setFont(plainFont);
        // The subject leaves room for the flag plus 10 pixels, whether or not the flag is drawn.
        g.drawString(TextUtils.truncateWithEllipsis(subject, left + width - x - flagIcon.getWidth() - 10, plainFont), x, y + height / 2, Graphics.TOP | Graphics.LEFT);
        if(mail.isDraft()) {
            // The flag is centered at three quarters of the row height, beside the lower line.
            g.drawImage(flagIcon, left + width, y + height * 3 / 4, Graphics.VCENTER | Graphics.RIGHT);
        }

    }

    private void paintContact(Graphics g, ItemList list, int index, Object item, int left, int y, int width, int height, boolean selected) {
        MessageEntry conversation = (MessageEntry)item;
        MailService accounts = MailService.getInstance();
        // This count decides both the group icons and the title's count suffix.
        int count = accounts.countByType(conversation.kind);
        int x = left;
        if(list.getSelectionMode() == 1) {
            Object checkIcon;
            if(list.isSelected(index)) {
                checkIcon = ResourceManager.getInstance().getImage(ResourceManager.ICON_CHECKED);
            } else {
                checkIcon = ResourceManager.getInstance().getImage(ResourceManager.ICON_UNCHECKED);
            }

            g.drawImage((Image)checkIcon, x, y + height / 2, Graphics.VCENTER | Graphics.LEFT);
        } else {
            Object highlightIcon;
            Object normalIcon;
            if(count > 1) {
                highlightIcon = ResourceManager.getInstance().getImage(ResourceManager.ICON_GROUP_HIGHLIGHT);
                normalIcon = ResourceManager.getInstance().getImage(ResourceManager.ICON_GROUP_NORMAL);
            } else {
                highlightIcon = ResourceManager.getInstance().getImage(ResourceManager.ICON_HIGHLIGHT);
                normalIcon = ResourceManager.getInstance().getImage(ResourceManager.ICON_NORMAL);
            }

            Image stateIcon = conversation.isDeleted()?(Image)highlightIcon:(Image)normalIcon;
            g.drawImage(stateIcon, x, y + height / 2, Graphics.BOTTOM | Graphics.LEFT);
        }

        x += 25;
        Image flagIcon = ResourceManager.getInstance().getImage(ResourceManager.ICON_FLAG);
        Object font;
        if(conversation.isDeleted()) {
            font = Widget.fontFor(ResourceManager.emphasisFontStyle);
        } else {
            font = list.getFont();
        }

        g.setFont((Font)font);
        String time = null;
        time = this.formatContactTime(conversation);
        int timeWidth = 5 + ((Font)font).stringWidth(time);
        String name = this.getContactName(conversation);
        String title;
        if(count > 1) {
            // The width of "(99)" is reserved on top of the time so the suffix fits beside the
            // name.
            String shortName = TextUtils.abbreviateList(name, left + width - x - (timeWidth + ((Font)font).stringWidth("(99)")) - 5, (Font)font);
            title = shortName + " (" + count + ")";
        } else {
            title = TextUtils.abbreviateList(name, left + width - x - timeWidth - 5, (Font)font);
        }

        g.drawString(title, x, y + height / 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(time, left + width, y + height / 2, Graphics.BOTTOM | Graphics.RIGHT);
        Font plainFont = list.getFont();
        g.setFont(plainFont);
        String path = TextUtils.truncateWithEllipsis(conversation.fullPath, left + width - x - flagIcon.getWidth() - 10, plainFont);
        if(!selected) {
            g.setColor(8224125);
        }

        g.drawString(path, x, y + height / 2, Graphics.TOP | Graphics.LEFT);
        if(conversation.isRead()) {
            g.drawImage(flagIcon, left + width, y + height * 3 / 4, Graphics.VCENTER | Graphics.RIGHT);
        }

    }

    /** 时间文本最多每分钟重新格式化一次 */
    private String formatMessageTime(MmsMessage mail) {
        long now = System.currentTimeMillis();
        // msgId holds when the time text was last formatted, and contentType holds that text. A
        // zero stamp forces the first format.
        if(mail.msgId == 0L || now - mail.msgId > 60000L) {
            mail.contentType = AddressUtil.formatTime(mail.date, now);
            mail.msgId = now;
        }

        return mail.contentType;
    }

    private String getDisplayName(MmsMessage mail) {
        // Formatted once and reused; a null address is formatted as an empty string.
        if(mail.location == null) {
            mail.location = AddressUtil.formatAddress(mail.address == null?"":mail.address, SettingsStore.activeStore.fullName, SettingsStore.activeStore.folderPath);
        }

        return mail.location;
    }

    private String formatContactTime(MessageEntry conversation) {
        long now = System.currentTimeMillis();
        // A change in latest also forces a refresh, since total keeps the value the summary was
        // built from; with sequence 1000 and now 30000, the summary is reused unless latest
        // differs from total.
        if(conversation.sequence == 0L || now - conversation.sequence > 60000L || conversation.total != conversation.latest) {
            conversation.summary = AddressUtil.formatTime(conversation.latest, now);
            conversation.sequence = now;
            conversation.total = conversation.latest;
        }

        return conversation.summary;
    }

    private String getContactName(MessageEntry conversation) {
        // subject holds the groups value that label was built from, so a mismatch rebuilds it. A
        // null subject with a label already set keeps the cached label.
        if(conversation.label == null || conversation.subject != null && !conversation.subject.equals(conversation.groups)) {
            conversation.label = AddressUtil.formatAddress(conversation.groups, SettingsStore.activeStore.fullName, SettingsStore.activeStore.folderPath);
            conversation.subject = conversation.groups;
        }

        return conversation.label;
    }
}

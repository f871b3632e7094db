/*
 * Shows the MmsMessage entries of one message kind as a titled, scrollable list whose rows are
 * painted by drawItem, and lets the user open, move or remove them. The constructor picks the move
 * target folderId and builds the layout, whose parts are created lazily by getHeader, getContent
 * and getList. onShow binds keys, sets the header, loads the rows and registers with MailService;
 * handleNotify then reloads rows when the service reports changes. onEvent turns command codes
 * into selection-mode changes, a move, a removal or commands passed on to the scroll panel.
 * Selection mode 1 shows check images and acts on all checked rows, while mode 0 shows status
 * icons and acts on the one highlighted row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.netease.rpmms.SettingsStore;

public class MessageListPage extends ImageWidget implements ItemRenderer, EventSink, Screen, Callback
{
    Label header;
    ItemList list;
    ScrollPanel content;
    MessageEntry request;
    MessageType context;
    NavigationController navigator;
    MenuCommand softKeys;
    MenuCommand commandMenu;
    /**
     * Target folder handed to moveEmailsToFolder by submitSelection; fixed once in the
     * constructor.
     */
    long folderId;

    public MessageListPage(MessageType info, MessageEntry entry, NavigationController nav)
    {
        navigator = nav;
        context = info;
        request = entry;
        // Context types 8, 9 and 10 get -1, and any other type takes request.lastSeen, so type 3
        // with lastSeen 42 gives folderId 42.
        switch (context.type)
        {
            case 8:
            case 9:
            case 10:
                folderId = -1L;
                break;
            default:
                folderId = request.lastSeen;
                break;
        }
        buildLayout();
    }

    private void buildLayout()
    {
        // Header strip goes North and the scrolling list Center, so the list takes all remaining
        // height.
        setLayoutManager(new BorderLayout());
        
        ImageWidget headerArea = new ImageWidget();
        headerArea.setBackground(0xE2E9EF);
        headerArea.setLayoutManager(new BorderLayout());
        headerArea.setPadding(5, 0, 0, 0);
        headerArea.addChildWithConstraints(getHeader(), "Center");
        headerArea.addChildWithConstraints(new SeparatorLine(), "South");
        headerArea.setFocusable(false);
        
        addChildWithConstraints(headerArea, "North");
        addChildWithConstraints(getContent(), "Center");
    }

    private Label getHeader()
    {
        // Created once and reused, so refreshView's setText changes the same label that
        // buildLayout placed in the header strip.
        if (header == null)
        {
            header = new Label();
            header.setFontSize(ResourceManager.FONT_SIZE);
            header.setTextAlign(4);
            header.setPadding(0, 0, 5, 0);
            header.setBackground(0xE8EDF1);
        }
        return header;
    }

    private ScrollPanel getContent()
    {
        if (content == null)
        {
            content = new ScrollPanel();
            content.setContent(getList());
        }
        return content;
    }

    private ItemList getList()
    {
        if (list == null)
        {
            list = new ItemList();
            list.setListener(this);
            list.setItemPainter(this);
            // Each row is three font lines tall, so a font height of 12 gives 36-pixel rows, which
            // leaves room for the address line and the preview line drawn about the row middle.
            int itemHeight = getFontHeight() * 3;
            list.setRowHeight(itemHeight);
            list.setHighlightColors(0x2F72C4, 0xFFFFFF);
        }
        return list;
    }

    public void onEvent(int eventType, Object payload)
    {
        switch (eventType)
        {
            // Opening happens only in mode 0; in mode 1 this code does nothing here.
            case 9020:
                if (getList().getSelectionMode() == 0)
                {
                    openItem();
                }
                break;
            case 2014:
                getList().setSelectionMode(1);
                break;
            case 2016:
                // Leaving mode 1 also clears every check, so the next entry into mode 1 starts
                // with nothing selected.
                getList().setSelectionMode(0);
                getList().setAllSelected(false);
                break;
            case 2015:
                getList().setSelectionMode(1);
                getList().setAllSelected(true);
                break;
            case 2017:
                getList().setAllSelected(false);
                break;
            case 2010:
            case 28005:
                // Moves every checked item; a null selection is ignored inside submitSelection.
                submitSelection(getList().getSelectedItems());
                break;
            case 2509:
            case 29008:
                sendSelected();
                break;
            case 9005:
                fillOptions((TreeItem) payload);
                break;
            case 9101:
                ConfirmDialog.getInstance().dismiss();
                break;
            case 28003:
            case 28004:
            case 28006:
            case 28007:
                // These codes are forwarded unchanged to the scroll panel.
                content.handleCommand(eventType);
                break;
        }
    }

    private void fillOptions(TreeItem container)
    {
        // Only the menu container with itemId 2018, one of the keys built in getMenu, is adjusted;
        // other containers keep their items.
        if (container.itemId == 2018)
        {
            setSelectionOption(getList(), container);
        }
    }

    private void setSelectionOption(ItemList list, TreeItem container)
    {
        // Makes the first child a toggle: in mode 1 it carries 2016, which onEvent handles by
        // leaving mode 1, and otherwise 2014, which enters it; the label gets a "1." prefix.
        if (list.getSelectionMode() == 1)
        {
            container.getChild(0).setAction(2016, "1." + SettingsStore.getString(19));
        }
        else
        {
            container.getChild(0).setAction(2014, "1." + SettingsStore.getString(17));
        }
    }

    private void submitSelection(Object[] picked)
    {
        if (picked != null)
        {
            // Copies the picked items in order into a Vector for the move call.
            Vector queue = new Vector();
            for (int i = 0; i < picked.length; i++)
            {
                queue.addElement(picked[i]);
            }
            MailService.getInstance().moveEmailsToFolder(queue, folderId);
        }
    }

    private void openItem()
    {
        MmsMessage item = (MmsMessage) list.getSelectedItem();
        if (item != null)
        {
            // The detail screen receives context.type as well as the message and navigator.
            MailDetailCanvas detail = new MailDetailCanvas(item, navigator, context.type);
            navigator.show(detail);
        }
    }

    private void sendSelected()
    {
        // Nothing is chosen when mode 0 has no highlighted item or mode 1 has a null or empty
        // checked array; then a dialog is shown and this page listens to it, so code 9101
        // dismisses it.
        if ((getList().getSelectionMode() == 0 && getList().getSelectedItem() == null) || (getList().getSelectionMode() == 1 && (getList().getSelectedItems() == null || getList().getSelectedItems().length == 0)))
        {
            ConfirmDialog.show(SettingsStore.getString(539), 2, 1, -1);
            ConfirmDialog.getInstance().setListener(this);
        }
        else
        {
            // The refresh task screen is set up with this page as listener before the removal
            // starts.
            TaskScreen.createRefresh().setListener(this);
            if (getList().getSelectionMode() == 0)
            {
                // Mode 0 removes only the highlighted message, wrapped in a one-element Vector.
                Vector toRemove = new Vector();
                toRemove.addElement(getList().getSelectedItem());
                MailService.getInstance().removeEmails(toRemove);
            }
            else if (getList().getSelectionMode() == 1)
            {
                Object[] selected = getList().getSelectedItems();
                Vector list = new Vector();
                for (int i = 0; i < selected.length; i++)
                {
                    list.addElement(selected[i]);
                }
                MailService.getInstance().removeEmails(list);
            }
        }
    }

    private void reloadItems()
    {
        // Rows come from MailService by request.kind; a null or empty result returns to the
        // previous screen instead of showing an empty list.
        Vector items = MailService.getInstance().getByType(request.kind);
        if (items == null || items.size() == 0)
        {
            navigator.goBack();
        }
        else
        {
            getList().setItems(items);
            // The panel is revalidated after setItems so its scroll area matches the new row
            // count.
            getContent().invalidate2();
        }
    }

    private void refreshView()
    {
        if (request == null)
        {
            return;
        }
        // Header defaults to string 630 and uses fullPath only when it is non-empty; it is cut to
        // the navigator width minus 30, so a 240-pixel screen allows 210 pixels.
        String label = SettingsStore.getString(630);
        if (request.fullPath != null && request.fullPath.length() > 0)
        {
            label = request.fullPath;
        }
        String trimmed = TextUtils.truncateWithEllipsis(label, navigator.getWidth2() - 30, list.getFont());
        getHeader().setText(trimmed);
        reloadItems();
        invalidate2();
    }

    public void handleError(int code, String message)
    {
    }

    public void handleNotify(int event, Object data)
    {
        // Codes 5001 to 5005 reload only for a message whose id equals request.kind, 5006 and 5007
        // always reload, 5010 and 5011 reload when data is non-null, and other codes are ignored.
        switch (event)
        {
            case 5001:
            case 5002:
            case 5003:
            case 5004:
            case 5005:
                if (data != null && ((MmsMessage) data).id == request.kind)
                {
                    reloadItems();
                }
                break;
            case 5006:
            case 5007:
                reloadItems();
                break;
            case 5010:
            case 5011:
                if (data != null)
                {
                    reloadItems();
                }
                break;
        }
    }

    public void drawItem(Graphics graphics, ItemList itemList, int index, Object value, int x, int y, int cellWidth, int cellHeight, boolean highlighted)
    {
        if (highlighted)
        {
            AddressUtil.drawImage(graphics, ResourceManager.getInstance().getImage(ResourceManager.SELECTED_BG), x, y, cellWidth, cellHeight, 0x315883);
            graphics.setColor(itemList.getSelectedTextColor());
        }
        else
        {
            graphics.setColor(itemList.getTextColor());
        }
        MmsMessage entry = (MmsMessage) value;
        // Rows keep a 5-pixel margin on each side; the left icon or check sits at offsetX and text
        // starts 25 pixels further right.
        int offsetX = x + 5;
        int width = cellWidth - 10;
        if (itemList.getSelectionMode() == 1)
        {
            Image toUse;
            if (itemList.isSelected(index))
            {
                toUse = ResourceManager.getInstance().getImage(ResourceManager.CHECK_ON);
            }
            else
            {
                toUse = ResourceManager.getInstance().getImage(ResourceManager.CHECK_OFF);
            }
            // Anchor 6 is VCENTER|LEFT, centring the check image on the row middle.
            graphics.drawImage(toUse, offsetX, y + cellHeight / 2, 6);
            offsetX += 25;
        }
        else
        {
            Image toUse;
            // Locked wins over starred; a starred message that is not sent uses MAIL_ICON_ALT,
            // every other case MAIL_ICON.
            if (entry.isLocked())
            {
                toUse = ResourceManager.getInstance().getImage(ResourceManager.LOCKED_ICON);
            }
            else if (entry.isStarred())
            {
                if (entry.isSent())
                {
                    toUse = ResourceManager.getInstance().getImage(ResourceManager.MAIL_ICON);
                }
                else
                {
                    toUse = ResourceManager.getInstance().getImage(ResourceManager.MAIL_ICON_ALT);
                }
            }
            else
            {
                toUse = ResourceManager.getInstance().getImage(ResourceManager.MAIL_ICON);
            }
            // Anchor 36 is BOTTOM|LEFT, so the icon sits just above the row middle, level with the
            // address line.
            graphics.drawImage(toUse, offsetX, y + cellHeight / 2, 36);
            offsetX += 25;
        }
        Image icon = ResourceManager.getInstance().getImage(ResourceManager.DRAFT_ICON);
        Font font;
        // Sent messages use the font for FONT_SIZE, others the list font.
        if (entry.isSent())
        {
            font = Widget.fontFor(ResourceManager.FONT_SIZE);
        }
        else
        {
            font = itemList.getFont();
        }
        graphics.setFont(font);
        // Falls back to string 277 when the message has no address.
        String text = SettingsStore.getString(277);
        String email = entry.address;
        if (email != null && email.length() != 0)
        {
            text = AddressUtil.formatAddress(email, SettingsStore.activeStore.fullName, SettingsStore.activeStore.folderPath);
        }
        String user = entry.preview;
        String date = AddressUtil.formatDate(entry.date, AddressUtil.getDateFormat());
        // Address width is the row's right edge minus offsetX, the date width and a 5-pixel gap: x
        // 0, width 230, offsetX 30 and a 50-pixel date leave 145 pixels.
        String clipped = TextUtils.truncateWithEllipsis(text, x + width - offsetX - font.stringWidth(date) - 5, font);
        graphics.drawString(clipped, offsetX, y + (cellHeight >> 1), 36);
        // Anchor 40 is BOTTOM|RIGHT, putting the date flush right on the same line as the address.
        graphics.drawString(date, x + width, y + (cellHeight >> 1), 40);
        if (user != null)
        {
            // Grey applies only to unhighlighted rows so a highlighted row keeps the selected text
            // colour.
            if (!highlighted)
            {
                graphics.setColor(0x7D7D7D);
            }
            Font preview = itemList.getFont();
            graphics.setFont(preview);
            // Preview width also reserves the draft icon's width; anchor 20 is TOP|LEFT, placing
            // it below the row middle.
            String trimmed = TextUtils.truncateWithEllipsis(user, x + width - offsetX - icon.getWidth() - 5, preview);
            graphics.drawString(trimmed, offsetX, y + (cellHeight >> 1), 20);
        }
        if (entry.isDraft())
        {
            // Anchor 10 is VCENTER|RIGHT, centring the draft icon at three quarters of the row
            // height on the right edge.
            graphics.drawImage(icon, x + width, y + (cellHeight * 3) / 4, 10);
        }
    }

    public void onShow()
    {
        BaseGameCanvas.getInstance().onVisibilityChanged(false);
        NavigationController.bindMenuKey(28002, navigator);
        NavigationController.bindMenuKey(29008, this);
        NavigationController.setInputLocked(true);
        requestFocus();
        // Rows are loaded before the page registers as a MailService listener.
        refreshView();
        MailService.getInstance().addListener(this);
    }

    public void onResume()
    {
        // Resuming also removes the listener; only onShow adds it again.
        MailService.getInstance().removeListener(this);
    }

    public void onPause()
    {
        MailService.getInstance().removeListener(this);
    }

    public String getTitle()
    {
        return SettingsStore.getString(469);
    }

    public MenuCommand getMenu()
    {
        if (commandMenu == null)
        {
            // Built once with keys 2509, 2010 and 2018; the 2018 entry is relabelled later by
            // fillOptions.
            TreeItem root = ResourceManager.createMenuItem(-1, SettingsStore.getString(23));
            int[] keys = {2509, 2010, 2018};
            MainMenuHandler.getInstance().buildItems(keys, root, this);
            commandMenu = root;
        }
        return commandMenu;
    }

    public MenuCommand getBackCommand()
    {
        if (softKeys == null)
        {
            // Created once with code 2005 and reused on later calls.
            softKeys = MainMenuHandler.getInstance().createItem(2005, 0, null);
        }
        return softKeys;
    }
}

/*
 * Builds a scrollable form for one Attribute record held in msg. In mode 2 the form is a read-only
 * listing; otherwise it has a name field plus growing lists of "to" and "cc" text fields. Menu
 * commands and dialog results both arrive through onEvent, which dispatches by event id to adding
 * fields, saving, opening or sharing the record's names, and closing the screen. Saving calls
 * snapToBounds in mode 0, which creates a record, and stepFling otherwise, which updates the
 * existing one. Every ConfirmDialog shown here sets this screen as listener, so its answer comes
 * back as another onEvent call. toFields, ccFields, toIndex and ccIndex are shared by the layout
 * code and the add-field methods, which must keep them in step.
 */
package unnamed;

import com.netease.rpmms.SettingsStore;
import java.util.Vector;

public class ContactEditScreen extends ScrollPanel
    implements Screen, Callback
{

    public ContactEditScreen(Attribute message, NavigationController navigationController, int i)
    {
        // Row 0 of rootPanel is the name row, so the first to row goes at index 1. cc rows are
        // inserted at ccIndex, which starts past toIndex so cc rows always land below the to rows.
        // Both indices must be set before init(), because buildLayout calls addToField and
        // addCcField.
        toIndex = 1;
        ccIndex = 2;
        msg = message;
        navigator = navigationController;
        mode = i;
        toFields = new Vector();
        ccFields = new Vector();
        // init() runs last because buildLayout reads mode, msg and both field vectors, all
        // assigned above.
        init();
    }

    private void init()
    {
        setBackground(0xffffff);
        setContent(buildLayout());
    }

    // Mode 2 shows read-only labels; other modes show editable fields.
    private ImageWidget buildLayout()
    {
        // The panel is built only once; later calls return the same panel with its current rows.
        if (rootPanel == null)
        {
            rootPanel = new ImageWidget();
            rootPanel.setPadding(5, 5, 5, 5);
            rootPanel.setBackground(0xffffff);
            rootPanel.setLayoutManager(new BoxLayout(1));
            // When mode is 2 but msg is null, this branch is skipped and the editable form is
            // built instead.
            if (mode == 2 && msg != null)
            {
                rootPanel.setFocusable(false);
                Label labelItem = new Label(msg.getName());
                labelItem.setBackground(0xffffff);
                rootPanel.addChild(buildRow(SettingsStore.getString(395), ((Widget) (labelItem))));
                Vector vector = new Vector();
                // Each name the record supplies gets its own row, under the same label string 397
                // that the editable to fields use.
                msg.addNamesTo(vector);
                for (int i1 = 0; i1 < vector.size(); i1++)
                {
                    labelItem = new Label((String)vector.elementAt(i1));
                    labelItem.setBackground(0xffffff);
                    rootPanel.addChild(buildRow(SettingsStore.getString(397), ((Widget) (labelItem))));
                }

                // The vector is cleared and reused, so the value rows below never repeat the
                // names.
                vector.removeAllElements();
                msg.addValuesTo(vector);
                for (int j1 = 0; j1 < vector.size(); j1++)
                {
                    labelItem = new Label((String)vector.elementAt(j1));
                    labelItem.setBackground(0xffffff);
                    rootPanel.addChild(buildRow(SettingsStore.getString(398), ((Widget) (labelItem))));
                }

                labelItem = null;
                return rootPanel;
            }
            // The name field holds at most 25 characters and always sits at panel index 0.
            bodyField = new TextInputField(0);
            bodyField.setMaxLength(25);
            rootPanel.addChild(buildRow(SettingsStore.getString(395), bodyField));
            if (msg != null)
            {
                bodyField.setText(msg.getName());
                Vector vector1 = new Vector();
                msg.addNamesTo(vector1);
                // At least one to field always exists. A record with no names still gets one empty
                // field, and a record with three names gets three filled fields in the order
                // addNamesTo returned them.
                if (vector1.size() > 0)
                {
                    for (int k1 = 0; k1 < vector1.size(); k1++)
                    {
                        addToField().setText((String)vector1.elementAt(k1));
                    }

                } else
                {
                    addToField();
                }
                vector1.removeAllElements();
                msg.addValuesTo(vector1);
                // Same rule for cc fields: one per stored value, or a single empty field when
                // there are none.
                if (vector1.size() > 0)
                {
                    for (int l1 = 0; l1 < vector1.size(); l1++)
                    {
                        addCcField().setText((String)vector1.elementAt(l1));
                    }

                } else
                {
                    addCcField();
                }
            } else
            {
                addToField();
                addCcField();
            }
            // addToField and addCcField each take focus as they run, so focus is moved back to the
            // name field once all rows exist.
            bodyField.requestFocus();
        }
        return rootPanel;
    }

    /**
     * Lays out a label followed by the value widget in one row. The label offset is three times
     * the width of string 277 in the current font. If that string is 20 px wide, the label is
     * offset by 60 and a text field is followed by a spacer 15 px wide.
     */
    private ImageWidget buildRow(String label, Widget value)
    {
        ImageWidget row = new ImageWidget();
        row.setResizable(false);
        row.setLayoutManager(new RowLayout(0));
        int labelWidthX3 = getFont().stringWidth(SettingsStore.getString(277)) * 3;
        Label labelItem = new Label(label);
        labelItem.setBackground(0xffffff);
        labelItem.setOffset(labelWidthX3, getFontHeight() * 2);
        row.addChild(labelItem);
        if (value != null)
        {
            // Text fields also receive the label as their title and the "Fill" constraint, so they
            // stretch across the remaining row width. Any other widget is added at its own size.
            if (value instanceof TextInputField)
            {
                ((TextInputField)value).setTitle(label);
                row.addChildWithConstraints(value, "Fill");
                Widget empty = new Label();
                empty.setResizable(false);
                empty.setOffset(labelWidthX3 / 4, 1);
                row.addChild(empty);
            } else
            {
                row.addChild(value);
            }
        }
        return row;
    }

    public void onEvent(int event, Object p)
    {
        switch (event)
        {
        // The save command. Mode 0 creates a new record; every other mode updates the existing
        // one.
        case 2406:
            if (mode == 0)
            {
                snapToBounds();
            } else
            {
                stepFling();
            }
            break;

        case 2653:
            // This screen becomes the listener, so the user's answer returns to onEvent as a
            // dialog event.
            ConfirmDialog.show(SettingsStore.getString(446), 2, 3, 3);
            ConfirmDialog.getInstance().setListener(this);
            break;

        case 2664: // '\u0A68'
        // The menu command and key 30002, which onShow binds in mode 2, both open the record's
        // names. They do nothing when there is no record.
        case 30002:
            if (msg == null)
            {
                break;
            }
            openAttachment(msg);
            break;

        case 9105: 
            ConfirmDialog.getInstance().dismiss();
            if (msg == null)
            {
                break;
            }
            // p is expected to be an Integer index into msg.getNames(). Any other payload, or an
            // index at or past the array end, is ignored after the dialog closes.
            if (p != null && (p instanceof Integer))
            {
                int i = ((Integer)p).intValue();
                if (i < msg.getNames().length)
                {
                    AddressUtil.openAddress(msg.getNames()[i].toString());
                }
            }
            break;

        case 2652: 
            // Opens a fresh screen in mode 1 on the same record, so the read-only view can switch
            // to editing.
            ContactEditScreen screen = new ContactEditScreen(msg, navigator, 1);
            navigator.showScreen(screen, false);
            break;

        case 2655: 
            addToField();
            break;

        case 2656: 
            addCcField();
            break;

        case 2105:
        // The share command and key 28001 both lead to chooseAttachment.
        case 28001:
            if (msg == null)
            {
                break;
            }
            chooseAttachment(msg);
            break;

        case 2005: // '\u07D5'
            navigator.goBack();
            break;

        case 9101: 
            int code = ConfirmDialog.getInstance().getResultCode();
            ConfirmDialog.getInstance().dismiss();
            // Codes 1 and 2 just leave the screen. Code 3 first updates the record's status and
            // then leaves. Any other code only dismisses the dialog. The returns skip the outer
            // break.
            switch (code)
            {
            default:
                break;

            case 1: // '\001'
            case 2: // '\002'
                navigator.goBack();
                return;

            case 3: // '\003'
                MessageManager.getInstance().updateStatus(1, msg.getPosition());
                navigator.goBack();
                return;
            }
            break;

        case 9106: 
            ConfirmDialog.getInstance().dismiss();
            if (msg == null)
            {
                break;
            }
            // p is cast to a Vector of selected indices, so this event needs a Vector payload.
            shareSelected(msg, (Vector)p);
            break;

        case 9005: // '\u232D'
            updateMenu();
            break;

        case 9104: 
            ConfirmDialog.getInstance().dismiss();
            break;
        }
    }

    /**
     * One name is opened directly and several are offered as a list. A record with no names does
     * nothing.
     */
    private void openAttachment(Attribute msg)
    {
        if (msg.getNameCount() == 1)
        {
            AddressUtil.openAddress(msg.getNames()[0].toString());
        } else
        if (msg.getNameCount() > 1)
        {
            ConfirmDialog.getInstance().showList(msg.name, msg.getNames(), 4);
            ConfirmDialog.getInstance().setListener(this);
        }
    }

    private void chooseAttachment(Attribute msg)
    {
        // With exactly one name, index 0 is shared without asking. Any other count, including
        // zero, shows a multi-select list.
        String names[] = msg.getAllNames();
        if (names.length == 1)
        {
            Vector selected = new Vector();
            selected.addElement(new Integer(0));
            shareSelected(this.msg, selected);
        } else
        {
            ConfirmDialog.getInstance().showMultiList(msg.name, names, 5);
            ConfirmDialog.getInstance().setListener(this);
        }
    }

    private void shareSelected(Attribute msg, Vector selected)
    {
        // An empty selection returns before any string is built, so no compose screen opens.
        if (selected.size() == 0)
        {
            return;
        }
        StringBuffer contactBuf = new StringBuffer();
        String resolved[] = msg.resolveNames(selected);
        // Each resolved entry is formatted with the record's name and followed by ';'. For
        // example, two entries give "x;y;", which the next step trims to "x;y".
        for (int i = 0; i < resolved.length; i++)
        {
            contactBuf.append(ContactUtil.formatAddress(msg.name, resolved[i]));
            contactBuf.append(';');
        }

        IntMap request = new IntMap();
        // Drops the trailing separator.
        request.putString(9, contactBuf.toString().substring(0, contactBuf.length() - 1));
        ComposeScreen cs = new ComposeScreen(request, navigator);
        navigator.show(cs);
    }

    /**
     * Folds empty text into null so callers need one check. Text made only of spaces is returned
     * unchanged.
     */
    private String getFieldText(TextInputField tf)
    {
        if (tf == null || tf.getText() == null || tf.getText().length() <= 0)
        {
            return null;
        } else
        {
            return tf.getText();
        }
    }

    public void stepFling()
    {
        // validateInput shows its own error dialog, so this method only needs to stop on failure.
        if (!validateInput() || msg == null)
        {
            return;
        }
        IntMap request = new IntMap();
        // validateInput has already rejected a missing name, so getFieldText cannot return null
        // here.
        String body = getFieldText(bodyField).trim();
        // The duplicate-name check runs only when the trimmed name differs from the record's
        // current one, so saving under the unchanged name never trips it.
        if (!body.equals(msg.getName().trim()) && MessageManager.getInstance().isMessageAvailable(body))
        {
            ConfirmDialog.show(SettingsStore.getString(528), 0, 1, 0);
            ConfirmDialog.getInstance().setListener(this);
            return;
        }
        // Key 3 holds the trimmed name, key 6 the to list and key 7 the cc list. snapToBounds
        // fills the same keys.
        request.putString(3, body);
        Vector to = collectToAddresses();
        Vector cc = collectCcAddresses();
        request.putObject(7, cc);
        request.putObject(6, to);
        int result = MessageManager.getInstance().sendMessage(msg.getPosition(), request);
        // A result of 0 shows the success string 550; any other value shows the failure string
        // 551.
        if (result == 0)
        {
            ConfirmDialog.show(SettingsStore.getString(550), 7, 1, 1);
        } else
        {
            ConfirmDialog.show(SettingsStore.getString(551), 0, 1, 0);
        }
        ConfirmDialog.getInstance().setListener(this);
    }

    protected void snapToBounds()
    {
        // The storage check runs before field validation, so a full store is reported even when
        // the form is also invalid.
        if (!checkStorage())
        {
            return;
        }
        if (!validateInput())
        {
            return;
        }
        String body = getFieldText(bodyField);
        // Unlike stepFling, this checks the untrimmed name against every existing record, since no
        // current name exists yet.
        if (MessageManager.getInstance().isMessageAvailable(body))
        {
            ConfirmDialog.show(SettingsStore.getString(528), 0, 1, 0);
            ConfirmDialog.getInstance().setListener(this);
            return;
        }
        IntMap request = new IntMap();
        request.putString(3, body);
        request.putObject(6, collectToAddresses());
        request.putObject(7, collectCcAddresses());
        // A null result from createMessage is treated as failure.
        Attribute msg2 = MessageManager.getInstance().createMessage((byte)1, request);
        if (msg2 != null)
        {
            ConfirmDialog.show(SettingsStore.getString(552), 7, 1, 1);
        } else
        {
            ConfirmDialog.show(SettingsStore.getString(553), 0, 1, 0);
        }
        ConfirmDialog.getInstance().setListener(this);
    }

    /**
     * The checks run in a fixed order: name not blank, at least one to or cc entry, each to entry
     * accepted by classifyContact, then each cc entry an email address. The first failure shows
     * its message and returns false.
     */
    private boolean validateInput()
    {
        String body = getFieldText(bodyField);
        if (body == null || body.trim().length() == 0)
        {
            ConfirmDialog.show(SettingsStore.getString(507), 0, 1, 0);
            ConfirmDialog.getInstance().setListener(this);
            return false;
        }
        Vector to = collectToAddresses();
        Vector cc = collectCcAddresses();
        if (to.size() + cc.size() <= 0)
        {
            ConfirmDialog.show(SettingsStore.getString(524), 0, 1, 0);
            ConfirmDialog.getInstance().setListener(this);
            return false;
        }
        for (int i = 0; i < to.size(); i++)
        {
            if (ContactUtil.classifyContact((String)to.elementAt(i)) == -1)
            {
                ConfirmDialog.show(SettingsStore.getString(521), 0, 1, 0);
                ConfirmDialog.getInstance().setListener(this);
                return false;
            }
        }

        for (int j = 0; j < cc.size(); j++)
        {
            if (!ContactUtil.isEmailAddress((String)cc.elementAt(j)))
            {
                ConfirmDialog.show(SettingsStore.getString(514), 0, 1, 0);
                ConfirmDialog.getInstance().setListener(this);
                return false;
            }
        }

        return true;
    }

    public boolean checkStorage()
    {
        // A true result from isStoreReady blocks saving. The text replaces "%x" with maxMessages,
        // so a limit of 200 shows "200" in the message.
        if (MessageManager.getInstance().isStoreReady())
        {
            String display = TextUtils.replaceAll(SettingsStore.getString(556), "%x", (new StringBuffer()).append(MessageManager.maxMessages).append("").toString());
            ConfirmDialog.show(display, 0, 1, 0);
            ConfirmDialog.getInstance().setListener(this);
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Returns the non-blank to entries in field order, untrimmed. Fields holding only spaces are
     * skipped.
     */
    private Vector collectToAddresses()
    {
        Vector addresses = new Vector();
        for (int i = 0; i < toFields.size(); i++)
        {
            String info = getFieldText((TextInputField)toFields.elementAt(i));
            if (info != null && info.trim().length() > 0)
            {
                addresses.addElement(info);
            }
        }

        return addresses;
    }

    /**
     * Same rule as collectToAddresses, applied to the cc fields.
     */
    private Vector collectCcAddresses()
    {
        Vector addresses = new Vector();
        for (int i = 0; i < ccFields.size(); i++)
        {
            String info = getFieldText((TextInputField)ccFields.elementAt(i));
            if (info != null && info.trim().length() > 0)
            {
                addresses.addElement(info);
            }
        }

        return addresses;
    }

    private TextInputField addToField()
    {
        // To fields use input type 3 and a 26-character limit.
        TextInputField field = new TextInputField(3);
        field.setMaxLength(26);
        toFields.addElement(field);

        ImageWidget row = buildRow(SettingsStore.getString(397), field);
        rootPanel.insertChild(row, toIndex);
        // Both indices advance because every cc row sits below the to rows and moves down by one.
        toIndex++;
        ccIndex++;
        field.requestFocus();

        scrollToRow(row);

        return field;
    }

    // Scrolls so that the given row is visible.
    private void scrollToRow(ImageWidget row) {
    	// Both layouts are applied first so the new row's position and height are current before
    	// the scroll test.
    	applyLayout();
    	rootPanel.applyLayout();
    	int rowYEnd = row.getY() + row.getHeight2();
    	int scrollContentBottom = (getContentBounds().height + getContentBounds().y);
    	// If the row's top, shifted by scrollY, is above the content area, the view scrolls so the
    	// row's top aligns with the content top. Otherwise, if its bottom passes the content
    	// bottom, the view scrolls by the overshoot.
    	if (row.getY() + scrollY < getContentBounds().y) {
    		setScrollOffset(0, row.getY() + scrollY - getContentBounds().y);
    	}
    	else if(rowYEnd > scrollContentBottom) {
            setScrollOffset(0, (scrollContentBottom - rowYEnd));
        }
    }

    private TextInputField addCcField()
    {
        // cc fields use input type 0x100000 and a 63-character limit.
        TextInputField field = new TextInputField(0x100000);
        field.setMaxLength(63);
        ccFields.addElement(field);
        ImageWidget row = buildRow(SettingsStore.getString(398), field);
        rootPanel.insertChild(row, ccIndex);
        // Only ccIndex advances, because the to rows are above the cc rows.
        ccIndex++;
        field.requestFocus();

        scrollToRow(row);

        return field;
    }

    private void updateMenu()
    {
        TreeItem menu = (TreeItem)getMenu();
        int size = menu.getChildCount();
        // This method only disables items. It disables add-to once 8 to fields exist and add-cc
        // once 3 cc fields exist, and nothing here turns them back on.
        if (size > 0)
        {
            for (int i = 0; i < size; i++)
            {
                MenuCommand child = menu.getChild(i);
                if (child.itemId == 2655 && toFields.size() >= 8)
                {
                    child.setEnabled(false);
                }
                if (child.itemId == 2656 && ccFields.size() >= 3)
                {
                    child.setEnabled(false);
                }
            }

            boolean hasValues = false;
            if (msg != null && msg.getNameCount() > 0)
            {
                hasValues = true;
            }
            // The open command is enabled only when the record has at least one name.
            Widget openAttachment = menu.findChildById(2664);
            if (openAttachment != null)
            {
                openAttachment.setEnabled(hasValues);
            }
        }
    }

    public void onShow()
    {
        BaseGameCanvas.getInstance().onVisibilityChanged(false);
        // Mode 2 binds keys 28002 to the navigator and 28001 and 30002 to this screen, and locks
        // input. Other modes drop the 28001 and 28002 bindings.
        if (mode == 2)
        {
            NavigationController.bindMenuKey(28002, navigator);
            NavigationController.bindMenuKey(28001, this);
            NavigationController.bindMenuKey(30002, this);
            NavigationController.setInputLocked(true);
        } else
        {
            NavigationController.unbindMenuKey(28001);
            NavigationController.unbindMenuKey(28002);
        }
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public String getTitle()
    {
        switch (mode)
        {
        case 0: // '\0'
            return SettingsStore.getString(481);

        case 1: // '\001'
            return SettingsStore.getString(482);

        case 2: // '\002'
            return SettingsStore.getString(483);
        }
        // Any mode other than 0, 1 or 2 gets an empty title.
        return "";
    }

    public MenuCommand getBackCommand()
    {
        if (backCommand == null)
        {
            // Created on first use and reused afterwards.
            backCommand = MainMenuHandler.getInstance().createItem(2005, 0, null);
        }
        return backCommand;
    }

    public MenuCommand getMenu()
    {
        // Built once per screen. Modes 0 and 1 get the editing commands; every other mode gets the
        // viewing commands.
        if (commandList == null)
        {
            TreeItem menu = ResourceManager.createMenuItem(1, SettingsStore.getString(23));
            menu.setListener(this);
            int commands[];
            if (mode == 0 || mode == 1)
            {
                commands = (new int[] {
                    2406, 2655, 2656
                });
            } else
            {
                commands = (new int[] {
                    2664, 2105, 2652, 2653
                });
            }
            MainMenuHandler.getInstance().buildItems(commands, menu, this);
            commandList = menu;
        }
        return commandList;
    }

    private ImageWidget rootPanel;
    NavigationController navigator;
    TextInputField bodyField;
    /**
     * Holds the to TextInputFields in display order; collectToAddresses and updateMenu read it.
     */
    Vector toFields;
    Vector ccFields;
    MenuCommand backCommand;
    MenuCommand commandList;
    Attribute msg;
    /**
     * toIndex and ccIndex are the panel positions where the next to row and the next cc row will
     * be inserted.
     */
    int toIndex;
    int ccIndex;
    int mode;
}

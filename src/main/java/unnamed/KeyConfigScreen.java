/*
 * Builds a scrollable form of editable key fields in four labelled rows, each prefilled from
 * SettingsStore.fastKeyMap under its label id. Every field created is appended to keyItems, so the
 * build order in snapToBounds and the row builders fixes each field's index. validateKeys and
 * saveKeys walk the same ids in the same order and reach each field by a running index. Confirming
 * the menu command checks for repeated keys. Only on success does it write the enabled fields back
 * to the map and leave the screen; on failure a dialog names the repeated key. Scrolling moves
 * focus to a visible field.
 */
package unnamed;

import java.util.Vector;
import com.netease.rpmms.SettingsStore;

public class KeyConfigScreen extends ScrollPanel implements EventSink, Screen,
        Callback {
    NavigationController controller;
    ImageWidget mainPanel;
    ImageWidget topRowPanel;
    ImageWidget secondRowPanel;
    ImageWidget fourthRowPanel;
    ImageWidget bottomRowPanel;
    MenuCommand backCommand;
    MenuCommand okCommand;
    /**
     * Fields in creation order: 14 top, 8 second, 3 fourth, then 4 bottom plus a fifth when video
     * capture is supported, so 29 or 30 entries. For example 28001 is index 0, 29001 is 14, 30001
     * is 22 and 31001 is 25.
     */
    Vector keyItems;

    /**
     * Each array is passed whole to SettingsStore.getStrings, and getKeyLabel indexes the result
     * by the label id's offset from its block base. Element 0 therefore labels the row header and
     * later elements label the cells.
     */
    public static final int[] topLabelIds = { 682, 683, 684, 685, 686, 687,
            688, 689, 690, 691, 692, 693, 694, 695, 696 };
    public static final int[] secondLabelIds = { 697, 698, 699, 700, 701, 702,
            703, 704, 705 };
    public static final int[] fourthLabelIds = { 706, 707, 708, 709, 710, 711 };
    public static final int[] bottomLabelIds = { 712, 713, 714, 715, 716, 717 };
    /**
     * Set by checkKey to the text found twice, then substituted for "%x" in the error dialog.
     */
    private String duplicateKey = "";

    public KeyConfigScreen(NavigationController controller) {
        this.controller = controller;
        keyItems = new Vector();
        stepFling();
    }

    private void stepFling() {
        setContent(snapToBounds());
        setBackground(16777215);
    }

    /**
     * Built once and cached. The four rows are added in the order that fixes keyItems indices, so
     * reordering these calls shifts every index used by validateKeys and saveKeys.
     */
    private Widget snapToBounds() {
        if (mainPanel == null) {
            mainPanel = new ImageWidget();
            mainPanel.setBackground(16777215);
            mainPanel.setLayoutManager(new BoxLayout(1, 5));
            mainPanel.setPadding(10, 5, 5, 5);
            mainPanel.addChild(buildTopRow());
            mainPanel.addChild(buildSecondRow());
            mainPanel.addChild(buildFourthRow());
            mainPanel.addChild(buildBottomRow());
        }
        return mainPanel;
    }

    /**
     * Starts a row container whose only child is a header label for the block's base id, such as
     * 28000; the row builders then append the key cells.
     */
    private ImageWidget scrollBy(int labelId) {
        ImageWidget row = new ImageWidget();
        row.setBackground(16777215);
        row.setLayoutManager(new BoxLayout(1, 5));
        Label label = createKeyLabel(labelId);
        label.setBackground(15265265);
        label.setTextAlign(4);
        label.setPadding(2, 0, 10, 0);
        row.addChild(label);
        return row;
    }

    private Label createKeyLabel(int labelId) {
        Label label = new Label(getKeyLabel(labelId));
        label.setBackground(16777215);
        return label;
    }

    private ImageWidget createKeyCell(int labelId, boolean enabled) {
        ImageWidget cell = new ImageWidget();
        cell.setBackground(16777215);
        cell.setLayoutManager(new BorderLayout(10, 0));
        cell.setPadding(0, 0, 5, 20);
        Label label = createKeyLabel(labelId);
        label.setTextAlign(8);
        // Reserves the width of six of that wide character for the label, so the fields in all
        // cells line up.
        label.setOffset(getFont().charWidth('我') * 6, 0);
        cell.addChildWithConstraints(label, "West");
        // The current binding is looked up by the same Integer label id that storeKey writes
        // under; a missing entry arrives as null and shows as an empty field.
        Widget keyItem = createKeyButton(labelId, (String) SettingsStore.fastKeyMap
                .get(new Integer(labelId)), enabled);
        // Appending here is what gives each field its index in keyItems.
        keyItems.addElement(keyItem);
        // A cell whose field ends up disabled cannot take focus.
        cell.setFocusable(keyItem.isEnabled());
        cell.addChildWithConstraints(keyItem, "Center");
        return cell;
    }

    /**
     * Turns a stored key into display text. Null becomes empty, and the three special characters
     * get a display name with a maximum length matching that name's length. Any other text is
     * shown as is.
     */
    private TextInputField createKeyButton(int labelId, String text,
            boolean enabled) {
        TextInputField keyItem = new TextInputField(1048576, 1);
        keyItem.setTitle(getKeyLabel(labelId));
        keyItem.setCursorEnabled(true);
        // Special keys are shown by name instead of their character
        if (text == null) {
            keyItem.setText("");
        } else if (text.equals(String.valueOf(' '))) {
            keyItem.setMaxLength(5);
            keyItem.setText("Space");
            keyItem.setEditable(false);
        } else if (text.equals(String.valueOf('Ġ'))) {
            keyItem.setMaxLength(11);
            keyItem.setText("Shift+Space");
        } else if (text.equals(String.valueOf('\023'))) {
            keyItem.setMaxLength(3);
            keyItem.setText("Del");
        } else {
            // Any ordinary stored key forces the field enabled, even when the caller passed false,
            // as for 28003 to 28005.
            keyItem.setText(text);
            enabled = true;
        }
        keyItem.setEnabled(enabled);
        return keyItem;
    }

    /**
     * Maps a label id to its string by block: 28000-28014, 29000-29008, 30000-30005 and
     * 31000-31005 each index their array's strings by offset from the base. So 29003 yields
     * element 3 of the second block, the string fetched for 700. Any other id yields an empty
     * string.
     */
    private String getKeyLabel(int labelId) {
        switch (labelId) {
        default:
            return "";
        case 28000:
        case 28001:
        case 28002:
        case 28003:
        case 28004:
        case 28005:
        case 28006:
        case 28007:
        case 28008:
        case 28009:
        case 28010:
        case 28011:
        case 28012:
        case 28013:
        case 28014:
            return SettingsStore.getStrings(topLabelIds)[labelId - 28000];
        case 29000:
        case 29001:
        case 29002:
        case 29003:
        case 29004:
        case 29005:
        case 29006:
        case 29007:
        case 29008:
            return SettingsStore.getStrings(secondLabelIds)[labelId - 29000];
        case 30000:
        case 30001:
        case 30002:
        case 30003:
        case 30004:
        case 30005:
            return SettingsStore.getStrings(fourthLabelIds)[labelId - 30000];
        case 31000:
        case 31001:
        case 31002:
        case 31003:
        case 31004:
        case 31005:
            // The 31000 block falls through to the return after the switch.
            break;
        }
        return SettingsStore.getStrings(bottomLabelIds)[labelId - 31000];
    }

    private ImageWidget buildBottomRow() {
        if (bottomRowPanel == null) {
            bottomRowPanel = scrollBy(31000);
            bottomRowPanel.addChild(createKeyCell(31001, true));
            bottomRowPanel.addChild(createKeyCell(31002, true));
            bottomRowPanel.addChild(createKeyCell(31003, true));
            bottomRowPanel.addChild(createKeyCell(31004, true));
            // The fifth bottom cell exists only when video capture is supported; validateKeys and
            // saveKeys repeat this check so the indices stay aligned.
            if (VideoCapture.getInstance().isSupported())
                bottomRowPanel.addChild(createKeyCell(31005, true));
        }
        return bottomRowPanel;
    }

    private ImageWidget buildFourthRow() {
        if (fourthRowPanel == null) {
            fourthRowPanel = scrollBy(30000);
            fourthRowPanel.addChild(createKeyCell(30001, true));
            fourthRowPanel.addChild(createKeyCell(30002, true));
            fourthRowPanel.addChild(createKeyCell(30003, true));
        }
        return fourthRowPanel;
    }

    private ImageWidget buildSecondRow() {
        if (secondRowPanel == null) {
            secondRowPanel = scrollBy(29000);
            secondRowPanel.addChild(createKeyCell(29001, true));
            secondRowPanel.addChild(createKeyCell(29002, true));
            secondRowPanel.addChild(createKeyCell(29003, true));
            secondRowPanel.addChild(createKeyCell(29004, true));
            secondRowPanel.addChild(createKeyCell(29005, true));
            secondRowPanel.addChild(createKeyCell(29006, true));
            secondRowPanel.addChild(createKeyCell(29007, true));
            secondRowPanel.addChild(createKeyCell(29008, true));
        }
        return secondRowPanel;
    }

    private ImageWidget buildTopRow() {
        if (topRowPanel == null) {
            topRowPanel = scrollBy(28000);
            topRowPanel.addChild(createKeyCell(28001, true));
            topRowPanel.addChild(createKeyCell(28002, true));
            // These three start disabled, so checkKey and storeKey skip them unless
            // createKeyButton enabled them for ordinary stored text.
            topRowPanel.addChild(createKeyCell(28003, false));
            topRowPanel.addChild(createKeyCell(28004, false));
            topRowPanel.addChild(createKeyCell(28005, false));
            topRowPanel.addChild(createKeyCell(28006, true));
            topRowPanel.addChild(createKeyCell(28007, true));
            topRowPanel.addChild(createKeyCell(28008, true));
            topRowPanel.addChild(createKeyCell(28009, true));
            topRowPanel.addChild(createKeyCell(28010, true));
            topRowPanel.addChild(createKeyCell(28011, true));
            topRowPanel.addChild(createKeyCell(28012, true));
            topRowPanel.addChild(createKeyCell(28013, true));
            topRowPanel.addChild(createKeyCell(28014, true));
        }
        return topRowPanel;
    }

    public void onShow() {
        BaseGameCanvas.getInstance().onVisibilityChanged(false);
    }

    public void onResume() {
    }

    /**
     * Created once with this screen as listener, so choosing it delivers 2004 to onEvent.
     */
    public MenuCommand getMenu() {
        if (okCommand == null)
            okCommand = MainMenuHandler.getInstance().createItem(
                    2004, 0, this);
        return okCommand;
    }

    public MenuCommand getBackCommand() {
        if (backCommand == null)
            backCommand = MainMenuHandler.getInstance()
                    .createItem(2005, 0, null);
        return backCommand;
    }

    public String getTitle() {
        return SettingsStore.getString(157);
    }

    public void onPause() {
    }

    public void onEvent(int id, Object data) {
        switch (id) {
        default:
            break;

        case 2004:
            // Save and leave only after every enabled field passes the duplicate check; otherwise
            // stay on the form with the offending field focused.
            if (validateKeys()) {
                saveKeys();
                controller.goBack();
            } else {
                // String 581 carries a %x placeholder, replaced here with the repeated key.
                ConfirmDialog.show(TextUtils.replaceAll(SettingsStore
                        .getString(581), "%x", duplicateKey), 2, 1, 0);
                ConfirmDialog.getInstance().setListener(this);
            }
            break;

        // 9101 only closes the dialog; the user stays on the form to change the key.
        case 9101:
            ConfirmDialog.getInstance().dismiss();
            break;
        }
    }

    /**
     * Top-row keys go into topKeys, which is kept for the whole run, while otherKeys is cleared
     * before the fourth and bottom rows. A key may therefore repeat across the second, fourth and
     * bottom rows, but not within one row or against any top key. Example: 'a' at 28001 and 29002
     * fails, while 'a' at 29002 and 30001 passes. Any exception ends the check with false.
     */
    private boolean validateKeys() {
        int index = -1;
        Vector topKeys = new Vector();
        try {
            // index is pre-incremented at each call so it matches the keyItems positions; this
            // sequence must follow the build order.
            checkKey(28001, ++index, topKeys, null);
            checkKey(28002, ++index, topKeys, null);
            checkKey(28003, ++index, topKeys, null);
            checkKey(28004, ++index, topKeys, null);
            checkKey(28005, ++index, topKeys, null);
            checkKey(28006, ++index, topKeys, null);
            checkKey(28007, ++index, topKeys, null);
            checkKey(28008, ++index, topKeys, null);
            checkKey(28009, ++index, topKeys, null);
            checkKey(28010, ++index, topKeys, null);
            checkKey(28011, ++index, topKeys, null);
            checkKey(28012, ++index, topKeys, null);
            checkKey(28013, ++index, topKeys, null);
            checkKey(28014, ++index, topKeys, null);
            Vector otherKeys = new Vector();
            checkKey(29001, ++index, otherKeys, topKeys);
            checkKey(29002, ++index, otherKeys, topKeys);
            checkKey(29003, ++index, otherKeys, topKeys);
            checkKey(29004, ++index, otherKeys, topKeys);
            checkKey(29005, ++index, otherKeys, topKeys);
            checkKey(29006, ++index, otherKeys, topKeys);
            checkKey(29007, ++index, otherKeys, topKeys);
            checkKey(29008, ++index, otherKeys, topKeys);
            otherKeys.removeAllElements();
            checkKey(30001, ++index, otherKeys, topKeys);
            checkKey(30002, ++index, otherKeys, topKeys);
            checkKey(30003, ++index, otherKeys, topKeys);
            otherKeys.removeAllElements();
            checkKey(31001, ++index, otherKeys, topKeys);
            checkKey(31002, ++index, otherKeys, topKeys);
            checkKey(31003, ++index, otherKeys, topKeys);
            checkKey(31004, ++index, otherKeys, topKeys);
            if (VideoCapture.getInstance().isSupported())
                checkKey(31005, ++index, otherKeys, topKeys);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Throws when the key is already used in this group or in the top group
    private void checkKey(int labelId, int index, Vector seen,
            Vector otherSeen) throws Exception {
        // Disabled fields are ignored entirely and blank fields are never recorded, so several
        // empty fields never count as duplicates.
        TextInputField keyItem = (TextInputField) keyItems.elementAt(index);
        if (keyItem.isEnabled()) {
            String key = keyItem.getText();
            if (key == null || key.length() == 0)
                return;
            if (seen.contains(key)
                    || otherSeen != null && otherSeen.contains(key)) {
                duplicateKey = key;
                // Focus moves to the later occurrence, the field being checked, before the
                // exception unwinds validateKeys.
                keyItem.requestFocus();
                throw new Exception();
            }
            seen.addElement(key);
        }
    }

    /**
     * Runs only after validateKeys succeeds, with the same id order and the same index
     * progression.
     */
    private void saveKeys() {
        int index = -1;
        storeKey(28001, ++index);
        storeKey(28002, ++index);
        storeKey(28003, ++index);
        storeKey(28004, ++index);
        storeKey(28005, ++index);
        storeKey(28006, ++index);
        storeKey(28007, ++index);
        storeKey(28008, ++index);
        storeKey(28009, ++index);
        storeKey(28010, ++index);
        storeKey(28011, ++index);
        storeKey(28012, ++index);
        storeKey(28013, ++index);
        storeKey(28014, ++index);
        storeKey(29001, ++index);
        storeKey(29002, ++index);
        storeKey(29003, ++index);
        storeKey(29004, ++index);
        storeKey(29005, ++index);
        storeKey(29006, ++index);
        storeKey(29007, ++index);
        storeKey(29008, ++index);
        storeKey(30001, ++index);
        storeKey(30002, ++index);
        storeKey(30003, ++index);
        storeKey(31001, ++index);
        storeKey(31002, ++index);
        storeKey(31003, ++index);
        storeKey(31004, ++index);
        if (VideoCapture.getInstance().isSupported())
            storeKey(31005, ++index);
    }

    private void storeKey(int labelId, int index) {
        // Disabled fields are not written, so their existing map entries stay as they were;
        // enabled fields store their current text under the label id.
        if (((TextInputField) keyItems.elementAt(index)).isEnabled())
            SettingsStore.fastKeyMap.put(new Integer(labelId),
                    ((TextInputField) keyItems.elementAt(index)).getText());
    }

    public void handleError(int code, String message) {
    }

    public void handleNotify(int code, Object data) {
    }

    /**
     * After the base scroll, focus goes to the last key field.
     */
    protected void scrollToBottom() {
        super.scrollToBottom();
        Widget lastKey = (TextInputField) keyItems.lastElement();
        if (lastKey != null)
            lastKey.requestFocus();
    }

    /**
     * After the base scroll, focus goes to the first key field.
     */
    protected void scrollToTop() {
        super.scrollToTop();
        Widget firstKey = (TextInputField) keyItems.firstElement();
        if (firstKey != null)
            firstKey.requestFocus();
    }

    /**
     * For a non-zero direction, focuses the first field from the top whose position plus scrollY
     * lies below the panel's top edge.
     */
    protected void scrollContentAt(int direction, int amount) {
        super.scrollContentAt(direction, amount);
        if (direction != 0)
            for (int i = 0; i < keyItems.size(); i++) {
                TextInputField keyItem = (TextInputField) keyItems
                        .elementAt(i);
                if (keyItem.getY() + scrollY > getY()) {
                    keyItem.requestFocus();
                    break;
                }
            }

    }

    /**
     * For a non-zero direction, focuses the last field from the bottom whose position plus scrollY
     * lies above the panel's bottom edge, getY plus getHeight2.
     */
    protected void scrollContentBy(int direction, int amount) {
        super.scrollContentBy(direction, amount);
        if (direction != 0)
            for (int i = keyItems.size() - 1; i >= 0; i--) {
                TextInputField keyItem = (TextInputField) keyItems
                        .elementAt(i);
                if (keyItem.getY() + scrollY < getY() + getHeight2()) {
                    keyItem.requestFocus();
                    break;
                }
            }

    }
}

/*
 * Shows one of five scrollable screens, chosen by a type code fixed in the constructor: 1001 an
 * about panel, 1002 a two-entry list, 1003 a panel showing title and subtitle, 1004 a three-way
 * choice of open mode, and 1005 help text. onEvent routes command codes. Confirm opens the
 * selected list entry on the list screen and goes back elsewhere; menu keys and list entries open
 * a ProgressScreen through scrollBy. On the choice screen, selectOption keeps exactly one option
 * checked and updates timeLabel, and saveSelection stores the choice in SettingsStore.openMode and
 * shows a login canvas. getMenu and getBackCommand create their commands per type and cache them.
 */
package unnamed;

import com.netease.rpmms.SettingsStore;

import javax.microedition.lcdui.Image;

public class OptionsScreen extends ScrollPanel implements Screen, 
        Callback {

    /**
     * Root panel of the current content; the about, info and help builders replace it on every
     * call, while snapToBounds reuses it once it is set.
     */
    ImageWidget mainPanel;
    int type;
    /**
     * timeLabel and optionList are created only by snapToBounds, so selectOption and saveSelection
     * work only on a type 1004 screen.
     */
    Label timeLabel;

    String title;

    String subtitle;

    ItemList listPanel;

    ImageWidget optionList;
    NavigationController owner;
    MenuCommand okCommand;

    MenuCommand cancelCommand;

    public OptionsScreen(int i, NavigationController napigationcontroller,
            String s, String s1) {
        owner = napigationcontroller;
        type = i;
        title = s;
        subtitle = s1;
        stepFling();
    }

    /**
     * An unknown type sets no content but still sets the white background.
     */
    public void stepFling() {
        switch (type) {
            case 1001: // '\u03E9'
                setContent(getAboutPanel());
                break;

            case 1002: // '\u03EA'
                setContent(getListPanel());
                break;

            case 1003: // '\u03EB'
                setContent(getInfoPanel());
                break;

            case 1004: // '\u03EC'
                setContent(snapToBounds());
                break;

            case 1005: // '\u03ED'
                setContent(getHelpPanel());
                break;
        }
        setBackground(0xffffff);
    }

    public ImageWidget snapToBounds() {
        if (mainPanel == null) {
            mainPanel = new ImageWidget();
            mainPanel.setPadding(20, 5, 5, 5);
            mainPanel.setBackground(0xffffff);
            mainPanel.setLayoutManager(new BorderLayout());
            String s;
            // The "%y" placeholder in string 237 becomes 4 on an emulator and 3 otherwise,
            // matching the default of the first option checked.
            if (PlatformFlags.isEmulator()) {
                s = TextUtils.replaceAll(SettingsStore
                        .getString(237), "%y", "4");
            } else {
                s = TextUtils.replaceAll(SettingsStore
                        .getString(237), "%y", "3");
            }
            timeLabel = new Label(s);
            timeLabel.setBackground(0xffffff);
            timeLabel.setTextAlign(4);
            // Screen width minus the panel's 5-pixel left and right padding.
            timeLabel.setFitToWidth(BaseGameCanvas.screenWidth - 5
                    - 5);
            timeLabel.setFocusable(false);
            mainPanel
                    .addChildWithConstraints(timeLabel, "North");
            optionList = new ImageWidget();
            optionList.setBackground(0xffffff);
            // Options are stacked vertically 5 pixels apart. Their child order (3060, 3061, 3062)
            // matters, because selectOption and saveSelection both work by child index.
            optionList.setLayoutManager(new BoxLayout(1, 5));
            optionList.addChild(createOption(3060, SettingsStore
                    .getString(665)));
            optionList.addChild(createOption(3061, SettingsStore
                    .getString(666)));
            optionList.addChild(createOption(3062, SettingsStore
                    .getString(667)));
            mainPanel.addChildWithConstraints(optionList, "Center");
        }
        return mainPanel;
    }

    public ImageWidget getHelpPanel() {
        mainPanel = new ImageWidget();
        mainPanel.setPadding(5, 5, 5, 5);
        mainPanel.setBackground(0xffffff);
        mainPanel.setLayoutManager(new BorderLayout(2, 2));
        Label labelitem = new Label();
        labelitem.setResizable(false);
        labelitem.setText(SettingsStore.getString(33));
        labelitem.setTextAlign(4);
        mainPanel.addChildWithConstraints(labelitem, "North");
        TextView treeview = new TextView(false);
        treeview.setItems(AddressUtil.readText("/help.txt"));
        treeview.setListener(this);
        treeview.setBackground(0xffffff);
        treeview.setLocked(false);
        mainPanel.addChildWithConstraints(treeview, "Center");
        return mainPanel;
    }

    private KeyButton createOption(int i, String s) {
        KeyButton keybutton = new KeyButton(i, s);
        keybutton.setCheckImages(ResourceManager.getInstance()
                .getImage(ResourceManager.iconOff), ResourceManager
                .getInstance().getImage(ResourceManager.iconOn));
        keybutton.setListener(this);
        keybutton.setBackground(0xffffff);
        keybutton.setFixedWidth(BaseGameCanvas.screenWidth - 5 - 5);
        // Option 3060 starts checked, so saving without changes selects modeIndexes[0].
        if (i == 3060) {
            keybutton.setChecked(true);
        }
        return keybutton;
    }

    public ImageWidget getInfoPanel() {
        mainPanel = new ImageWidget();
        mainPanel.setPadding(20, 5, 5, 5);
        mainPanel.setBackground(0xffffff);
        mainPanel.setLayoutManager(new BoxLayout(1, 10));
        Label labelitem = new Label(SettingsStore
                .getString(251));
        labelitem.setBackground(0xffffff);
        labelitem.setTextAlign(4);
        labelitem.setFocusable(false);
        mainPanel.addChild(labelitem);
        ImageWidget imagewidget = new ImageWidget();
        imagewidget.setBackground(0xffffff);
        imagewidget.setLayoutManager(new FillBoxLayout(0, 0));
        Label labelitem1 = new Label(SettingsStore
                .getString(215));
        int i = AddressUtil.getCharWidth(this);
        // Width of the caption column: three character widths plus 5 pixels. For example, a
        // character width of 12 gives 41, and the value label is then fitted to screenWidth - 41.
        int j = i * 3 + 5;
        labelitem1.setOffset(j, 0);
        labelitem1.setTextAlign(1);
        labelitem1.setVerticalAlign(2);
        labelitem1.setBackground(0xffffff);
        imagewidget.addChild(labelitem1);
        Label labelitem2 = new Label(title);
        labelitem2.setBackground(0xffffff);
        labelitem2.setFitToWidth(BaseGameCanvas.screenWidth - j);
        labelitem2.setTextAlign(4);
        imagewidget.addChildWithConstraints(labelitem2, "Fill");
        imagewidget.setFocusable(false);
        mainPanel.addChild(imagewidget);
        imagewidget = new ImageWidget();
        imagewidget.setBackground(0xffffff);
        imagewidget.setLayoutManager(new FillBoxLayout(0, 0));
        labelitem1 = new Label(SettingsStore
                .getString(209));
        labelitem1.setOffset(j, 0);
        labelitem1.setTextAlign(1);
        labelitem1.setVerticalAlign(2);
        labelitem1.setBackground(0xffffff);
        imagewidget.addChild(labelitem1);
        labelitem2 = new Label(subtitle);
        labelitem2.setBackground(0xffffff);
        labelitem2.setFitToWidth(BaseGameCanvas.screenWidth - j);
        labelitem2.setTextAlign(4);
        imagewidget.addChildWithConstraints(labelitem2, "Fill");
        imagewidget.setFocusable(false);
        mainPanel.addChild(imagewidget);
        return mainPanel;
    }

    public ImageWidget getAboutPanel() {
        mainPanel = new ImageWidget();
        mainPanel.setLayoutManager(new RowLayout(3));
        mainPanel.setBackground(0xffffff);
        mainPanel.setPadding(0, 10, 2, 2);
        ImageWidget imagewidget = new ImageWidget();
        imagewidget.setLayoutManager(new BoxLayout(1));
        imagewidget.setBackground(0xffffff);
        Image image = ResourceManager.getInstance().getImage(
                ResourceManager.aboutIcon);
        Label labelitem = new Label(image);
        labelitem.setBackground(0xffffff);
        labelitem.setTextAlign(1);
        imagewidget.addChild(labelitem);
        ImageWidget imagewidget1 = new ImageWidget();
        imagewidget1.setLayoutManager(new BorderLayout());
        imagewidget1.setBackground(0xffffff);
        imagewidget1.setPadding(10, 0, 10, 10);
        Widget widget = new Label((new StringBuffer())
                .append(SettingsStore.getString(371))
                .append("1.4.0 Build 20110221").toString());
        widget.setFontSize(ResourceManager.smallFontSize);
        widget.setResizable(false);
        imagewidget1
                .addChildWithConstraints(widget, "North");
        Widget widget1 = new Label(SettingsStore
                .getString(373));
        widget1.setResizable(false);
        widget1.setTextColor(0);
        imagewidget1.addChildWithConstraints(widget1, "Center");
        Widget widget2 = new Label(SettingsStore
                .getString(372));
        widget2.setResizable(false);
        imagewidget1.addChildWithConstraints(widget2, "South");
        imagewidget.addChild(imagewidget1);
        mainPanel.addChild(imagewidget);
        return mainPanel;
    }

    /**
     * Built once and cached; rows are two font lines high.
     */
    private ItemList getListPanel() {
        if (listPanel == null) {
            listPanel = new ItemList();
            listPanel.setItemPainter(new ListRowRenderer());
            listPanel.setItemArray(createListItems());
            listPanel.setRowHeight(getFontHeight() * 2);
            listPanel.setListener(this);
            listPanel.setBackground(0xffffff);
            listPanel.setHighlightColors(0x2f72c4, 0xffffff);
        }
        return listPanel;
    }

    /**
     * Keys 1001 and 1002 are mapped by handleListItem to progress indexes 0 and 1.
     */
    private MenuEntry[] createListItems() {
        MenuEntry amenuitem[] = new MenuEntry[2];
        amenuitem[0] = new MenuEntry((short) 1001);
        amenuitem[0].image = ResourceManager.getInstance().getImage(
                ResourceManager.iconFirst);
        amenuitem[0].label = SettingsStore.getString(615);
        amenuitem[1] = new MenuEntry((short) 1002);
        amenuitem[1].image = ResourceManager.getInstance().getImage(
                ResourceManager.iconSecond);
        amenuitem[1].label = SettingsStore.getString(614);
        return amenuitem;
    }

    public void onEvent(int i, Object obj) {
        switch (i) {
            // Codes 9020 and 2004 do the same: on the list screen they open the selected entry,
            // and on any other type they go back.
            case 9020:
                if (type == 1002) {
                    handleListItem((MenuEntry) getListPanel()
                            .getSelectedItem());
                } else {
                    owner.goBack();
                }
                break;

            case 2004: // '\u07D4'
                if (type == 1002) {
                    handleListItem((MenuEntry) getListPanel()
                            .getSelectedItem());
                } else {
                    owner.goBack();
                }
                break;

            // 2207 is the OK command that getMenu creates only for type 1004.
            case 2207:
                saveSelection();
                break;

            case 3060: // '\u0BF4'
            case 3061: // '\u0BF5'
            case 3062: // '\u0BF6'
                selectOption(i, obj);
                break;

            // Menu keys bound in onShow for the list type open the progress screen directly: 30004
            // with index 0 and 30005 with index 1.
            case 30004:
                scrollBy(0);
                break;

            case 30005:
                scrollBy(1);
                break;
        }
    }

    /**
     * Behaves like a radio group: the option that sent the event is checked and all others are
     * unchecked. On a device, index 0 and index 2 give "3" and index 1 gives "4"; on an emulator,
     * index 2 gives "3" and the others give "4".
     */
    public void selectOption(int i, Object obj) {
        for (int j = 0; j < optionList.getChildCount(); j++) {
            CheckBoxItem checkboxitem = (KeyButton) optionList.getChild(j);
            if (checkboxitem == obj) {
                checkboxitem.setChecked(true);
                if (j == 1 || PlatformFlags.isEmulator() && j == 0) {
                    timeLabel.setText(TextUtils.replaceAll(SettingsStore
                            .getString(237), "%y", "4"));
                } else {
                    timeLabel.setText(TextUtils.replaceAll(SettingsStore
                            .getString(237), "%y", "3"));
                }
            } else {
                checkboxitem.setChecked(false);
            }
        }

    }

    public void saveSelection() {
        for (int i = 0; i < optionList.getChildCount(); i++) {
            KeyButton keybutton = (KeyButton) optionList.getChild(i);
            // If several options were checked, the last one wins; selectOption keeps it to one.
            if (keybutton.isChecked()) {
                SettingsStore.openMode = SettingsStore.modeIndexes[i];
            }
        }

        // flag is true when the second or third mode was chosen and is passed on to the
        // quick-login canvas.
        boolean flag = SettingsStore.openMode == SettingsStore.modeIndexes[1]
                || SettingsStore.openMode == SettingsStore.modeIndexes[2];
        // An emulator, or any mode other than the first, goes to quick login; only the first mode
        // on a device goes to mobile binding.
        if (PlatformFlags.isEmulator()
                || SettingsStore.openMode != SettingsStore.modeIndexes[0]) {
            RegLoginCanvas regLoginCanvas = RegLoginCanvas.forQuickLogin(owner,
                    flag);
            owner.show(regLoginCanvas);
            return;
        }

        RegLoginCanvas regLoginCanvas = RegLoginCanvas.forMobileBind(owner);
        owner.show(regLoginCanvas);
    }

    private void handleListItem(MenuEntry menuitem) {
        // 1003 maps to 2, but the list holds only 1001 and 1002; any other key falls back to 0.
        int i = 0;
        switch (menuitem.key) {
            case 1001: // '\u03E9'
                i = 0;
                break;

            case 1002: // '\u03EA'
                i = 1;
                break;

            case 1003: // '\u03EB'
                i = 2;
                break;

        }
        scrollBy(i);
    }

    private void scrollBy(int i) {
        ProgressScreen progressscreen = new ProgressScreen(owner, SettingsStore
                .getString(479), i);
        progressscreen.stepFling();
        owner.show(progressscreen);
    }

    public void onShow() {
        BaseGameCanvas.getInstance().onVisibilityChanged(false);
        // The list screen binds both menu keys to this screen so that onEvent receives 30004 and
        // 30005.
        if (type == 1002) {
            NavigationController.bindMenuKey(30005, this);
            NavigationController.bindMenuKey(30004, this);
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Types 1003 and 1004 and any unknown type share string 491.
     */
    public String getTitle() {
        switch (type) {
            case 1001: // '\u03E9'
                return SettingsStore.getString(477);

            case 1002: // '\u03EA'
                return SettingsStore.getString(479);

            case 1003: // '\u03EB'
                return SettingsStore.getString(491);

            case 1004: // '\u03EC'
                return SettingsStore.getString(491);

            case 1005: // '\u03ED'
                return SettingsStore.getString(33);
        }
        return SettingsStore.getString(491);
    }

    protected boolean handleKey(int i) {
        switch (i) {
            // Key 13 is turned into command 28003 and key 12 into 28004; every other key is left
            // to ScrollPanel.
            case 13: // '\r'
                handleCommand(28003);
                return true;

            case 12: // '\f'
                handleCommand(28004);
                return true;
        }
        return super.handleKey(i);
    }

    /**
     * Types 1001 and 1005 return null each time because nothing is cached for them; an unknown
     * type also gets null.
     */
    public MenuCommand getMenu() {
        if (okCommand == null) {
            switch (type) {
                case 1004: // '\u03EC'
                    okCommand = MainMenuHandler.getInstance().createItem(2207,
                            0, this);
                    break;

                case 1002: // '\u03EA'
                case 1003: // '\u03EB'
                    okCommand = MainMenuHandler.getInstance().createItem(2004,
                            0, this);
                    break;

                case 1001: // '\u03E9'
                case 1005: // '\u03ED'
                    return null;
            }
        }
        return okCommand;
    }

    /**
     * Type 1003 gets no back command, so null is returned. The command is created with a null
     * listener, so it does not call back into this screen.
     */
    public MenuCommand getBackCommand() {
        if (cancelCommand == null) {
            switch (type) {
                case 1002: // '\u03EA'
                case 1004: // '\u03EC'
                case 1001: // '\u03E9'
                case 1005: // '\u03ED'
                    cancelCommand = MainMenuHandler.getInstance().createItem(
                            2005, 0, null);
                    break;
            }
        }
        return cancelCommand;
    }
}

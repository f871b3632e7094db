/*
 * Settings screen with three tabs of toggles and option lists, each seeded from SettingsStore and
 * its activeStore, which writes back only the values the user changed. Each control is created
 * lazily by its build method, so the UI, hasChanges and saveChanges all work on the same instance.
 * The read*Index methods and the static tables turn stored values into list positions, and
 * saveChanges turns positions back into values the same way. Store field changes are gathered in
 * an IntMap and sent in one updateContactFields call, while global settings are persisted through
 * SettingsStore.save. The back command asks for confirmation when hasChanges finds a difference.
 */
package unnamed;

import com.netease.rpmms.SettingsStore;

public class SettingsScreen extends ImageWidget implements Screen, Callback
{
    /**
     * Holds the value for each brightnessChoice position. saveChanges stores the chosen value
     * under key 15, and readSizeIndex looks up activeStore.priority in this table. The table is
     * static and shared by every instance, and buildBrightnessChoice replaces it, so once that
     * list is built the table has one entry per label.
     */
    public static short[] levelValues;
    /**
     * Maps each volumeChoice position to a SettingsStore.updateMode value; for example, position 2
     * gives mode 3. readOrderIndex does the reverse search.
     */
    public static final int[] pageOrder;
    /**
     * String ids for the languageChoice labels, one per list position.
     */
    public static int[] fontIds;
    /**
     * Maps each languageChoice position to a SettingsStore.remind value. It has the same length as
     * fontIds in both branches of the static block.
     */
    public static int[] fontOrder;
    NavigationController owner;
    TabPanel tabs;
    /**
     * Each control stays null until its build method first runs, and the code reads every control
     * only through that method.
     */
    ItemListScreen volumeChoice;
    CheckBoxItem soundToggle;
    CheckBoxItem vibrateToggle;
    ItemListScreen languageChoice;
    ItemListScreen brightnessChoice;
    ItemListScreen fontChoice;
    CheckBoxItem toggleM;
    CheckBoxItem toggleN;
    ItemListScreen orderChoice;
    ItemListScreen modeChoice;
    CheckBoxItem toggleQ;
    ItemListScreen sizeChoice;
    MenuCommand leftCommand;
    MenuCommand rightCommand;
    /**
     * Index of the tab focused first. It is passed to TabPanel.setFocusIndex, so it must be below
     * the tab count of three.
     */
    int startTab;
    
    static {
        SettingsScreen.levelValues = new short[] { 0, 5, 10, 15 };
		pageOrder = new int[] { 1, 2, 3, 4, 0 };
        // The emulator branch adds a fifth language entry. fontIds and fontOrder change together,
        // so position i keeps the same meaning in both arrays.
        if (PlatformFlags.isEmulator()) {
            SettingsScreen.fontIds = new int[] { 637, 638, 639, 640, 641 };
            SettingsScreen.fontOrder = new int[] { 4, 1, 2, 3, 0 };
        }
        else {
            SettingsScreen.fontIds = new int[] { 638, 639, 640, 641 };
            SettingsScreen.fontOrder = new int[] { 1, 2, 3, 0 };
        }
    }
    
    public SettingsScreen(final NavigationController owner, final int startTab) {
        this.owner = owner;
        this.startTab = startTab;
        // Builds the whole UI at once, which is why startTab has to be assigned before this call.
        this.buildUi();
    }
    
    private void buildUi() {
        this.setLayoutManager(new BorderLayout());
        (this.tabs = new TabPanel()).addTab(SettingsStore.getString(588), this.buildGeneralTab());
        this.tabs.addTab(SettingsStore.getString(591), this.buildDisplayTab());
        this.tabs.addTab(SettingsStore.getString(590), this.buildFontTab());
        // The focus index is set before layoutTabs because layoutTabs reads it to choose the first
        // panel shown.
        this.tabs.setFocusIndex(this.startTab);
        this.tabs.layoutTabs();
        this.addChildWithConstraints(this.tabs, "Center");
    }
    
    private ScrollPanel buildDisplayTab() {
        final ScrollPanel scrollPanel = new ScrollPanel();
        scrollPanel.setBackground(16777215);
        final ImageWidget imageWidget = new ImageWidget();
        imageWidget.setPadding(5, 5, 5, 5);
        imageWidget.setBackground(16777215);
        imageWidget.setLayoutManager(new BoxLayout(1, 5));
        // Each list follows a non-focusable heading label made by createLabel.
        imageWidget.addChild(this.createLabel(SettingsStore.getString(158)));
        imageWidget.addChild(this.buildBrightnessChoice());
        imageWidget.addChild(this.createLabel(SettingsStore.getString(153)));
        imageWidget.addChild(this.buildFontChoice());
        imageWidget.addChild(this.buildToggleM());
        imageWidget.addChild(this.buildToggleN());
        scrollPanel.addChild(imageWidget);
        return scrollPanel;
    }
    
    private ScrollPanel buildFontTab() {
        final ScrollPanel scrollPanel = new ScrollPanel();
        scrollPanel.setBackground(16777215);
        final ImageWidget imageWidget = new ImageWidget();
        imageWidget.setPadding(5, 5, 5, 5);
        imageWidget.setBackground(16777215);
        imageWidget.setLayoutManager(new BoxLayout(1, 5));
        imageWidget.addChild(this.createLabel(SettingsStore.getString(592)));
        imageWidget.addChild(this.buildOrderChoice());
        imageWidget.addChild(this.createLabel(SettingsStore.getString(593)));
        imageWidget.addChild(this.buildModeChoice());
        imageWidget.addChild(this.createLabel(SettingsStore.getString(596)));
        imageWidget.addChild(this.buildSizeChoice());
        imageWidget.addChild(this.buildToggleQ());
        scrollPanel.setContent(imageWidget);
        return scrollPanel;
    }
    
    private ScrollPanel buildGeneralTab() {
        final ScrollPanel scrollPanel = new ScrollPanel();
        scrollPanel.setBackground(16777215);
        final ImageWidget imageWidget = new ImageWidget();
        imageWidget.setPadding(5, 5, 5, 5);
        imageWidget.setBackground(16777215);
        imageWidget.setLayoutManager(new BoxLayout(1, 5));
        imageWidget.addChild(this.buildSoundToggle());
        // The vibrate toggle is placed on the tab only on the emulator, but hasChanges and
        // saveChanges still build and read it on every platform.
        if (PlatformFlags.isEmulator()) {
            imageWidget.addChild(this.buildVibrateToggle());
        }
        imageWidget.addChild(this.createLabel(SettingsStore.getString(147)));
        imageWidget.addChild(this.buildVolumeChoice());
        imageWidget.addChild(this.createLabel(SettingsStore.getString(28)));
        imageWidget.addChild(this.buildLanguageChoice());
        scrollPanel.setContent(imageWidget);
        return scrollPanel;
    }
	
    private CheckBoxItem buildVibrateToggle() {
        if (this.vibrateToggle == null) {
            // Seeded from SettingsStore.desktopRemind, a global setting that is persisted through
            // SettingsStore.save rather than as a store field.
            this.vibrateToggle = this.createToggle(5, SettingsStore.getString(159), SettingsStore.desktopRemind);
        }
        return this.vibrateToggle;
    }
	
    private ItemListScreen buildVolumeChoice() {
        if (this.volumeChoice == null) {
            // Starts at the position from readOrderIndex. The five labels line up with the five
            // pageOrder entries.
            this.volumeChoice = this.createChoice(new String[] { SettingsStore.getString(642), SettingsStore.getString(643), SettingsStore.getString(644), SettingsStore.getString(645), SettingsStore.getString(646) }, this.readOrderIndex());
        }
        return this.volumeChoice;
    }
	
    private CheckBoxItem buildSoundToggle() {
        if (this.soundToggle == null) {
            // A change to this toggle is written as bit 0x1 of activeStore.flags under key 4 in
            // saveChanges.
            this.soundToggle = this.createToggle(3055, SettingsStore.getString(220), SettingsStore.activeStore.isSelectable());
        }
        return this.soundToggle;
    }
	
    private ItemListScreen buildBrightnessChoice() {
		String[] array;
		if (this.brightnessChoice == null) {
            // On WAP the first label and the value 0 are dropped, leaving three entries. Both
            // arrays are rebuilt together so that position i labels levelValues[i]; on WAP,
            // position 0 means 5.
            if (GatewayDetector.getInstance().isWap()) {
                array = new String[] { SettingsStore.getString(662), SettingsStore.getString(663), SettingsStore.getString(664) };
                SettingsScreen.levelValues = new short[] { 5, 10, 15 };
            }
            else {
                array = new String[] { SettingsStore.getString(661), SettingsStore.getString(662), SettingsStore.getString(663), SettingsStore.getString(664) };
                SettingsScreen.levelValues = new short[] { 0, 5, 10, 15 };
            }
            // readSizeIndex runs after levelValues has been replaced, so it searches the table
            // that matches these labels.
            this.brightnessChoice = this.createChoice(array, this.readSizeIndex());
        }
        return this.brightnessChoice;
    }
	
    private ItemListScreen buildFontChoice() {
        if (this.fontChoice == null) {
            // The four positions stand for page sizes 10, 25, 50 and -1, as readFontIndex and
            // saveChanges map them.
            this.fontChoice = this.createChoice(new String[] { SettingsStore.getString(656), SettingsStore.getString(657), SettingsStore.getString(658), SettingsStore.getString(655) }, this.readFontIndex());
        }
        return this.fontChoice;
    }
	
    private CheckBoxItem buildToggleM() {
        if (this.toggleM == null) {
            // A change here is written as bit 0x2000 of the flags under key 4.
            this.toggleM = this.createToggle(3303, SettingsStore.getString(659), SettingsStore.activeStore.isEncrypted());
        }
        return this.toggleM;
    }
	
    private CheckBoxItem buildToggleN() {
        if (this.toggleN == null) {
            // A change here is written as bit 0x1000 of the flags under key 4.
            this.toggleN = this.createToggle(3304, SettingsStore.getString(589), SettingsStore.activeStore.isArchived());
        }
        return this.toggleN;
    }
	
    private ItemListScreen buildOrderChoice() {
        if (this.orderChoice == null) {
            // The labels are the store's own fullName and folderPath. Position 1 is selected when
            // the store is pinned, and saving position 1 sets bit 0x200 of the flags.
            this.orderChoice = this.createChoice(new String[] { SettingsStore.activeStore.fullName, SettingsStore.activeStore.folderPath }, SettingsStore.activeStore.isPinned() ? 1 : 0);
        }
        return this.orderChoice;
    }
	
    private ItemListScreen buildModeChoice() {
        if (this.modeChoice == null) {
            // Position 0 is selected when the store is cached. Saving position 1 sets bit 0x1 of
            // storageFlags under key 16, and saving position 0 clears it.
            this.modeChoice = this.createChoice(new String[] { SettingsStore.getString(594), SettingsStore.getString(595) }, SettingsStore.activeStore.isCached() ? 0 : 1);
        }
        return this.modeChoice;
    }
	
    private ItemListScreen buildSizeChoice() {
        if (this.sizeChoice == null) {
            // Position 0 is selected when the store is offline. Saving position 1 sets bit 0x4 of
            // storageFlags, and saving position 0 clears it.
            this.sizeChoice = this.createChoice(new String[] { SettingsStore.getString(597), SettingsStore.getString(598) }, SettingsStore.activeStore.isOffline() ? 0 : 1);
        }
        return this.sizeChoice;
    }
	
    private ItemListScreen buildLanguageChoice() {
        if (this.languageChoice == null) {
            // The labels come from fontIds, so the number of positions depends on the platform
            // chosen in the static block.
            final String[] array = new String[SettingsScreen.fontIds.length];
            for (int i = 0; i < SettingsScreen.fontIds.length; ++i) {
                array[i] = SettingsStore.getString(SettingsScreen.fontIds[i]);
            }
            this.languageChoice = this.createChoice(array, this.readLanguageIndex());
        }
        return this.languageChoice;
    }
	
    private CheckBoxItem buildToggleQ() {
        if (this.toggleQ == null) {
            // A change here is written as bit 0x2 of storageFlags under key 16.
            this.toggleQ = this.createToggle(3305, SettingsStore.getString(599), SettingsStore.activeStore.isShared());
        }
        return this.toggleQ;
    }
	
    private CheckBoxItem createToggle(final int id, final String text, final boolean checked) {
        final CheckBoxItem checkBoxItem = new CheckBoxItem(id, text);
        checkBoxItem.setBackground(16777215);
        checkBoxItem.setCheckImages(ResourceManager.getInstance().getImage(ResourceManager.CHECK_OFF), ResourceManager.getInstance().getImage(ResourceManager.CHECK_ON));
        checkBoxItem.setChecked(checked);
        // This screen listens to every toggle and list. onEvent acts only on the ids in its
        // switch, so control values matter only when hasChanges or saveChanges reads them.
        checkBoxItem.setListener(this);
        return checkBoxItem;
    }
	
	private ItemListScreen createChoice(final String[] array, final int visibleItemCount) {
        // The second argument receives the starting position that each caller computes from stored
        // settings.
        final ItemListScreen list = new ItemListScreen(array, visibleItemCount);
        list.setBackground(16777215);
        list.setListener(this);
        return list;
    }
	
    private Label createLabel(final String text) {
        final Label labelItem = new Label(text);
        labelItem.setFocusable(false);
        labelItem.setBackground(16777215);
        labelItem.setTextAlign(4);
        return labelItem;
    }
	
    public void onShow() {
    }
	
    public void onResume() {
    }
	
    public MenuCommand getMenu() {
        if (this.rightCommand == null) {
            // Created once with id 2019, which onEvent handles by saving and leaving.
            this.rightCommand = ResourceManager.createMenuItem(2019, SettingsStore.getString(22));
            this.rightCommand.setListener(this);
        }
        return this.rightCommand;
    }
	
    public MenuCommand getBackCommand() {
        if (this.leftCommand == null) {
            // Created once with id 2005, which onEvent handles as leaving, after a confirmation
            // when there are edits.
            this.leftCommand = ResourceManager.createMenuItem(2005, SettingsStore.getString(6));
            this.leftCommand.setListener(this);
        }
        return this.leftCommand;
    }
	
    public String getTitle() {
        return SettingsStore.getString(587);
    }
	
    public void onPause() {
    }
	
    public void onEvent(final int eventId, final Object source) {
        switch (eventId) {
            case 2005: {
                // When there are unsaved edits, a ConfirmDialog is shown and the screen stays
                // open; the dialog's answer comes back through onEvent because this screen is its
                // listener.
                if (this.hasChanges()) {
                    ConfirmDialog.show(SettingsStore.getString(600), 3, 2, -1);
                    ConfirmDialog.getInstance().setListener(this);
                    break;
                }
                this.owner.goBack();
                break;
            }
            case 2019: {
                // Saves without asking, then leaves the screen.
                this.saveChanges();
                this.owner.goBack();
                break;
            }
            case 9101: {
                // Only result 1001 dismisses the dialog and resets the controller to its start;
                // any other result leaves the dialog open.
                if (ConfirmDialog.getInstance().getResultCode() == 1001) {
                    ConfirmDialog.getInstance().dismiss();
                    this.owner.resetToStart(true);
                    break;
                }
                break;
            }
            case 9102: {
                // The dialog is dismissed before saveChanges, which may show another ConfirmDialog
                // and make this screen its listener.
                ConfirmDialog.getInstance().dismiss();
                this.saveChanges();
                this.owner.goBack();
                break;
            }
            case 9103: {
                // Leaves the screen without saving the edits.
                ConfirmDialog.getInstance().dismiss();
                this.owner.goBack();
                break;
            }
            case 9104: {
                if (ConfirmDialog.getInstance().getResultCode() == 1001) {
                    ConfirmDialog.getInstance().dismiss();
                    break;
                }
                break;
            }
        }
    }
	
    private boolean hasChanges() {
        // Compares every control with its stored value, using the same mappings that seeded the
        // control. The build calls create any control not yet made, such as the vibrate toggle off
        // the emulator. The || chain stops at the first difference found.
        return SettingsStore.activeStore.isSelectable() != this.buildSoundToggle().isChecked() || this.readOrderIndex() != this.buildVolumeChoice().init() || this.readLanguageIndex() != this.buildLanguageChoice().init() || this.readSizeIndex() != this.buildBrightnessChoice().init() || this.readFontIndex() != this.buildFontChoice().init() || SettingsStore.activeStore.isEncrypted() != this.buildToggleM().isChecked() || SettingsStore.activeStore.isArchived() != this.buildToggleN().isChecked() || (SettingsStore.activeStore.isPinned() ? 1 : 0) != this.buildOrderChoice().init() || (SettingsStore.activeStore.isCached() ? 0 : 1) != this.buildModeChoice().init() || SettingsStore.activeStore.isShared() != this.buildToggleQ().isChecked() || SettingsStore.desktopRemind != this.buildVibrateToggle().isChecked() || (SettingsStore.activeStore.isOffline() ? 0 : 1) != this.buildSizeChoice().init();
    }
	
    private void saveChanges() {
        // needsRestart marks a change that needs the restart prompt. needsSave marks a changed
        // SettingsStore global that must be persisted.
        boolean needsRestart = false;
        boolean needsSave = false;
        // Collects store field changes by key (4 for flags, 9 for page size, 15 for the level
        // value, 16 for storageFlags) so they can be sent in a single updateContactFields call.
        final IntMap intMap = new IntMap();
        if (SettingsStore.activeStore.isSelectable() != this.buildSoundToggle().isChecked()) {
            short flags = SettingsStore.activeStore.flags;
            short settingsFlags;
            if (this.buildSoundToggle().isChecked()) {
                // Sets or clears bit 0x1; the cast to short keeps the low 16 bits, so the other
                // flag bits are unchanged.
                settingsFlags = (short)(flags | 0x1);
            }
            else {
                settingsFlags = (short)(flags & 0xFFFFFFFE);
            }
            intMap.putShort(4, settingsFlags);
        }
        if (SettingsStore.desktopRemind != this.buildVibrateToggle().isChecked()) {
            SettingsStore.desktopRemind = this.buildVibrateToggle().isChecked();
            needsSave = true;
        }
        if (this.readSizeIndex() != this.buildBrightnessChoice().init()) {
            // Takes the value for the chosen position; for example, position 2 on the non-WAP list
            // gives 10.
            final short keepAlive = SettingsScreen.levelValues[this.buildBrightnessChoice().init()];
            intMap.putShort(15, keepAlive);
            // When the device is not on WAP and softwareForcePull is off, or when the new value is
            // 0, softwareForcePull is set to whether the value is positive, saved, and a restart
            // is requested. Otherwise the running PushWorker simply receives the new minutes. For
            // example, non-WAP with softwareForcePull on and value 0 turns it off, while WAP with
            // value 15 calls setKeepAliveMinutes(15).
            if (!GatewayDetector.getInstance().isWap() && !SettingsStore.softwareForcePull || keepAlive == 0) {
                if (keepAlive <= 0) {
                    SettingsStore.softwareForcePull = false;
                }
                else {
                    SettingsStore.softwareForcePull = true;
                }
                needsSave = true;
                needsRestart = true;
            }
            else {
                PushWorker.getInstance().setKeepAliveMinutes(keepAlive);
            }
        }
        if (this.readFontIndex() != this.buildFontChoice().init()) {
            final int selected = this.buildFontChoice().init();
            int pageSize = 0;
            // This is the inverse of readFontIndex: positions 0 to 3 give 10, 25, 50 and -1, and
            // any other position leaves 0.
            if (selected == 0) {
                pageSize = 10;
            }
            else if (selected == 1) {
                pageSize = 25;
            }
            else if (selected == 2) {
                pageSize = 50;
            }
            else if (selected == 3) {
                pageSize = -1;
            }
            intMap.putInt(9, pageSize);
        }
        if (SettingsStore.activeStore.isEncrypted() != this.buildToggleM().isChecked()) {
            short flags = SettingsStore.activeStore.flags;
            // Starts from flags already pending under key 4, so bits changed by an earlier branch
            // are kept rather than overwritten; turning on both the sound toggle and toggleM gives
            // flags | 0x1 | 0x2000.
            final Short pending = intMap.getShort(4);
            if (pending != null) {
                flags = pending;
            }
            short settingsFlags2;
            if (this.buildToggleM().isChecked()) {
                settingsFlags2 = (short)(flags | 0x2000);
            }
            else {
                settingsFlags2 = (short)(flags & 0xFFFFDFFF);
            }
            intMap.putShort(4, settingsFlags2);
        }
        if (SettingsStore.activeStore.isArchived() != this.buildToggleN().isChecked()) {
            short flags = SettingsStore.activeStore.flags;
            // Reuses the pending key 4 value for the same reason, so the sound toggle and toggleM
            // changes survive.
            final Short pending = intMap.getShort(4);
            if (pending != null) {
                flags = pending;
            }
            short settingsFlags3;
            if (this.buildToggleN().isChecked()) {
                settingsFlags3 = (short)(flags | 0x1000);
            }
            else {
                settingsFlags3 = (short)(flags & 0xFFFFEFFF);
            }
            intMap.putShort(4, settingsFlags3);
        }
        if ((SettingsStore.activeStore.isPinned() ? 1 : 0) != this.buildOrderChoice().init()) {
            short flags = SettingsStore.activeStore.flags;
            // Again builds on the pending key 4 value, so all four flag edits combine into one
            // value.
            final Short pending = intMap.getShort(4);
            if (pending != null) {
                flags = pending;
            }
            short settingsFlags4;
            if (this.buildOrderChoice().init() == 0) {
                settingsFlags4 = (short)(flags & 0xFFFFFDFF);
            }
            else {
                settingsFlags4 = (short)(flags | 0x200);
            }
            intMap.putShort(4, settingsFlags4);
        }
        if ((SettingsStore.activeStore.isCached() ? 0 : 1) != this.buildModeChoice().init()) {
            // The first storageFlags branch starts from the stored value; the two branches after
            // it build on the pending key 16 value.
            short flags = SettingsStore.activeStore.storageFlags;
            short settingsFlags5;
            if (this.buildModeChoice().init() == 0) {
                settingsFlags5 = (short)(flags & 0xFFFFFFFE);
            }
            else {
                settingsFlags5 = (short)(flags | 0x1);
            }
            intMap.putShort(16, settingsFlags5);
        }
        if (SettingsStore.activeStore.isShared() != this.buildToggleQ().isChecked()) {
            short flags = SettingsStore.activeStore.storageFlags;
            // Builds on the pending key 16 value so the modeChoice change made just above is kept.
            final Short pending = intMap.getShort(16);
            if (pending != null) {
                flags = pending;
            }
            short settingsFlags6;
            if (this.buildToggleQ().isChecked()) {
                settingsFlags6 = (short)(flags | 0x2);
            }
            else {
                settingsFlags6 = (short)(flags & 0xFFFFFFFD);
            }
            intMap.putShort(16, settingsFlags6);
        }
        if ((SettingsStore.activeStore.isOffline() ? 0 : 1) != this.buildSizeChoice().init()) {
            short flags = SettingsStore.activeStore.storageFlags;
            // Builds on the pending key 16 value so the earlier storageFlags changes are kept.
            final Short pending = intMap.getShort(16);
            if (pending != null) {
                flags = pending;
            }
            short settingsFlags7;
            if (this.buildSizeChoice().init() == 0) {
                settingsFlags7 = (short)(flags & 0xFFFFFFFB);
            }
            else {
                settingsFlags7 = (short)(flags | 0x4);
            }
            intMap.putShort(16, settingsFlags7);
        }
        // Sent only when at least one store field changed, as one combined update.
        if (intMap.size() > 0) {
            MailService.getInstance().updateContactFields(SettingsStore.activeStore, intMap);
        }
        if (this.readOrderIndex() != this.buildVolumeChoice().init()) {
            // The position maps through pageOrder; for example, position 4 stores mode 0.
            SettingsStore.updateMode = SettingsScreen.pageOrder[this.buildVolumeChoice().init()];
            needsSave = true;
        }
        if (this.readLanguageIndex() != this.buildLanguageChoice().init()) {
            SettingsStore.remind = SettingsScreen.fontOrder[this.buildLanguageChoice().init()];
            needsSave = true;
            // The new remind value is also posted as event 1234, together with the owner's header.
            final Result event = Result.ofObject(1234, new Integer(SettingsStore.remind), this.owner.getHeader());
            EventQueue.getInstance().enqueue(event);
        }
        if (needsSave) {
            // Saved once, after every global setting above has been updated.
            SettingsStore.save();
        }
        if (needsRestart) {
            // The restart prompt is shown after all the writes above, and its answer returns
            // through onEvent.
            ConfirmDialog.show(SettingsStore.getString(382), 2, 1, 1001);
            ConfirmDialog.getInstance().setListener(this);
        }
    }
	
    private int readSizeIndex() {
        // When the device is not on WAP and softwareForcePull is off, the list shows position 0
        // regardless of the stored priority. Otherwise it shows the position of
        // activeStore.priority in levelValues; for example, WAP with priority 10 gives 1. An
        // unmatched value falls back to 0.
        if (!GatewayDetector.getInstance().isWap() && !SettingsStore.softwareForcePull) {
            return 0;
        }
        final short keepAliveMinutes = SettingsStore.activeStore.priority;
        for (int i = 0; i < SettingsScreen.levelValues.length; ++i) {
            if (keepAliveMinutes == SettingsScreen.levelValues[i]) {
                return i;
            }
        }
        return 0;
    }
	
    private int readOrderIndex() {
        // Reverse lookup in pageOrder: mode 3 gives position 2, and an unknown mode shows position
        // 0, which is mode 1.
        final int updateMode = SettingsStore.updateMode;
        for (int i = 0; i < SettingsScreen.pageOrder.length; ++i) {
            if (updateMode == SettingsScreen.pageOrder[i]) {
                return i;
            }
        }
        return 0;
    }
	
    private int readLanguageIndex() {
        // Reverse lookup in fontOrder: remind 2 gives position 1 off the emulator and position 2
        // on it. An unknown value shows position 0.
        final int remind = SettingsStore.remind;
        for (int i = 0; i < SettingsScreen.fontOrder.length; ++i) {
            if (remind == SettingsScreen.fontOrder[i]) {
                return i;
            }
        }
        return 0;
    }
	
    private int readFontIndex() {
        // Sizes 10, 25, 50 and -1 map to positions 0 to 3; any other size also gives 0, the same
        // as 10.
        final int pageSize = SettingsStore.activeStore.pageSize;
        if (pageSize != 10) {
            if (pageSize != 25) {
                if (pageSize != 50) {
                    if (pageSize != -1) {
                        return 0;
                    }
                    return 3;
                }
                else {
                    return 2;
                }
            }
            else {
                return 1;
            }
        }
        else {
            return 0;
        }
    }
}

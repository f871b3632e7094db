/*
 * Edits a quiet-time window given by a start time and an end time, each stored in SettingsStore as
 * hour << 16 | minute. The panel is built once: an intro label, a start row and an end row each
 * holding hour and minute fields, and a closing label. Confirm (2004) checks the values, saves
 * them and goes back; if they are out of range it shows a ConfirmDialog with this screen as
 * listener, and 9101 dismisses that dialog.
 */
package unnamed;

import com.netease.rpmms.SettingsStore;

public class QuietTimeScreen extends ScrollPanel implements Screen, Callback {

    TextInputField startHour, startMinute;
    TextInputField endHour, endMinute;
    ImageWidget rootPanel;

    MenuCommand cancelCommand;

    MenuCommand okCommand;

    NavigationController owner;

    public QuietTimeScreen(NavigationController napigationcontroller) {
        owner = napigationcontroller;
        snapToBounds();
    }

    private void snapToBounds() {
        setContent(stepFling());
        setBackground(0xffffff);
    }

    public ImageWidget stepFling() {
        // Built only once, so a second call returns the same panel and fields.
        if (rootPanel == null) {
            rootPanel = new ImageWidget();
            rootPanel.setBackground(0xffffff);
            rootPanel.setLayoutManager(new BoxLayout(1, 8));
            rootPanel.setPadding(10, 5, 5, 5);
            Label labelitem = new Label(SettingsStore
                    .getString(633));
            labelitem.setFitToWidth(BaseGameCanvas.screenWidth - 10);
            labelitem.setBackground(0xffffff);
            labelitem.setTextAlign(4);
            rootPanel.addChild(labelitem);
            rootPanel.addChild(createTimePanel());
            labelitem = new Label(SettingsStore
                    .getString(634));
            labelitem.setBackground(0xffffff);
            labelitem.setTextAlign(4);
            rootPanel.addChild(labelitem);
        }
        return rootPanel;
    }

    private ImageWidget createTimePanel() {
        ImageWidget imagewidget = new ImageWidget();
        imagewidget.setBackground(0xffffff);
        imagewidget.setLayoutManager(new BoxLayout(1, 8));
        startHour = createTimeField(SettingsStore
                .getString(167), scrollBy(SettingsStore.reminderTimerStart >> 16));
        startMinute = createTimeField(SettingsStore.getString(168),
                scrollBy(SettingsStore.reminderTimerStart & 0xff));
        imagewidget.addChild(createTimeRow(SettingsStore
                .getString(635), startHour, startMinute));
        endHour = createTimeField(SettingsStore
                .getString(169), scrollBy(SettingsStore.reminderTimerEnd >> 16));
        endMinute = createTimeField(SettingsStore
                .getString(170), scrollBy(SettingsStore.reminderTimerEnd & 0xff));
        imagewidget.addChild(createTimeRow(SettingsStore
                .getString(636), endHour, endMinute));
        return imagewidget;
    }

    private ImageWidget createTimeRow(String s, TextInputField textinputfield,
            TextInputField textinputfield1) {
        ImageWidget imagewidget = new ImageWidget();
        imagewidget.setLayoutManager(new BoxLayout(0));
        imagewidget.setBackground(0xffffff);
        Widget widget = new Label(s);
        widget.setBackground(0xffffff);
        imagewidget.addChild(widget);
        imagewidget.addChild(textinputfield);
        widget = new Label(" : ");
        widget.setBackground(0xffffff);
        imagewidget.addChild(widget);
        imagewidget.addChild(textinputfield1);
        return imagewidget;
    }

    private TextInputField createTimeField(String s, String s1) {
        TextInputField textinputfield = new TextInputField(2, 2);
        textinputfield.setTitle(s);
        textinputfield.setText(s1);
        textinputfield.setCursorEnabled(true);
        return textinputfield;
    }

    /**
     * The fields are read only when confirm is pressed; nothing is saved while values are being
     * typed.
     */
    public void onEvent(int i, Object obj) {
        switch (i) {
            case 2004: // '\u07D4'
                if (validateTimes()) {
                    saveTimes();
                    owner.goBack();
                } else {
                    ConfirmDialog.show(SettingsStore.getString(494), 0,
                            1, 0);
                    ConfirmDialog.getInstance().setListener(this);
                }
                break;

            case 9101:
                ConfirmDialog.getInstance().dismiss();
                break;
        }
    }

    private void saveTimes() {
        // Hour in the high 16 bits, minute in the low bits
        short aword0[] = parseTime(startHour, startMinute);
        // Example: 7:05 is stored as 7 << 16 | 5 = 458757. save() then writes the settings.
        SettingsStore.reminderTimerStart = aword0[0] << 16 | aword0[1];
        aword0 = parseTime(endHour, endMinute);
        SettingsStore.reminderTimerEnd = aword0[0] << 16 | aword0[1];
        SettingsStore.save();
    }

    private short[] parseTime(TextInputField textinputfield,
            TextInputField textinputfield1) {
        short word0 = 0;
        short word1 = 0;
        String s = textinputfield.getText();
        // An empty field counts as 0. Text that is not a number makes parseShort throw
        // NumberFormatException, which propagates out through validateTimes and onEvent.
        if (s.length() > 0) {
            word0 = Short.parseShort(s);
        }
        s = textinputfield1.getText();
        if (s.length() > 0) {
            word1 = Short.parseShort(s);
        }
        short aword0[] = {
            word0, word1
        };
        return aword0;
    }

    /**
     * Checks only upper bounds: both hours below 24 and both minutes below 60. Parsing twice again
     * in saveTimes reads the same field text.
     */
    private boolean validateTimes() {
        short aword0[] = parseTime(startHour, startMinute);
        short aword1[] = parseTime(endHour, endMinute);
        return aword0[0] < 24 && aword1[0] < 24 && aword0[1] < 60
                && aword1[1] < 60;
    }

    public void onShow() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public MenuCommand getMenu() {
        if (okCommand == null) {
            okCommand = MainMenuHandler.getInstance().createItem(2004, 0,
                    this);
        }
        return okCommand;
    }

    /**
     * Created once with a null listener, so the back command does not call onEvent here.
     */
    public MenuCommand getBackCommand() {
        if (cancelCommand == null) {
            cancelCommand = MainMenuHandler.getInstance().createItem(2005, 0,
                    null);
        }
        return cancelCommand;
    }

    public String getTitle() {
        return SettingsStore.getString(162);
    }

    /**
     * Pads values below 10 with a leading zero, so 5 becomes "05" and 12 stays "12".
     */
    private String scrollBy(int i) {
        if (i < 10) {
            return (new StringBuffer()).append("0").append(i).toString();
        } else {
            return String.valueOf(i);
        }
    }
}

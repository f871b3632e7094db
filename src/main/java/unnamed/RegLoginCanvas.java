/*
 * Builds a white scrolling form whose rows depend on a mode chosen by a static factory: login,
 * pre-filled login, register, password reset, mobile binding, password change or quick login. It
 * validates what the user typed and hands the values to a LoginFlow, GatewayDetector,
 * AccountBinder or MailService task. Each row getter creates its widgets once and keeps them in
 * fields, so the validators and onEvent later read the same TextInputField objects that the layout
 * shows. onEvent routes menu, checkbox, link and dialog codes. handleError and handleNotify react
 * to results, such as those of a verification-code request, and reset the captcha button and its
 * per-second countdown, which captchaRequested and refreshTask track.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.netease.rpmms.ErrorMessages;
import com.netease.rpmms.SettingsStore;

/**
 * The instance registers itself as listener on its labels, checkboxes, input fields, dialogs and
 * AccountBinder, and passes itself to MailService and CountdownTask. Results therefore come back
 * through onEvent, handleError and handleNotify, which must know every code those sources can
 * send.
 */
public class RegLoginCanvas extends ScrollPanel
        implements LookupSource, EventSink, Screen, Callback {
    /**
     * Mode codes are fixed by the constructor. They select the layout in buildRootPanel, the
     * account-field setup in getAccountRow, the checks in validate, the menus in getBackCommand
     * and getMenu, and the branch taken by event 2207; MODE_LOGIN is also passed to
     * MailService.setState in onShow.
     */
    private static final int MODE_LOGIN = 1001;
    private static final int MODE_REGISTER = 1002;
    private static final int MODE_FORGOT_PASSWORD = 1003;
    private static final int MODE_ACCOUNT = 1000;
    private static final int MODE_LOGIN_AUTO = 1004;
    private static final int MODE_MOBILE_BIND = 1005;
    private static final int MODE_SET_PASSWORD = 1006;
    private static final int MODE_QUICK_LOGIN = 1007;

    /**
     * Navigator used to push follow-up screens (LoginFlow, OptionsScreen, other RegLoginCanvas
     * modes) and to go back or exit.
     */
    NavigationController container;
    private int mode;

    TextInputField accountInput;
    TextInputField passwordInput;
    TextInputField confirmPasswordInput;
    TextInputField oldPasswordInput;
    TextInputField newPasswordInput;
    TextInputField emailInput;
    TextInputField codeInput;

    ImageWidget accountRow;
    ImageWidget passwordRow;
    ImageWidget gameRow;
    ImageWidget confirmRow;
    ImageWidget oldPasswordRow;
    ImageWidget newPasswordRow;
    ImageWidget emailRow;
    ImageWidget codeRow;
    ImageWidget hintRow;
    BaseItem captchaButton;
    ImageWidget captchaRow;
    /**
     * Set only through forQuickLogin's flag. In quick-login mode it adds the option box and the
     * two link labels, and makes event 2207 start the login only while the option box is checked.
     */
    boolean hasSavedAccount;
    /**
     * Set true by notify 5302 and false by errors 5301 and 5303; event 2004 reads it to decide
     * whether dismissing the dialog also pops this screen.
     */
    boolean closeOnExit;
    ItemListScreen serverBox;
    /**
     * True from the moment event 206 sends a verification-code request until refreshCaptcha clears
     * it; while true, further presses of the captcha button are ignored.
     */
    boolean captchaRequested;
    /**
     * Filled by setAccount when a mobile-bind step opens a register or reset screen. account is
     * returned by getAccount only when no account row exists, and password becomes the last
     * argument of beginUpdate and beginCreate.
     */
    String account;
    String password;
    CheckBoxItem autoLoginBox;
    CheckBoxItem rememberBox;
    CheckBoxItem agreeBox;
    CheckBoxItem optionBox;
    /**
     * Task returned by MailService.enqueueCommand in startLogin; event 9104 removes it from the
     * mail queue when the dialog result is 212, which is the result id that startLogin gives its
     * dialog.
     */
    Task registerTask;
    /**
     * Countdown started by event 206 with a 1000 ms period; onShow and the error handlers cancel
     * it and reset the captcha button.
     */
    TaskListener refreshTask;
    Label accountLabel;
    /**
     * Rename task from startPasswordReset; event 9104 finishes it and clears the field in
     * set-password mode.
     */
    Task serverTask;
    /**
     * Commands cached after the first build; getBackCommand keeps secondaryCommand for the
     * screen's lifetime, while getMenu rebuilds primaryCommand on every call outside the login
     * modes.
     */
    MenuCommand primaryCommand;
    MenuCommand secondaryCommand;

    /**
     * String ids passed to SettingsStore.getStrings to fill the list dialog that event 205 opens.
     */
    public static final int[] MESSAGE_CODES = {0x2a0};

    /**
     * Builds the whole layout at once, so every field that the mode shows exists before any event
     * arrives. The third argument is stored in hasSavedAccount, and every factory except
     * forQuickLogin passes false.
     */
    private RegLoginCanvas(int mode, NavigationController navigator, boolean autoLogin) {
        this.mode = mode;
        this.container = navigator;
        this.hasSavedAccount = autoLogin;
        initLayout();
    }

    /**
     * A true flag selects MODE_LOGIN_AUTO (1004), whose account and password fields are pre-filled
     * from SettingsStore.activeStore; false selects MODE_LOGIN with an empty account field.
     * Neither sets hasSavedAccount.
     */
    public static RegLoginCanvas forLogin(NavigationController navigator, boolean autoLogin) {
        return autoLogin ? new RegLoginCanvas(1004, navigator, false) : new RegLoginCanvas(MODE_LOGIN, navigator, false);
    }

    public static RegLoginCanvas forAccount(NavigationController navigator) {
        return new RegLoginCanvas(MODE_ACCOUNT, navigator, false);
    }

    public static RegLoginCanvas forPasswordReset(NavigationController navigator) {
        return new RegLoginCanvas(MODE_FORGOT_PASSWORD, navigator, false);
    }

    public static RegLoginCanvas forRegister(NavigationController navigator) {
        return new RegLoginCanvas(MODE_REGISTER, navigator, false);
    }

    public static RegLoginCanvas forMobileBind(NavigationController navigator) {
        return new RegLoginCanvas(MODE_MOBILE_BIND, navigator, false);
    }

    public static RegLoginCanvas forSetPassword(NavigationController navigator) {
        return new RegLoginCanvas(MODE_SET_PASSWORD, navigator, false);
    }

    /**
     * Only factory that forwards its flag, which turns on the saved-account option box and links
     * in the quick-login layout.
     */
    public static RegLoginCanvas forQuickLogin(NavigationController navigator, boolean autoLogin) {
        return new RegLoginCanvas(MODE_QUICK_LOGIN, navigator, autoLogin);
    }

    /**
     * Installs the mode's root panel as the scroll content and paints the canvas background white
     * to match the rows.
     */
    private void initLayout() {
        this.setContent(stepFling());
        this.setBackground(0xFFFFFF);
    }

    /**
     * Each call returns a new root container, but the row getters hand back their cached rows, so
     * fields keep their text across rebuilds.
     */
    public ImageWidget stepFling() {
        return buildRootPanel();
    }

    /**
     * Builds a new root for the current mode. A mode without a case here, such as MODE_ACCOUNT,
     * gets an empty ImageWidget with no children, padding or layout manager.
     */
    private ImageWidget buildRootPanel() {
        ImageWidget root = new ImageWidget();
        switch (mode) {
            case MODE_LOGIN:
                // Login layouts use a 20 px top padding and a vertical box with 2 px gaps; the
                // other form layouts use 5 px padding and a BorderLayout.
                root.setPadding(20, 5, 5, 5);
                root.setBackground(0xFFFFFF);
                root.setLayoutManager(new BoxLayout(1, 2));
                root.addChild(getAccountRow());
                root.addChild(getPasswordRow(false));
                // The server row exists only when PlatformFlags.isEmulator() is true. submit and
                // startLogin read serverBox under the same check, so the two guards must stay in
                // step.
                if (PlatformFlags.isEmulator()) {
                    root.addChild(buildGameRow());
                }
                ImageWidget optionsPanel = new ImageWidget();
                optionsPanel.setBackground(0xFFFFFF);
                optionsPanel.setLayoutManager(new FillBoxLayout(1, 5));
                // Options are indented by three label characters plus 5 px, the same offset the
                // field labels use, so checkboxes line up with the input fields. With a 12 px
                // character width the indent is 41 px.
                int indent = AddressUtil.getCharWidth(this) * 3 + 5;
                optionsPanel.setPadding(5, 0, indent, 0);
                optionsPanel.addChild(getRememberBox());
                optionsPanel.addChild(getAgreeBox());
                optionsPanel.addChild(getAutoLoginBox());
                root.addChild(optionsPanel);
                ImageWidget infoPanel = new ImageWidget();
                infoPanel.setPadding(5, 0, indent, 0);
                infoPanel.setLayoutManager(new FillBoxLayout(1, 1));
                infoPanel.setBackground(0xFFFFFF);
                Widget tip = new Label(SettingsStore.getString(235));
                tip.setFocusable(false);
                tip.setBackground(0xFFFFFF);
                infoPanel.addChild(tip);
                Label link = new Label(SettingsStore.getString(236));
                link.setBackground(0xFFFFFF);
                link.setTextColor(0x5590);
                // 207 matches the onEvent case that opens an OptionsScreen, so activating this
                // label takes that path.
                link.setSelectedIndex(207);
                link.setListener(this);
                link.setWrapEnabled(true);
                infoPanel.addChild(link);
                root.addChild(infoPanel);
                break;
            case MODE_REGISTER:
                root.setPadding(5, 5, 5, 5);
                root.setLayoutManager(new BorderLayout(5, 10));
                root.setBackground(0xFFFFFF);
                String template_reg = SettingsStore.getString(241);
                String message_reg;
                // The header template's %x and %y placeholders become 4 and 4 when the emulator
                // flag is set or openMode is not modeIndexes[0]; otherwise both become 3.
                if ((PlatformFlags.isEmulator() || SettingsStore.openMode != SettingsStore.modeIndexes[0])) {
                    message_reg = TextUtils.replaceAll(template_reg, "%x", "4");
                    message_reg = TextUtils.replaceAll(message_reg, "%y", "4");
                } else {
                    message_reg = TextUtils.replaceAll(template_reg, "%x", "3");
                    message_reg = TextUtils.replaceAll(message_reg, "%y", "3");
                }
                Label header_reg = new Label(message_reg);
                // Fit width is the screen width less the root's 5 px left and right padding; with
                // a 240 px screen the header wraps at 230 px.
                header_reg.setFitToWidth(BaseGameCanvas.screenWidth - 5 - 5);
                header_reg.setBackground(0xFFFFFF);
                header_reg.setTextAlign(4);
                header_reg.setFocusable(false);
                root.addChildWithConstraints(header_reg, "North");
                ImageWidget center_reg = new ImageWidget();
                center_reg.setBackground(0xFFFFFF);
                center_reg.setLayoutManager(new BoxLayout(1, 10));
                // Register mode has no account row, so accountInput stays null here and getAccount
                // falls back to the account passed through setAccount.
                center_reg.addChild(getEmailRow());
                center_reg.addChild(getPasswordRow(false));
                root.addChildWithConstraints(center_reg, "Center");
                break;
            case MODE_FORGOT_PASSWORD:
                root.setPadding(5, 5, 5, 5);
                root.setLayoutManager(new BorderLayout(5, 10));
                root.setBackground(0xFFFFFF);
                String subtitle = SettingsStore.getString(242);
                Label header_fp = new Label(subtitle);
                header_fp.setFitToWidth(BaseGameCanvas.screenWidth - 5 - 5);
                header_fp.setBackground(0xFFFFFF);
                header_fp.setTextAlign(4);
                header_fp.setFocusable(false);
                root.addChildWithConstraints(header_fp, "North");
                ImageWidget body_fp = new ImageWidget();
                body_fp.setBackground(0xFFFFFF);
                body_fp.setLayoutManager(new BoxLayout(1, 10));
                body_fp.addChild(getEmailRow());
                body_fp.addChild(getPasswordRow(false));
                body_fp.addChild(getConfirmRow());
                root.addChildWithConstraints(body_fp, "Center");
                break;
            // Same layout as MODE_LOGIN except that getPasswordRow(true) may add a hint row under
            // the password naming the mail address linked to the pre-filled account.
            case MODE_LOGIN_AUTO:
                root.setPadding(20, 5, 5, 5);
                root.setBackground(0xFFFFFF);
                root.setLayoutManager(new BoxLayout(1, 2));
                // The account row must come before the password row, because getPasswordRow(true)
                // reads accountInput to look up the hint address.
                root.addChild(getAccountRow());
                root.addChild(getPasswordRow(true));
                if (PlatformFlags.isEmulator()) {
                    root.addChild(buildGameRow());
                }
                ImageWidget optionsPanel2 = new ImageWidget();
                optionsPanel2.setBackground(0xFFFFFF);
                optionsPanel2.setLayoutManager(new FillBoxLayout(1, 5));
                int indent2 = AddressUtil.getCharWidth(this) * 3 + 5;
                optionsPanel2.setPadding(5, 0, indent2, 0);
                optionsPanel2.addChild(getRememberBox());
                optionsPanel2.addChild(getAgreeBox());
                optionsPanel2.addChild(getAutoLoginBox());
                root.addChild(optionsPanel2);
                ImageWidget infoPanel2 = new ImageWidget();
                infoPanel2.setPadding(5, 0, indent2, 0);
                infoPanel2.setLayoutManager(new FillBoxLayout(1, 1));
                infoPanel2.setBackground(0xFFFFFF);
                Widget tip2 = new Label(SettingsStore.getString(235));
                tip2.setFocusable(false);
                tip2.setBackground(0xFFFFFF);
                infoPanel2.addChild(tip2);
                Label link2 = new Label(SettingsStore.getString(236));
                link2.setBackground(0xFFFFFF);
                link2.setTextColor(0x5590);
                link2.setSelectedIndex(207);
                link2.setListener(this);
                link2.setWrapEnabled(true);
                infoPanel2.addChild(link2);
                root.addChild(infoPanel2);
                break;
            case MODE_MOBILE_BIND:
                root.setPadding(5, 5, 5, 5);
                root.setLayoutManager(new BorderLayout(5, 10));
                root.setBackground(0xFFFFFF);
                String template_mb = SettingsStore.getString(240);
                String message_mb;
                // Branch order matters: modeIndexes[2] is tested first (3 and 3), then a
                // non-emulator run with modeIndexes[0] (2 and 3); every other case fills 3 and 4.
                if (SettingsStore.openMode == SettingsStore.modeIndexes[2]) {
                    message_mb = TextUtils.replaceAll(template_mb, "%x", "3");
                    message_mb = TextUtils.replaceAll(message_mb, "%y", "3");
                } else if (!PlatformFlags.isEmulator() && SettingsStore.openMode == SettingsStore.modeIndexes[0]) {
                    message_mb = TextUtils.replaceAll(template_mb, "%x", "2");
                    message_mb = TextUtils.replaceAll(message_mb, "%y", "3");
                } else {
                    message_mb = TextUtils.replaceAll(template_mb, "%x", "3");
                    message_mb = TextUtils.replaceAll(message_mb, "%y", "4");
                }
                Label header_mb = new Label(message_mb);
                header_mb.setFitToWidth(BaseGameCanvas.screenWidth - 5 - 5);
                header_mb.setBackground(0xFFFFFF);
                header_mb.setTextAlign(4);
                header_mb.setFocusable(false);
                root.addChildWithConstraints(header_mb, "North");
                ImageWidget center_mb = new ImageWidget();
                center_mb.setBackground(0xFFFFFF);
                center_mb.setLayoutManager(new BoxLayout(1, 10));
                // In this mode the account row uses label 213, numeric input mode 2 with an
                // 11-character limit, and is pre-filled with the last phone number remembered by
                // handleNotify 3328.
                center_mb.addChild(getAccountRow());
                center_mb.addChild(getCaptchaRow());
                center_mb.addChild(getCodeRow());
                root.addChildWithConstraints(center_mb, "Center");
                // Footer text is drawn in red, unfocusable, under the form via the "South"
                // constraint.
                Label footer_mb = new Label(SettingsStore.getString(250));
                footer_mb.setTextColor(0xDC143C);
                footer_mb.setFitToWidth(BaseGameCanvas.screenWidth - 5 - 5);
                footer_mb.setBackground(0xFFFFFF);
                footer_mb.setTextAlign(4);
                footer_mb.setFocusable(false);
                root.addChildWithConstraints(footer_mb, "South");
                break;
            case MODE_SET_PASSWORD:
                root.setPadding(5, 5, 5, 5);
                root.setLayoutManager(new BorderLayout(5, 10));
                root.setBackground(0xFFFFFF);
                ImageWidget header_sp = new ImageWidget();
                header_sp.setBackground(0xFFFFFF);
                header_sp.setLayoutManager(new FillBoxLayout(0, 0));
                Label title_sp = new Label(SettingsStore.getString(215));
                // Labels in this mode use a four-character column plus 5 px, matching the old, new
                // and confirm password rows below.
                int padding_sp = AddressUtil.getCharWidth(this) * 4 + 5;
                title_sp.setOffset(padding_sp, 0);
                title_sp.setTextAlign(8);
                title_sp.setVerticalAlign(2);
                title_sp.setBackground(0xFFFFFF);
                header_sp.addChild(title_sp);
                // The header's right part shows SettingsStore.activeStore.fullName, fitted to the
                // width left after the title column.
                Label resetHint = new Label(SettingsStore.activeStore.fullName);
                resetHint.setBackground(0xFFFFFF);
                resetHint.setFitToWidth(BaseGameCanvas.screenWidth - padding_sp);
                resetHint.setTextAlign(4);
                header_sp.addChildWithConstraints(resetHint, "Fill");
                header_sp.setFocusable(false);
                root.addChildWithConstraints(header_sp, "North");
                ImageWidget center_sp = new ImageWidget();
                center_sp.setBackground(0xFFFFFF);
                center_sp.setLayoutManager(new BoxLayout(1, 10));
                center_sp.addChild(getOldPasswordRow());
                center_sp.addChild(getNewPasswordRow());
                center_sp.addChild(getConfirmRow());
                root.addChildWithConstraints(center_sp, "Center");
                break;
            case MODE_QUICK_LOGIN:
                root.setPadding(20, 5, 5, 5);
                root.setLayoutManager(new BorderLayout(5, 10));
                root.setBackground(0xFFFFFF);
                // Link labels are indented by the checkbox image width plus 5 px so their text
                // starts under the option box's caption.
                int padding_ql = ResourceManager.getInstance().getImage(ResourceManager.CHECK_ON).getWidth() + 5;
                // The message template depends on the emulator flag; %x always becomes 2, and %y
                // is 3 when openMode is modeIndexes[2] and 4 otherwise.
                String msg = PlatformFlags.isEmulator() ? SettingsStore.getString(238) : SettingsStore.getString(239);
                String lines_ql;
                if (SettingsStore.openMode == SettingsStore.modeIndexes[2]) {
                    lines_ql = TextUtils.replaceAll(msg, "%x", "2");
                    lines_ql = TextUtils.replaceAll(lines_ql, "%y", "3");
                } else {
                    lines_ql = TextUtils.replaceAll(msg, "%x", "2");
                    lines_ql = TextUtils.replaceAll(lines_ql, "%y", "4");
                }
                Label header_ql = new Label(lines_ql);
                header_ql.setFitToWidth(BaseGameCanvas.screenWidth - 5 - 5);
                header_ql.setBackground(0xFFFFFF);
                header_ql.setTextAlign(4);
                header_ql.setFocusable(false);
                root.addChildWithConstraints(header_ql, "North");

                ImageWidget body_ql = new ImageWidget();
                body_ql.setBackground(0xFFFFFF);
                body_ql.setLayoutManager(new BoxLayout(1, 20));
                if (PlatformFlags.isEmulator()) {
                    body_ql.addChild(buildGameRow());
                }
                // The option box and the two links appear only for a saved account; without one,
                // event 2207 starts the login unconditionally.
                if (hasSavedAccount) {
                    ImageWidget toggle_ql = new ImageWidget();
                    toggle_ql.setBackground(0xFFFFFF);
                    toggle_ql.setLayoutManager(new BoxLayout(1, 5));
                    toggle_ql.addChild(getOptionBox());
                    Label autoLoginLabel = new Label(SettingsStore.getString(224));
                    autoLoginLabel.setBackground(0xFFFFFF);
                    autoLoginLabel.setTextAlign(4);
                    // 210 and 211 match the onEvent cases that open the URLs in strings 255 and
                    // 256.
                    autoLoginLabel.setSelectedIndex(210);
                    autoLoginLabel.setWrapEnabled(true);
                    autoLoginLabel.setTextColor(0x316AC4);
                    autoLoginLabel.setPadding(0, 0, padding_ql, 0);
                    autoLoginLabel.setListener(this);
                    toggle_ql.addChild(autoLoginLabel);
                    Label playLabel = new Label(SettingsStore.getString(225));
                    playLabel.setBackground(0xFFFFFF);
                    playLabel.setTextAlign(4);
                    playLabel.setSelectedIndex(211);
                    playLabel.setWrapEnabled(true);
                    playLabel.setTextColor(0x316AC4);
                    // Width leaves 30 px beyond the checkbox indent so the wrapped text stays
                    // inside the body.
                    playLabel.setFitToWidth(BaseGameCanvas.screenWidth - padding_ql - 30);
                    playLabel.setPadding(0, 0, padding_ql, 0);
                    playLabel.setListener(this);
                    toggle_ql.addChild(playLabel);
                    body_ql.addChild(toggle_ql);
                }
                root.addChildWithConstraints(body_ql, "Center");
                break;
        }
        return root;
    }

    /**
     * Created only for the mobile-bind layout. captchaButton and captchaRow are always set
     * together here, so a non-null captchaButton also means captchaRow exists; button id 206 is
     * the onEvent case that requests a code.
     */
    private ImageWidget getCaptchaRow() {
        if (captchaRow == null) {
            captchaRow = new ImageWidget();
            captchaRow.setBackground(0xFFFFFF);
            captchaRow.setLayoutManager(new BorderLayout());
            captchaButton = new BaseItem(206, SettingsStore.getString(234));
            Image background = ResourceManager.getInstance().getImage(ResourceManager.BUTTON_BACKGROUND);
            Image accent = ResourceManager.getInstance().getImage(ResourceManager.BUTTON_ACCENT);
            captchaButton.setBackground(0xFFFFFF);
            captchaButton.setImages(background, accent);
            captchaButton.setListener(this);
            captchaRow.addChildWithConstraints(captchaButton, "Center");
        }
        return captchaRow;
    }

    /**
     * Undoes what event 206 did: restores the caption and both images, makes the row focusable
     * again and clears captchaRequested so another code can be requested. In modes without the
     * captcha row it does nothing.
     */
    private void refreshCaptcha() {
        if (captchaButton != null) {
            captchaButton.setText(SettingsStore.getString(234));
            Image bg = ResourceManager.getInstance().getImage(ResourceManager.BUTTON_BACKGROUND);
            Image accent = ResourceManager.getInstance().getImage(ResourceManager.BUTTON_ACCENT);
            captchaButton.setImages(bg, accent);
            captchaRow.setFocusable(true);
            captchaRequested = false;
        }
    }

    /**
     * One hintRow is reused. Each call removes its previous message before adding the new one, so
     * the row never holds more than one message; a null address falls back to the default text in
     * string 249.
     */
    private ImageWidget buildLoginHintRow(String email) {
        if (hintRow == null) {
            hintRow = new ImageWidget();
            hintRow.setFocusable(false);
            hintRow.setBackground(0xFFFFFF);
            hintRow.setLayoutManager(new BoxLayout(0, 0));
            hintRow.setPadding(0, 0, AddressUtil.getCharWidth(this) * 3 + 5, 0);
        } else if (hintRow.getChildCount() > 0) {
            hintRow.removeChildAt(0);
        }
        String text = null;
        if (email != null) {
            // The address is embedded between two fixed phrases to form the hint sentence.
            text = "请用" + email + "的密码登录";
        } else {
            text = SettingsStore.getString(249);
        }
        ExpandableText message = new ExpandableText(text);
        // leftMargin repeats the label indent and maxAllowed is the screen less 15 px. With a 12
        // px character width and a 240 px screen they are 41 and 225; a 200 px text gives 241 >
        // 225, so it wraps at 184 px.
        int leftMargin = AddressUtil.getCharWidth(this) * 3 + 5;
        int maxAllowed = BaseGameCanvas.screenWidth - 5 - 10;
        // wrap the hint when it does not fit next to the label indent
        if (getFont().stringWidth(text) + leftMargin > maxAllowed) {
            message.setWrapWidth(maxAllowed - leftMargin);
        }
        message.setBackground(0xFFFFC6);
        message.setTextColor(0x605F4A);
        // The message is locked and outlined on a pale background so it reads as a fixed notice
        // rather than an editable field.
        message.setLocked(true);
        message.setOutlineColor(0xBCBCB0);
        message.setAlignment(4);
        hintRow.addChild(message);
        return hintRow;
    }

    /**
     * Id 3054 is the onEvent case that clears auto-login when this box is unchecked. It starts
     * checked when there is no active store, otherwise it follows activeStore.isReadOnly().
     */
    private CheckBoxItem getAgreeBox() {
        if (agreeBox == null) {
            agreeBox = new CheckBoxItem(3054, SettingsStore.getString(218));
            agreeBox.setCheckImages(ResourceManager.getInstance().getImage(ResourceManager.CHECK_OFF), ResourceManager.getInstance().getImage(ResourceManager.CHECK_ON));
            agreeBox.setListener(this);
            agreeBox.setChecked(SettingsStore.activeStore == null ? true : SettingsStore.activeStore.isReadOnly());
            agreeBox.setBackground(0xFFFFFF);
        }
        return agreeBox;
    }

    /**
     * Id 3063 makes onEvent call restoreOverlay. It starts checked; getBackCommand returns null
     * and quick login with a saved account does nothing while it is unchecked. getBackCommand
     * creates it in every mode, even where it is not shown.
     */
    private CheckBoxItem getOptionBox() {
        if (optionBox == null) {
            optionBox = new CheckBoxItem(3063, SettingsStore.getString(219));
            optionBox.setCheckImages(ResourceManager.getInstance().getImage(ResourceManager.CHECK_OFF), ResourceManager.getInstance().getImage(ResourceManager.CHECK_ON));
            optionBox.setListener(this);
            optionBox.setChecked(true);
            optionBox.setBackground(0xFFFFFF);
        }
        return optionBox;
    }

    /**
     * Starts unchecked without an active store, otherwise follows activeStore.isSystem(); its
     * state is passed to LoginFlow.open as the first flag.
     */
    private CheckBoxItem getRememberBox() {
        if (rememberBox == null) {
            rememberBox = new CheckBoxItem(3059, SettingsStore.getString(217));
            rememberBox.setCheckImages(ResourceManager.getInstance().getImage(ResourceManager.CHECK_OFF), ResourceManager.getInstance().getImage(ResourceManager.CHECK_ON));
            rememberBox.setListener(this);
            rememberBox.setChecked(SettingsStore.activeStore == null ? false : SettingsStore.activeStore.isSystem());
            rememberBox.setBackground(0xFFFFFF);
        }
        return rememberBox;
    }

    /**
     * Id 3055 is the onEvent case that checks the agree box whenever this one is checked. It
     * starts from activeStore.isSelectable(), or unchecked without a store.
     */
    private CheckBoxItem getAutoLoginBox() {
        if (autoLoginBox == null) {
            autoLoginBox = new CheckBoxItem(3055, SettingsStore.getString(220));
            autoLoginBox.setCheckImages(ResourceManager.getInstance().getImage(ResourceManager.CHECK_OFF), ResourceManager.getInstance().getImage(ResourceManager.CHECK_ON));
            autoLoginBox.setListener(this);
            autoLoginBox.setChecked(SettingsStore.activeStore == null ? false : SettingsStore.activeStore.isSelectable());
            autoLoginBox.setBackground(0xFFFFFF);
        }
        return autoLoginBox;
    }

    /**
     * These readers go through the lazy getters, so in a mode whose layout lacks a box they create
     * it and return its initial state instead of failing.
     */
    private boolean isAgreeChecked() {
        return getAgreeBox().isChecked();
    }

    private boolean isAutoLoginChecked() {
        return getAutoLoginBox().isChecked();
    }

    private boolean isRememberChecked() {
        return getRememberBox().isChecked();
    }

    /**
     * serverBox lists the entries of GatewayDetector's APN table with SettingsStore.netSetting
     * preselected. Its init() value and getText() are what submit and startLogin send to the
     * gateway or mail service.
     */
    private ImageWidget buildGameRow() {
        if (gameRow == null) {
            gameRow = new ImageWidget();
            gameRow.setBackground(0xFFFFFF);
            Label label = new Label(SettingsStore.getString(231));
            label.setOffset(AddressUtil.getCharWidth(this) * 3 + 5, 0);
            label.setVerticalAlign(2);
            label.setBackground(0xFFFFFF);
            gameRow.setLayoutManager(new FillBoxLayout(0, 0));
            serverBox = new ItemListScreen(GatewayDetector.getInstance().getApnTable(), SettingsStore.netSetting);
            gameRow.addChild(label);
            gameRow.addChildWithConstraints(serverBox, "Fill");
        }
        return gameRow;
    }

    /**
     * Built once per canvas, with the account text pre-filled only for the login, auto-login and
     * mobile-bind modes. Login modes accept 60 characters in input mode 0x100000, and other modes
     * get input mode 2 with an 11-character limit.
     */
    private ImageWidget getAccountRow() {
        if (accountRow == null) {
            accountRow = new ImageWidget();
            accountRow.setBackground(0xFFFFFF);
            accountLabel = new Label(SettingsStore.getString(214));
            int padding = AddressUtil.getCharWidth(this) * 3 + 5;
            accountLabel.setOffset(padding, 0);
            if (mode == MODE_MOBILE_BIND) {
                accountLabel.setTextAlign(8);
            } else {
                accountLabel.setTextAlign(1);
            }
            accountLabel.setVerticalAlign(2);
            accountLabel.setBackground(0xFFFFFF);
            accountInput = new TextInputField();
            accountInput.setListener((Callback) this);
            switch (mode) {
                case MODE_LOGIN:
                    accountInput.setText("");
                    break;
                case MODE_LOGIN_AUTO:
                    // Auto-login reads activeStore without a null check, so this mode is only
                    // opened when a store is active.
                    accountInput.setText(SettingsStore.activeStore.accountName);
                    break;
                case MODE_MOBILE_BIND:
                    accountInput.setText(SettingsStore.phoneNumberLast);
                    break;
            }
            accountInput.setTitle(SettingsStore.getString(214));
            if (mode == MODE_LOGIN || mode == MODE_LOGIN_AUTO) {
                accountInput.setInputMode(0x100000);
                accountInput.setMaxLength(60);
            } else {
                accountInput.setInputMode(2);
                accountInput.setMaxLength(11);
            }
            accountRow.setLayoutManager(new FillBoxLayout(0, 0));
            accountRow.addChild(accountLabel);
            accountRow.addChildWithConstraints(accountInput, "Fill");
        }
        // The label text is reapplied on every call, even when the row was cached: string 213 in
        // mobile-bind mode, string 214 otherwise.
        if (accountLabel != null) {
            if (mode == MODE_MOBILE_BIND) {
                accountLabel.setText(SettingsStore.getString(213));
            } else {
                accountLabel.setText(SettingsStore.getString(214));
            }
        }
        return accountRow;
    }

    /**
     * passwordRow is a vertical box whose first child is the label-and-field row and whose
     * optional second child is the hint row; event 9004 relies on this two-child shape.
     */
    private ImageWidget getPasswordRow(boolean showHint) {
        if (passwordRow == null) {
            passwordRow = new ImageWidget();
            passwordRow.setLayoutManager(new BoxLayout(1, 0));
            passwordRow.setBackground(0xFFFFFF);
            Label label = new Label(SettingsStore.getString(209));
            // Forgot-password mode uses the wider four-character column and alignment 8 to match
            // its email and confirm rows; other modes use three characters and alignment 1.
            if (mode == MODE_FORGOT_PASSWORD) {
                int width = AddressUtil.getCharWidth(this) * 4 + 5;
                label.setTextAlign(8);
                label.setOffset(width, 0);
            } else {
                int width = AddressUtil.getCharWidth(this) * 3 + 5;
                label.setTextAlign(1);
                label.setOffset(width, 0);
            }
            label.setVerticalAlign(2);
            label.setBackground(0xFFFFFF);
            passwordInput = new TextInputField();
            // The field is pre-filled from activeStore.address only when the store is read-only
            // and the mode is MODE_LOGIN_AUTO; with no active store setText is never called.
            if (SettingsStore.activeStore != null) {
                if (SettingsStore.activeStore.isReadOnly() && mode == MODE_LOGIN_AUTO) {
                    passwordInput.setText(SettingsStore.activeStore.address);
                } else {
                    passwordInput.setText("");
                }
            }
            passwordInput.setTitle(SettingsStore.getString(209));
            passwordInput.setInputMode(0x10000);
            passwordInput.setMaxLength(128);
            ImageWidget row = new ImageWidget();
            row.setBackground(0xFFFFFF);
            row.setLayoutManager(new FillBoxLayout(0, 0));
            row.addChild(label);
            row.addChildWithConstraints(passwordInput, "Fill");
            passwordRow.addChild(row);
        }
        // Only the first caller that passes true can add a hint, and accountInput must already
        // exist; a null lookup result adds no hint row.
        if (showHint) {
            String email = AccountManager.getInstance().getEmailByMobile(accountInput.getText());
            if (email != null) {
                passwordRow.addChild(buildLoginHintRow(email));
            }
        }
        return passwordRow;
    }

    private ImageWidget getConfirmRow() {
        if (confirmRow == null) {
            confirmRow = new ImageWidget();
            confirmRow.setLayoutManager(new FillBoxLayout(0, 0));
            confirmRow.setBackground(0xFFFFFF);
            Label label = new Label(SettingsStore.getString(212));
            label.setOffset(AddressUtil.getCharWidth(this) * 4 + 5, 0);
            label.setTextAlign(8);
            label.setVerticalAlign(2);
            label.setBackground(0xFFFFFF);
            confirmPasswordInput = new TextInputField();
            confirmPasswordInput.setText("");
            confirmPasswordInput.setTitle(SettingsStore.getString(212));
            confirmPasswordInput.setInputMode(0x10000);
            // Confirm and new-password fields are capped at 16 characters while the
            // current-password fields allow 128; validateRegistration adds a 6-character minimum
            // on the new one.
            confirmPasswordInput.setMaxLength(16);
            confirmRow.addChild(label);
            confirmRow.addChildWithConstraints(confirmPasswordInput, "Fill");
        }
        return confirmRow;
    }

    /**
     * Holds the current password for MODE_SET_PASSWORD; validateRegistration requires it to be
     * non-empty, and startPasswordReset sends its raw text.
     */
    private ImageWidget getOldPasswordRow() {
        if (oldPasswordRow == null) {
            oldPasswordRow = new ImageWidget();
            oldPasswordRow.setLayoutManager(new FillBoxLayout(0, 0));
            oldPasswordRow.setBackground(0xFFFFFF);
            Label label = new Label(SettingsStore.getString(210));
            label.setOffset(AddressUtil.getCharWidth(this) * 4 + 5, 0);
            label.setTextAlign(8);
            label.setVerticalAlign(2);
            label.setBackground(0xFFFFFF);
            oldPasswordInput = new TextInputField();
            oldPasswordInput.setText("");
            oldPasswordInput.setTitle(SettingsStore.getString(210));
            oldPasswordInput.setInputMode(0x10000);
            oldPasswordInput.setMaxLength(128);
            oldPasswordRow.addChild(label);
            oldPasswordRow.addChildWithConstraints(oldPasswordInput, "Fill");
        }
        return oldPasswordRow;
    }

    private ImageWidget getNewPasswordRow() {
        if (newPasswordRow == null) {
            newPasswordRow = new ImageWidget();
            newPasswordRow.setLayoutManager(new FillBoxLayout(0, 0));
            newPasswordRow.setBackground(0xFFFFFF);
            Label label = new Label(SettingsStore.getString(211));
            label.setOffset(AddressUtil.getCharWidth(this) * 4 + 5, 0);
            label.setTextAlign(8);
            label.setVerticalAlign(2);
            label.setBackground(0xFFFFFF);
            newPasswordInput = new TextInputField();
            newPasswordInput.setText("");
            newPasswordInput.setTitle(SettingsStore.getString(211));
            newPasswordInput.setInputMode(0x10000);
            newPasswordInput.setMaxLength(16);
            newPasswordRow.addChild(label);
            newPasswordRow.addChildWithConstraints(newPasswordInput, "Fill");
        }
        return newPasswordRow;
    }

    /**
     * The field's style source is this canvas, so typing in it calls lookup for address
     * completions. Forgot-password mode uses the four-character label column, other modes three.
     */
    private ImageWidget getEmailRow() {
        if (emailRow == null) {
            emailRow = new ImageWidget();
            emailRow.setBackground(0xFFFFFF);
            Label label = new Label(SettingsStore.getString(215));
            if (mode == MODE_FORGOT_PASSWORD) {
                label.setOffset(AddressUtil.getCharWidth(this) * 4 + 5, 0);
                label.setTextAlign(8);
            } else {
                label.setOffset(AddressUtil.getCharWidth(this) * 3 + 5, 0);
                label.setTextAlign(1);
            }
            label.setVerticalAlign(2);
            label.setBackground(0xFFFFFF);
            emailInput = new TextInputField();
            emailInput.setListener((Callback) this);
            emailInput.setText("");
            emailInput.setTitle(SettingsStore.getString(215));
            emailInput.setInputMode(0x100000);
            emailInput.setStyle((LookupSource) this);
            emailRow.setLayoutManager(new FillBoxLayout(0, 0));
            emailRow.addChild(label);
            emailRow.addChildWithConstraints(emailInput, "Fill");
        }
        return emailRow;
    }

    /**
     * Holds the verification code in mobile-bind mode; validate only requires it to be non-empty
     * before event 2207 forwards it.
     */
    private ImageWidget getCodeRow() {
        if (codeRow == null) {
            codeRow = new ImageWidget();
            codeRow.setBackground(0xFFFFFF);
            Label label = new Label(SettingsStore.getString(216));
            label.setOffset(AddressUtil.getCharWidth(this) * 3 + 5, 0);
            label.setTextAlign(8);
            label.setVerticalAlign(2);
            label.setBackground(0xFFFFFF);
            codeInput = new TextInputField();
            codeInput.setListener((Callback) this);
            codeInput.setText("");
            codeInput.setTitle(SettingsStore.getString(216));
            codeInput.setInputMode(2);
            codeRow.setLayoutManager(new FillBoxLayout(0, 0));
            codeRow.addChild(label);
            codeRow.addChildWithConstraints(codeInput, "Fill");
        }
        return codeRow;
    }

    /**
     * Called by events 2201 and 2203. Validation failure leaves a dialog open and does nothing
     * else; success configures the gateway and starts LoginFlow.open with the three checkbox
     * states.
     */
    public void submit(int action, boolean validate, String uid, String pass) {
        // The remembered code-request state is cleared before validation, so even a failed submit
        // drops the phone number that getAccountRow would pre-fill.
        SettingsStore.fetchVerifyCodeLast = false;
        SettingsStore.phoneNumberLast = "";
        if (validate(action, validate)) {
            // Any detection in progress is cancelled before configure so the new server choice
            // takes effect.
            GatewayDetector.getInstance().cancel();
            if (PlatformFlags.isEmulator()) {
                SettingsStore.netSetting = serverBox.init();
                // On the emulator path the selected index is stored in netSetting and passed, cast
                // to a byte, with the entry text; otherwise index 0 and string 208 are used.
                GatewayDetector.getInstance().configure((byte) serverBox.init(), serverBox.getText(), SettingsStore.softwareForcePull);
            } else {
                GatewayDetector.getInstance().configure((byte) 0,
                        SettingsStore.getString(208), SettingsStore.softwareForcePull);
            }
            // The flow is shown before open is called, so it is on screen when the login starts.
            LoginFlow stub = new LoginFlow(mode, container);
            container.show(stub);
            stub.open(uid, pass, isRememberChecked(), isAgreeChecked(), isAutoLoginChecked());
        }
    }

    /**
     * Returns true at once when enabled is false. Each check shows a dialog, focuses the offending
     * field and returns false at the first failure, so only one message appears per attempt.
     */
    private boolean validate(int action, boolean enabled) {
        if (!enabled) {
            return true;
        }
        // Action 2201 always checks the account and password fields, whatever the mode. For any
        // other action only register, forgot-password, mobile-bind and set-password modes run
        // checks; the remaining modes pass unchecked.
        if (action == 2201) {
            if (!snapToBounds()) {
                return false;
            } else if (!validatePassword()) {
                return false;
            }
        } else {
            switch (mode) {
                case MODE_REGISTER:
                    if (!validateEmail()) {
                        return false;
                    } else if (!validatePassword()) {
                        return false;
                    }
                    break;
                case MODE_FORGOT_PASSWORD:
                    if (!validateEmail()) {
                        return false;
                    } else if (!validatePassword()) {
                        return false;
                    } else {
                        // The confirmation is compared with the raw password text; an empty
                        // confirmation and a mismatch both show message 0x205 and focus the
                        // confirm field.
                        String confirm = confirmPasswordInput.getRawText();
                        if (confirm == null || confirm.length() == 0 ||
                                !passwordInput.getRawText().equals(confirm)) {
                            ConfirmDialog.show(SettingsStore.getString(0x205), 2, 1, -1);
                            ConfirmDialog.getInstance().setListener(this);
                            confirmPasswordInput.requestFocus();
                            return false;
                        }
                    }
                    break;
                case MODE_MOBILE_BIND:
                    if (!snapToBounds()) {
                        return false;
                    } else {
                        // Mobile binding needs a valid account and any non-empty code; the code's
                        // content is not checked here.
                        String code = codeInput.getText();
                        if (code == null || code.length() == 0) {
                            ConfirmDialog.show(SettingsStore.getString(0x1f9), 2, 1, -1);
                            ConfirmDialog.getInstance().setListener(this);
                            codeInput.requestFocus();
                            return false;
                        }
                    }
                    break;
                case MODE_SET_PASSWORD:
                    if (!validateRegistration()) {
                        return false;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Accepts the account text only when it is non-empty and is either a mail address or a mobile
     * number by ContactUtil. "abc" fails both tests and shows message 0x20a; an empty field shows
     * 0x1fa.
     */
    public boolean snapToBounds() {
        String prompt = null;
        String contact = accountInput.getText();
        if (contact == null || contact.length() == 0) {
            prompt = SettingsStore.getString(0x1fa);
        } else {
            if (!ContactUtil.isEmailAddress(contact) && !ContactUtil.isMobileNumber(contact)) {
                prompt = SettingsStore.getString(0x20a);
            }
        }
        if (prompt != null) {
            ConfirmDialog.show(prompt, 2, 1, -1);
            ConfirmDialog.getInstance().setListener(this);
            accountInput.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Empty input shows message 0x1fd, and text that ContactUtil does not accept as a mail address
     * shows 0x202; both focus the email field.
     */
    public boolean validateEmail() {
        String address = emailInput.getText();
        if (address == null || address.length() == 0) {
            ConfirmDialog.show(SettingsStore.getString(0x1fd), 2, 1, -1);
            ConfirmDialog.getInstance().setListener(this);
            emailInput.requestFocus();
            return false;
        } else {
            String error = null;
            if (!ContactUtil.isEmailAddress(address)) {
                error = SettingsStore.getString(0x202);
            }
            if (error != null) {
                ConfirmDialog.show(error, 2, 1, -1);
                ConfirmDialog.getInstance().setListener(this);
                emailInput.requestFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the raw password text: empty shows 0x1f5, and any character rejected by checkAscii
     * shows 0x21d. checkAscii only returns 0 or -102, so the empty default message is never used.
     */
    public boolean validatePassword() {
        String secret = passwordInput.getRawText();
        if (secret == null || secret.length() == 0) {
            ConfirmDialog.show(SettingsStore.getString(0x1f5), 2, 1, -1);
            ConfirmDialog.getInstance().setListener(this);
            passwordInput.requestFocus();
            return false;
        } else {
            int anomaly = checkAscii(secret);
            if (anomaly != 0) {
                String msg = "";
                switch (anomaly) {
                    case -102:
                        msg = SettingsStore.getString(0x21d);
                        break;
                }
                ConfirmDialog.show(msg, 2, 1, -1);
                ConfirmDialog.getInstance().setListener(this);
                passwordInput.requestFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the current, new and confirm fields in that order for emptiness, then requires the
     * new password to have at least 6 characters that pass checkAscii before comparing it with the
     * confirmation. The current password is only checked for emptiness.
     */
    public boolean validateRegistration() {
        String user = oldPasswordInput.getRawText();
        if (user == null || user.length() == 0) {
            ConfirmDialog.show(SettingsStore.getString(0x1f6), 2, 1, -1);
            ConfirmDialog.getInstance().setListener(this);
            oldPasswordInput.requestFocus();
            return false;
        } else {
            String pass = newPasswordInput.getRawText();
            if (pass == null || pass.length() == 0) {
                ConfirmDialog.show(SettingsStore.getString(0x1f7), 2, 1, -1);
                ConfirmDialog.getInstance().setListener(this);
                newPasswordInput.requestFocus();
                return false;
            } else {
                String confirm = confirmPasswordInput.getRawText();
                if (confirm == null || confirm.length() == 0) {
                    ConfirmDialog.show(SettingsStore.getString(0x1f8), 2, 1, -1);
                    ConfirmDialog.getInstance().setListener(this);
                    confirmPasswordInput.requestFocus();
                    return false;
                } else {
                    int anomaly = checkAscii(pass);
                    // "abc12" has length 5, so it falls to the else branch; anomaly is 0, the
                    // default case sees length < 6 and shows 0x21d, focusing the new field.
                    // "abcdef" with confirm "abcdeg" passes here and fails the comparison with
                    // 0x205.
                    if (pass.length() >= 6 && anomaly == 0) {
                        if (!pass.equals(confirm)) {
                            ConfirmDialog.show(SettingsStore.getString(0x205), 2, 1, -1);
                            ConfirmDialog.getInstance().setListener(this);
                            confirmPasswordInput.requestFocus();
                            return false;
                        }
                    } else {
                        String msg = "";
                        switch (anomaly) {
                            case -102:
                                msg = SettingsStore.getString(0x21d);
                                break;
                            default:
                                if (pass.length() < 6) {
                                    msg = SettingsStore.getString(0x21d);
                                    break;
                                }
                                break;
                        }
                        ConfirmDialog.show(msg, 2, 1, -1);
                        ConfirmDialog.getInstance().setListener(this);
                        newPasswordInput.requestFocus();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // returns -102 when a character lies outside the single-byte range
    public static int checkAscii(String text) {
        // Java char is unsigned, so only values above 0xFF are rejected: 'é' (0xE9) passes while
        // any character above 0xFF returns -102 at its first occurrence. An empty string returns
        // 0.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c > 0xFF || c < 0) {
                return -102;
            }
        }
        return 0;
    }

    /**
     * Routes every code from widgets, menus and dialogs. Codes with no case are ignored; data is
     * read only by the checkbox cases, which cast it to CheckBoxItem, and by 9105, which passes it
     * on.
     */
    public void onEvent(int code, Object data) {
        switch (code) {
            case 205:
                // Shows a list of the MESSAGE_CODES strings with result id 205 and makes this
                // canvas its listener.
                ConfirmDialog.getInstance().showList(null, SettingsStore.getStrings(MESSAGE_CODES), 205);
                ConfirmDialog.getInstance().setListener(this);
                break;
            case 206:
                // The account field must hold a valid mail address or mobile number before a code
                // is requested; captchaRequested blocks repeat requests until refreshCaptcha
                // clears it.
                if (!snapToBounds()) {
                    return;
                } else {
                    if (!captchaRequested) {
                        // Starts the bind request and registers for its result, which arrives in
                        // handleNotify (3328) or handleError, where the listener is removed again.
                        AccountBinder.getInstance().startPhoneBind(accountInput.getText());
                        AccountBinder.getInstance().addListener(this);
                        captchaRequested = true;
                        // Showing only the background image, removing focus and moving focus to
                        // the code field mark the button as used while the countdown runs.
                        Image background = ResourceManager.getInstance().getImage(ResourceManager.BUTTON_BACKGROUND);
                        captchaButton.setImage(background);
                        captchaRow.setFocusable(false);
                        codeInput.requestFocus();
                        refreshTask = new CountdownTask(this);
                        // The countdown starts immediately and repeats every 1000 ms until onShow
                        // or an error handler cancels it.
                        TaskScheduler.getInstance().scheduleRepeating(refreshTask, 0, 1000);
                    }
                }
                break;
            case 207:
                OptionsScreen stub_207 = new OptionsScreen(1004, container, null, null);
                container.show(stub_207);
                break;
            case 210:
                validateSetting(SettingsStore.getString(255));
                break;
            case 211:
                validateSetting(SettingsStore.getString(256));
                break;
            case 2004:
                // Both branches dismiss the dialog; closeOnExit, set by notify 5302 and cleared by
                // errors 5301 and 5303, decides whether the screen is popped as well.
                if (closeOnExit) {
                    ConfirmDialog.getInstance().dismiss();
                    container.goBack();
                } else {
                    ConfirmDialog.getInstance().dismiss();
                }
                break;
            case 2005:
                container.goBack();
                break;
            case 2021:
                handleKey(14);
                break;
            case 2201:
            case 2203:
                // The account text is lower-cased before sending while the password is passed as
                // raw text.
                submit(code, true, accountInput.getText().toLowerCase(), passwordInput.getRawText());
                break;
            case 2202:
                // Forgot-password submit: after validation the flow gets the account (from the
                // field or setAccount), the new raw password, the email text and the password
                // carried in by setAccount.
                if (validate(code, true)) {
                    LoginFlow loginFlow = new LoginFlow(mode, container);
                    container.show(loginFlow);
                    loginFlow.beginUpdate(getAccount(), passwordInput.getRawText(), emailInput.getText(), password);
                }
                break;
            case 2205:
                container.show(forRegister(container));
                break;
            case 2206:
                container.show(forPasswordReset(container));
                break;
            case 2207:
                // The same command means different things by mode: register creates the account,
                // mobile bind moves on according to openMode, and quick login starts the login.
                if (validate(code, true)) {
                    if (mode == MODE_REGISTER) {
                        LoginFlow flow = new LoginFlow(mode, container);
                        container.show(flow);
                        flow.beginCreate(getAccount(), passwordInput.getRawText(), emailInput.getText(), password);
                    } else if (mode == MODE_MOBILE_BIND) {
                        // openMode 0 opens a register screen and 1 a reset screen, each carrying
                        // the phone number and code through setAccount; 2 sends them straight
                        // through a LoginFlow. Other values do nothing.
                        switch (SettingsStore.openMode) {
                            case 0:
                                RegLoginCanvas register = forRegister(container);
                                register.setAccount(accountInput.getText(), codeInput.getText());
                                container.show(register);
                                break;
                            case 1:
                                RegLoginCanvas reset = forPasswordReset(container);
                                reset.setAccount(accountInput.getText(), codeInput.getText());
                                container.show(reset);
                                break;
                            case 2:
                                LoginFlow stub_2207 = new LoginFlow(mode, container);
                                container.show(stub_2207);
                                stub_2207.beginSend(accountInput.getText(), codeInput.getText());
                                break;
                        }
                    } else if (mode == MODE_QUICK_LOGIN) {
                        // With a saved account the login starts only while the option box is
                        // checked; without one it always starts.
                        if (hasSavedAccount) {
                            if (getOptionBox().isChecked()) {
                                startLogin();
                            }
                        } else {
                            startLogin();
                        }
                    }
                }
                break;
            case 2208:
                container.show(forMobileBind(container));
                break;
            case 2209:
                if (validate(code, true)) {
                    startPasswordReset();
                }
                break;
            case 3054:
                // Unchecking the agree box also unchecks auto-login and repaints, so auto-login
                // can be on only while agreement is on.
                if (!((CheckBoxItem) data).isChecked()) {
                    autoLoginBox.setChecked(false);
                    invalidate();
                }
                break;
            case 3055:
                // Checking auto-login also checks the agree box, the other half of the coupling
                // handled in case 3054.
                if (((CheckBoxItem) data).isChecked()) {
                    agreeBox.setChecked(true);
                    invalidate();
                }
                break;
            case 3063:
                BaseGameCanvas.getInstance().restoreOverlay();
                break;
            case 9004:
                // Refreshes the login hint for the current account text. A second child of
                // passwordRow is the old hint and is removed first; a null lookup shows the
                // default hint rather than none.
                if (passwordRow != null && accountRow != null) {
                    if (passwordRow.getChildCount() == 2) {
                        passwordRow.removeChildAt(1);
                    }
                    String hint = AccountManager.getInstance().getEmailByMobile(accountInput.getText());
                    if (hint != null) {
                        passwordRow.addChild(buildLoginHintRow(hint));
                    } else {
                        passwordRow.addChild(buildLoginHintRow(null));
                    }
                    invalidate2();
                }
                break;
            case 9101:
                ConfirmDialog.getInstance().dismiss();
                break;
            case 9102:
                ConfirmDialog.getInstance().dismiss();
                break;
            case 9104:
                ConfirmDialog.getInstance().dismiss();
                // The rename task from startPasswordReset is finished once its progress dialog
                // closes.
                if (mode == MODE_SET_PASSWORD && serverTask != null) {
                    serverTask.finish();
                    serverTask = null;
                }
                // Result 204 comes from the missing-storage dialog in checkStorage and exits the
                // application; result 212 comes from startLogin's dialog and withdraws the queued
                // task.
                if (ConfirmDialog.getInstance().getResultCode() == 204) {
                    container.exit();
                } else if (ConfirmDialog.getInstance().getResultCode() == 212) {
                    if (registerTask != null) {
                        MailService.getInstance().getQueue().remove((EmailTask) registerTask);
                        registerTask = null;
                    }
                }
                break;
            case 9105:
                ConfirmDialog.getInstance().dismiss();
                // Data is passed on, but showNotice only opens the URL in string 229.
                showNotice(data);
                break;
        }
    }

    /**
     * On the emulator path it stores the chosen server in netSetting, queues a mail-service
     * command carrying that choice and shows a progress dialog with result 212, so closing it
     * through 9104 removes the task. Otherwise it opens the mobile-bind screen.
     */
    private void startLogin() {
        if (PlatformFlags.isEmulator()) {
            SettingsStore.netSetting = serverBox.init();
            registerTask = MailService.getInstance().enqueueCommand(
                    this, serverBox.init(), serverBox.getText());
            ConfirmDialog.show(SettingsStore.getString(257), 8, 4, 212);
            ConfirmDialog.getInstance().setListener(this);
        } else {
            RegLoginCanvas canvas = RegLoginCanvas.forMobileBind(container);
            container.show(canvas);
        }
    }

    /**
     * Opens the URL through AddressUtil and, only when that fails, shows message 566; no listener
     * is set on that dialog.
     */
    private void validateSetting(String url) {
        if (!AddressUtil.openUrl(url)) {
            ConfirmDialog.show(SettingsStore.getString(566), 2, 1, -1);
        }
    }

    /**
     * The progress dialog is shown before the rename is queued, and the returned task is kept in
     * serverTask so event 9104 can finish it.
     */
    private void startPasswordReset() {
        ConfirmDialog.show(SettingsStore.getString(253), 8, 4, -1);
        ConfirmDialog.getInstance().setListener(this);
        serverTask = MailService.getInstance().enqueueRename(
                this, oldPasswordInput.getRawText(), newPasswordInput.getRawText());
    }

    private void showNotice(Object payload) {
        AddressUtil.openUrl(SettingsStore.getString(229));
    }

    private void checkStorage() {
        if (SettingsStore.userPath != null) {
            if (SettingsStore.userPath.equals("rms:///")) {
                return;
            }
            try {
                FileHandle probe = FileHandle.openFile(SettingsStore.userPath, true);
                if (!probe.exists()) {
                    ConfirmDialog.show(SettingsStore.getString(493), 0, 3, 204);
                    ConfirmDialog.getInstance().setListener(this);
                }
                probe.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * One Vector is reused by every lookup call and cleared at its start, so a returned result
     * changes on the next call.
     */
    Vector emailSuggestions = new Vector();

    // suggests complete mail addresses for the typed prefix
    public Vector lookup(String prefix) {
        // An empty or null prefix gives null, not an empty Vector.
        if (prefix == null || prefix.length() == 0) {
            return null;
        }
        String[] providers = {"@163.com", "@126.com", "@yeah.net", "@188.com", "@vip.163.com", "@vip.126.com", "@qiye.163.com"};
        // Entries marked true are offered in every mode; the others are offered only in register
        // mode.
        boolean[] ranks = {true, true, true, false, false, false, false};
        int anchor = prefix.indexOf("@");
        emailSuggestions.removeAllElements();
        // Without '@' the prefix gets every allowed provider appended: "bob" outside register mode
        // yields three suggestions. A trailing '@' appends each provider without its own '@'.
        if (anchor < 0) {
            for (int i = 0; i < providers.length; i++) {
                if (mode == MODE_REGISTER || ranks[i]) {
                    emailSuggestions.addElement(prefix + providers[i]);
                }
            }
        } else if (anchor == prefix.length() - 1) {
            for (int i = 0; i < providers.length; i++) {
                if (mode == MODE_REGISTER || ranks[i]) {
                    emailSuggestions.addElement(prefix + providers[i].substring(1));
                }
            }
        } else {
            // With text after '@', providers starting with the lower-cased suffix are kept and
            // joined to the unchanged stem. "Bob@1" matches three providers, two of which are
            // offered outside register mode.
            String suffix = prefix.substring(anchor);
            String stem = prefix.substring(0, anchor);
            for (int i = 0; i < providers.length; i++) {
                if (providers[i].startsWith(suffix.toLowerCase())) {
                    if (mode == MODE_REGISTER || ranks[i]) {
                        emailSuggestions.addElement(stem + providers[i]);
                    }
                }
            }
        }
        return emailSuggestions;
    }

    /**
     * Runs each time the screen becomes visible, including on return from a follow-up screen. It
     * rechecks storage and cancels a running countdown, resetting the captcha button so a new code
     * can be requested.
     */
    public void onShow() {
        BaseGameCanvas.getInstance().onVisibilityChanged(false);
        NavigationController.unbindMenuKey(28002);
        NavigationController.unbindMenuKey(28001);
        checkStorage();
        if (refreshTask != null) {
            TaskScheduler.getInstance().cancel(refreshTask);
            refreshCaptcha();
        }
        if (mode == MODE_LOGIN) {
            MailService.getInstance().setState(MODE_LOGIN);
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public String getTitle() {
        return SettingsStore.getString(491);
    }

    public MenuCommand getBackCommand() {
        // An unchecked option box hides the back command in every mode. The first call builds a
        // command for the current mode and caches it; MODE_ACCOUNT gets none.
        if (getOptionBox().isChecked()) {
            if (secondaryCommand == null) {
                switch (mode) {
                    case MODE_LOGIN:
                    case MODE_LOGIN_AUTO:
                        // Login modes get a parent item whose children 2201, 2204, 2057 and 2008
                        // are added by MainMenuHandler; the other modes get a single command whose
                        // id is handled by onEvent.
                        secondaryCommand = ResourceManager.createMenuItem(1, SettingsStore.getString(23));
                        int[] items_login = {2201, 2204, 2057, 2008};
                        if (secondaryCommand != null) {
                            MainMenuHandler.getInstance().buildItems(items_login, (TreeItem) secondaryCommand, this);
                            secondaryCommand.setListener(this);
                        }
                        break;
                    case MODE_REGISTER:
                    case MODE_MOBILE_BIND:
                    case MODE_QUICK_LOGIN:
                        secondaryCommand = ResourceManager.createMenuItem(2207, SettingsStore.getString(58));
                        if (secondaryCommand != null) {
                            secondaryCommand.setListener(this);
                        }
                        break;
                    case MODE_FORGOT_PASSWORD:
                        secondaryCommand = ResourceManager.createMenuItem(2202, SettingsStore.getString(53));
                        if (secondaryCommand != null) {
                            secondaryCommand.setListener(this);
                        }
                        break;
                    case MODE_SET_PASSWORD:
                        secondaryCommand = ResourceManager.createMenuItem(2209, SettingsStore.getString(60));
                        if (secondaryCommand != null) {
                            secondaryCommand.setListener(this);
                        }
                        break;
                }
            }
            return secondaryCommand;
        } else {
            return null;
        }
    }

    /**
     * Login modes create their item once; the other form modes build a new 2005 command, which
     * goes back, on every call. MODE_ACCOUNT returns the field unchanged, which stays null.
     */
    public MenuCommand getMenu() {
        switch (mode) {
            case MODE_LOGIN:
            case MODE_LOGIN_AUTO:
                if (primaryCommand == null) {
                    primaryCommand = MainMenuHandler.getInstance().createItem(
                            2201, 0, this);
                }
                break;
            case MODE_REGISTER:
            case MODE_FORGOT_PASSWORD:
            case MODE_MOBILE_BIND:
            case MODE_SET_PASSWORD:
            case MODE_QUICK_LOGIN:
                primaryCommand = ResourceManager.createMenuItem(2005, SettingsStore.getString(6));
                primaryCommand.setListener(this);
                break;
        }
        return primaryCommand;
    }

    /**
     * Carries values from the mobile-bind step into a register or reset screen before it is shown;
     * see getAccount and events 2202 and 2207.
     */
    public void setAccount(String email, String pwd) {
        this.account = email;
        this.password = pwd;
    }

    /**
     * The typed account wins whenever the account row exists. Register and forgot-password modes
     * never create that row, so they return the account from setAccount, or null if none was set.
     */
    public String getAccount() {
        if (accountInput != null) {
            return accountInput.getText();
        } else if (account != null) {
            return account;
        } else {
            return null;
        }
    }

    /**
     * 5301 and 5303 rewrite the open dialog and replace its buttons with a single OK command
     * (2004) in a three-slot array whose other slots stay null. The listed bind errors and the
     * default case do the same work: unregister from AccountBinder, reset the captcha, cancel the
     * countdown, then update the open dialog or show a new one.
     */
    public void handleError(int code, String message) {
        switch (code) {
            case 5051:
                ConfirmDialog.show(ErrorMessages.getErrorMessage(code), 2, 1, -1);
                ConfirmDialog.getInstance().setListener(this);
                break;
            case 5301:
                // Cleared so that OK (2004) only dismisses the dialog and the screen stays open.
                closeOnExit = false;
                ConfirmDialog.getInstance().setMode(2);
                ConfirmDialog.getInstance().setText(ErrorMessages.getErrorMessage(code));
                MenuCommand[] verify = new MenuCommand[3];
                verify[0] = ResourceManager.createMenuItem(2004, SettingsStore.getString(5));
                verify[0].setListener(this);
                ConfirmDialog.getInstance().applyButtons(verify);
                break;
            case 5303:
                closeOnExit = false;
                ConfirmDialog.getInstance().setMode(2);
                ConfirmDialog.getInstance().setText(SettingsStore.getString(0x204));
                MenuCommand[] commands = new MenuCommand[3];
                commands[0] = ResourceManager.createMenuItem(2004, SettingsStore.getString(5));
                commands[0].setListener(this);
                ConfirmDialog.getInstance().applyButtons(commands);
                break;
            case 5315:
                ConfirmDialog.getInstance().setMode(2);
                ConfirmDialog.getInstance().setText(SettingsStore.getString(0x237));
                ConfirmDialog.getInstance().setButtons(1);
                ConfirmDialog.getInstance().setListener(this);
                break;
            case 6000:
            case 6005:
            case 7410:
            case 7411:
            case 7412:
            case 7500:
            case 7502:
                AccountBinder.getInstance().removeListener(this);
                refreshCaptcha();
                if (refreshTask != null) {
                    TaskScheduler.getInstance().cancel(refreshTask);
                }
                // An active dialog is reused by changing its text, mode and buttons; otherwise a
                // new dialog is shown, and either way this canvas receives its result.
                if (ConfirmDialog.getInstance().isActive()) {
                    ConfirmDialog.getInstance().setText(ErrorMessages.getErrorMessage(code));
                    ConfirmDialog.getInstance().setMode(2);
                    ConfirmDialog.getInstance().setButtons(1);
                    ConfirmDialog.getInstance().setListener(this);
                } else {
                    ConfirmDialog.getInstance().showWithButtons(ErrorMessages.getErrorMessage(code), 2, 1, -1);
                    ConfirmDialog.getInstance().setListener(this);
                }
                break;
            default:
                AccountBinder.getInstance().removeListener(this);
                refreshCaptcha();
                if (refreshTask != null) {
                    TaskScheduler.getInstance().cancel(refreshTask);
                }
                if (ConfirmDialog.getInstance().isActive()) {
                    ConfirmDialog.getInstance().setText(ErrorMessages.getErrorMessage(code));
                    ConfirmDialog.getInstance().setMode(2);
                    ConfirmDialog.getInstance().setButtons(1);
                    ConfirmDialog.getInstance().setListener(this);
                } else {
                    ConfirmDialog.getInstance().showWithButtons(ErrorMessages.getErrorMessage(code), 2, 1, -1);
                    ConfirmDialog.getInstance().setListener(this);
                }
                break;
        }
    }

    /**
     * 3328 means the code request succeeded: the listener is dropped and the phone number is
     * remembered for the next mobile-bind form, until submit clears it. 5302 arms closeOnExit, and
     * 5314 replaces the dialog with a mobile-bind screen.
     */
    public void handleNotify(int code, Object data) {
        Log.writeMessage("RegLoginCanvas onHandle");
        Log.writeMessage("" + code);
        switch (code) {
            case 3328:
                AccountBinder.getInstance().removeListener(this);
                SettingsStore.fetchVerifyCodeLast = true;
                // This is the value getAccountRow pre-fills in mobile-bind mode and submit resets
                // to an empty string.
                SettingsStore.phoneNumberLast = accountInput.getText();
                break;
            case 5302:
                closeOnExit = true;
                if (ConfirmDialog.getInstance().isActive()) {
                    ConfirmDialog.getInstance().setMode(2);
                    ConfirmDialog.getInstance().setText(ErrorMessages.getErrorMessage(code));
                    MenuCommand[] switchCommands = new MenuCommand[3];
                    switchCommands[0] = ResourceManager.createMenuItem(2004, SettingsStore.getString(5));
                    switchCommands[0].setListener(this);
                    ConfirmDialog.getInstance().applyButtons(switchCommands);
                } else {
                    ConfirmDialog.show(SettingsStore.getString(252), 1, 1, -1);
                }
                break;
            case 5314:
                ConfirmDialog.getInstance().dismiss();
                RegLoginCanvas mobileBind = forMobileBind(container);
                container.show(mobileBind);
                break;
        }
    }

    /**
     * Package-level entry that lets code outside this class reach the private refreshCaptcha of a
     * given canvas.
     */
    static void refreshCaptcha(RegLoginCanvas canvas) {
        canvas.refreshCaptcha();
    }
}

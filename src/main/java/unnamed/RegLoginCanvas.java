package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.netease.rpmms.ErrorMessages;
import com.netease.rpmms.SettingsStore;

public class RegLoginCanvas extends BaseCanvas
        implements LookupSource, ActionListener, AttachmentListener, Callback {
    private static final int MODE_LOGIN = 1001;
    private static final int MODE_REGISTER = 1002;
    private static final int MODE_FORGOT_PASSWORD = 1003;
    private static final int MODE_ACCOUNT = 1000;
    private static final int MODE_LOGIN_AUTO = 1004;
    private static final int MODE_MOBILE_BIND = 1005;
    private static final int MODE_SET_PASSWORD = 1006;
    private static final int MODE_QUICK_LOGIN = 1007;

    GameController container;
    private int mode;

    TextInput accountInput;
    TextInput passwordInput;
    TextInput confirmPasswordInput;
    TextInput oldPasswordInput;
    TextInput newPasswordInput;
    TextInput emailInput;
    TextInput codeInput;

    BorderPanel accountRow;
    BorderPanel passwordRow;
    BorderPanel gameRow;
    BorderPanel confirmRow;
    BorderPanel oldPasswordRow;
    BorderPanel newPasswordRow;
    BorderPanel emailRow;
    BorderPanel codeRow;
    BorderPanel hintRow;
    BaseItem captchaButton;
    BorderPanel captchaRow;
    boolean hasSavedAccount;
    boolean closeOnExit;
    ChoiceBox serverBox;
    boolean captchaRequested;
    String account;
    String password;
    CheckBoxItem autoLoginBox;
    CheckBoxItem rememberBox;
    CheckBoxItem agreeBox;
    CheckBoxItem optionBox;
    RequestTask registerTask;
    ScheduledTask refreshTask;
    Label accountLabel;
    RequestTask serverTask;
    Command2 primaryCommand;
    Command2 secondaryCommand;

    public static final int[] MESSAGE_CODES = {0x2a0};

    private RegLoginCanvas(int mode, GameController navigator, boolean autoLogin) {
        this.mode = mode;
        this.container = navigator;
        this.hasSavedAccount = autoLogin;
        initLayout();
    }

    public static RegLoginCanvas forLogin(GameController navigator, boolean autoLogin) {
        return autoLogin ? new RegLoginCanvas(1004, navigator, false) : new RegLoginCanvas(MODE_LOGIN, navigator, false);
    }

    public static RegLoginCanvas forAccount(GameController navigator) {
        return new RegLoginCanvas(MODE_ACCOUNT, navigator, false);
    }

    public static RegLoginCanvas forPasswordReset(GameController navigator) {
        return new RegLoginCanvas(MODE_FORGOT_PASSWORD, navigator, false);
    }

    public static RegLoginCanvas forRegister(GameController navigator) {
        return new RegLoginCanvas(MODE_REGISTER, navigator, false);
    }

    public static RegLoginCanvas forMobileBind(GameController navigator) {
        return new RegLoginCanvas(MODE_MOBILE_BIND, navigator, false);
    }

    public static RegLoginCanvas forSetPassword(GameController navigator) {
        return new RegLoginCanvas(MODE_SET_PASSWORD, navigator, false);
    }

    public static RegLoginCanvas forQuickLogin(GameController navigator, boolean autoLogin) {
        return new RegLoginCanvas(MODE_QUICK_LOGIN, navigator, autoLogin);
    }

    private void initLayout() {
        this.setBase(stepFling());
        this.setBackground(0xFFFFFF);
    }

    public BorderPanel stepFling() {
        return buildRootPanel();
    }

    private BorderPanel buildRootPanel() {
        BorderPanel root = new BorderPanel();
        switch (mode) {
            case MODE_LOGIN:
                root.setPadding(20, 5, 5, 5);
                root.setBackground(0xFFFFFF);
                root.setLayout(new FlowLayout(1, 2));
                root.add(getAccountRow());
                root.add(getPasswordRow(false));
                if (DeviceInfo.isEmulator()) {
                    root.add(buildGameRow());
                }
                BorderPanel optionsPanel = new BorderPanel();
                optionsPanel.setBackground(0xFFFFFF);
                optionsPanel.setLayout(new BoxLayout2(1, 5));
                int indent = ByteCodec.getCharWidth(this) * 3 + 5;
                optionsPanel.setPadding(5, 0, indent, 0);
                optionsPanel.add(getRememberBox());
                optionsPanel.add(getAgreeBox());
                optionsPanel.add(getAutoLoginBox());
                root.add(optionsPanel);
                BorderPanel infoPanel = new BorderPanel();
                infoPanel.setPadding(5, 0, indent, 0);
                infoPanel.setLayout(new BoxLayout2(1, 1));
                infoPanel.setBackground(0xFFFFFF);
                Component tip = new Label(SettingsStore.getString(235));
                tip.setFocusable(false);
                tip.setBackground(0xFFFFFF);
                infoPanel.add(tip);
                Label link = new Label(SettingsStore.getString(236));
                link.setBackground(0xFFFFFF);
                link.setForeground(0x5590);
                link.setActionId(207);
                link.setActionListener(this);
                link.setClickable(true);
                infoPanel.add(link);
                root.add(infoPanel);
                break;
            case MODE_REGISTER:
                root.setPadding(5, 5, 5, 5);
                root.setLayout(new BorderLayout(5, 10));
                root.setBackground(0xFFFFFF);
                String template_reg = SettingsStore.getString(241);
                String message_reg;
                if ((DeviceInfo.isEmulator() || SettingsStore.openMode != SettingsStore.modeIndexes[0])) {
                    message_reg = ByteCodec.replace(template_reg, "%x", "4");
                    message_reg = ByteCodec.replace(message_reg, "%y", "4");
                } else {
                    message_reg = ByteCodec.replace(template_reg, "%x", "3");
                    message_reg = ByteCodec.replace(message_reg, "%y", "3");
                }
                Label header_reg = new Label(message_reg);
                header_reg.setMaxWidth(Display2.screenWidth - 5 - 5);
                header_reg.setBackground(0xFFFFFF);
                header_reg.setAnchor(4);
                header_reg.setFocusable(false);
                root.add(header_reg, "North");
                BorderPanel center_reg = new BorderPanel();
                center_reg.setBackground(0xFFFFFF);
                center_reg.setLayout(new FlowLayout(1, 10));
                center_reg.add(getEmailRow());
                center_reg.add(getPasswordRow(false));
                root.add(center_reg, "Center");
                break;
            case MODE_FORGOT_PASSWORD:
                root.setPadding(5, 5, 5, 5);
                root.setLayout(new BorderLayout(5, 10));
                root.setBackground(0xFFFFFF);
                String subtitle = SettingsStore.getString(242);
                Label header_fp = new Label(subtitle);
                header_fp.setMaxWidth(Display2.screenWidth - 5 - 5);
                header_fp.setBackground(0xFFFFFF);
                header_fp.setAnchor(4);
                header_fp.setFocusable(false);
                root.add(header_fp, "North");
                BorderPanel body_fp = new BorderPanel();
                body_fp.setBackground(0xFFFFFF);
                body_fp.setLayout(new FlowLayout(1, 10));
                body_fp.add(getEmailRow());
                body_fp.add(getPasswordRow(false));
                body_fp.add(getConfirmRow());
                root.add(body_fp, "Center");
                break;
            case MODE_LOGIN_AUTO:
                root.setPadding(20, 5, 5, 5);
                root.setBackground(0xFFFFFF);
                root.setLayout(new FlowLayout(1, 2));
                root.add(getAccountRow());
                root.add(getPasswordRow(true));
                if (DeviceInfo.isEmulator()) {
                    root.add(buildGameRow());
                }
                BorderPanel optionsPanel2 = new BorderPanel();
                optionsPanel2.setBackground(0xFFFFFF);
                optionsPanel2.setLayout(new BoxLayout2(1, 5));
                int indent2 = ByteCodec.getCharWidth(this) * 3 + 5;
                optionsPanel2.setPadding(5, 0, indent2, 0);
                optionsPanel2.add(getRememberBox());
                optionsPanel2.add(getAgreeBox());
                optionsPanel2.add(getAutoLoginBox());
                root.add(optionsPanel2);
                BorderPanel infoPanel2 = new BorderPanel();
                infoPanel2.setPadding(5, 0, indent2, 0);
                infoPanel2.setLayout(new BoxLayout2(1, 1));
                infoPanel2.setBackground(0xFFFFFF);
                Component tip2 = new Label(SettingsStore.getString(235));
                tip2.setFocusable(false);
                tip2.setBackground(0xFFFFFF);
                infoPanel2.add(tip2);
                Label link2 = new Label(SettingsStore.getString(236));
                link2.setBackground(0xFFFFFF);
                link2.setForeground(0x5590);
                link2.setActionId(207);
                link2.setActionListener(this);
                link2.setClickable(true);
                infoPanel2.add(link2);
                root.add(infoPanel2);
                break;
            case MODE_MOBILE_BIND:
                root.setPadding(5, 5, 5, 5);
                root.setLayout(new BorderLayout(5, 10));
                root.setBackground(0xFFFFFF);
                String template_mb = SettingsStore.getString(240);
                String message_mb;
                if (SettingsStore.openMode == SettingsStore.modeIndexes[2]) {
                    message_mb = ByteCodec.replace(template_mb, "%x", "3");
                    message_mb = ByteCodec.replace(message_mb, "%y", "3");
                } else if (!DeviceInfo.isEmulator() && SettingsStore.openMode == SettingsStore.modeIndexes[0]) {
                    message_mb = ByteCodec.replace(template_mb, "%x", "2");
                    message_mb = ByteCodec.replace(message_mb, "%y", "3");
                } else {
                    message_mb = ByteCodec.replace(template_mb, "%x", "3");
                    message_mb = ByteCodec.replace(message_mb, "%y", "4");
                }
                Label header_mb = new Label(message_mb);
                header_mb.setMaxWidth(Display2.screenWidth - 5 - 5);
                header_mb.setBackground(0xFFFFFF);
                header_mb.setAnchor(4);
                header_mb.setFocusable(false);
                root.add(header_mb, "North");
                BorderPanel center_mb = new BorderPanel();
                center_mb.setBackground(0xFFFFFF);
                center_mb.setLayout(new FlowLayout(1, 10));
                center_mb.add(getAccountRow());
                center_mb.add(getCaptchaRow());
                center_mb.add(getCodeRow());
                root.add(center_mb, "Center");
                Label footer_mb = new Label(SettingsStore.getString(250));
                footer_mb.setForeground(0xDC143C);
                footer_mb.setMaxWidth(Display2.screenWidth - 5 - 5);
                footer_mb.setBackground(0xFFFFFF);
                footer_mb.setAnchor(4);
                footer_mb.setFocusable(false);
                root.add(footer_mb, "South");
                break;
            case MODE_SET_PASSWORD:
                root.setPadding(5, 5, 5, 5);
                root.setLayout(new BorderLayout(5, 10));
                root.setBackground(0xFFFFFF);
                BorderPanel header_sp = new BorderPanel();
                header_sp.setBackground(0xFFFFFF);
                header_sp.setLayout(new BoxLayout2(0, 0));
                Label title_sp = new Label(SettingsStore.getString(215));
                int padding_sp = ByteCodec.getCharWidth(this) * 4 + 5;
                title_sp.setPreferredSize(padding_sp, 0);
                title_sp.setAnchor(8);
                title_sp.setVerticalAnchor(2);
                title_sp.setBackground(0xFFFFFF);
                header_sp.add(title_sp);
                Label resetHint = new Label(SettingsStore.activeStore.email);
                resetHint.setBackground(0xFFFFFF);
                resetHint.setMaxWidth(Display2.screenWidth - padding_sp);
                resetHint.setAnchor(4);
                header_sp.add(resetHint, "Fill");
                header_sp.setFocusable(false);
                root.add(header_sp, "North");
                BorderPanel center_sp = new BorderPanel();
                center_sp.setBackground(0xFFFFFF);
                center_sp.setLayout(new FlowLayout(1, 10));
                center_sp.add(getOldPasswordRow());
                center_sp.add(getNewPasswordRow());
                center_sp.add(getConfirmRow());
                root.add(center_sp, "Center");
                break;
            case MODE_QUICK_LOGIN:
                root.setPadding(20, 5, 5, 5);
                root.setLayout(new BorderLayout(5, 10));
                root.setBackground(0xFFFFFF);
                int padding_ql = ImageManager.getInstance().getImage(ImageManager.CHECK_ON).getWidth() + 5;
                String msg = DeviceInfo.isEmulator() ? SettingsStore.getString(238) : SettingsStore.getString(239);
                String lines_ql;
                if (SettingsStore.openMode == SettingsStore.modeIndexes[2]) {
                    lines_ql = ByteCodec.replace(msg, "%x", "2");
                    lines_ql = ByteCodec.replace(lines_ql, "%y", "3");
                } else {
                    lines_ql = ByteCodec.replace(msg, "%x", "2");
                    lines_ql = ByteCodec.replace(lines_ql, "%y", "4");
                }
                Label header_ql = new Label(lines_ql);
                header_ql.setMaxWidth(Display2.screenWidth - 5 - 5);
                header_ql.setBackground(0xFFFFFF);
                header_ql.setAnchor(4);
                header_ql.setFocusable(false);
                root.add(header_ql, "North");

                BorderPanel body_ql = new BorderPanel();
                body_ql.setBackground(0xFFFFFF);
                body_ql.setLayout(new FlowLayout(1, 20));
                if (DeviceInfo.isEmulator()) {
                    body_ql.add(buildGameRow());
                }
                if (hasSavedAccount) {
                    BorderPanel toggle_ql = new BorderPanel();
                    toggle_ql.setBackground(0xFFFFFF);
                    toggle_ql.setLayout(new FlowLayout(1, 5));
                    toggle_ql.add(getOptionBox());
                    Label autoLoginLabel = new Label(SettingsStore.getString(224));
                    autoLoginLabel.setBackground(0xFFFFFF);
                    autoLoginLabel.setAnchor(4);
                    autoLoginLabel.setActionId(210);
                    autoLoginLabel.setClickable(true);
                    autoLoginLabel.setForeground(0x316AC4);
                    autoLoginLabel.setMargin(0, 0, padding_ql, 0);
                    autoLoginLabel.setActionListener(this);
                    toggle_ql.add(autoLoginLabel);
                    Label playLabel = new Label(SettingsStore.getString(225));
                    playLabel.setBackground(0xFFFFFF);
                    playLabel.setAnchor(4);
                    playLabel.setActionId(211);
                    playLabel.setClickable(true);
                    playLabel.setForeground(0x316AC4);
                    playLabel.setMaxWidth(Display2.screenWidth - padding_ql - 30);
                    playLabel.setMargin(0, 0, padding_ql, 0);
                    playLabel.setActionListener(this);
                    toggle_ql.add(playLabel);
                    body_ql.add(toggle_ql);
                }
                root.add(body_ql, "Center");
                break;
        }
        return root;
    }

    private BorderPanel getCaptchaRow() {
        if (captchaRow == null) {
            captchaRow = new BorderPanel();
            captchaRow.setBackground(0xFFFFFF);
            captchaRow.setLayout(new BorderLayout());
            captchaButton = new BaseItem(206, SettingsStore.getString(234));
            Image background = ImageManager.getInstance().getImage(ImageManager.BUTTON_BACKGROUND);
            Image accent = ImageManager.getInstance().getImage(ImageManager.BUTTON_ACCENT);
            captchaButton.setBackground(0xFFFFFF);
            captchaButton.setImages(background, accent);
            captchaButton.setActionListener(this);
            captchaRow.add(captchaButton, "Center");
        }
        return captchaRow;
    }

    private void refreshCaptcha() {
        if (captchaButton != null) {
            captchaButton.setText(SettingsStore.getString(234));
            Image bg = ImageManager.getInstance().getImage(ImageManager.BUTTON_BACKGROUND);
            Image accent = ImageManager.getInstance().getImage(ImageManager.BUTTON_ACCENT);
            captchaButton.setImages(bg, accent);
            captchaRow.setFocusable(true);
            captchaRequested = false;
        }
    }

    private BorderPanel buildLoginHintRow(String email) {
        if (hintRow == null) {
            hintRow = new BorderPanel();
            hintRow.setFocusable(false);
            hintRow.setBackground(0xFFFFFF);
            hintRow.setLayout(new FlowLayout(0, 0));
            hintRow.setPadding(0, 0, ByteCodec.getCharWidth(this) * 3 + 5, 0);
        } else if (hintRow.getChildCount() > 0) {
            hintRow.removeAt(0);
        }
        String text = null;
        if (email != null) {
            text = "请用" + email + "的密码登录";
        } else {
            text = SettingsStore.getString(249);
        }
        ExpandableText message = new ExpandableText(text);
        int leftMargin = ByteCodec.getCharWidth(this) * 3 + 5;
        int maxAllowed = Display2.screenWidth - 5 - 10;
        // wrap the hint when it does not fit next to the label indent
        if (getFont().stringWidth(text) + leftMargin > maxAllowed) {
            message.setWrapWidth(maxAllowed - leftMargin);
        }
        message.setBackground(0xFFFFC6);
        message.setForeground(0x605F4A);
        message.setBordered(true);
        message.setBorderColor(0xBCBCB0);
        message.setAlignment(4);
        hintRow.add(message);
        return hintRow;
    }

    private CheckBoxItem getAgreeBox() {
        if (agreeBox == null) {
            agreeBox = new CheckBoxItem(3054, SettingsStore.getString(218));
            agreeBox.setImages(ImageManager.getInstance().getImage(ImageManager.CHECK_OFF), ImageManager.getInstance().getImage(ImageManager.CHECK_ON));
            agreeBox.setActionListener(this);
            agreeBox.setChecked(SettingsStore.activeStore == null ? true : SettingsStore.activeStore.isPasswordSaved());
            agreeBox.setBackground(0xFFFFFF);
        }
        return agreeBox;
    }

    private CheckBoxItem getOptionBox() {
        if (optionBox == null) {
            optionBox = new CheckBoxItem(3063, SettingsStore.getString(219));
            optionBox.setImages(ImageManager.getInstance().getImage(ImageManager.CHECK_OFF), ImageManager.getInstance().getImage(ImageManager.CHECK_ON));
            optionBox.setActionListener(this);
            optionBox.setChecked(true);
            optionBox.setBackground(0xFFFFFF);
        }
        return optionBox;
    }

    private CheckBoxItem getRememberBox() {
        if (rememberBox == null) {
            rememberBox = new CheckBoxItem(3059, SettingsStore.getString(217));
            rememberBox.setImages(ImageManager.getInstance().getImage(ImageManager.CHECK_OFF), ImageManager.getInstance().getImage(ImageManager.CHECK_ON));
            rememberBox.setActionListener(this);
            rememberBox.setChecked(SettingsStore.activeStore == null ? false : SettingsStore.activeStore.isRememberEnabled());
            rememberBox.setBackground(0xFFFFFF);
        }
        return rememberBox;
    }

    private CheckBoxItem getAutoLoginBox() {
        if (autoLoginBox == null) {
            autoLoginBox = new CheckBoxItem(3055, SettingsStore.getString(220));
            autoLoginBox.setImages(ImageManager.getInstance().getImage(ImageManager.CHECK_OFF), ImageManager.getInstance().getImage(ImageManager.CHECK_ON));
            autoLoginBox.setActionListener(this);
            autoLoginBox.setChecked(SettingsStore.activeStore == null ? false : SettingsStore.activeStore.isAutoLogin());
            autoLoginBox.setBackground(0xFFFFFF);
        }
        return autoLoginBox;
    }

    private boolean isAgreeChecked() {
        return getAgreeBox().isChecked();
    }

    private boolean isAutoLoginChecked() {
        return getAutoLoginBox().isChecked();
    }

    private boolean isRememberChecked() {
        return getRememberBox().isChecked();
    }

    private BorderPanel buildGameRow() {
        if (gameRow == null) {
            gameRow = new BorderPanel();
            gameRow.setBackground(0xFFFFFF);
            Label label = new Label(SettingsStore.getString(231));
            label.setPreferredSize(ByteCodec.getCharWidth(this) * 3 + 5, 0);
            label.setVerticalAnchor(2);
            label.setBackground(0xFFFFFF);
            gameRow.setLayout(new BoxLayout2(0, 0));
            serverBox = new ChoiceBox(Settings.getInstance().getApnTable(), SettingsStore.netSetting);
            gameRow.add(label);
            gameRow.add(serverBox, "Fill");
        }
        return gameRow;
    }

    private BorderPanel getAccountRow() {
        if (accountRow == null) {
            accountRow = new BorderPanel();
            accountRow.setBackground(0xFFFFFF);
            accountLabel = new Label(SettingsStore.getString(214));
            int padding = ByteCodec.getCharWidth(this) * 3 + 5;
            accountLabel.setPreferredSize(padding, 0);
            if (mode == MODE_MOBILE_BIND) {
                accountLabel.setAnchor(8);
            } else {
                accountLabel.setAnchor(1);
            }
            accountLabel.setVerticalAnchor(2);
            accountLabel.setBackground(0xFFFFFF);
            accountInput = new TextInput();
            accountInput.setCallback((Callback) this);
            switch (mode) {
                case MODE_LOGIN:
                    accountInput.setText("");
                    break;
                case MODE_LOGIN_AUTO:
                    accountInput.setText(SettingsStore.activeStore.userName);
                    break;
                case MODE_MOBILE_BIND:
                    accountInput.setText(SettingsStore.phoneNumberLast);
                    break;
            }
            accountInput.setTitle(SettingsStore.getString(214));
            if (mode == MODE_LOGIN || mode == MODE_LOGIN_AUTO) {
                accountInput.setConstraints(0x100000);
                accountInput.setMaxSize(60);
            } else {
                accountInput.setConstraints(2);
                accountInput.setMaxSize(11);
            }
            accountRow.setLayout(new BoxLayout2(0, 0));
            accountRow.add(accountLabel);
            accountRow.add(accountInput, "Fill");
        }
        if (accountLabel != null) {
            if (mode == MODE_MOBILE_BIND) {
                accountLabel.setText(SettingsStore.getString(213));
            } else {
                accountLabel.setText(SettingsStore.getString(214));
            }
        }
        return accountRow;
    }

    private BorderPanel getPasswordRow(boolean showHint) {
        if (passwordRow == null) {
            passwordRow = new BorderPanel();
            passwordRow.setLayout(new FlowLayout(1, 0));
            passwordRow.setBackground(0xFFFFFF);
            Label label = new Label(SettingsStore.getString(209));
            if (mode == MODE_FORGOT_PASSWORD) {
                int width = ByteCodec.getCharWidth(this) * 4 + 5;
                label.setAnchor(8);
                label.setPreferredSize(width, 0);
            } else {
                int width = ByteCodec.getCharWidth(this) * 3 + 5;
                label.setAnchor(1);
                label.setPreferredSize(width, 0);
            }
            label.setVerticalAnchor(2);
            label.setBackground(0xFFFFFF);
            passwordInput = new TextInput();
            if (SettingsStore.activeStore != null) {
                if (SettingsStore.activeStore.isPasswordSaved() && mode == MODE_LOGIN_AUTO) {
                    passwordInput.setText(SettingsStore.activeStore.password);
                } else {
                    passwordInput.setText("");
                }
            }
            passwordInput.setTitle(SettingsStore.getString(209));
            passwordInput.setConstraints(0x10000);
            passwordInput.setMaxSize(128);
            BorderPanel row = new BorderPanel();
            row.setBackground(0xFFFFFF);
            row.setLayout(new BoxLayout2(0, 0));
            row.add(label);
            row.add(passwordInput, "Fill");
            passwordRow.add(row);
        }
        if (showHint) {
            String email = LinkedAccounts.getInstance().getEmailByMobile(accountInput.getText());
            if (email != null) {
                passwordRow.add(buildLoginHintRow(email));
            }
        }
        return passwordRow;
    }

    private BorderPanel getConfirmRow() {
        if (confirmRow == null) {
            confirmRow = new BorderPanel();
            confirmRow.setLayout(new BoxLayout2(0, 0));
            confirmRow.setBackground(0xFFFFFF);
            Label label = new Label(SettingsStore.getString(212));
            label.setPreferredSize(ByteCodec.getCharWidth(this) * 4 + 5, 0);
            label.setAnchor(8);
            label.setVerticalAnchor(2);
            label.setBackground(0xFFFFFF);
            confirmPasswordInput = new TextInput();
            confirmPasswordInput.setText("");
            confirmPasswordInput.setTitle(SettingsStore.getString(212));
            confirmPasswordInput.setConstraints(0x10000);
            confirmPasswordInput.setMaxSize(16);
            confirmRow.add(label);
            confirmRow.add(confirmPasswordInput, "Fill");
        }
        return confirmRow;
    }

    private BorderPanel getOldPasswordRow() {
        if (oldPasswordRow == null) {
            oldPasswordRow = new BorderPanel();
            oldPasswordRow.setLayout(new BoxLayout2(0, 0));
            oldPasswordRow.setBackground(0xFFFFFF);
            Label label = new Label(SettingsStore.getString(210));
            label.setPreferredSize(ByteCodec.getCharWidth(this) * 4 + 5, 0);
            label.setAnchor(8);
            label.setVerticalAnchor(2);
            label.setBackground(0xFFFFFF);
            oldPasswordInput = new TextInput();
            oldPasswordInput.setText("");
            oldPasswordInput.setTitle(SettingsStore.getString(210));
            oldPasswordInput.setConstraints(0x10000);
            oldPasswordInput.setMaxSize(128);
            oldPasswordRow.add(label);
            oldPasswordRow.add(oldPasswordInput, "Fill");
        }
        return oldPasswordRow;
    }

    private BorderPanel getNewPasswordRow() {
        if (newPasswordRow == null) {
            newPasswordRow = new BorderPanel();
            newPasswordRow.setLayout(new BoxLayout2(0, 0));
            newPasswordRow.setBackground(0xFFFFFF);
            Label label = new Label(SettingsStore.getString(211));
            label.setPreferredSize(ByteCodec.getCharWidth(this) * 4 + 5, 0);
            label.setAnchor(8);
            label.setVerticalAnchor(2);
            label.setBackground(0xFFFFFF);
            newPasswordInput = new TextInput();
            newPasswordInput.setText("");
            newPasswordInput.setTitle(SettingsStore.getString(211));
            newPasswordInput.setConstraints(0x10000);
            newPasswordInput.setMaxSize(16);
            newPasswordRow.add(label);
            newPasswordRow.add(newPasswordInput, "Fill");
        }
        return newPasswordRow;
    }

    private BorderPanel getEmailRow() {
        if (emailRow == null) {
            emailRow = new BorderPanel();
            emailRow.setBackground(0xFFFFFF);
            Label label = new Label(SettingsStore.getString(215));
            if (mode == MODE_FORGOT_PASSWORD) {
                label.setPreferredSize(ByteCodec.getCharWidth(this) * 4 + 5, 0);
                label.setAnchor(8);
            } else {
                label.setPreferredSize(ByteCodec.getCharWidth(this) * 3 + 5, 0);
                label.setAnchor(1);
            }
            label.setVerticalAnchor(2);
            label.setBackground(0xFFFFFF);
            emailInput = new TextInput();
            emailInput.setCallback((Callback) this);
            emailInput.setText("");
            emailInput.setTitle(SettingsStore.getString(215));
            emailInput.setConstraints(0x100000);
            emailInput.setLookupSource((LookupSource) this);
            emailRow.setLayout(new BoxLayout2(0, 0));
            emailRow.add(label);
            emailRow.add(emailInput, "Fill");
        }
        return emailRow;
    }

    private BorderPanel getCodeRow() {
        if (codeRow == null) {
            codeRow = new BorderPanel();
            codeRow.setBackground(0xFFFFFF);
            Label label = new Label(SettingsStore.getString(216));
            label.setPreferredSize(ByteCodec.getCharWidth(this) * 3 + 5, 0);
            label.setAnchor(8);
            label.setVerticalAnchor(2);
            label.setBackground(0xFFFFFF);
            codeInput = new TextInput();
            codeInput.setCallback((Callback) this);
            codeInput.setText("");
            codeInput.setTitle(SettingsStore.getString(216));
            codeInput.setConstraints(2);
            codeRow.setLayout(new BoxLayout2(0, 0));
            codeRow.add(label);
            codeRow.add(codeInput, "Fill");
        }
        return codeRow;
    }

    public void submit(int action, boolean validate, String uid, String pass) {
        SettingsStore.fetchVerifyCodeLast = false;
        SettingsStore.phoneNumberLast = "";
        if (validate(action, validate)) {
            Settings.getInstance().cancel();
            if (DeviceInfo.isEmulator()) {
                SettingsStore.netSetting = serverBox.init();
                Settings.getInstance().configure((byte) serverBox.init(), serverBox.getSelectedText(), SettingsStore.softwareForcePull);
            } else {
                Settings.getInstance().configure((byte) 0,
                        SettingsStore.getString(208), SettingsStore.softwareForcePull);
            }
            LoginFlow stub = new LoginFlow(mode, container);
            container.show(stub);
            stub.open(uid, pass, isRememberChecked(), isAgreeChecked(), isAutoLoginChecked());
        }
    }

    private boolean validate(int action, boolean enabled) {
        if (!enabled) {
            return true;
        }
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
                        String confirm = confirmPasswordInput.getRawText();
                        if (confirm == null || confirm.length() == 0 ||
                                !passwordInput.getRawText().equals(confirm)) {
                            AlertManager.show(SettingsStore.getString(0x205), 2, 1, -1);
                            AlertManager.getInstance().setListener(this);
                            confirmPasswordInput.requestFocus();
                            return false;
                        }
                    }
                    break;
                case MODE_MOBILE_BIND:
                    if (!snapToBounds()) {
                        return false;
                    } else {
                        String code = codeInput.getText();
                        if (code == null || code.length() == 0) {
                            AlertManager.show(SettingsStore.getString(0x1f9), 2, 1, -1);
                            AlertManager.getInstance().setListener(this);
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

    public boolean snapToBounds() {
        String prompt = null;
        String contact = accountInput.getText();
        if (contact == null || contact.length() == 0) {
            prompt = SettingsStore.getString(0x1fa);
        } else {
            if (!EmailValidator.isEmailAddress(contact) && !EmailValidator.isMobileNumber(contact)) {
                prompt = SettingsStore.getString(0x20a);
            }
        }
        if (prompt != null) {
            AlertManager.show(prompt, 2, 1, -1);
            AlertManager.getInstance().setListener(this);
            accountInput.requestFocus();
            return false;
        }
        return true;
    }

    public boolean validateEmail() {
        String address = emailInput.getText();
        if (address == null || address.length() == 0) {
            AlertManager.show(SettingsStore.getString(0x1fd), 2, 1, -1);
            AlertManager.getInstance().setListener(this);
            emailInput.requestFocus();
            return false;
        } else {
            String error = null;
            if (!EmailValidator.isEmailAddress(address)) {
                error = SettingsStore.getString(0x202);
            }
            if (error != null) {
                AlertManager.show(error, 2, 1, -1);
                AlertManager.getInstance().setListener(this);
                emailInput.requestFocus();
                return false;
            }
        }
        return true;
    }

    public boolean validatePassword() {
        String secret = passwordInput.getRawText();
        if (secret == null || secret.length() == 0) {
            AlertManager.show(SettingsStore.getString(0x1f5), 2, 1, -1);
            AlertManager.getInstance().setListener(this);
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
                AlertManager.show(msg, 2, 1, -1);
                AlertManager.getInstance().setListener(this);
                passwordInput.requestFocus();
                return false;
            }
        }
        return true;
    }

    public boolean validateRegistration() {
        String user = oldPasswordInput.getRawText();
        if (user == null || user.length() == 0) {
            AlertManager.show(SettingsStore.getString(0x1f6), 2, 1, -1);
            AlertManager.getInstance().setListener(this);
            oldPasswordInput.requestFocus();
            return false;
        } else {
            String pass = newPasswordInput.getRawText();
            if (pass == null || pass.length() == 0) {
                AlertManager.show(SettingsStore.getString(0x1f7), 2, 1, -1);
                AlertManager.getInstance().setListener(this);
                newPasswordInput.requestFocus();
                return false;
            } else {
                String confirm = confirmPasswordInput.getRawText();
                if (confirm == null || confirm.length() == 0) {
                    AlertManager.show(SettingsStore.getString(0x1f8), 2, 1, -1);
                    AlertManager.getInstance().setListener(this);
                    confirmPasswordInput.requestFocus();
                    return false;
                } else {
                    int anomaly = checkAscii(pass);
                    if (pass.length() >= 6 && anomaly == 0) {
                        if (!pass.equals(confirm)) {
                            AlertManager.show(SettingsStore.getString(0x205), 2, 1, -1);
                            AlertManager.getInstance().setListener(this);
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
                        AlertManager.show(msg, 2, 1, -1);
                        AlertManager.getInstance().setListener(this);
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
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c > 0xFF || c < 0) {
                return -102;
            }
        }
        return 0;
    }

    public void onEvent(int code, Object data) {
        switch (code) {
            case 205:
                AlertManager.getInstance().showList(null, SettingsStore.getStrings(MESSAGE_CODES), 205);
                AlertManager.getInstance().setListener(this);
                break;
            case 206:
                if (!snapToBounds()) {
                    return;
                } else {
                    if (!captchaRequested) {
                        AccountBinder.getInstance().startPhoneBind(accountInput.getText());
                        AccountBinder.getInstance().addListener(this);
                        captchaRequested = true;
                        Image background = ImageManager.getInstance().getImage(ImageManager.BUTTON_BACKGROUND);
                        captchaButton.setImage(background);
                        captchaRow.setFocusable(false);
                        codeInput.requestFocus();
                        refreshTask = new CountdownTask(this);
                        Scheduler.getInstance().scheduleRepeating(refreshTask, 0, 1000);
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
                if (closeOnExit) {
                    AlertManager.getInstance().dismiss();
                    container.goBack();
                } else {
                    AlertManager.getInstance().dismiss();
                }
                break;
            case 2005:
                container.goBack();
                break;
            case 2021:
                performAction(14);
                break;
            case 2201:
            case 2203:
                submit(code, true, accountInput.getText().toLowerCase(), passwordInput.getRawText());
                break;
            case 2202:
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
                if (validate(code, true)) {
                    if (mode == MODE_REGISTER) {
                        LoginFlow flow = new LoginFlow(mode, container);
                        container.show(flow);
                        flow.beginCreate(getAccount(), passwordInput.getRawText(), emailInput.getText(), password);
                    } else if (mode == MODE_MOBILE_BIND) {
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
                                stub_2207.submit(accountInput.getText(), codeInput.getText());
                                break;
                        }
                    } else if (mode == MODE_QUICK_LOGIN) {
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
                if (!((CheckBoxItem) data).isChecked()) {
                    autoLoginBox.setChecked(false);
                    refresh();
                }
                break;
            case 3055:
                if (((CheckBoxItem) data).isChecked()) {
                    agreeBox.setChecked(true);
                    refresh();
                }
                break;
            case 3063:
                Display2.getInstance().restoreOverlay();
                break;
            case 9004:
                if (passwordRow != null && accountRow != null) {
                    if (passwordRow.getChildCount() == 2) {
                        passwordRow.removeAt(1);
                    }
                    String hint = LinkedAccounts.getInstance().getEmailByMobile(accountInput.getText());
                    if (hint != null) {
                        passwordRow.add(buildLoginHintRow(hint));
                    } else {
                        passwordRow.add(buildLoginHintRow(null));
                    }
                    relayout();
                }
                break;
            case 9101:
                AlertManager.getInstance().dismiss();
                break;
            case 9102:
                AlertManager.getInstance().dismiss();
                break;
            case 9104:
                AlertManager.getInstance().dismiss();
                if (mode == MODE_SET_PASSWORD && serverTask != null) {
                    serverTask.cancel();
                    serverTask = null;
                }
                if (AlertManager.getInstance().getDialogId() == 204) {
                    container.exit();
                } else if (AlertManager.getInstance().getDialogId() == 212) {
                    if (registerTask != null) {
                        AccountManager.getInstance().getQueue().remove((EmailTask) registerTask);
                        registerTask = null;
                    }
                }
                break;
            case 9105:
                AlertManager.getInstance().dismiss();
                showNotice(data);
                break;
        }
    }

    private void startLogin() {
        if (DeviceInfo.isEmulator()) {
            SettingsStore.netSetting = serverBox.init();
            registerTask = AccountManager.getInstance().enqueueAccount(
                    this, serverBox.init(), serverBox.getSelectedText());
            AlertManager.show(SettingsStore.getString(257), 8, 4, 212);
            AlertManager.getInstance().setListener(this);
        } else {
            RegLoginCanvas canvas = RegLoginCanvas.forMobileBind(container);
            container.show(canvas);
        }
    }

    private void validateSetting(String url) {
        if (!ByteCodec.openUrl(url)) {
            AlertManager.show(SettingsStore.getString(566), 2, 1, -1);
        }
    }

    private void startPasswordReset() {
        AlertManager.show(SettingsStore.getString(253), 8, 4, -1);
        AlertManager.getInstance().setListener(this);
        serverTask = AccountManager.getInstance().enqueueRename(
                this, oldPasswordInput.getRawText(), newPasswordInput.getRawText());
    }

    private void showNotice(Object payload) {
        ByteCodec.openUrl(SettingsStore.getString(229));
    }

    private void checkStorage() {
        if (SettingsStore.userPath != null) {
            if (SettingsStore.userPath.equals("rms:///")) {
                return;
            }
            try {
                FileHandle probe = FileHandle.openFile(SettingsStore.userPath, true);
                if (!probe.exists()) {
                    AlertManager.show(SettingsStore.getString(493), 0, 3, 204);
                    AlertManager.getInstance().setListener(this);
                }
                probe.close3();
            } catch (Exception e) {
            }
        }
    }

    Vector emailSuggestions = new Vector();

    // suggests complete mail addresses for the typed prefix
    public Vector lookup(String prefix) {
        if (prefix == null || prefix.length() == 0) {
            return null;
        }
        String[] providers = {"@163.com", "@126.com", "@yeah.net", "@188.com", "@vip.163.com", "@vip.126.com", "@qiye.163.com"};
        boolean[] ranks = {true, true, true, false, false, false, false};
        int anchor = prefix.indexOf("@");
        emailSuggestions.removeAllElements();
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

    public void onShow() {
        Display2.getInstance().onVisibilityChanged(false);
        GameController.unbindMenuKey(28002);
        GameController.unbindMenuKey(28001);
        checkStorage();
        if (refreshTask != null) {
            Scheduler.getInstance().cancel(refreshTask);
            refreshCaptcha();
        }
        if (mode == MODE_LOGIN) {
            AccountManager.getInstance().setState(MODE_LOGIN);
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public String getTitle() {
        return SettingsStore.getString(491);
    }

    public Command2 getBackCommand() {
        if (getOptionBox().isChecked()) {
            if (secondaryCommand == null) {
                switch (mode) {
                    case MODE_LOGIN:
                    case MODE_LOGIN_AUTO:
                        secondaryCommand = ImageManager.createSoftKey(1, SettingsStore.getString(23));
                        int[] items_login = {2201, 2204, 2057, 2008};
                        if (secondaryCommand != null) {
                            CommandFactory.getInstance().buildItems(items_login, (MenuCommand) secondaryCommand, this);
                            secondaryCommand.setActionListener(this);
                        }
                        break;
                    case MODE_REGISTER:
                    case MODE_MOBILE_BIND:
                    case MODE_QUICK_LOGIN:
                        secondaryCommand = ImageManager.createCommand(2207, SettingsStore.getString(58));
                        if (secondaryCommand != null) {
                            secondaryCommand.setActionListener(this);
                        }
                        break;
                    case MODE_FORGOT_PASSWORD:
                        secondaryCommand = ImageManager.createCommand(2202, SettingsStore.getString(53));
                        if (secondaryCommand != null) {
                            secondaryCommand.setActionListener(this);
                        }
                        break;
                    case MODE_SET_PASSWORD:
                        secondaryCommand = ImageManager.createCommand(2209, SettingsStore.getString(60));
                        if (secondaryCommand != null) {
                            secondaryCommand.setActionListener(this);
                        }
                        break;
                }
            }
            return secondaryCommand;
        } else {
            return null;
        }
    }

    public Command2 getMenu() {
        switch (mode) {
            case MODE_LOGIN:
            case MODE_LOGIN_AUTO:
                if (primaryCommand == null) {
                    primaryCommand = CommandFactory.getInstance().createItem(
                            2201, 0, this);
                }
                break;
            case MODE_REGISTER:
            case MODE_FORGOT_PASSWORD:
            case MODE_MOBILE_BIND:
            case MODE_SET_PASSWORD:
            case MODE_QUICK_LOGIN:
                primaryCommand = ImageManager.createSoftKey(2005, SettingsStore.getString(6));
                primaryCommand.setActionListener(this);
                break;
        }
        return primaryCommand;
    }

    public void setAccount(String email, String pwd) {
        this.account = email;
        this.password = pwd;
    }

    public String getAccount() {
        if (accountInput != null) {
            return accountInput.getText();
        } else if (account != null) {
            return account;
        } else {
            return null;
        }
    }

    public void onEvent(int code, String message) {
        switch (code) {
            case 5051:
                AlertManager.show(ErrorMessages.getErrorMessage(code), 2, 1, -1);
                AlertManager.getInstance().setListener(this);
                break;
            case 5301:
                closeOnExit = false;
                AlertManager.getInstance().setMode(2);
                AlertManager.getInstance().setText(ErrorMessages.getErrorMessage(code));
                Command2[] verify = new Command2[3];
                verify[0] = ImageManager.createCommand(2004, SettingsStore.getString(5));
                verify[0].setActionListener(this);
                AlertManager.getInstance().applyButtons(verify);
                break;
            case 5303:
                closeOnExit = false;
                AlertManager.getInstance().setMode(2);
                AlertManager.getInstance().setText(SettingsStore.getString(0x204));
                Command2[] commands = new Command2[3];
                commands[0] = ImageManager.createCommand(2004, SettingsStore.getString(5));
                commands[0].setActionListener(this);
                AlertManager.getInstance().applyButtons(commands);
                break;
            case 5315:
                AlertManager.getInstance().setMode(2);
                AlertManager.getInstance().setText(SettingsStore.getString(0x237));
                AlertManager.getInstance().setButtons(1);
                AlertManager.getInstance().setListener(this);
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
                    Scheduler.getInstance().cancel(refreshTask);
                }
                if (AlertManager.getInstance().isActive()) {
                    AlertManager.getInstance().setText(ErrorMessages.getErrorMessage(code));
                    AlertManager.getInstance().setMode(2);
                    AlertManager.getInstance().setButtons(1);
                    AlertManager.getInstance().setListener(this);
                } else {
                    AlertManager.getInstance().showWithButtons(ErrorMessages.getErrorMessage(code), 2, 1, -1);
                    AlertManager.getInstance().setListener(this);
                }
                break;
            default:
                AccountBinder.getInstance().removeListener(this);
                refreshCaptcha();
                if (refreshTask != null) {
                    Scheduler.getInstance().cancel(refreshTask);
                }
                if (AlertManager.getInstance().isActive()) {
                    AlertManager.getInstance().setText(ErrorMessages.getErrorMessage(code));
                    AlertManager.getInstance().setMode(2);
                    AlertManager.getInstance().setButtons(1);
                    AlertManager.getInstance().setListener(this);
                } else {
                    AlertManager.getInstance().showWithButtons(ErrorMessages.getErrorMessage(code), 2, 1, -1);
                    AlertManager.getInstance().setListener(this);
                }
                break;
        }
    }

    public void handleNotify(int code, Object data) {
        Log.writeMessage("RegLoginCanvas onHandle");
        Log.writeMessage("" + code);
        switch (code) {
            case 3328:
                AccountBinder.getInstance().removeListener(this);
                SettingsStore.fetchVerifyCodeLast = true;
                SettingsStore.phoneNumberLast = accountInput.getText();
                break;
            case 5302:
                closeOnExit = true;
                if (AlertManager.getInstance().isActive()) {
                    AlertManager.getInstance().setMode(2);
                    AlertManager.getInstance().setText(ErrorMessages.getErrorMessage(code));
                    Command2[] switchCommands = new Command2[3];
                    switchCommands[0] = ImageManager.createCommand(2004, SettingsStore.getString(5));
                    switchCommands[0].setActionListener(this);
                    AlertManager.getInstance().applyButtons(switchCommands);
                } else {
                    AlertManager.show(SettingsStore.getString(252), 1, 1, -1);
                }
                break;
            case 5314:
                AlertManager.getInstance().dismiss();
                RegLoginCanvas mobileBind = forMobileBind(container);
                container.show(mobileBind);
                break;
        }
    }

    static void refreshCaptcha(RegLoginCanvas canvas) {
        canvas.refreshCaptcha();
    }
}

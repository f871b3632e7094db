/*
 * Screen that checks for an application update and drives the reply through the shared
 * ConfirmDialog. onShow starts the check: it stamps the time, opens a waiting dialog and hands
 * this object to UpdateChecker. handleNotify, for codes 2101, 2102 and 2103, and handleError
 * rewrite the dialog's text and buttons. Button presses return through onEvent, which launches the
 * installer from the parsed location, retries, or cancels and goes back. The page shows a title
 * over a content label that 2101 fills with bug-fix and function briefs.
 */
package unnamed;

import com.netease.rpmms.SettingsStore;
import java.util.Vector;

public class UpdateScreen extends ScrollPanel implements EventSink, Screen, Callback {
    NavigationController owner;
    Label titleLabel;
    Label contentLabel;
    String updateUrl;
    MenuCommand rightCommand;

    public UpdateScreen(NavigationController owner) {
        this.owner = owner;
        this.buildLayout();
    }

    private void buildLayout() {
        ImageWidget panel = new ImageWidget();

        panel.setLayoutManager(new BorderLayout());
        panel.setBackground(0xffffff);
        panel.setPadding(5, 5, 5, 5);

        // Only the North region is used, holding the title above the content label.
        panel.addChildWithConstraints(this.stepFling(), "North");

        this.setContent(panel);
    }

    public ImageWidget stepFling() {
        ImageWidget panel = new ImageWidget();
        panel.setFocusable(false);
        panel.setLayoutManager(new BorderLayout(0, 10));
        panel.setResizable(false);

        panel.addChildWithConstraints(this.snapToBounds(), "North");
        panel.addChildWithConstraints(this.getContentLabel(), "Center");

        return panel;
    }

    /**
     * Created once on first call; applyUpdateInfo later replaces its text.
     */
    public Label snapToBounds() {
        if (this.titleLabel == null) {
            this.titleLabel = new Label(SettingsStore.getString(491));
            this.titleLabel.setResizable(false);
            this.titleLabel.setTextAlign(4);
        }
        return this.titleLabel;
    }

    public Label getContentLabel() {
        if (this.contentLabel == null) {
            this.contentLabel = new Label(SettingsStore.getString(380));
            this.contentLabel.setBackground(0xffffff);
            this.contentLabel.setTextAlign(4);
            this.contentLabel.setVerticalAlign(16);
            // The wrap width is the screen width less 15, read when the label is first built.
            this.contentLabel.setFitToWidth(BaseGameCanvas.screenWidth - 15);
        }
        return this.contentLabel;
    }

    public void startUpdate() {
        // Retry (code 11) also comes here, so each retry restamps updateTime and reopens the
        // dialog.
        SettingsStore.updateTime = System.currentTimeMillis();

        ConfirmDialog.show(SettingsStore.getString(374), 8, 4, -1);
        // The listener is set after show so that dialog events reach onEvent.
        ConfirmDialog.getInstance().setListener(this);
        UpdateChecker.getInstance().checkUpdate(this);
    }

    public void handleError(int code, String detail) {
        // 6000 and 6005 share one message, and other codes leave the dialog unchanged. Every
        // prompt shown offers retry (11) and back (12).
        switch (code) {
        case -404:
            this.showPrompt(SettingsStore.getString(381));
            break;
        case 6000:
        case 6005:
            this.showPrompt(SettingsStore.getString(377));
            break;
        case 2103:
            this.showPrompt(SettingsStore.getString(379));
        }
    }

    public void handleNotify(int code, Object payload) {
        switch (code) {
        case 2101:
            // The buttons are switched even when the payload is not an XmlElement. If updateUrl is
            // then still null, button 10 only dismisses and goes back.
            if (payload != null && payload instanceof XmlElement) {
                this.applyUpdateInfo((XmlElement) payload);
            }

            ConfirmDialog.getInstance().setMode(3);
            ConfirmDialog.getInstance().setText(SettingsStore.getString(376));
            MenuCommand button1 = ResourceManager.createMenuItem(10, SettingsStore.getString(7));
            MenuCommand button2 = ResourceManager.createMenuItem(12, SettingsStore.getString(8));
            button1.setListener(this);
            button2.setListener(this);
            // The middle slot is null, so two buttons are supplied.
            MenuCommand[] buttons = new MenuCommand[]{button1, null, button2};
            ConfirmDialog.getInstance().applyButtons(buttons);
            break;

        case 2102:
            ConfirmDialog.getInstance().setMode(7);
            String text = SettingsStore.getString(375);
            ConfirmDialog.getInstance().setText(text);
            MenuCommand button3 = ResourceManager.createMenuItem(12, SettingsStore.getString(4));
            button3.setListener(this);
            // Only the first of the three slots holds a button.
            MenuCommand[] buttons2 = new MenuCommand[]{button3, null, null};
            ConfirmDialog.getInstance().applyButtons(buttons2);
            break;

        case 2103:
            ConfirmDialog.getInstance().setMode(0);
            ConfirmDialog.getInstance().setText(SettingsStore.getString(379));
            MenuCommand button4 = ResourceManager.createMenuItem(12, SettingsStore.getString(4));
            button4.setListener(this);
            MenuCommand[] buttons3 = new MenuCommand[]{button4, null, null};
            ConfirmDialog.getInstance().applyButtons(buttons3);
            break;
        }
    }

    private void showPrompt(String prompt) {
        ConfirmDialog.getInstance().setMode(3);
        ConfirmDialog.getInstance().setText(prompt);
        MenuCommand button1 = ResourceManager.createMenuItem(11, SettingsStore.getString(11));
        MenuCommand button2 = ResourceManager.createMenuItem(12, SettingsStore.getString(12));
        button1.setListener(this);
        button2.setListener(this);
        MenuCommand[] buttons = new MenuCommand[]{button1, null, button2};
        ConfirmDialog.getInstance().applyButtons(buttons);
    }

    private void applyUpdateInfo(XmlElement data) {
        if (data == null) {
            return;
        }

        // Each missing element ends parsing. Without soft or location nothing changes. Without
        // ubriefs the URL is kept, but neither label is updated.
        XmlElement soft = data.findChildByName("soft");
        if (soft == null) {
            return;
        }

        XmlElement location = soft.findChildByName("location");
        if (location == null) {
            return;
        }
        this.updateUrl = location.getText();

        StringBuffer buffer = new StringBuffer();
        XmlElement ubriefs = soft.findChildByName("ubriefs");
        if (ubriefs == null) {
            return;
        }

        this.appendBriefs(buffer, ubriefs.findChildByName("bugfix"));
        this.appendBriefs(buffer, ubriefs.findChildByName("function"));

        getContentLabel().setText(buffer.toString());
        this.snapToBounds().setText(SettingsStore.getString(278));
    }

    /**
     * Each brief ends with CRLF and each present section with one more, leaving a blank line
     * between the bug-fix and function lists.
     */
    private void appendBriefs(StringBuffer buffer, XmlElement section) {
        if (section != null) {
            Vector items = section.getChildrenByName("brief");
            if (items == null) {
                return;
            }
            for (int i = 0; i < items.size(); ++i) {
                buffer.append(((XmlElement) items.elementAt(i)).getText());
                buffer.append("\r\n");
            }
            buffer.append("\r\n");
        }
    }

    public void onEvent(int code, Object payload) {
        // Codes: 10 installs if a URL was parsed, then goes back. 11 retries. 12 and 9101 go back.
        // 9104 cancels the check, then goes back.
        switch (code) {

        case 10:
            if (this.updateUrl != null) {
                UpdateChecker.getInstance().launchInstaller(this.updateUrl);
            }

            ConfirmDialog.getInstance().dismiss();
            this.owner.goBack();
            break;

        case 11:
            // The running check is cancelled before startUpdate begins a new one.
            UpdateChecker.getInstance().cancel();
            ConfirmDialog.getInstance().dismiss();
            this.startUpdate();
            break;

        case 12:
        case 9101:
            ConfirmDialog.getInstance().dismiss();
            this.owner.goBack();
            break;

        case 9104:
            ConfirmDialog.getInstance().dismiss();

            UpdateChecker.getInstance().cancel();

            this.owner.goBack();
            break;
        }
    }

    public void onShow() {
        BaseGameCanvas.getInstance().onVisibilityChanged(false);
        this.startUpdate();
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public String getTitle() {
        return SettingsStore.getString(117);
    }

    public MenuCommand getBackCommand() {
        return null;
    }

    public MenuCommand getMenu() {
        // Built once and reused; getBackCommand offers none.
        if (this.rightCommand == null) {
            this.rightCommand = MainMenuHandler.getInstance().createItem(2005, 0, null);
        }
        return this.rightCommand;
    }
}

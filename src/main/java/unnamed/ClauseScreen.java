package unnamed;

import com.netease.rpmms.ErrorMessages;
import com.netease.rpmms.SettingsStore;

public class ClauseScreen
  extends ImageWidget implements EventSink, Screen, Callback
{
  NavigationController host;
  CheckBoxItem acceptButton;
  ScrollPanel clauseView;
  MenuCommand acceptCommand;
  MenuCommand backCommand;

  public ClauseScreen(NavigationController host)
  {
    this.host = host;
    buildUi();
  }

  public void buildUi()
  {
    setBackground(0xffffff);
    setPadding(5, 5, 10, 10);
    setLayoutManager(new BorderLayout(2, 2));
    addChildWithConstraints(buildHeader(), "North");
    addChildWithConstraints(getClauseView(), "Center");
    addChildWithConstraints(getAcceptButton(), "South");
  }

  private Label buildHeader()
  {
    Label header = new Label();
    header.setWrapEnabled(false);
    header.setText(SettingsStore.getString(222));
    header.setFitToWidth(BaseGameCanvas.screenWidth - 30);
    header.setTextAlign(4);
    return header;
  }

  private CheckBoxItem getAcceptButton()
  {
    if (this.acceptButton == null)
    {
      this.acceptButton = new CheckBoxItem(3057, SettingsStore.getString(223));
      this.acceptButton.setCheckImages(ResourceManager.getInstance().getImage(ResourceManager.CHECKBOX_OFF), ResourceManager.getInstance().getImage(ResourceManager.CHECKBOX_ON));
      this.acceptButton.setFixedWidth(BaseGameCanvas.screenWidth - 20);
      this.acceptButton.setChecked(true);
      this.acceptButton.setListener(this);
      this.acceptButton.setBackground(0xffffff);
    }
    return this.acceptButton;
  }

  private ScrollPanel getClauseView()
  {
    if (this.clauseView == null)
    {
      ScrollPanel panel = new ScrollPanel();
      panel.setOffset(BaseGameCanvas.screenWidth - 20, BaseGameCanvas.screenHeight / 2 - 20);
      TextView textView = new TextView(false);
      String clauseText = AddressUtil.readText("/rpmms_clause.txt");
      textView.setOffset(BaseGameCanvas.screenWidth - 15, 0);
      textView.setItems(clauseText);
      textView.setTextColor(0x303030);
      textView.setLocked(false);
      panel.setLocked(true);
      panel.setOutlineColor(7039851);
      ImageWidget container = new ImageWidget();
      container.setPadding(5, 5, 5, 2);
      container.addChild(textView);
      panel.setContent(container);
      this.clauseView = panel;
    }
    return this.clauseView;
  }

  private void onAccept()
  {
    if (this.acceptButton.isChecked())
    {
      SettingsStore.firstRun = false;
      SettingsStore.save();
      handleResult(null);
      SettingsStore.firstRun = false;
    }
    else
    {
      ConfirmDialog.show(SettingsStore.getString(226), 3, 1, -1);
      ConfirmDialog.getInstance().setListener(this);
    }
  }

  protected boolean handleKey(int key)
  {
    boolean handled;
    switch (key)
    {
    case 12:
      getClauseView().handleCommand(28004);
      handled = true;
      break;
    case 13:
      getClauseView().handleCommand(28003);
      handled = true;
      break;
    default:
      handled = super.handleKey(key);
    }
    return handled;
  }

  public void onEvent(int code, Object data)
  {
    switch (code)
    {
    case 9104:
      exitApp();
      break;
    case 9101:
      ConfirmDialog.getInstance().dismiss();
      break;
    case 2011:
      onAccept();
      break;
    case 2008:
      this.host.exit();
      break;
    case 28003:
    case 28004:
    case 28006:
    case 28007:
      getClauseView().handleCommand(code);
    }
  }

  protected void exitApp()
  {
    ConfirmDialog.getInstance().dismiss();
  }

  public void handleError(int code, String message)
  {
    ConfirmDialog.getInstance().setMode(0);
    ConfirmDialog.getInstance().setText(ErrorMessages.getErrorMessage(code));
    ConfirmDialog.getInstance().setButtons(1);
    ConfirmDialog.getInstance().setListener(this);
  }

  public void handleNotify(int code, Object data)
  {
    switch (code)
    {
    default:
      break;
    }
  }

  private void handleResult(String[] result)
  {
    if (result == null)
    {
      RegLoginCanvas loginCanvas = RegLoginCanvas.forLogin(this.host, false);
      this.host.showScreen(loginCanvas, false);
    }
    else
    {
      ConfirmDialog.getInstance().dismiss();
      String account = result[0];
      String nicknameFlag = result[1];
      String nickname = result[2];
      String domain = result[3];
      boolean useAddress = false;
      if (nicknameFlag.toLowerCase().equals("true"))
        useAddress = true;
      SettingsStore.activeStore.displayName = nickname;
      SettingsStore.activeStore.mailId = account;
      SettingsStore.activeStore.cacheKey = domain;
      SettingsStore.activeStore.folderPath = (account + "@" + domain);
      RegLoginCanvas loginCanvas;
      if (((nickname != null) && (nickname.length() > 0)) || (useAddress))
      {
        if (useAddress)
        {
          SettingsStore.activeStore.displayName = (account + "@" + domain);
          SettingsStore.activeStore.folderPath = SettingsStore.activeStore.displayName;
        }
        loginCanvas = RegLoginCanvas.forLogin(this.host, useAddress);
        ConfirmDialog.getInstance().dismiss();
        this.host.showScreen(loginCanvas, false);
      }
      else
      {
        loginCanvas = RegLoginCanvas.forAccount(this.host);
        this.host.showScreen(loginCanvas, false);
      }
    }
  }

  public void onShow()
  {
    BaseGameCanvas.getInstance().onVisibilityChanged(false);
    NavigationController.unbindMenuKey(28002);
    NavigationController.unbindMenuKey(28001);
  }

  public void onResume()
  {
  }

  public void onPause()
  {
  }

  public String getTitle()
  {
    return SettingsStore.getString(467);
  }

  public MenuCommand getBackCommand()
  {
    if (this.backCommand == null)
      this.backCommand = MainMenuHandler.getInstance().createItem(2008, 0, null);
    return this.backCommand;
  }

  public MenuCommand getMenu()
  {
    if (this.acceptCommand == null)
      this.acceptCommand = MainMenuHandler.getInstance().createItem(2011, 0, this);
    return this.acceptCommand;
  }
}

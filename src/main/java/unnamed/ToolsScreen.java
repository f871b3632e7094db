package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import com.netease.rpmms.SettingsStore;

public class ToolsScreen
  extends ScrollPanel
  implements ItemRenderer, EventSink, Screen, Callback
{
  public static int[] optionIds;
  public static int[] optionValues;
  public static final int[] pageOrder = { 1, 2, 3, 4, 0 };
  public static short[] steps = { 0, 5, 10, 15 };
  public static final int[] sizes = { -1, 50, 25, 10 };
  public static final boolean[] toggleFlags = { true, false };
  public static final boolean[] switchFlags = { true, false };
  public static final boolean[] choiceFlags = { true, false };
  public static final boolean[] optionFlags = { true, false };
  public static final int[] labelIds665 = { 665, 666, 667 };
  public static final int[] labelIds662 = { 662, 663, 664 };
  public static final int[] labelIds661 = { 661, 662, 663, 664 };
  public static final int[] labelIds649 = { 649, 650 };
  public static final int[] labelIds651 = { 651, 652 };
  public static final int[] labelIds655 = { 655, 656, 657, 658 };
  public static final int[] labelIds659 = { 659, 660 };
  public static final int[] labelIds653 = { 653, 654 };
  public static final int[] labelIds642 = { 642, 643, 644, 645, 646 };
  private ItemList list;
  private NavigationController host;
  ChoiceForm picker;
  String text = "";
  private MenuCommand okCommand;
  private MenuCommand backCommand;
  private short pendingCount = 0;
  Vector choices = null;

  public ToolsScreen(NavigationController host)
  {
    this.host = host;
    buildUi();
  }

  private void buildUi()
  {
    setContent(getMenu2());
    setBackground(0xffffff);
  }

  private ItemList getMenu2()
  {
    if (this.list == null)
    {
      this.list = new ItemList();
      this.list.setItemPainter((ItemRenderer)this);
      this.list.setItems(buildItems());
      int imageHeight = ResourceManager.getInstance().getImage(ResourceManager.LIST_ROW).getHeight();
      int rowHeight = imageHeight < getFontHeight() * 2 ? getFontHeight() * 2 : imageHeight;
      this.list.setRowHeight(rowHeight);
      this.list.setListener((Callback)this);
      this.list.setBackground(0xffffff);
      this.list.setHighlightColors(3109572, 0xffffff);
    }
    return this.list;
  }

  private Vector buildItems()
  {
    Vector items = new Vector();
    MenuEntry storageEntry = new MenuEntry((short)3);
    storageEntry.image = ResourceManager.getInstance().getImage(ResourceManager.ICON_STORAGE);
    storageEntry.label = SettingsStore.getString(613);
    items.addElement(storageEntry);
    MenuEntry syncEntry = new MenuEntry((short)6);
    syncEntry.image = ResourceManager.getInstance().getImage(ResourceManager.ICON_SYNC);
    syncEntry.label = SettingsStore.getString(150);
    items.addElement(syncEntry);
    boolean showKeyConfig = true;
    if (PlatformFlags.isEmulator())
      showKeyConfig = !BaseGameCanvas.getInstance().hasPointerEvents2() ? true : false;
    else if (PlatformFlags.isFeatureEnabled())
      showKeyConfig = !BaseGameCanvas.getInstance().hasPointerEvents2() ? true : false;
    if (showKeyConfig)
    {
      MenuEntry keyConfigEntry = new MenuEntry((short)14);
      keyConfigEntry.image = ResourceManager.getInstance().getImage(ResourceManager.KEY_CONFIG);
      keyConfigEntry.label = SettingsStore.getString(157);
      items.addElement(keyConfigEntry);
    }
    if (!MailService.getInstance().getBusy())
    {
      MenuEntry passwordEntry = new MenuEntry((short)18);
      passwordEntry.image = ResourceManager.getInstance().getImage(ResourceManager.IMG_2E);
      passwordEntry.label = SettingsStore.getString(161);
      items.addElement(passwordEntry);
    }
    MenuEntry quietTimeEntry = new MenuEntry((short)17);
    quietTimeEntry.image = ResourceManager.getInstance().getImage(ResourceManager.ICON_KEYS);
    quietTimeEntry.label = SettingsStore.getString(162);
    items.addElement(quietTimeEntry);
    return items;
  }

  private int findOptionIndex()
  {
    int current = SettingsStore.remind;
    int index = 0;
    for (int i = 0; i < optionValues.length; i++)
      if (current == optionValues[i])
      {
        index = i;
        break;
      }
    return index;
  }

  public void drawItem(Graphics graphics, ItemList itemList, int index, Object item, int x, int y, int width, int height, boolean selected)
  {
    if (selected)
    {
      AddressUtil.drawImage(graphics, ResourceManager.getInstance().getImage(ResourceManager.LIST_SELECTION), x, y, width, height, 0x315883);
      graphics.setColor(itemList.getSelectedTextColor());
    }
    else
    {
      graphics.setColor(itemList.getTextColor());
    }
    graphics.setFont(getFont());
    MenuEntry entry = (MenuEntry)item;
    int iconX = x + 10;
    graphics.drawImage(entry.image, iconX, y + (height - entry.image.getHeight() >> 1), 20);
    int textX = iconX + (entry.image.getWidth() + 5);
    int textY = y + (height - getFontHeight() >> 1);
    graphics.drawString(entry.label, textX, textY, 20);
  }

  public boolean handleKey(int keyCode)
  {
    switch (keyCode)
    {
    case 13:
      MenuEntry entry = (MenuEntry)getMenu2().getSelectedItem();
      switch (entry.key)
      {
      case 1:
        chooseStorage(entry);
        break;
      case 2:
        snapToBounds();
        break;
      default:
        super.handleKey(keyCode);
      }
      break;
    default:
      super.handleKey(keyCode);
    }
    return true;
  }

  public void onEvent(int code, Object data)
  {
    switch (code)
    {
    case 12:
      handleSelection(data);
      break;
    case 2009:
    case 9020:
      handleItem((MenuEntry)getMenu2().getSelectedItem());
      break;
    case 2007:
      stepFling();
      break;
    case 9104:
      if ((ConfirmDialog.getInstance().getResultCode() == 1002) || (ConfirmDialog.getInstance().getResultCode() == 1003))
      {
        ConfirmDialog.getInstance().dismiss();
        this.host.goBack();
      }
      else if (ConfirmDialog.getInstance().getResultCode() == 1004)
      {
        ConfirmDialog.getInstance().dismiss();
      }
      else {
        ConfirmDialog.getInstance().dismiss();
      }
      break;
    case 9101:
      if (ConfirmDialog.getInstance().getResultCode() == 1004)
      {
        ConfirmDialog.getInstance().dismiss();
        if (this.pendingCount <= 0)
        {
          SettingsStore.softwareForcePull = false;
          SettingsStore.save();
        }
        else
        {
          IntMap fields = new IntMap();
          fields.putShort(15, this.pendingCount);
          MailService.getInstance().updateContactFields(SettingsStore.activeStore, fields);
          SettingsStore.softwareForcePull = true;
          SettingsStore.save();
        }
        this.host.resetToStart(true);
      }
      else {
        ConfirmDialog.getInstance().dismiss();
      }
      break;
    default:
      break;
    }
  }

  private void handleSelection(Object data)
  {
    if ((data instanceof Integer))
    {
      int choice = ((Integer)data).intValue();
      if (choice == 1)
      {
        SettingsStore.openMode = this.picker.getSelectedIndex();
        SettingsStore.save();
        RegLoginCanvas loginCanvas = RegLoginCanvas.forMobileBind(this.host);
        this.host.show(loginCanvas);
      }
      else {
        this.host.goBack();
      }
    }
  }

  private void handleItem(MenuEntry entry)
  {
    switch (entry.key)
    {
    case 6:
      openEditor();
      break;
    case 3:
      CacheSizeForm cacheForm = new CacheSizeForm(this.host);
      this.host.show(cacheForm);
      break;
    case 18:
      RegLoginCanvas loginCanvas = RegLoginCanvas.forSetPassword(this.host);
      this.host.show(loginCanvas);
      break;
    case 17:
      openDataDialog();
      break;
    case 14:
      KeyConfigScreen keyScreen = new KeyConfigScreen(this.host);
      this.host.show(keyScreen);
      break;
    default:
      break;
    }
  }

  private void openDataDialog()
  {
    QuietTimeScreen quietTimeScreen = new QuietTimeScreen(this.host);
    this.host.show(quietTimeScreen);
  }

  private void openEditor()
  {
    if (MailService.getInstance().isFinished())
    {
      ConfirmDialog.show(SettingsStore.getString(576), 2, 1, -1);
      ConfirmDialog.getInstance().setListener(this);
    }
    else
    {
      ProgressScreen progressScreen = new ProgressScreen(this.host, SettingsStore.getString(150), 3);
      progressScreen.stepFling();
      this.host.show(progressScreen);
    }
  }

  protected void stepFling()
  {
  }

  private void chooseStorage(MenuEntry entry)
  {
    if (this.choices == null)
      this.choices = new Vector();
    else
      this.choices.removeAllElements();
    Vector labels = new Vector();
    labels.addElement(SettingsStore.getString(163));
    this.choices.addElement("rms:///");
    if (FileHandle.getCacheRoot() != null)
    {
      labels.addElement(SettingsStore.getString(164));
      this.choices.addElement("file:///" + FileHandle.getCacheRoot());
    }
    if (FileHandle.hasMemoryCard())
    {
      labels.addElement(SettingsStore.getString(165));
      this.choices.addElement("file:///" + FileHandle.findSdCardRoot());
    }
    int storageType = FileHandle.getStorageType(SettingsStore.userPath);
    int selected = storageType == 0 ? 0 : storageType == 1 ? 1 : labels.size() - 1;
    String[] labelArray = new String[labels.size()];
    labels.copyInto(labelArray);
    showChoice(SettingsStore.getString(292), labelArray, selected, SettingsStore.getString(22), SettingsStore.getString(8), (short)1);
    if ((this.picker.getResult() == 1) && (this.picker.getSelectedIndex() != selected))
    {
      String root = (String)this.choices.elementAt(this.picker.getSelectedIndex());
      StoragePaths.getInstance().getDbPath(root);
      ConfirmDialog.show(SettingsStore.getString(166), 5, 1, -1);
      ConfirmDialog.getInstance().setListener(this);
    }
  }

  public void snapToBounds()
  {
    showChoice(SettingsStore.getString(146), SettingsStore.getStrings(optionIds), findOptionIndex(), SettingsStore.getString(22), SettingsStore.getString(8), (short)2);
    if ((this.picker.getResult() == 1) && (this.picker.getSelectedIndex() != findOptionIndex()))
    {
      SettingsStore.remind = optionValues[this.picker.getSelectedIndex()];
      SettingsStore.save();
      Result result = Result.ofObject(1234, new Integer(SettingsStore.remind), this.host.getHeader());
      EventQueue.getInstance().enqueue(result);
    }
  }

  private void showChoice(String title, String[] options, int selected, String okLabel, String cancelLabel, short mode)
  {
    this.picker = BaseGameCanvas.getInstance().createChoiceForm();
    this.picker.show(SettingsStore.getString(491), title, options, selected, okLabel, cancelLabel, mode, this);
    BaseGameCanvas.getInstance().onVisibilityChanged(true);
    Display.getDisplay(this.picker.midlet).setCurrent(this.picker);
    // block until the choice form reports a result
    while (this.picker.getResult() == -1)
      try
      {
        Thread.sleep(100L);
      }
      catch (InterruptedException e)
      {
      }
    BaseGameCanvas.getInstance().onVisibilityChanged(false);
  }

  public void handleNotify(int code, Object data)
  {
  }

  public void handleError(int code, String message)
  {
  }

  public void onShow()
  {
    BaseGameCanvas.getInstance().onVisibilityChanged(false);
  }

  public void onPause()
  {
  }

  public void onResume()
  {
  }

  public String getTitle()
  {
    return SettingsStore.getString(478);
  }

  public MenuCommand getMenu()
  {
    if (this.okCommand == null)
      this.okCommand = MainMenuHandler.getInstance().createItem(2009, 0, this);
    return this.okCommand;
  }

  public MenuCommand getBackCommand()
  {
    if (this.backCommand == null)
      this.backCommand = MainMenuHandler.getInstance().createItem(2005, 0, null);
    return this.backCommand;
  }

  static
  {
    if (PlatformFlags.isEmulator())
    {
      optionIds = new int[] { 637, 638, 639, 640, 641 };
      optionValues = new int[] { 4, 1, 2, 3, 0 };
    }
    else
    {
      optionIds = new int[] { 638, 639, 640, 641 };
      optionValues = new int[] { 1, 2, 3, 0 };
    }
  }
}

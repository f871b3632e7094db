/*
 * Shows a searchable list of entries (Attribute objects) loaded from MessageManager, with an
 * optional multi-select mode, and turns menu, key and dialog events into actions. onEvent is the
 * single dispatcher: menu commands, list picks, search-box events and ConfirmDialog results all
 * arrive there, and a dialog's answer returns later as its own event carrying a result code.
 * selectedItems remembers multi-select ticks across list reloads, and selectionBuffer gathers
 * addresses over several dialog rounds in processSelection. The constructor must build the layout
 * before anything else, because later code reads the searchBox and listPanel fields directly. mode
 * 2001 or 2002 decides the menus, whether MessageManager notifications are received, and what
 * picking a row does.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.netease.rpmms.SettingsStore;

public class ContactListScreen
    extends ImageWidget
    implements ItemRenderer, EventSink, Screen, Callback {
  /**
   * String ids for the action list that showActionMenu opens when AddressUtil.getCharset() is
   * non-null.
   */
  public static final int[] folderMenuIds = {
      422, 423};
  /**
   * Indexed by sortIndex in doImport, so sortIndex must stay 0 or 1.
   */
  public static final int[] sortModes = {
      1, 2};
  /**
   * String ids for the action list used when AddressUtil.getCharset() returns null.
   */
  public static final int[] actionMenuIds = {
      424};

  TextInputField searchBox;
  ImageWidget bottomBar;
  ImageWidget emptyPanel;
  ItemList listView;
  ScrollPanel listPanel;
  /**
   * Items ticked in multi-select (selection mode 1), kept apart from the list so that refreshList
   * and filterList can tick them again after setItems replaces the rows; emptied whenever
   * multi-select is entered or left.
   */
  Vector selectedItems;

  MenuCommand leftMenu;
  MenuCommand rightMenu;

  NavigationController navigator;
  Callback listener;
  /**
   * 2001 gives the full menu, registers for MessageManager notifications and opens an editor on a
   * pick; 2002 goes back and reports the picked item to listener as event 4102.
   */
  int mode;

  /**
   * Holds the addresses built by appendItemNames, each ended with ';'; cleared when
   * processSelection starts at offset 0 and again once its text has been handed to the compose
   * screen.
   */
  StringBuffer selectionBuffer;
  /**
   * Set from the Integer data of event 9105 and read later by doImport.
   */
  int sortIndex;
  /**
   * The last key passed to filterList; applySearch compares against it to skip repeat reloads, and
   * while it is non-empty the list stays shown even with no matches.
   */
  String filterText = "";

  /**
   * Created on first use and then reused; each later showing clears its previous selection.
   */
  FileBrowser fileChooser;

  /**
   * buildLayout has to run here: it creates the search box and list panel through their getters,
   * and handleKey, refreshList and filterList read those fields without null checks.
   */
  public ContactListScreen(NavigationController navigator, int mode) {
    this.navigator = navigator;
    this.mode = mode;

    selectedItems = new Vector();
    selectionBuffer = new StringBuffer();

    buildLayout();
  }

  /**
   * The list panel fills the centre and the search bar sits at the south, inside a padded tinted
   * panel that stretches it to full width.
   */
  private void buildLayout() {
    setLayoutManager(new BorderLayout());

    addChildWithConstraints(getListPanel(), "Center");

    ImageWidget pnl = new ImageWidget();
    pnl.setLayoutManager(new FillBoxLayout(0));
    pnl.setPadding(5, 5, 5, 5);
    pnl.setBackground(0xe2e9ef);
    pnl.addChildWithConstraints(getBottomBar(), "Fill");
    addChildWithConstraints(pnl, "South");
  }

  public ScrollPanel getListPanel() {
    if (listPanel == null) {
      listPanel = new ScrollPanel();
      listPanel.setBackground(0xffffff);
      listPanel.setContent(getListView());
    }

    return listPanel;
  }

  /**
   * Row height is the largest of the row icon height, 1.5 times the font height and 1.5 times the
   * flagged icon height. For example, with a 16 px row icon, a 14 px font and a 16 px flagged
   * icon, 16 is raised to 21, then to 24.
   */
  private ItemList getListView() {
    if (listView == null) {
      listView = new ItemList();
      listView.setItemPainter(this);
      listView.setDividers(false);

      listView.setHighlightColors(0x316ac4, 0xffffff);
      listView.setTextColor(0);

      listView.setListener(this);

      int h = ResourceManager.getInstance().getImage(ResourceManager.ROW_ICON).getHeight();
      int lh = h;
      if (h < getFontHeight() * 3 / 2) {
        lh = getFontHeight() * 3 / 2;
      }

      int h1 = ResourceManager.getInstance().getImage(ResourceManager.FLAGGED_CONTACT_ICON).getHeight();
      if (h1 * 3 / 2 > lh) {
        lh = h1 * 3 / 2;
      }
      listView.setRowHeight(lh);
    }

    return listView;
  }

  /**
   * The panel is built once, so message only counts on the first call; every later call returns
   * the same object, which lets callers compare the list panel's content against it with equals.
   */
  private ImageWidget getEmptyPanel(String message) {
    if (emptyPanel == null) {
      emptyPanel = new ImageWidget();
      emptyPanel.setLayoutManager(new BorderLayout());

      Label label = new Label(message);
      label.setFitToWidth(BaseGameCanvas.screenWidth - 10);
      label.setTextAlign(1);
      emptyPanel.addChildWithConstraints(label, "Center");
    }
    return emptyPanel;
  }

  /**
   * Rows are loaded from the search text: a non-empty key fills ents through addToGroup, an empty
   * one through updateMessages(1, ...). The empty panel replaces the list only when nothing loaded
   * and filterText is empty. Items remembered in selectedItems are ticked again where they still
   * appear.
   */
  private void refreshList() {
    Vector ents = new Vector();

    String key = searchBox.getText();

    if (key != null && key.length() > 0) {
      MessageManager.getInstance().addToGroup(key, ents);
    }
    else {
      MessageManager.getInstance().updateMessages(1, ents);
    }

    listView.setItems(ents);

    if (ents.size() > 0 || (filterText != null && filterText.length() > 0)) {
      if (!listPanel.getContent().equals(getListView())) {
        listPanel.setContent(getListView());
      }
    }
    else {
      listPanel.setContent(getEmptyPanel(SettingsStore.getString(435)));
    }

    for (int i = 0; i < selectedItems.size(); i++) {
      int idx = getListView().indexOfItem(selectedItems.elementAt(i));
      if (idx >= 0) {
        getListView().setSelected(idx, true);
      }
    }
  }

  /**
   * A non-resizable search-icon label, offset to twice the icon width, goes at the west, and the
   * search box takes the rest.
   */
  private ImageWidget getBottomBar() {
    if (bottomBar == null) {
      bottomBar = new ImageWidget();
      bottomBar.setPadding(1, 1, 0, 0);
      bottomBar.setLocked(true);
      bottomBar
          .setLayoutManager(new BorderLayout());

      bottomBar.setOutlineColor(0xa0b7c9);

      Image icon = ResourceManager.getInstance()
          .getImage(ResourceManager.SEARCH_ICON);

      Label label = new Label();
      label.setIcon(icon);
      label.setOffset(icon.getWidth() * 2, icon.getHeight());
      label.setResizable(false);
      bottomBar.addChildWithConstraints(label, "West");

      bottomBar.addChildWithConstraints(getSearchBox(),
                                        "Center");
    }
    return bottomBar;
  }

  private TextInputField getSearchBox() {
    if (searchBox == null) {
      searchBox = new TextInputField(1048576);
      searchBox.setTitle(SettingsStore.getString(523));
      searchBox.setLocked(false);

      searchBox.setHint(SettingsStore.getString(523));
      // The field's offset is derived from getWidth2() and a height six pixels taller than the
      // font.
      searchBox.setOffset(getWidth2(), getFontHeight() + 6);
      searchBox.setListener(this);
    }
    return searchBox;
  }

  /**
   * Called from event 9005 for every menu except 2018. The item commands are toggled only when the
   * menu has more than three children, which is the full mode-2001 menu: with rows present they
   * are enabled, and submenu entry 2664 follows whether the selected item has any names. With no
   * rows they are all disabled. Item 2661 is touched only while MailService is not busy, and 2657
   * is disabled exactly when its state is 1005.
   */
  private void updateMenuState() {
    TreeItem menu = ( (TreeItem) getMenu());
    if (menu.getChildCount() > 3) {
      if (getListView().getItemCount() > 0) {
        menu.findChildById(2652).setEnabled(true);
        menu.findChildById(2653).setEnabled(true);
        menu.findChildById(2018).setEnabled(true);

        Attribute attr = (Attribute) getListView().getSelectedItem();
        TreeItem copyMenu = (TreeItem) menu.findChildById(2663);
        copyMenu.setEnabled(true);

        if (attr.getNameCount() != 0) {
          copyMenu.findChildById(2664).setEnabled(true);
        }
        else {
          copyMenu.findChildById(2664).setEnabled(false);
        }
      }
      else { // empty
        menu.findChildById(2663).setEnabled(false);
        menu.findChildById(2652).setEnabled(false);
        menu.findChildById(2653).setEnabled(false);
        menu.findChildById(2018).setEnabled(false);
      }
    }

    if (! (MailService.getInstance().getBusy())) {
      if (MailService.getInstance().isFinished()) {
        menu.findChildById(2661).setEnabled(false);
      }
      else {
        menu.findChildById(2661).setEnabled(true);
      }
    }

    if (MailService.getInstance().getState() == 1005) {
      menu.findChildById(2657).setEnabled(false);
    }
    else {
      menu.findChildById(2657).setEnabled(true);
    }
  }

  /**
   * While the list is in multi-select, the first entry of the sort submenu becomes action 2016,
   * which leaves that mode; otherwise it becomes 2014, which enters it. Each label is prefixed
   * with "1.".
   */
  protected void setSortLabel(ItemList list, TreeItem menu) {
    if (list.getSelectionMode() == 1) {
      menu.getChild(0)
          .setAction(2016,
                     "1." + SettingsStore.getString(19));
    }
    else {
      menu.getChild(0)
          .setAction(2014,
                     "1." + SettingsStore.getString(17));
    }
  }

  /**
   * Keys 10 and 11 pull focus from the search box back to the list before normal handling. Any key
   * outside 14..20 pressed while the search box is unfocused focuses it and starts editing, so
   * typing begins a search. The method always returns true, consuming every key.
   */
  protected boolean handleKey(int keyCode) {
    switch (keyCode) {
      case 10:
      case 11:
        if (getSearchBox().isFocused()) {
          getListView().requestFocus();
        }
        super.handleKey(keyCode);
        break;
      default:
        if (!searchBox.isFocused() &&
            (keyCode < 14 || keyCode > 20)) {
          searchBox.requestFocus();
          searchBox.startEditing();
        }
        super.handleKey(keyCode);
        break;

    }
    return true;
  }

  public void onEvent(int eventId, Object data) {
    Attribute n = null;
    switch (eventId) {
      // The screen is left first, then the selected row is reported to listener as event 4102.
      case 2001:
        navigator.goBack();
        if (listener != null) {
          listener.onEvent(4102,
                           getListView().getSelectedItem());
        }
        break;
      case 2005:
        navigator.goBack();
        break;
      case 2014:
        getListView().setSelectionMode(1);
        selectedItems.removeAllElements();
        break;
      // Selects every row and copies each one into selectedItems, so the stored selection matches
      // the list.
      case 2015: {
        getListView().setSelectionMode(1);
        getListView().setAllSelected(true);
        selectedItems.removeAllElements();
        int count = getListView().getItemCount();
        for (int i = 0; i < count; i++) {
          selectedItems.addElement(getListView().getItem(i));
        }
        break;
      }
      case 2016:
        getListView().setSelectionMode(0);
        getListView().setAllSelected(false);
        selectedItems.removeAllElements();
        break;
      case 2017:
        getListView().setAllSelected(false);
        selectedItems.removeAllElements();
        break;
      // Address collection starts at offset 0, which also clears any leftover text in
      // selectionBuffer.
      case 2105:
      case 28001:
        if ( (Attribute) getListView().getSelectedItem() != null) {
          processSelection(0);
        }
        break;
      case 2651:
        openNewItem();
        exitMultiSelect();
        break;
      case 2652:
        openItemDetail();
        exitMultiSelect();
        break;
      case 2653:
      case 28005:
        if (getListView().getSelectedItem() != null) {
          // The 1002 passed here is the result code that the 9101 branch tests for before calling
          // exportItems.
          ConfirmDialog.show(
              SettingsStore.getString(446),
              2,
              3,
              1002);
          ConfirmDialog.getInstance().setListener(this);
        }
        break;
      case 2658:
        // When the store reports ready, a notice with %x replaced by MessageManager.maxMessages is
        // shown instead of the file chooser.
        if (MessageManager.getInstance().isStoreReady()) {
          ConfirmDialog.show(TextUtils.replaceAll(SettingsStore.getString(556),
                                             "%x",
                                             "" + MessageManager.maxMessages),
                            0, 1,
                            -1);
          ConfirmDialog.getInstance().setListener(this);
        }
        else {
          exitMultiSelect();
          showFileChooser();
        }
        break;
      case 2659:
        showActionMenu();
        break;
      case 2660:
        // A null microedition.pim.version property means the device has no JSR 75 PIM API, so only
        // a fixed notice is shown.
        if (System.getProperty("microedition.pim.version") == null) {
          ConfirmDialog.show("您的手机不支持此功能", 2,
                            1,
                            -1);
          ConfirmDialog.getInstance().setListener(this);
        }
        else if (MessageManager.getInstance().isStoreReady()) {
          ConfirmDialog.show(TextUtils.replaceAll(SettingsStore.getString(556),
                                             "%x",
                                             "" + MessageManager.maxMessages),
                            0, 1,
                            -1);
          ConfirmDialog.getInstance().setListener(this);
        }
        else {
          exitMultiSelect();
          sendAsMessage();
        }
        break;
      case 2661:
      case 30003: {
        // The bound key 30003 acts only when the menu holds a visible 2661 entry, which getMenu
        // adds only if MailService was not busy when the menu was built.
        MenuCommand item = ( (TreeItem) getMenu()).findChildById(2661);
        if (item != null && item.isVisible()) {
          exitMultiSelect();

          OptionsScreen friends = new OptionsScreen(
              1002, navigator, null, null);
          navigator.show(friends);
        }
        break;
      }
      case 2662:
        if (System.getProperty("microedition.pim.version") == null) {
          ConfirmDialog.show("您的手机不支持此功能", 2,
                            1, -1);
          ConfirmDialog.getInstance().setListener(this);
        }
        else {
          sendSelectedItems();
        }
        break;
      case 2664:
      case 30002:
        n = (Attribute) getListView().getSelectedItem();
        if (n != null) {
          showItem(n);
        }
        break;
      case 4000:
        // The data type is checked, so an event with missing or foreign data does nothing.
        if (data != null && data instanceof Vector) {
          sendContacts( (Vector) data);
        }
        break;
      case 4001:
        if (data != null && data instanceof String) {
          doImport( (String) data);
        }
        break;
      case 5212:
      case 5221:
      case 5224:
      case 5225:
        // filterList("") also sets filterText to empty, so the next applySearch with non-empty
        // text reloads.
        filterList("");
        break;
      case 9003:
        applySearch(searchBox.getText());
        break;
      case 9004:
        applySearch(searchBox.getText());
        getListView().requestFocus();
        break;

      case 9005: {
        // data is the TreeItem being handled; the 2018 submenu has its first entry relabelled, and
        // any other menu has its enablement refreshed.
        TreeItem menu = (TreeItem) data;
        if (menu.itemId == 2018) {
          setSortLabel(getListView(), menu);
        }
        else {

          updateMenuState();
        }

        break;
      }
      case 9020:
        // In mode 2002 a pick returns to the previous screen and reports the row; in mode 2001 it
        // toggles the row's multi-select membership or opens the editor.
        if (mode == 2002) {
          navigator.goBack();
          if (listener != null) {
            listener.onEvent(4102,
                             getListView().getSelectedItem());
          }
        }
        else if (mode == 2001) {
          handleListSelection(getListView());
        }
        break;
      case 9101:
        ConfirmDialog.getInstance().dismiss();
        if (ConfirmDialog.getInstance().getResultCode() == 1001) {
          sendAsMessage();
        }
        else if (ConfirmDialog.getInstance().getResultCode() == 1002) {
          exportItems();
        }
        exitMultiSelect();
        break;
      case 9104:
        ConfirmDialog.getInstance().dismiss();
        // Codes of 10000 or more are the range that processSelection assigns through showMultiList
        // (10000 plus the item index); such a result abandons the collected addresses.
        if (ConfirmDialog.getInstance().getResultCode() >= 10000) {
          selectionBuffer.setLength(0);
          exitMultiSelect();
        }

        break;
      case 9105:
        ConfirmDialog.getInstance().dismiss();
        // Result 1 is the code showItem gives its name list; data is then the chosen name index,
        // opened through AddressUtil. Both branches return, so control never falls into case 9106.
        switch (ConfirmDialog.getInstance().getResultCode()) {
          case 1:

            n = (Attribute) getListView().getSelectedItem();
            if (data != null && data instanceof Integer) {
              int idx = ( (Integer) data).intValue();
              if (idx < n.getNames().length) {
                AddressUtil.openAddress(n.getNames()[idx].toString());
              }
            }
            return;
          default: {
            if (data != null && data instanceof Integer) {
              // Any other result stores the chosen index for doImport's sort order and opens a
              // FileBrowser that the later 4001 import event depends on.
              sortIndex = ( (Integer) data).intValue();
            }
            FileBrowser fd = new FileBrowser(
                navigator, 273);
            fd.setListener(this);
            navigator.show(fd);
            fd.showError(SettingsStore.getString(472));
            return;
          }
        }
      case 9106: { // select next item name
        ConfirmDialog.getInstance().dismiss();
        // The result code encodes which selected item the name dialog was for; for example 10002
        // means item 2. Its chosen name indices in data are appended, then collection resumes at
        // item 3.
        int itemIndex = ConfirmDialog.getInstance().getResultCode() - 10000;
        if (itemIndex >= 0 &&
            itemIndex < getListView().getSelectedIndices().length) {
          n = (Attribute) getListView().getSelectedItems()[itemIndex];
          appendItemNames(n, (Vector) data);
          processSelection(itemIndex + 1);
        }

        break;
      }
      case 28003:
      case 28004:
      case 28006:
      case 28007:
        // Scroll commands pass straight to the scroll panel.
        listPanel.handleCommand(eventId);
        break;
      case 30001:
        searchBox.requestFocus();
        searchBox.startEditing();
        break;
      default:
        break;
    }
  }

  /**
   * Selected items are walked from offset. An item with exactly one name has that name appended
   * without asking; the first item with several names opens a choice dialog tagged 10000 + i and
   * returns, and event 9106 resumes at i + 1. Items with no names are skipped. For example, items
   * with 1, 3 and 1 names: item 0 is appended, a dialog opens for item 1, and after the choice
   * processSelection(2) appends item 2 and opens the compose screen.
   */
  private void processSelection(int offset) {
    if (offset == 0) {
      selectionBuffer.setLength(0);
    }

    Object[] items = getListView().getSelectedItems();

    Vector values = null;

    for (int i = offset; i < items.length; i++) {
      Attribute a = (Attribute) items[i];
      String[] names = a.getAllNames();

      if (names.length == 1) {
        values = new Vector();
        values.addElement(new Integer(0));
        appendItemNames(a, values);
      }
      else if (names.length > 0) {
        ConfirmDialog.getInstance().showMultiList(a.name, names,
                                                 10000 +
                                                 i);
        ConfirmDialog.getInstance().setListener(this);

        return;
      }
    }

    // Multi-select is left only after every item has been handled, because the loop above reads
    // the list's selection.
    exitMultiSelect();

    IntMap form = new IntMap();
    String result = selectionBuffer.toString();

    selectionBuffer.setLength(0);

    // With no names collected, the compose screen opens without a key 9 entry; otherwise the
    // buffer, for example "a;b;", is stored as "a;b".
    if (result != null && result.length() > 0) {
      // drop the trailing separator
      form.putString(
          9,
          result.substring(0, result.length() - 1));
    }

    ComposeScreen sendScreen = new ComposeScreen(
        form, navigator);
    navigator.show(sendScreen);
  }

  /**
   * One name opens it directly; several open a list tagged with result code 1, handled by case
   * 9105; no names does nothing.
   */
  private void showItem(Attribute n) {
    if (n.getNameCount() == 1) {
      AddressUtil.openAddress(n.getNames()[0].toString());
    }
    else if (n.getNameCount() > 1) {
      ConfirmDialog.getInstance().showList(n.name, n.getNames(),
                                          1);
      ConfirmDialog.getInstance().setListener(this);
    }
  }

  /**
   * values holds chosen name indices that resolveNames maps to names; each name is formatted with
   * the item's name and followed by ';' for processSelection to trim.
   */
  private void appendItemNames(Attribute n, Vector values) {
    if (values.size() == 0) {
      return; // nothing is selected
    }

    String[] names = n.resolveNames(values);
    for (int i = 0; i < names.length; i++) {
      selectionBuffer.append(ContactUtil.formatAddress(n.name, names[i]));
      selectionBuffer.append(';');
    }
  }

  /**
   * Does nothing outside multi-select; otherwise it clears the stored selection and redraws so the
   * check boxes disappear.
   */
  private void exitMultiSelect() {
    if (getListView().getSelectionMode() == 1) {
      getListView().setSelectionMode(0);
      selectedItems.removeAllElements();
      invalidate();
    }
  }

  /**
   * Built from the list's currently selected indices rather than the selectedItems field; returns
   * an empty Vector when there is no selection.
   */
  private Vector getSelectedItems() {
    Vector items = new Vector();

    int[] selections = getListView().getSelectedIndices();
    if (selections != null) {
      for (int i = 0; i < selections.length; i++) {
        items.addElement(getListView().getItem(selections[i]));
      }
    }

    return items;
  }

  public void handleError(int source, String msg) {
  }

  /**
   * Codes 5216, 5217 and 5218 carry one Attribute and update the list in place; 7024 reloads every
   * row.
   */
  public void handleNotify(int arg0, Object data) {
    switch (arg0) {
      case 5216:
        if (data != null && data instanceof Attribute) {
          handleItemAdded( (Attribute) data);
        }
        break;
      case 5217:
        if (data != null && data instanceof Attribute) {
          handleItemUpdated( (Attribute) data);
        }
        break;
      case 5218:
        if (data != null && data instanceof Attribute) {
          handleItemRemoved( (Attribute) data);
        }
        break;
      case 7024:
        refreshList();
        invalidate2();
        break;
      default:
        break;
    }
  }

  private void clearSearch() {
    String text = searchBox.getText();
    // Runs only when there is text. applySearch(null) always reloads, and filterList treats null
    // like an empty key, loading the full list.
    if (text != null && text.length() > 0) {
      searchBox.setText("");
      applySearch(null);
    }
  }

  private void handleListSelection(ItemList listView) {
    // In multi-select the current row's new tick state is mirrored into selectedItems; otherwise
    // the row opens in an editor with mode 2.
    if (listView.getSelectionMode() == 1) {
      if (listView.isSelected(listView.getSelectedIndex())) {
        selectedItems.addElement(listView.getSelectedItem());
      }
      else {
        selectedItems.removeElement(listView.getSelectedItem());
      }
    }
    else {
      Attribute attr = (Attribute) listView.getSelectedItem();
      ContactEditScreen newItem = new ContactEditScreen(attr,
          navigator,
          2);
      navigator.show(newItem);
    }
  }

  private void openNewItem() {
    ContactEditScreen newItem = new ContactEditScreen(null,
                                                navigator,
                                                0);
    navigator.show(newItem);
  }

  /**
   * Only type 1 entries count. updateMessage gives the entry's position, and a negative result
   * leaves the list alone. With no search text the row is placed at that position, appended when
   * the position is at or past the end (for example position 5 in a 5-row list); with a search
   * active, the search is cleared so the full list is reloaded.
   */
  private void handleItemAdded(Attribute attr) {
    if (attr.type == 1) {
      int idx = MessageManager.getInstance().updateMessage(1,
          attr);
      if (idx >= 0) {
        String text = searchBox.getText();
        if (text == null || text.length() == 0) {
          if (idx >= getListView().getItemCount()) {
            getListView().addItem(attr);
          }
          else {
            getListView().insertItem(attr, idx);
          }

          invalidate2();
        }
        else { // clear search filter
          clearSearch();
        }
      }

      // A first entry added to an empty store must swap the empty panel back for the list.
      if (listPanel.getContent().equals(getEmptyPanel(SettingsStore.getString(435)))) {
        listPanel.setContent(getListView());
      }
    }
  }

  private void handleItemRemoved(Attribute attr) {
    if (attr.type == 1) {
      int i = getListView().indexOfItem(attr);
      if (i >= 0) {
        getListView().removeItemAt(i);
        invalidate2();
      }

      // The empty panel appears only when both the list and the store have no type 1 entries, so a
      // search that merely matches nothing keeps the list.
      if (getListView().getItemCount() == 0 &&
          MessageManager.getInstance().countByType(1) == 0) {
        listPanel.setContent(getEmptyPanel(SettingsStore.getString(435)));
      }
    }
  }

  private void handleItemUpdated(Attribute attr) {
    if (attr.type == 1) {
      int idx = MessageManager.getInstance().updateMessage(1,
          attr);

      // The row is moved only when its position in the store differs from its current row; it is
      // removed before being reinserted at the new index.
      if (idx != getListView().indexOfItem(attr) && idx >= 0) {
        String text = searchBox.getText();
        if (text == null || text.length() == 0) {
          getListView().removeItem(attr);

          getListView().insertItem(attr, idx);

          invalidate2();
        }
        else { // clear search filter
          clearSearch();
        }
      }
    }
  }

  private void openItemDetail() {
    Object selected = getListView().getSelectedItem();
    if (selected != null) {
      Attribute attr = (Attribute) selected;
      ContactEditScreen newItem = new ContactEditScreen(attr,
          navigator,
          1);
      navigator.show(newItem);
    }
  }

  private void exportItems() {

    // In multi-select every selected item is passed to saveMessages; otherwise the single selected
    // row's position goes to updateStatus with 1.
    if (getListView().getSelectionMode() == 1) {
      Object[] selected = getListView().getSelectedItems();
      if (selected != null) {
        Attribute[] attrs = new Attribute[selected.length];
        for (int i = 0; i < selected.length; i++) {
          attrs[i] = (Attribute) selected[i];
        }

        MessageManager.getInstance().saveMessages(attrs);
      }
    }
    else {
      Object selected = getListView().getSelectedItem();
      if (selected != null) {
        Attribute attr = (Attribute) selected;
        MessageManager.getInstance().updateStatus(1, attr.getPosition());
      }
    }

    invalidate2();
  }

  /**
   * A non-null key equal to the current filter returns early; a null key always reloads.
   */
  private void applySearch(String key) {
    if (filterText == null) {
      filterText = "";
    }

    if (key != null && filterText != null && filterText.equals(key)) {
      return;
    }

    filterList(key);
  }

  /**
   * Like refreshList, but it also selects the first row, scrolls to the top and re-ticks stored
   * items by their index in ents, which matches the list rows because setItems was given ents.
   */
  private void filterList(String key) {
    filterText = key;

    Vector ents = new Vector();

    if (key != null && key.length() != 0) {
      MessageManager.getInstance().addToGroup(key, ents);
    }
    else {
      MessageManager.getInstance().updateMessages(1, ents);
    }

    getListView().setItems(ents);

    if (ents.size() > 0 || (filterText != null && filterText.length() > 0)) {
      if (!listPanel.getContent().equals(getListView())) {
        listPanel.setContent(getListView());
      }
    }
    else {
      listPanel.setContent(getEmptyPanel(SettingsStore.getString(435)));
    }

    if (ents.size() > 0) {
      getListView().setSelectedIndex(0);
      getListPanel().setScrollOffset(0, 0);
    }

    if (getListView().getSelectionMode() == 1) {
      int size = selectedItems.size();
      ItemList list = getListView();
      for (int i = 0; i < size; i++) {
        int idx = ents.indexOf( (Attribute) selectedItems.elementAt(i));
        if (idx >= 0) {
          list.setSelected(idx, true);
        }
      }
    }

    // The scroll is reset even when no rows matched.
    getListPanel().setScrollOffset(0, 0);

    invalidate2();
  }

  /**
   * The row background and text colour follow the selected state. The content is inset 10 px, and
   * space of twice the check icon width is always reserved, so names line up whether or not
   * multi-select is on. Icons and text are centred vertically: `height - h >> 1` shifts after
   * subtracting, so a 24 px row with a 16 px icon draws at y + 4.
   */
  public void drawItem(Graphics g, ItemList list, int index, Object item,
                       int x, int y, int width, int height,
                       boolean selected) {
    if (selected) {
      AddressUtil.
          drawImage(g,
                        ResourceManager.getInstance().getImage(
              ResourceManager.HIGHLIGHT_BACKGROUND), x, y, width, height, 0x315883);
      g.setColor(list.getSelectedTextColor());
    }
    else {
      g.setColor(list.getTextColor());
    }

    int offset = 10;
    x += 10;
    width -= offset;

    // multi-select check box
    Image icon = ResourceManager.getInstance()
        .getImage(ResourceManager.CHECKED_ICON);

    if (list.getSelectionMode() == 1) {
      if (!list.isSelected(index)) {
        icon = ResourceManager.getInstance()
            .getImage(ResourceManager.UNCHECKED_ICON);
      }

      g.drawImage(icon, x + icon.getWidth() / 2,
                  y + (height - icon.getHeight() >> 1),
                  Graphics.LEFT | Graphics.TOP);
    }

    x += icon.getWidth() * 2;

    Attribute att = (Attribute) item;
    if (att.hasFlag()) {
      icon = ResourceManager.getInstance()
          .getImage(ResourceManager.FLAGGED_CONTACT_ICON);

      g.drawImage(icon, x,
                  y + (height - icon.getHeight() >> 1),
                  Graphics.LEFT | Graphics.TOP);

      x += icon.getWidth() + 5;
    }
    else {
      icon = ResourceManager.getInstance()
          .getImage(ResourceManager.CONTACT_ICON);

      g.drawImage(icon, x,
                  y + (height - icon.getHeight() >> 1),
                  Graphics.LEFT | Graphics.TOP);

      x += icon.getWidth() + 5;
    }

    g.drawString(att.getName(), x,
                 y + (height - getFontHeight() >> 1),
                 Graphics.LEFT | Graphics.TOP);
  }

  /**
   * This listener is sent event 4102 with the picked item.
   */
  public void setListener(Callback listener) {
    this.listener = listener;
  }

  /**
   * Ticked items take priority, then the current row; with neither, a notice is shown and no task
   * is created. Multi-select is left before the task opens.
   */
  private void sendSelectedItems() {
    Attribute[] items = null;

    if (selectedItems != null && selectedItems.size() > 0) {
      items = new Attribute[selectedItems.size()];
      selectedItems.copyInto(items);
    }
    else if (getListView().getSelectedIndex() >= 0) {
      items = new Attribute[] {
          (Attribute) getListView().getSelectedItem()};
    }

    exitMultiSelect();

    if (items != null) {
      TaskScreen task = TaskScreen.createDisconnect();

      MessageManager.getInstance().createSendTask(items, task);

      task.open();
    }
    else {
      ConfirmDialog.show(SettingsStore.getString(499),
                        2,
                        1, -1);
      ConfirmDialog.getInstance().setListener(this);
    }
  }

  /**
   * Counts ticked rows in multi-select, or 1 when a row is current; with none, a notice is shown
   * instead of the action list.
   */
  private void showActionMenu() {
    ItemList list = getListView();
    int count = 0;
    if (list.getSelectionMode() == 1) {
      int[] selections = list.getSelectedIndices();
      if (selections != null) {
        count = selections.length;
      }
    }
    else {
      if (list.getSelectedIndex() >= 0) {
        count = 1;
      }
    }

    if (count <= 0) {
      ConfirmDialog.show(SettingsStore.getString(498),
                        2,
                        1,
                        -1);
      ConfirmDialog.getInstance().setListener(this);
    }
    else {
      if (AddressUtil.getCharset() != null) {
        ConfirmDialog.getInstance().showList(null,
                                            SettingsStore.getStrings(
            folderMenuIds),
                                            -1);
      }
      else {
        ConfirmDialog.getInstance().showList(null,
                                            SettingsStore.getStrings(
            actionMenuIds), -1);
      }
      ConfirmDialog.getInstance().setListener(this);
    }
  }

  /**
   * path comes from event 4001, and the sort order comes from sortModes[sortIndex]. Multi-select
   * is left even when path is null.
   */
  private void doImport(String path) {
    if (path != null) {
      int order = sortModes[sortIndex];

      Vector list = getSelectedItems();

      TaskScreen t = TaskScreen.createDisconnect();

      t.setTask(MessageManager.getInstance().createTaskFromList(list,
          path, order, t));

      t.open();
    }

    exitMultiSelect();
  }

  /**
   * The poll task runs inside a connect task screen, with this screen receiving its callbacks.
   */
  private void sendAsMessage() {
    TaskScreen task = TaskScreen.createConnect();
    Task poll = MessageManager.getInstance().createPollTask(task);
    task.setListener(this);
    task.setTask(poll);
    task.open();
  }

  /**
   * On first use the chooser is limited to csv and vcf files.
   */
  private void showFileChooser() {
    if (fileChooser == null) {
      fileChooser = new FileBrowser(navigator,
                                    1);
      fileChooser.setExtensions(new String[] {
                                "csv", "vcf"});
      fileChooser.setListener(this);
    }
    else {
      fileChooser.setSelected( (String[]) null);
    }

    navigator.show(fileChooser);
    fileChooser.showError(SettingsStore.getString(473));
  }

  private void sendContacts(Vector items) {
    TaskScreen task = TaskScreen.createConnect();
    task.setListener(this);
    task.setTask(MessageManager.getInstance().createListTask(items, task));
    task.open();
  }

  /**
   * Key 28002 is bound to the navigator, and 28001 and 30001 to 30003 to this screen's onEvent.
   * The list is reloaded only outside multi-select, so ticks survive a return from a sub-screen.
   * Only mode 2001 registers for MessageManager notifications.
   */
  public void onShow() {
    BaseGameCanvas.getInstance().onVisibilityChanged(false);

    NavigationController.bindMenuKey(28002, navigator);
    NavigationController.setInputLocked(true);
    NavigationController.bindMenuKey(28001, this);
    NavigationController.bindMenuKey(30001, this);
    NavigationController.bindMenuKey(30002, this);
    NavigationController.bindMenuKey(30003, this);

    if (getListView().getSelectionMode() != 1) {
      refreshList();
      getListView().requestFocus();
    }

    if (mode == 2001) {
      MessageManager.getInstance().addListener(this);
    }
  }

  public void onPause() { MessageManager.getInstance().removeListener(this); }

  public void onResume() { MessageManager.getInstance().removeListener(this); }

  public String getTitle() {
    return SettingsStore.getString(476);
  }

  /**
   * Built once and cached, so the choice to include 2661 depends on MailService's busy state at
   * first call. Mode 2001 gets menu 2020 with items from MainMenuHandler; the other mode gets a
   * single 2001 entry.
   */
  public MenuCommand getMenu() {
    if (leftMenu == null) {
      if (mode == 2001) {
        TreeItem menu = new TreeItem(2020,
                                 SettingsStore.getString(23));
        menu.setListener(this);

        int[] itemIds = null;
        if (MailService.getInstance().getBusy()) {
          itemIds = new int[] {
              2651,
              2652,
              2653,
              2663,
              2018,
              2657};

        }
        else {

          itemIds = new int[] {
              2651,
              2652,
              2653,
              2663,
              2018,
              2657,
              2661};

        }
        MainMenuHandler.getInstance().buildItems(itemIds, menu, this);

        leftMenu = menu;
      }
      else {
        TreeItem menu = new TreeItem(2001,
                                 SettingsStore.getString(21));
        menu.setListener(this);

        leftMenu = menu;
      }
    }

    return leftMenu;
  }

  /**
   * Mode 2001 uses command 2005, which onEvent turns into goBack; other modes use 2006.
   */
  public MenuCommand getBackCommand() {
    if (rightMenu == null) {
      if (mode == 2001) {
        rightMenu = MainMenuHandler.getInstance()
            .createItem(2005, 0,
                        null);
      }
      else {
        rightMenu = MainMenuHandler.getInstance()
            .createItem(2006, 0,
                        null);
      }
    }

    return rightMenu;
  }
}

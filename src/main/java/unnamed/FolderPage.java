/*
 * Shows one box of messages, picked by boxInfo.type and optionally narrowed to one folder, as a
 * scrolling list, and turns menu, key and list events into MailService calls and screen changes.
 * onShow binds keys, resets unreadOnly, fills the list through reloadAndRefresh and registers this
 * page as a MailService listener; onResume and onPause remove it again. onEvent either acts at
 * once or gathers the chosen items through dispatchSelected, and dispatchAction then routes them
 * by action code to the MailService call for this box type. Service notifications reach
 * handleNotify, which reloads the list. The list, menu, back command and empty-state panel are
 * each built on first use and cached in fields.
 */
package unnamed;

import java.util.Vector;

import com.netease.rpmms.ErrorMessages;
import com.netease.rpmms.SettingsStore;

/**
 * 信息列表的显示界面
 */
public class FolderPage extends ScrollPanel implements EventSink, Screen, Callback {

	/**
	 * The box type steers almost every branch here: which menu actions exist, which query fills
	 * the list, how a row opens and which service call a delete or move becomes.
	 */
	MessageType boxInfo;
	ImageWidget titlePanel;

	/**
	 * 上级的navigation
	 */
	NavigationController navigator;
	
	/**
	 * 条目列表
	 */
	ItemList listView;
	/**
	 * 返回指令
	 */
	MenuCommand backCommand;
	/**
	 * main menu
	 */
	MenuCommand menu;
	
	/**
	 * -1 when the page was built without a mail item; getTitle checks for -1 to pick a different
	 * label.
	 */
	long folderId;
	/**
	 * For types 1, 4 and 9, true makes reloadAndRefresh use getEmailsByFolder and false makes it
	 * use getEmails. onShow resets it to true each time.
	 */
	boolean unreadOnly = true;

	public FolderPage(MessageType boxInfo, MailItem mailItem, NavigationController navigator) {
		this.boxInfo = boxInfo;
		// A null mailItem gives -1, which ComposeScreen and every MailService call here then
		// receive as the folder id.
		folderId =(mailItem == null) ?-1L:mailItem.getKey();
		this.navigator = navigator;
		init();
	}
	
	private void init() {
		// getList builds the list on first call, so the list is the content before any data loads;
		// reloadAndRefresh may later swap in the title panel.
		setContent(getList());
		setBackground(0xffffff);
	}

	/**
	 * Cases that return do their work directly. The two paths that break (an unread MmsMessage
	 * under 2409/28005, and 2412) fall through to the confirmation at the bottom with result code
	 * 2001, whose answer comes back later as event 9101.
	 */
	public void onEvent(int eventType, Object source) {
		switch (eventType) {
		case 2005:
			navigator.goBack();
			return;
		case 2014:
			// Selection mode 1 is the mode where updateHintItem offers 2016 to leave and where
			// dispatchSelected ends by returning to mode 0.
			getList().setSelectionMode(1);
			return;
		case 2015:
			getList().setSelectionMode(1);
			getList().setAllSelected(true);
			return;
		case 2016:
			if (getList().getSelectionMode() == 1) {
				getList().setSelectionMode(0);
			}
			return;
		case 2017:
			getList().setAllSelected(false);
			return;
		case 2105:
		case 28001: {
			// The new ComposeScreen gets the current folder id, possibly -1, under key 7.
			IntMap composeProp = new IntMap();
			composeProp.putLong(7, folderId);
			navigator.show(new ComposeScreen(composeProp, navigator));
			return;
		}
		case 2409:
		case 28005: {
			Object selected = getList().getSelectedItem();
			if (selected == null) {
				return;
			}
			// An unread message needs confirmation first; a read message or any other row type
			// goes straight to action 1001.
			if (selected instanceof MmsMessage && !((MmsMessage) selected).isRead()) {
				// ask for confirmation below
				break;
			}
			dispatchSelected(1001, getList());
			return;
		}
		case 2412:
			break;
		case 2501:
			dispatchSelected(1005, getList());
			return;
		case 2502:
			// 确认
			ConfirmDialog.show(SettingsStore.getString(447), 3, 3, 2002);
			ConfirmDialog.getInstance().setListener(this);
			return;
		case 2503:
			// getSelectedItem must be a non-null MmsMessage here, since the cast and removeTask's
			// getSortKey call run without a check.
			removeTask((MmsMessage) getList().getSelectedItem());
			invalidate();
			return;
		case 2504:
		case 29006:
			dispatchSelected(1011, getList());
			invalidate();
			return;
		case 2505:
			collectDeletable(getList());
			return;
		case 2506:
		case 29007:
			dispatchSelected(1010, getList());
			return;
		case 2507:
			addNewTask();
			invalidate();
			return;
		case 2508:
		case 2509:
		case 29008:
			// Types 1, 4, 5, 8 and 9 act only when getSelectedItems returns at least one item.
			// Type 7 goes through dispatchSelected, which can also fall back to the single
			// highlighted row.
			switch (boxInfo.type) {
			case 1:
			case 4:
			case 5:
			case 8:
			case 9:
				if(getList()!=null && getList().getSelectedItems()!=null && getList().getSelectedItems().length>0){
					// at least one item should be selected
					TaskScreen.createRefresh().setListener(this);
					dispatchSelected(1014, getList());
				}
				return;
			case 7:
				dispatchSelected(1013, getList());
				return;
			default:
				return;
			}
		case 2510:
			// loadItems queries getEmails directly and also moves the selection to row 0 and the
			// scroll to the top, which reloadAndRefresh does not do.
			unreadOnly = false;
			loadItems();
			return;
		case 2511:
			unreadOnly = true;
			reloadAndRefresh();
			return;
		case 9005:
			// The event source is cast to TreeItem, so 9005 must carry the menu node whose entries
			// need refreshing.
			onMenuChanged((TreeItem) source);
			return;
		case 9020:
			snapToBounds();
			return;
		// Result 2001 runs the 1001 action on the selection; result 2002 empties the list through
		// removeSelected and leaves selection mode.
		case 9101:
			ConfirmDialog.getInstance().dismiss();
			if(ConfirmDialog.getInstance().getResultCode()==2001){
				dispatchSelected(1001, getList());
				return;
			}
			if(ConfirmDialog.getInstance().getResultCode()==2002){
				removeSelected(getList());
				getList().setSelectionMode(0);
			}
			return;
		case 9104:
			ConfirmDialog.getInstance().dismiss();
			return;
		default:
			return;
		}
		// Reached only through the breaks above.
		ConfirmDialog.show(SettingsStore.getString(446), 2, 3, 2001);
		ConfirmDialog.getInstance().setListener(this);
	}

	private void loadItems() {
		Vector items = MailService.getInstance().getEmails(getFolderId());
		// A null result leaves the current rows in place.
		if(items!=null){
			getList().setItems(items);
			getList().setSelectedIndex(0);
			setScrollOffset(0, 0);
			invalidate2();
		}
	}

	/**
	 * Built once and cached; reloadAndRefresh shows it in place of the list whenever a reload
	 * returns no rows.
	 */
	private ImageWidget createTitlePanel() {
		if (titlePanel == null) {
			titlePanel = new ImageWidget();
			titlePanel.setLayoutManager(new BorderLayout());
			titlePanel.setBackground(0xffffff);
			titlePanel.setPadding(10, 10, 10, 10);
			Label label = new Label(SettingsStore.getString(363));
			label.setBackground(0xffffff);
			titlePanel.addChildWithConstraints(label, "Center");
		}
		return titlePanel;
	}

	/**
	 * For the main menu (2020), every child except compose (2105) is enabled only while the list
	 * has rows. Types 1 and 9 then refresh the unread toggle, and type 2 refreshes its first two
	 * entries. For the hint menu (2018), only its first entry is relabelled.
	 */
	private void onMenuChanged(TreeItem menu) {
		if (menu.itemId == 2020) {
	        boolean hasItems = getList().getItemCount() > 0;
	        int count = menu.getChildCount();
	        for(int i=0; i<count; i++) {
	            if(menu.getChild(i).itemId==2105){
	            	// the compose entry is left as it is
	                continue;
	            }
	            menu.getChild(i).setEnabled(hasItems);
	        }
	        switch (boxInfo.type) {
	        case 1:
	        case 9:
	            stepFling();
	            break;
	        case 2:
	            updateMenuState();
	        	break;
	        }
		} else if(menu.itemId==2018){
			updateHintItem(getList(), menu);
		}
	}
	protected void stepFling() {
        // Index 7 is the eighth action in the type 1 and 9 list built by getMenu, the 2510 toggle.
        // Only those types reach here.
        MenuCommand item = ((TreeItem)getMenu()).getChild(7);
        // The action offered is 2510 while unreadOnly is true and 2511 otherwise. The checks below
        // read itemId after setAction, and each enables the entry only when its own count is above
        // zero.
        if(unreadOnly){
            item.setAction(2510, "8.\u663e\u793a\u672a\u8bfb");
        }else{
            item.setAction(2511, "8.\u663e\u793a\u5168\u90e8");
        }
        if(item.itemId==2510){
            if(MailService.getInstance().countByFolder(boxInfo.type, getFolderId())>0){
                item.setEnabled(true);
            }else{
                item.setEnabled(false);    
            }
        }
        if(item.itemId==2511){
            if(MailService.getInstance().countEmailsByFolder(boxInfo.type,getFolderId())>0){
                item.setEnabled(true);
            }else{
                item.setEnabled(false);
            }
        }

	}

	private void deleteItems(Vector items) {
		if (items != null) {
			MailService.getInstance().purgeEmails(items);
		}
	}

	/**
	 * Opens the highlighted row only outside selection mode. The casts expect MessageEntry rows
	 * for types 1, 4, 5, 8 and 9 and MmsMessage rows for 2, 3, 6 and 10; type 7 tests the row
	 * class first.
	 */
	public void snapToBounds() {
		if (getList().getSelectionMode() == 0) {
			Object selected = getList().getSelectedItem();
			if (selected == null) {
				return;
			}
			switch (boxInfo.type) {
			case 1:
			case 4:
			case 5:
			case 8:
			case 9:
				openGroup((MessageEntry) selected);
				break;
			case 2:
				openItemOrNew((MmsMessage) selected);
			break;
			case 3:
			case 10:
					openItem((MmsMessage) selected);
				break;
			case 6:
				openMessage((MmsMessage) selected);
				break;
			case 7:
				if (selected instanceof MessageEntry) {
					openGroup((MessageEntry) selected);
				} else if (selected instanceof MmsMessage) {
					openMessage((MmsMessage) selected);
				}
				break;
			}
		}
	}

	private void openMessage(MmsMessage mail) {
		MailDetailCanvas detail = new MailDetailCanvas(mail, navigator,boxInfo.type);
		navigator.show(detail);
	}

	/**
	 * Loads every item of the entry's kind. Exactly one item opens directly in the detail view;
	 * zero or several open a MessageListPage.
	 */
	private void openGroup(MessageEntry message) {
		Vector items = MailService.getInstance().getByType(message.kind);
		if (items != null && items.size() == 1) {
			openMessage((MmsMessage) items.elementAt(0));
		} else {
			MessageListPage listPage = new MessageListPage(boxInfo, message, navigator);
			navigator.show(listPage);
		}
	}

	private void openItem(MmsMessage mail) {
		if (mail != null) {
			ComposeScreen compose = new ComposeScreen(mail, navigator);
			navigator.show(compose);
		}
	}

	/**
	 * If a queued task exists under the mail's sort key, a task detail screen opens and is
	 * subscribed to that task; otherwise the mail opens for editing.
	 */
	private void openItemOrNew(MmsMessage mail) {
		Task task = MailService.getInstance().findSyncByAccount(mail.getSortKey());
		if (task != null) {
			TaskScreen ts = TaskScreen.createDetail(mail);
			task.addListener(ts);
			ts.open();
		} else {
			openItem(mail);
		}
	}

	public void removeTask(MmsMessage mail) {
		// Does nothing when no task is queued under the sort key.
		EmailTask export = MailService.getInstance().findSyncByAccount(mail.getSortKey());
		if (export != null) {
			MailService.getInstance().getQueue().remove(export);
		}
	}

	private void addNewTask() {
		MmsMessage mail = (MmsMessage) getList().getSelectedItem();
		// Enqueues only when no task exists yet for this sort key, so repeating 2507 does not
		// queue the same mail twice. The date is stamped before the record is built, so the record
		// carries the current time.
		if (MailService.getInstance().findSyncByAccount(mail.getSortKey()) == null) {
			mail.date = System.currentTimeMillis();
			IntMap properties = MailService.getInstance().buildEmailRecord(mail, true);
			MailService.getInstance().enqueueMessage(properties, this);
		}
	}

	/**
	 * Collects every row regardless of selection, hands them to processItems, then clears the
	 * list; the cast picks the Vector overload of setItems.
	 */
	private void removeSelected(ItemList view) {
		if (view == null) {
			return;
		}
		Vector selected = new Vector();
		for(int i=0;i<view.getItemCount();i++){
			selected.addElement(view.getItem(i));
		}
		
		if (selected.size() > 0) {
			processItems(selected);
		}
		getList().setItems((Vector) null);
	}

	/**
	 * Gathers sent MmsMessages and deleted MessageEntries from all rows and sends them as action
	 * 1012, which marks them with flag false. Nothing is dispatched when none match.
	 */
	private void collectDeletable(ItemList view) {
		if (view == null) {
			return;
		}
		Vector selected = new Vector();
		Object object = null;
		for (int i = 0; i < view.getItemCount(); i++) {
			object = view.getItem(i);
			if ((object instanceof MmsMessage && ((MmsMessage) object).isSent())
					|| (object instanceof MessageEntry && ((MessageEntry) object).isDeleted())) {
				selected.addElement(object);
			}
		}
		if (selected.size() > 0) {
			dispatchAction(1012, selected);
		}
	}

	private void dispatchSelected(int eventId, ItemList view) {
		if (view == null) {
			return;
		}
		view.getSelectedItems();
		Object[] selectedItems = view.getSelectedItems();
		// With no ticked items, the highlighted row is used instead. For example, in mode 0 with
		// row 2 highlighted, the action gets a one-element vector holding row 2.
		if ((selectedItems == null || selectedItems.length == 0) && view.getSelectedIndex() >= 0) {
			selectedItems = new Object[] { view.getSelectedItem() };
		}
		if (selectedItems != null && selectedItems.length > 0) {
			Vector items = new Vector();
			for (int i = 0; i < selectedItems.length; i++) {
				items.addElement(selectedItems[i]);
			}
			dispatchAction(eventId, items);
		}
		// Runs even when nothing was dispatched, so the title refreshes and selection mode 1
		// always ends here.
		navigator.setTitle(getTitle());
		if (view.getSelectionMode() == 1) {
			view.setSelectionMode(0);
		}
	}

	/**
	 * Action codes map to service calls: 1001 process, 1005 purge, 1010 mark with true, 1011 and
	 * 1012 mark with false, 1014 delete or remove by box type, and 1013 restore. Any other code is
	 * ignored.
	 */
	private void dispatchAction(int eventId, Vector items) {
		switch (eventId) {
		case 1001:
			processItems(items);
			break;
		case 1005:
			deleteItems(items);
			break;
		case 1010:
			applyItems(items);
			navigator.setTitle(getTitle());
			break;
		case 1011:
		case 1012:
			applyItemsFlag(items);
			navigator.setTitle(getTitle());
			break;
		case 1014:
			markItems(items);
			break;
		case 1013:
			releaseItems(items);
			break;
		}

	}

	private void releaseItems(Vector items) {
		if (items != null) {
			MailService.getInstance().restoreEmails(items);
		}

	}

	/**
	 * Types 1, 4, 5, 8 and 9 use deleteEmails, types 2, 3 and 10 use removeEmails, and other types
	 * do nothing.
	 */
	private void markItems(Vector items) {
		if (items != null) {
			switch (boxInfo.type) {
			case 1:
			case 4:
			case 5:
			case 8:
			case 9:
				MailService.getInstance().deleteEmails(items);
				break;
			case 2:
			case 3:
			case 10:
				MailService.getInstance().removeEmails(items);
				break;
			}
		}
	}

	private void applyItems(Vector items) {
		if (items != null) {
			MailService.getInstance().markEmails(items, true);
		}
	}

	private void applyItemsFlag(Vector items) {
		if (items != null) {
			MailService.getInstance().markEmails(items, false);
		}
	}

	/**
	 * Types 1, 4, 5, 8 and 9 move to folderId, and type 6 deletes with attachments. Type 2 first
	 * drops each item's queued task and then falls through to the same moveEmailsToFolder call
	 * used by 3, 7 and 10.
	 */
	private void processItems(Vector items) {
		if (items != null) {
			switch (boxInfo.type) {
			case 1:
			case 4:
			case 5:
			case 8:
			case 9:
				MailService.getInstance().moveEmails(items, folderId);
				break;
			case 6:
				MailService.getInstance().deleteEmailsWithAttachments(items, folderId);
				break;
			case 2:
				for (int i = 0; i < items.size(); i++) {
					removeTask((MmsMessage) items.elementAt(i));
				}
			case 3:
			case 7:
			case 10:
				MailService.getInstance().moveEmailsToFolder(items, folderId);
				break;
			}
		}
	}

	protected ItemList getList() {
		if (listView == null) {
			listView = new ItemList();
			listView.setListener(this);
			listView.setBackground(0xffffff);
			listView.setTextColor(0);
			listView.setHighlightColors(0x2f72c4, 0xffffff);
			listView.setItemPainter(new ListRowRenderer());
			// Each row is three font heights tall; a 16-pixel font gives 48-pixel rows.
			int height = getFontHeight() * 3;
			listView.setRowHeight(height);
		}
		return listView;
	}

	public void handleError(int eventId, String errorMineType) {
		// The message is looked up by eventId; the dialog's listener is this page, so its
		// dismissal comes back through onEvent.
		ConfirmDialog.show(ErrorMessages.getErrorMessage(eventId), 0, 1, 0);
		ConfirmDialog.getInstance().setListener(this);
	}

	public void handleNotify(int eventId, Object item) {
		switch (eventId) {
		case 5001:
		case 5002:
		case 5003:
		case 5004:
		case 5005:
		case 5006:
		case 5007:
		case 5008:
		case 5009:
		case 5010:
		case 5011:
		case 5012:
		case 5013:
		case 5014:
		case 5015:
			// Any notification from 5001 to 5015 that carries an item reloads the list and title;
			// 5104 only repaints.
			if (item != null) {
				reloadAndRefresh();
				navigator.setTitle(getTitle());
			}
			break;
		case 5104:
			invalidate();
			break;
		default:
			break;
		}
	}

	
	/**
	 * Used for type 2, whose menu children 0 and 1 are actions 2507 and 2503. Both start disabled.
	 * With a highlighted row outside selection mode, a queued task enables child 1; otherwise
	 * child 0 is enabled only while isFinished returns false.
	 */
	private void updateMenuState() {
		ItemList view = getList();
		Object selected = view.getSelectedItem();
		TreeItem menu = (TreeItem)getMenu();
		Widget sendEntry = menu.getChild(0);
		Widget repeatEntry = menu.getChild(1);
		
		sendEntry.setEnabled(false);
		repeatEntry.setEnabled(false);
		
		if(view.getSelectionMode()==0
				&& selected!=null){
			MmsMessage mail = (MmsMessage)selected;
			if(MailService.getInstance().findSyncByAccount(mail.getSortKey())!=null){
				repeatEntry.setEnabled(true);
			}else{
				if(!MailService.getInstance().isFinished()){
					sendEntry.setEnabled(true);
				}
			}
		}
		
	}
	protected void updateHintItem(ItemList view, TreeItem hintMenu) {
		// The first hint entry offers 2016 while in selection mode 1 and 2014 otherwise.
		if(view.getSelectionMode()==1){
			hintMenu.getChild(0).setAction(2016, "1."+SettingsStore.getString(19));
		}else{
			hintMenu.getChild(0).setAction(2014, "1."+SettingsStore.getString(17));
		}
    }
	/**
	 * The box type picks the query: type 9 is queried as type 1 and type 10 as type 3. Only types
	 * 1, 4, 5, 8 and 9 refresh the title. A non-null result replaces the rows. A non-empty result
	 * puts the list back as content; a null or empty result shows the title panel.
	 */
	private void reloadAndRefresh() {
		Vector data = null;
		MailService dm = MailService.getInstance();
		switch (boxInfo.type) {
		case 1:
		case 4:
		case 9:
			byte type  = boxInfo.type;
			if(type == 9){
				type = 1;
			}
			if(unreadOnly ){
				data = dm.getEmailsByFolder(type, folderId);
			}else{
				data = dm.getEmails(folderId);
			}
			
			navigator.setTitle(getTitle());
			break;
		case 5:
		case 8:
			data = dm.getEmails(folderId);
			navigator.setTitle(getTitle());
			break;
		case 2:
		case 3:
		case 10:
			byte type2 = boxInfo.type;
			if(type2 == 10){
				type2 = 3;
			}
			data = dm.getEmailsByFlag(type2, folderId);
			break;
		case 6:
			data = dm.getEmailsPage(folderId);
			break;
		case 7:
			data = dm.getRecentEmails(folderId);
			break;
		default:
			break;
		}
		if (data != null) {
			getList().setItems(data);
			invalidate2();
		}
		if (data != null && data.size() > 0) {
			if (!getContent().equals(getList())) {
				setContent(getList());
			}
			int y = getScrollY();
			int pos = getContent().getOffset().height;
			int h = getContentBounds().height;
			// A negative y means the view is scrolled down. If the content extent (pos) is at
			// least the view height h and the bottom has scrolled above the view, the offset is
			// clamped to h - pos. For example, pos 500, h 300 and y -350 give sy 150, below 300,
			// so the offset becomes -200. If the content is shorter than the view, the scroll
			// returns to 0.
			if (y < 0) {
				if (pos >= h) {
					int sy = pos + y;
					if (sy < h) {
						setScrollOffset(0, h - pos);
					}
				} else {
					setScrollOffset(0, 0);
				}
			}
		} else {
			setContent(createTitlePanel());
		}
		invalidate();
	}

	public void onShow() {
		BaseGameCanvas.getInstance().onVisibilityChanged(false);
		NavigationController.bindMenuKey(28005, this);
		NavigationController.bindMenuKey(28002, navigator);
		NavigationController.setInputLocked(true);
		// The cases fall through: types 1, 7 and 9 bind 29007, 28001, 29006 and 29008; types 5 and
		// 8 bind the last three; type 4 binds only 29008. Other types get only 28005 and 28002.
		switch (boxInfo.type) {
			case 1:
			case 7:
			case 9:
				NavigationController.bindMenuKey(29007, this); 
			case 5:
			case 8:
				NavigationController.bindMenuKey(28001, this);
				NavigationController.bindMenuKey(29006, this);
			case 4:
				NavigationController.bindMenuKey(29008, this);
				break;
		}
		
		// The unread filter resets on every show, and the service listener is added only after the
		// reload.
		unreadOnly = true;
		reloadAndRefresh();
		MailService.getInstance().addListener(this);
	}

	public void onResume() {
		MailService.getInstance().removeListener(this);
	}

	public void onPause() {
		MailService.getInstance().removeListener(this);
	}

	/**
	 * With folderId -1, types 1, 3 and 5 show the labels of types 9, 10 and 8. Otherwise the box's
	 * own label is shown, or null with no boxInfo.
	 */
	public String getTitle() {
		if (boxInfo != null) {
			if (folderId == -1L) {
				switch (boxInfo.type) {
				case 1:
					return (new MessageType((byte) 9)).label;
				case 3:
					return (new MessageType((byte) 10)).label;
				case 5:
					return (new MessageType((byte) 8)).label;
				}
			}
			return boxInfo.label;
		}
		return null;
	}
	private long getFolderId(){
		return folderId;
	}

	/**
	 * @return the backCommand
	 */
	public MenuCommand getBackCommand() {
		if (backCommand == null) {
			// Created once with action 2005, which onEvent turns into navigator.goBack.
			backCommand = MainMenuHandler.getInstance().createItem(2005, 0, null);
		}
		return backCommand;
	}

	public MenuCommand getMenu() {
		if (menu == null) {
			int[] actions = null;
			// The order of each array fixes the child indexes that stepFling (7) and
			// updateMenuState (0 and 1) read. Types without a case pass null actions to
			// buildItems. The root id 2020 is what onMenuChanged checks for.
			switch (boxInfo.type) {
			case 1:
			case 9:
				actions = new int[] { 2105, 2504, 2506, 2505, 2509, 2409, 2018, 2510 };
				break;
			case 2:
				actions = new int[] { 2507, 2503, 2409 };
				break;
			case 3:
			case 10:
				actions = new int[] { 2409, 2018 };
				break;
			case 4:
				actions = new int[] { 2509, 2409, 2018 };
				break;
			case 5:
			case 8:
				actions = new int[] { 2105, 2504, 2505, 2409, 2018 };
				break;
			case 6:
				actions = new int[] { 2501, 2412, 2018, 2502 };
				break;
			case 7:
				actions = new int[] { 2508, 2409, 2018 };
				break;
			default:
				break;
			}
			TreeItem main = ResourceManager.createMenuItem(2020,
					SettingsStore.getString(23));
			main.setListener(this);
			MainMenuHandler.getInstance().buildItems(actions, main, this);
			menu = main;
		}
		return menu;
	}
}

package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.netease.rpmms.ErrorMessages;
import com.netease.rpmms.SettingsStore;

public class MmsListScreen extends ScrollPanel implements ItemRenderer, 
	EventSink, Screen, Callback{
	
	NavigationController navigator;
	MenuCommand rightMenu, leftMenu;
	/**
	 * Keys are Byte values of MessageType.type. handleNotify looks folders up with the same
	 * boxing, so a different key type would never match.
	 */
	Hashtable folderById;
	/**
	 * Keys are Long values of MailItem.getKey(). The entries are the same objects held by the
	 * messageGroup nodes, and refreshMessageGroup updates them in place.
	 */
	Hashtable messageById;
	/** 保存组件或分组里所真实的对象数据 */
	Hashtable itemData;
	
	TreeNode rootGroup, folderGroup, messageGroup;
	
	MailListView listView;

	StringBuffer labelBuffer = new StringBuffer();
	
	public MmsListScreen(NavigationController navigator){
		this.navigator = navigator;
		stepFling();
	}
	
	/**
	 * Order matters here: snapToBounds creates the three hashtables that buildRootGroup then
	 * fills, so the content view must be set up first.
	 */
	private void stepFling(){
		setContent(snapToBounds());
		setBackground(0xffffff);
		
		// build tree model
		buildRootGroup();
	}
	
	private MailListView snapToBounds(){
		if(listView == null){
	    	listView = new MailListView();
	        listView.setColors(0xffffff, 0x2f72c4);
	        listView.setTextColor(0);
	        listView.setBackground(0xffffff);
	        listView.setEventListener(this);
	        listView.setRootVisible(false);
	        
	        folderById = new Hashtable();
	        messageById = new Hashtable();
	        itemData = new Hashtable();
		}
		
		return listView;
	}
	
	/**
	 * Builds the tree only once. The item height is the larger of the icon height and two font
	 * lines. With a 14 px font and a 32 px icon the height is 32; with a 20 px icon it is 28.
	 */
	private void buildRootGroup(){
		if(rootGroup == null){
			rootGroup = new TreeNode();
			rootGroup.addChild(buildFolderGroup());
			rootGroup.addChild(buildMessageGroup());
			snapToBounds().setRoot(rootGroup);
			
			Image height = ResourceManager.getInstance().getImage(ResourceManager.LIST_ITEM_ICON);
			if((getFontHeight()*2) < height.getHeight()){
				listView.setItemHeight(height.getHeight());
			}else{
				listView.setItemHeight(getFontHeight()*2);
			}
		}
	}
	
	private TreeNode buildFolderGroup(){
		if(folderGroup == null){
			Vector sysFolders = MailService.getInstance().getSystemFolders();
			if(sysFolders != null){
				for(int i=0; i<sysFolders.size(); ++i){
					MessageType mailType = (MessageType)sysFolders.elementAt(i);
					folderById.put(new Byte(mailType.type), mailType);
				}
			}

			folderGroup = new TreeNode(SettingsStore.getString(179));
			folderGroup.expand();
			
			appendItems(folderGroup, sysFolders);
		}
		
		return folderGroup;
	}
	
	private TreeNode buildMessageGroup(){
		if(messageGroup == null){
			Vector mailing = MailService.getInstance().getFolders(
				SettingsStore.lastLoginId);
			// The active store goes first, so it is listed first and is included in the count
			// shown in the group label.
			mailing.insertElementAt(SettingsStore.activeStore, 0);

			if(mailing != null){
				for(int i=0; i<mailing.size(); ++i){
					MailItem mail = (MailItem)mailing.elementAt(i);
					messageById.put(new Long(mail.getKey()), mail);
				}
			}

			messageGroup = new TreeNode(scrollBy(mailing.size()));
			messageGroup.expand();
			
			appendItems(messageGroup, mailing);
		}

		return messageGroup;
	}
	
	/**
	 * Produces the group label followed by the count, e.g. count 3 gives "<label> (3)".
	 * labelBuffer is shared, so it is cleared first.
	 */
	private String scrollBy(int count){
		labelBuffer.setLength(0);
		labelBuffer.append(SettingsStore.getString(180));
		labelBuffer.append(' ').append('(').append(count).append(')');
		String name = labelBuffer.toString();
		
		return name;
	}

	/**
	 * Does nothing until snapToBounds has created the tables. It recounts every folder and store,
	 * then syncs the store group with the service.
	 */
	private void reloadItems(){
		if(folderById != null){
			Enumeration elements = folderById.elements();
			while(elements.hasMoreElements()){
				loadFolderCount((MessageType)elements.nextElement());
			}
			
			elements = messageById.elements();
			while(elements.hasMoreElements()){
				loadMessageProperty((MailItem)elements.nextElement());
			}
			
			refreshMessageGroup();
		}
	}
	
	/**
	 * Brings the store group in line with MailService. The active store sits at index 0, as in
	 * buildMessageGroup. Entries that survive keep their object identity, and only the inbox flag
	 * is copied onto them in step 4.
	 */
	private void refreshMessageGroup(){
		Vector newestSet = MailService.getInstance().getFolders(SettingsStore.lastLoginId);
		newestSet.insertElementAt(SettingsStore.activeStore, 0);

		/* step 1: update group descriptor */
		messageGroup.setData(scrollBy(newestSet.size()));

		/* step 2: remove items that has already been deleted */
		Enumeration elements = messageById.elements();
		while(elements.hasMoreElements()){
			MailItem mail = (MailItem)elements.nextElement();
			if(!newestSet.contains(mail)){
				for(int i=0; i<messageGroup.getChildCount(); ++i){
					TreeNode node = messageGroup.getChild(i);
					MailItem data = (MailItem)node.getData();
					// Nodes are matched by key, not by object, because the fresh list holds new
					// MailItem instances.
					if(data.getKey() == mail.getKey()){
						messageGroup.removeChild(node);
						messageById.remove(new Long(mail.getKey()));
					}
				}
			}
		}
		
		/* step 3: proceed new-come items */
		for(int i=0; i<newestSet.size(); ++i){
			MailItem mail = (MailItem)newestSet.elementAt(i);
			if(messageById.get(new Long(mail.getKey())) == null){
				appendItem(messageGroup, mail);
				messageById.put(new Long(mail.getKey()), mail);
			}
		}
		
		/* step 4: update properties */
		for(int i=0; i<newestSet.size(); ++i){
			MailItem mail = (MailItem)newestSet.elementAt(i);
			MailItem currentSet = (MailItem)messageById.get(new Long(mail.getKey()));
			if(currentSet != null){
				currentSet.setInbox(mail.isInbox());
			}
		}
		
		// The list is reset and repainted only when the focused node is gone or was just detached.
		// A focus that still sits in the tree is left alone.
		if (snapToBounds().getFocusedNode() == null || snapToBounds().getFocusedNode().getParent() == null) {
			snapToBounds().onRefresh(0);
			invalidate2();
		}
	}
	
	private void appendItems(TreeNode parent, Vector items){
		for(int i=0; i<items.size(); ++i){
			appendItem(parent, items.elementAt(i));
		}
	}
	
	/**
	 * The item is stored both as node data and in itemData under the node. onEvent 9021 reads
	 * itemData with the focused node to decide which screen to open.
	 */
	private void appendItem(TreeNode parent, Object item){
		TreeNode node = new TreeNode();
		itemData.put(node, item);
		node.setData(item);
		parent.addChild(node);
	}
	
	public void onEvent(int key, Object param) {
		switch (key) {
		case 2104: {
			showSendDialog();
			break;
		}
		case 2105: {
			navigator.show(new ComposeScreen(new IntMap(), navigator));
			break;
		}
		case 2106: {
			AppListScreen appList = new AppListScreen(navigator);
			navigator.show(appList);
			break;
		}
		case 2109: {
			navigator.show(new SettingsScreen(navigator, 1));
			break;
		}
		case 2110: {
			navigator.show(new QuietTimeScreen(navigator));
			break;
		}
		case 9005: {
			updateRingerState();
			break;
		}
		case 9021: {
			TreeNode selected = snapToBounds().getFocusedNode();
			// A node with no entry, or an entry of another type, opens nothing.
			Object tag = itemData.get(selected);
			if (tag instanceof MessageType) {
				MessageType type = (MessageType) tag;
				navigator.show(new FolderPage(type, null, navigator));
			}else if(tag instanceof MailItem){
				MailItem mailing = (MailItem)tag;
				navigator.show(new MessageListScreen(mailing, navigator));
			}
			break;
		}
		case 9101:{
			ConfirmDialog.getInstance().dismiss();;
			// Only result 6001 clears the flag and starts the send dialog; any other result just
			// closes the dialog.
			if(ConfirmDialog.getInstance().getResultCode()==6001){
				IntMap fields=new IntMap();
				// clear flag 0x20 of the active store
				fields.putShort(4, 
						(short)(SettingsStore.activeStore.flags & ~0x20) );
				MailService.getInstance().updateContactFields(SettingsStore.activeStore, fields);
				
				showSendDialog();
			}
			break;
		}
		case 9200:{
			invalidate2();
			break;
		}
		}
	}

	private void updateRingerState() {
		// The menu child at index 1 is enabled only while MailService reports that it is not
		// finished.
		Widget child = ((TreeItem) getMenu()).getChild(1);
		if (MailService.getInstance().isFinished()) {
			child.setEnabled(false);
		} else {

			child.setEnabled(true);
		}
	}

	/**
	 * Attaches the loading screen to a command already running instead of starting a second sync.
	 */
	private void showSendDialog(){
		Task task = MailService.getInstance().getCurrentCommand();
		TaskScreen mm = TaskScreen.createLoading();
		if (task != null) {
			task.addListener(mm);
		}else {
			MailService.getInstance().syncMail(true, null, true, mm);
		}
		mm.open();
	}
	
	public void handleNotify(int msgId, Object message) {
		switch (msgId) {
		case 5001: {
			if (message != null) {
				if(message instanceof MmsMessage){
					MmsMessage mms = (MmsMessage) message;
					MessageType smsFolder=(MessageType)folderById.get(new Byte((byte) 8));
					MessageType mmsFolder=(MessageType)folderById.get(new Byte((byte) 9));
					MessageType deleteFolder=(MessageType)folderById.get(new Byte((byte) 10));
					// A folder type missing from folderById comes back null, and loadFolderCount
					// skips it.
					loadFolderCount(smsFolder);
					loadFolderCount(mmsFolder);
					loadFolderCount(deleteFolder);
					
					Long parentId=new Long(mms.threadId);
					MailItem parentMsg=(MailItem)messageById.get(parentId);
					loadMessageProperty(parentMsg);
					
					invalidate();
				}
			}
			break;
		}
		case 5251: {
			refreshMessageGroup();
			invalidate2();
			break;
		}
		
		case 5004:
		case 5006:
        case 5010:{
        	if (message != null) {
    			MessageType smsFolder=(MessageType)folderById.get(new Byte((byte) 8));
				MessageType mmsFolder=(MessageType)folderById.get(new Byte((byte) 9));
				loadFolderCount(smsFolder);
				loadFolderCount(mmsFolder);
				
				if(message instanceof MmsMessage){
					MmsMessage mms = (MmsMessage) message;
					Long parentId=new Long(mms.threadId);
					MailItem parentMsg=(MailItem)messageById.get(parentId);
					loadMessageProperty(parentMsg);
				}else if(message instanceof Vector){
					Vector v=(Vector)message;
					
					if(v.size()>0){
						MmsMessage mms = (MmsMessage) v.elementAt(0);
						Long parentId=new Long(mms.threadId);
						MailItem parentMsg=(MailItem)messageById.get(parentId);
						loadMessageProperty(parentMsg);
					}
				}
				invalidate();	
        	}
        	break;
        }
		}
	}
	
	/**
	 * Only types 8, 9 and 10 get a count written to index; other folders keep their value.
	 */
	private void loadFolderCount(MessageType folder){
		if(folder == null){
			return;
		}
		
		switch(folder.type){
		case 8:{
			folder.index=MailService.getInstance().countByFolder(
					(byte) 1, -1L);
			break;
		}
		case 9:{
			folder.index=MailService.getInstance().countEmailsByFolder(
					(byte) 1, -1L);
			break;
		}
		case 10:{
			folder.index=MailService.getInstance().getCountByFlag(
					(byte) 3, -1L);
			break;
		}
		}
	}
	
	/**
	 * Writes the unread count for this store's key; a null store is ignored.
	 */
	private void loadMessageProperty(MailItem store){
		if(store == null){
			return;
		}
		
		store.unreadCount=MailService.getInstance().countEmailsByFolder(
				(byte) 1, store.getKey());

	}
	
	/**
	 * Registers this screen with the dialog so its result comes back through onEvent.
	 */
	public void handleError(int type, String msg) {
		ConfirmDialog.show(ErrorMessages.getErrorMessage(type), 2, 1, -1);
		ConfirmDialog.getInstance().setListener(this);
	}

	public void drawItem(Graphics g, ItemList sender, int index, Object item,
			int x, int y, int itemWidth, int itemHeight, boolean isSelected) {
		
	}

	/**
	 * Counts are reloaded before subscribing to MailService, which adds this screen as a listener
	 * each time it is shown.
	 */
	public void onShow() {
		NavigationController.bindMenuKey(28002, navigator);
		NavigationController.bindMenuKey(28001, navigator);
		NavigationController.setInputLocked(true);
		reloadItems();
		
		MailService mailService=MailService.getInstance();
		mailService.addListener(this);
		
		BaseGameCanvas.getInstance().onVisibilityChanged(false);
	}
	
	public void onResume(){
		MailService.getInstance().removeListener(this);
	}

	public void onPause() {
		MailService.getInstance().removeListener(this);
	}

	public String getTitle() {
		return SettingsStore.getString(176);
	}

	public MenuCommand getBackCommand() {
		if(rightMenu == null){
			rightMenu = MainMenuHandler.getInstance().createItem(2005, 0, null);
		}
		
		return rightMenu;
	}

	public MenuCommand getMenu() {
		if(leftMenu == null){
			TreeItem menu = ResourceManager.createMenuItem(1,
					SettingsStore.getString(23));
			menu.setListener(this);
			int[] menuIds = { 2105, 2104, 2106, 2108 };
			MainMenuHandler.getInstance().buildItems(menuIds, menu, this);
			
			leftMenu = menu;
		}
		
		return leftMenu;
	}
}

/*
 * Presents a selectable tree of Attribute entries in four group nodes, with a search field that
 * swaps the tree for a flat filtered ItemList. Tree and list selections are kept in step through
 * nodeMap, which maps each indexed Attribute to its tree node. When the primary command fires, the
 * selected nodes are walked in order. An Attribute with one value is written to buffer at once,
 * and one with several values opens a multi-choice dialog whose reply resumes the walk. After the
 * last node the screen goes back and the accumulated text is queued to the listener passed to
 * open.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.netease.rpmms.SettingsStore;

public class FolderTreeScreen extends ImageWidget implements ItemRenderer, EventSink, Screen, Callback
{
	ScrollPanel contentPanel;

	/**
	 * Built lazily by getTreeModel, which also creates nodeMap and the group nodes; the content
	 * panel shows either this view or itemList.
	 */
	TreeListView treeModel;

	/**
	 * Flat list shown in place of the tree while the search field holds text.
	 */
	ItemList itemList;

	ImageWidget toolbarPanel;

	TextInputField searchField;

	NavigationController host;

	int filterMode;

	String title;

	/**
	 * Accumulates one line per chosen value; cleared by open and by the primary command before
	 * each new walk.
	 */
	StringBuffer buffer;

	/**
	 * Receives the Result carrying buffer's text when a selection walk ends.
	 */
	EventSink listener;

	MenuCommand primaryCommand;

	MenuCommand secondaryCommand;

	/**
	 * Maps Attribute to TreeNode only for the tag group and groups 1 and 2. Children of rootNode
	 * are never added, so list toggles on those entries are not mirrored into the tree.
	 */
	Hashtable nodeMap;

	TreeNode rootNode;

	TreeNode tagNode;

	/**
	 * Set by open after it sends the contact-field update; while true, onShow also rebuilds the
	 * tag group.
	 */
	boolean awaitingResponse = false;

	/**
	 * Snapshot of the tree selection taken when the primary command fires.
	 */
	TreeNode[] pendingNodes;

	/**
	 * Next node of pendingNodes to resolve; it stays on a node while that node's choice dialog is
	 * open.
	 */
	int pendingIndex;

	/**
	 * Last text handled by applyFilter, used to skip a rebuild when the text has not changed.
	 */
	private String lastFilter;

	public FolderTreeScreen(NavigationController host, int filterMode, String title)
	{
		this.host = host;
		this.filterMode = filterMode;
		this.title = title;
		buffer = new StringBuffer();
		// Layout must be built here because open later calls searchField.setText, and the field is
		// only created through getToolbarPanel during layout.
		buildLayout();
	}

	private void buildLayout()
	{
		setLayoutManager(new BorderLayout());
		ScrollPanel panel = getContentPanel();
		panel.setBackground(0xffffff);// color
		panel.setContent(getTreeModel());
		addChildWithConstraints(panel, "Center");
		ImageWidget footer = new ImageWidget();
		footer.setLayoutManager(new FillBoxLayout(0));
		footer.setPadding(5, 5, 5, 5);// padding
		footer.setBackground(0xe2e9ef);// color
		footer.addChildWithConstraints(getToolbarPanel(), "Fill");
		footer.setFocusable(false);
		addChildWithConstraints(footer, "South");
	}

	private ScrollPanel getContentPanel()
	{
		if (contentPanel == null) contentPanel = new ScrollPanel();
		return contentPanel;
	}

	private TreeListView getTreeModel()
	{
		if (treeModel == null)
		{
			treeModel = new TreeListView();
			treeModel.setEventListener(this);
			// The hidden root makes the four group nodes appear as top-level rows.
			treeModel.setRootVisible(false);
			TreeNode root = new TreeNode();
			// nodeMap must exist before buildTree, which clears and fills it.
			nodeMap = new Hashtable();
			buildTree(root);
			treeModel.setRoot(root);
		}
		return treeModel;
	}

	/**
	 * Refills rootNode from the vector handed to the message manager, keeping only attributes
	 * whose end is nonzero. It then relabels the node from string 437 with %x replaced by the
	 * child count, so 3 kept entries put "3" in the label.
	 */
	private void rebuildItems()
	{
		Vector items = new Vector();
		MessageManager.getInstance().deleteMessages(items);
		if (items != null)
		{
			rootNode.removeAllChildren();
			for (int i = 0; i < items.size(); ++i)
			{
				Attribute attribute = (Attribute) items.elementAt(i);
				if (attribute.end != 0)
				{
					TreeNode node = new TreeNode();
					node.setData(attribute);
					rootNode.addChild(node);
				}
			}
			rootNode.setData(TextUtils.replaceAll(SettingsStore.getString(437),
					"%x", "" + rootNode.getChildCount()));
		}
	}

	/**
	 * Rebuilds the tag group from fresh type-8 data. Old children are removed from nodeMap first
	 * so their Attributes do not keep mapping to detached nodes; the new ones are indexed and the
	 * label count is recomputed.
	 */
	private void refreshTagNode()
	{
		Vector items = new Vector();
		MessageManager.getInstance().updateMessages(8, items);
		if (items != null)
		{

			int count = tagNode.getChildCount();
			for (int i = 0; i < count; i++)
			{
				TreeNode child = tagNode.getChild(i);
				nodeMap.remove(child.getData());
			}
			tagNode.removeAllChildren();
			addNodes(tagNode, items, true);
			tagNode.setData(TextUtils.replaceAll(SettingsStore.getString(438),
					"%x", "" + tagNode.getChildCount()));
		}
	}

	/**
	 * Adds the groups in fixed order: rootNode, the tag group (type 8), then groups of type 1 and
	 * 2. Each is labelled with its string resource and item count.
	 */
	private void buildTree(TreeNode parent)
	{
		nodeMap.clear();
		rootNode = new TreeNode();
		rebuildItems();
		parent.addChild(rootNode);
		Vector items = new Vector();
		MessageManager.getInstance().updateMessages(8, items);
		tagNode = new TreeNode(TextUtils.replaceAll(SettingsStore
				.getString(438), "%x", "" + items.size()));
		this.addNodes(tagNode, items, true);
		parent.addChild(tagNode);

		// The shared vector is emptied before each query so one group's items do not carry into
		// the next group's count and children.
		items.removeAllElements();
		MessageManager.getInstance().updateMessages(1, items);
		TreeNode group1 = new TreeNode(TextUtils.replaceAll(SettingsStore
				.getString(439), "%x", "" + items.size()));
		addNodes(group1, items, true);
		parent.addChild(group1);

		items.removeAllElements();
		MessageManager.getInstance().updateMessages(2, items);
		TreeNode group2 = new TreeNode(TextUtils.replaceAll(SettingsStore
				.getString(440), "%x", "" + items.size()));
		addNodes(group2, items, true);
		parent.addChild(group2);
	}

	/**
	 * Wraps each Attribute of items in a child node of parent. With indexed true it also records
	 * the node in nodeMap, and a later equal Attribute replaces the earlier mapping.
	 */
	private void addNodes(TreeNode parent, Vector items, boolean indexed)
	{
		for (int i = 0; i < items.size(); ++i)
		{
			TreeNode node = new TreeNode();
			Attribute attribute = (Attribute) items.elementAt(i);
			node.setData(attribute);
			parent.addChild(node);
			if (indexed) nodeMap.put(attribute, node);
		}
	}

	private ItemList getItemList()
	{
		if (itemList == null)
		{
			itemList = new ItemList();
			itemList.setItemPainter(this);
			itemList.setListener(this);
			itemList.setBackground(0xffffff);// color
			itemList.setHighlightColors(0x316ac4, 0xffffff);// color
			itemList.setTextColor(0);// border
			Image image = ResourceManager.getInstance().getImage(
					ResourceManager.LIST_ROW);
			int rowHeight;
			// Row height is the larger of the row image height and 1.5 font heights; a 12 px font
			// with a 16 px image gives 18, and a 20 px image gives 20.
			if (image.getHeight() < (getFontHeight() * 3) / 2)
			{
				rowHeight = (getFontHeight() * 3) / 2;
			}
			else
			{
				rowHeight = image.getHeight();
			}
			itemList.setRowHeight(rowHeight);
		}
		return itemList;
	}

	private ImageWidget getToolbarPanel()
	{
		if (toolbarPanel == null)
		{
			toolbarPanel = new ImageWidget();
			toolbarPanel.setPadding(1, 1, 0, 0);// padding
			toolbarPanel.setLocked(true);
			toolbarPanel.setLayoutManager(new BorderLayout());
			toolbarPanel.setOutlineColor(0xa0b7c9);
			Image image = ResourceManager.getInstance().getImage(
					ResourceManager.SEARCH_ICON);
			Label label = new Label();
			label.setIcon(image);
			label.setOffset(image.getWidth() * 2, image.getHeight());// icon
			label.setResizable(false);
			toolbarPanel.addChildWithConstraints(label, "West");
			toolbarPanel.addChildWithConstraints(getSearchField(), "Center");
		}
		return toolbarPanel;
	}

	private TextInputField getSearchField()
	{
		if (searchField == null)
		{
            searchField = new TextInputField(1048576);
			searchField.setTitle(SettingsStore.getString(523));
			searchField.setLocked(false);
			searchField.setHint(SettingsStore.getString(523));
			searchField.setOffset(this.getWidth2(), this.getFontHeight() + 6);
			searchField.setListener(this);
		}
		return searchField;
	}

	public /*OVERRIDE*/void refresh()
	{
		// Called by open, so each session starts with nothing checked in the tree.
		this.getTreeModel().clearSelection();
	}

	/**
	 * Shows the screen and resets all per-session state (listener, buffer, pending walk, search
	 * text) before switching on multi-select.
	 */
	public void open(EventSink sink)
	{
		host.show(this);
		listener = sink;
		buffer.setLength(0);
		pendingNodes = null;
		searchField.setText("");
		pendingIndex = 0;
		setMultiSelect(true);
		refresh();
		// When the active store is locked and the mail service is not finished, sends an update
		// with bit 0x40 of its flags cleared. It then marks awaitingResponse and shows a confirm
		// dialog tagged 20001, whose result is handled in onEvent.
		if (SettingsStore.activeStore.isLocked() 
			&& !MailService.getInstance().isFinished())
		{
			IntMap params = new IntMap();
			params.putShort(4, (short) (SettingsStore.activeStore.flags & ~0x40));
			MailService.getInstance().updateContactFields(SettingsStore.activeStore, params);
			awaitingResponse = true;
			ConfirmDialog.show(SettingsStore.getString(434), 0, 3, 20001);
			ConfirmDialog.getInstance().setListener(this);
		}
	}

	/**
	 * Both views get the same mode (1 for multi, 0 otherwise), because onEvent's list toggle
	 * checks the list's mode before touching the tree.
	 */
	public void setMultiSelect(boolean multiSelect)
	{
		if (multiSelect)
		{
			getTreeModel().setSelectionMode(1);
			this.getItemList().setSelectionMode(1);
		}
		else
		{
			getTreeModel().setSelectionMode(0);
			this.getItemList().setSelectionMode(0);
		}
	}

	/**
	 * Keys 10 and 11 move focus to the displayed content before default handling. Any other key
	 * outside 14 to 20 pressed while the search field is unfocused starts editing the field, so
	 * typing lands in the search. Always returns false.
	 */
	protected boolean handleKey(int key)
	{
		if (key == 11 || key == 10)
		{
			this.getContentPanel().requestFocus();
			this.getContentPanel().getContent().requestFocus();
			super.handleKey(key);
		}
		else if (!this.searchField.isFocused()
				&& !(key >= 14 && key <= 20))
		{
			searchField.requestFocus();
			searchField.startEditing();
			super.handleKey(key);
		}
		else
		{
			super.handleKey(key);
		}
		return false;
	}

	public void onEvent(int event, Object data)
	{
		switch (event)
		{
		// Snapshots the selected nodes and starts a fresh walk from index 0.
		case 2001:
			pendingNodes = this.getTreeModel().getSelectedNodes();
			buffer.setLength(0);
			pendingIndex = 0;
			continueSelection();
			break;
		case 2005:
			host.goBack();
			break;
		case 9003:
			applyFilter(searchField.getText());
			break;
		// Same refilter as 9003, then hands focus back to the shown content.
		case 9004:
			applyFilter(searchField.getText());
			this.getContentPanel().requestFocus();
			this.getContentPanel().getContent().requestFocus();
			break;
		case 9020:
			// Mirrors a list check toggle into the tree so the selection survives clearing the
			// filter; only in multi-select mode and only for Attributes found in nodeMap.
			if (this.getItemList().getSelectionMode() == 1)
			{
				int index = this.getItemList().getSelectedIndex();
				boolean checked = this.getItemList().isSelected(index);
				TreeNode node = (TreeNode) nodeMap.get(data);
				if (node != null)
				{
					if (checked)
						this.getTreeModel().selectNode(node);
					else
						this.getTreeModel().deselectNode(node);
				}
			}
			break;
		case 28003:
		case 28004:
		case 28006:
		case 28007:
			contentPanel.handleCommand(event);
			break;
		case 9101:
			ConfirmDialog.getInstance().dismiss();
			// 20001 is the code open passed to ConfirmDialog.show, and only that result shows the
			// progress screen.
			if (ConfirmDialog.getInstance().getResultCode() == 20001)
			{
				showDialog();
			}
			break;
		case 9104:
			
			ConfirmDialog.getInstance().dismiss();
			break;
		case 9106:
			final int resultCode = ConfirmDialog.getInstance().getResultCode();
			ConfirmDialog.getInstance().dismiss();
			// 10100 is the code resolveItem gives showMultiList. data holds the chosen option
			// indices; each is appended for the node at pendingIndex, and then the walk moves past
			// that node.
			if (resultCode == 10100)
			{
				Vector indices = (Vector) data;
				Attribute attribute = null;
				if (pendingIndex >= 0 && pendingIndex < pendingNodes.length)
				{
					TreeNode node = pendingNodes[this.pendingIndex];
					attribute = (Attribute) node.getData();
				}
				for (int i = 0; i < indices.size(); i++)
				{
					final int index = ((Integer) indices.elementAt(i))
							.intValue();
					final String option = ConfirmDialog.getInstance().getOption(index);
					appendEntry(attribute.getName(), option, buffer);
				}
				pendingIndex++;
				continueSelection();
			}
			break;
		case 9200:
			this.invalidate2();
			break;
		case 30001:
			searchField.requestFocus();
			searchField.startEditing();
			break;
		}
	}

	private void showDialog()
	{
		ProgressScreen screen = new ProgressScreen(host, SettingsStore.getString(150), 3);
		screen.stepFling();
		host.show(screen);
	}

	/**
	 * lastFilter starts as "", so text equal to the previous call returns without work, including
	 * a first empty call. Nonempty text fills the list with matches, scrolls to the top and
	 * re-checks rows whose Attributes are selected in the tree. Null or empty text restores the
	 * tree and focuses its first group.
	 */
	private void applyFilter(String filter)
	{
		if (lastFilter == null) lastFilter = "";

		if (filter != null && lastFilter != null && lastFilter.equals(filter)) return;
		else
		{
			lastFilter = filter;
		}

		if (filter != null && filter.length() != 0)
		{
			Vector items = new Vector();
			MessageManager.getInstance().removeFromGroups(filter, items);
			getContentPanel().setScrollOffset(0, 0);
			getItemList().setItems(items);
			getContentPanel().setContent(getItemList());
			if (this.getTreeModel().getSelectionMode() == 1)
			{
				final TreeNode[] nodes = this.getTreeModel().getSelectedNodes();
				if (nodes != null)
				{
					for (int i = 0; i < nodes.length; i++)
					{
						final TreeNode node = nodes[i];
						final Object data = node.getData();
						if (data instanceof Attribute)
						{
							Attribute attribute = (Attribute) data;
							final int index = this.getItemList().indexOfItem(attribute);
							if (index >= 0) this.getItemList().setSelected(index, true);
						}
					}
				}
			}
			invalidate2();
		}
		else
		{
			getContentPanel().setContent(getTreeModel());
			getContentPanel().setScrollOffset(0, 0);
			TreeNode node = getTreeModel().getRoot();
			if (node != null && node.getFirstChild() != null)
			{
				getTreeModel().setFocusedNode(node.getFirstChild());
			}
			invalidate2();
		}
	}

	/**
	 * Resumes from pendingIndex and skips nodes whose data is not an Attribute. A false
	 * resolveItem means a dialog is now open, so pendingIndex stays on that node and the method
	 * returns to wait for event 9106. Once every node is passed, or when there is no snapshot, the
	 * screen goes back and buffer's text is queued to listener as result 10001.
	 */
	private void continueSelection()
	{
		if (pendingNodes != null)
		{
			int index = pendingIndex;
			for (; index < pendingNodes.length; ++index)
			{
				TreeNode node = pendingNodes[index];
				Object data = node.getData();
				if (data instanceof Attribute)
				{
					if (!resolveItem((Attribute) data, buffer))
					{
						pendingIndex = index;
						break;
					}
				}
				pendingIndex = index + 1;
			}
			if (pendingIndex >= pendingNodes.length)
			{
				host.goBack();
				if (listener != null)
				{
					Result result = Result.ofObject(10001, buffer.toString(), listener);
					EventQueue.getInstance().enqueue(result);
				}
			}
		}
		else
		{
			host.goBack();
			if (listener != null)
			{
				Result result = Result.ofObject(10001, buffer.toString(), listener);
				EventQueue.getInstance().enqueue(result);
			}
		}
	}

	/**
	 * Collects values by filterMode: mode 2 through addNamesTo, and mode 1 from getAllNames with
	 * duplicates dropped; other modes collect nothing. One value is appended at once and none
	 * appends nothing, both returning true. Several values open a multi-choice dialog and return
	 * false.
	 */
	private boolean resolveItem(Attribute attribute, StringBuffer buffer)
	{
		Vector result = new Vector();
		if (filterMode == 2)
		{
			attribute.addNamesTo(result);
		}
		else if (filterMode == 1)
		{
			String[] phones = attribute.getAllNames();
			for (int i = 0; i < phones.length; i++)
			{
				if (!result.contains(phones[i]))
				{
					result.addElement(phones[i]);
				}
			}
		}
		if (result.size() == 1)
		{
			appendEntry(attribute.getName(), (String) result.elementAt(0), this.buffer);
			return true;
		}
		else if (result.size() == 0)
		{
			return true;
		}
		else if (result.size() > 0)
		{
			String[] data = new String[result.size()];
			result.copyInto(data);
			ConfirmDialog.getInstance().showMultiList(attribute.getName(), data, 10100);
			ConfirmDialog.getInstance().setListener(this);
			return false;
		}
		return true;
	}

	/**
	 * Writes the quoted name, the value in angle brackets, a semicolon and CRLF; name Ann with
	 * value 123 gives "Ann"<123>; then a line break.
	 */
	private void appendEntry(String attribute, String entry, StringBuffer buffer)
	{
		buffer.append("\"");
		buffer.append(attribute);
		buffer.append("\"");
		buffer.append("<");
		buffer.append(entry);
		buffer.append(">");
		buffer.append(";");
		buffer.append("\r\n");
	}

	public /*OVERRIDE*/void handleError(int error, String message)
	{
	}

	public /*OVERRIDE*/void handleNotify(int area, Object info)
	{
	}

	/**
	 * Paints one search result row: the highlight image and selected text color when selected,
	 * then content inset by 5 px on each side.
	 */
	public /*OVERRIDE*/void drawItem(Graphics g, ItemList list, int index, Object item, int x, int y,
			int width, int height, boolean selected)
	{
		if (selected)
		{
			AddressUtil.drawImage(g, ResourceManager.getInstance().getImage(
					ResourceManager.SELECTED_ROW), x, y, width, height, 3233923);
			g.setColor(list.getSelectedTextColor());
		}
		else
		{
			g.setColor(list.getTextColor());
		}
		x += 5;
		width -= 10;
		Image marker = ResourceManager.getInstance().getImage(ResourceManager.CHECKED_BOX);
		if (list.getSelectionMode() == 1)
		{
			if (!list.isSelected(index))
			{
				marker = ResourceManager.getInstance().getImage(
						ResourceManager.UNCHECKED_BOX);
			}
			g.drawImage(marker, x + (marker.getWidth() / 2), y
					+ ((height - marker.getHeight()) >> 1), Graphics.LEFT
					| Graphics.TOP);
		}
		Attribute attribute = (Attribute) item;
		// Text always shifts by twice the checkbox width, even in single-select mode where no box
		// is drawn, so names stay aligned; a 12 px box moves text 24 px right.
		x += marker.getWidth() * 2;
		if (attribute.hasFlag())
		{
			Image flag = ResourceManager.getInstance().getImage(
					ResourceManager.FLAG_ICON);
			g.drawImage(flag, x, y + ((height - flag.getHeight()) >> 1),
					Graphics.LEFT | Graphics.TOP);
			x += flag.getWidth() + 5;
		}
		else
		{
			Image flag = ResourceManager.getInstance().getImage(
					ResourceManager.NO_FLAG_ICON);
			g.drawImage(flag, x, y + ((height - flag.getHeight()) >> 1),
					Graphics.LEFT | Graphics.TOP);
			x += flag.getWidth() + 5;
		}
		g.drawString(attribute.getName(), x, y
				+ ((height - getFontHeight()) >> 1), Graphics.LEFT
				| Graphics.TOP);
	}

	/**
	 * Expands every non-leaf top-level group, focuses the first one, puts the tree back into the
	 * panel scrolled to the top and repaints; this also replaces any filtered list on display.
	 */
	private void applyTreeUpdate(TreeView treeModel)
	{
		TreeNode node = treeModel.getRoot();
		if (node != null)
		{
			int count = node.getChildCount();
			for (int i = 0; i < count; ++i)
			{
				TreeNode child = node.getChild(i);
				if (!child.isLeaf())
				{
					child.expand();
				}
			}
		}
		if (node != null && node.getFirstChild() != null)
		{
			treeModel.setFocusedNode(node.getFirstChild());
		}
		getContentPanel().setContent(treeModel);
		getContentPanel().setScrollOffset(0, 0);
		invalidate2();
	}

	/**
	 * Rebuilds the root group on every show, but rebuilds the tag group only after open has sent
	 * its update.
	 */
	public /*OVERRIDE*/void onShow()
	{
		BaseGameCanvas.getInstance().onVisibilityChanged(false);
		NavigationController.unbindMenuKey(28002);
		NavigationController.unbindMenuKey(28001);
		rebuildItems();
		if (awaitingResponse)
		{
			refreshTagNode();
		}
		applyTreeUpdate(getTreeModel());
	}

	public /*OVERRIDE*/void onResume()
	{
	}

	public /*OVERRIDE*/void onPause()
	{
	}

	public /*OVERRIDE*/String getTitle()
	{
		return title;
	}

	public /*OVERRIDE*/MenuCommand getBackCommand()
	{
		// Created once; it issues 2005, which onEvent turns into goBack.
		if (secondaryCommand == null)
		{
			secondaryCommand = MainMenuHandler.getInstance().createItem(
					2005, 0, null);
		}
		return secondaryCommand;
	}

	public /*OVERRIDE*/MenuCommand getMenu()
	{
		// A primary command exists only in filterModes 1 and 2; for other modes it stays null and
		// the check reruns on each call.
		if (primaryCommand == null)
		{
			if (filterMode == 1 || filterMode == 2)
			{
				this.primaryCommand = MainMenuHandler.getInstance().createItem(2001, 0, this);
			}
			else if (filterMode == 0)
			{
			}
		}
		return primaryCommand;
	}
}

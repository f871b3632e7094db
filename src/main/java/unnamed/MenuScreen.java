/*
 * A popup menu list whose entries are MenuCommand objects, some of them TreeItem entries with
 * their own childList. A top-level menu, which has no parent2, pushes itself onto BaseGameCanvas
 * when shown and pops itself when hidden. A submenu has its parent TreeItem in parent2 and is
 * placed beside or above that item by applyLayout. The child list of an expanded, selected
 * TreeItem is drawn from paintChildren. Selection skips disabled entries and wraps at both ends,
 * and digit keys fire an entry directly.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuScreen extends ItemList implements Lifecycle {
	protected TreeItem parent2;

	/**
	 * initialize unlocks and hides the list, so the lock is set after it.
	 */
	public MenuScreen() {
		initialize();
		setLocked(true);
	}

	protected MenuScreen(TreeItem item) {
		parent2 = item;
		initialize();
		setLocked(true);
	}

	/**
	 * The clip is set first, and nothing is drawn for a zero or negative width or height.
	 */
	protected void paintContent(Graphics g) {
		g.setClip(getX(), getY(), getWidth2(), getHeight2());
		if (getWidth2() <= 0 || getHeight2() <= 0) {
			return;
		}
		paintBackground(g);
		paintBorder(g);
		paintChildren(g);
	}

	/**
	 * Only the selected entry's child list is drawn, and only while that TreeItem is expanded.
	 */
	protected void paintChildren(Graphics g) {
		Object obj = getSelectedItem();
		if (obj != null && (obj instanceof TreeItem)) {
			if (((TreeItem) obj).isExpanded()) {
				((TreeItem) obj).childList.render(g);
			}
		}
	}

	/**
	 * A hidden menu never asks for a repaint. Otherwise a visible TreeItem whose flag or child
	 * list is dirty, or any other dirty entry, returns true, and with none the menu's own dirty
	 * flag decides.
	 */
	protected boolean needsRepaint() {
		if (!isVisible()) {
			return false;
		}
		int count = items.size();
		for (int i = 0; i < count; i++) {
			MenuCommand item = (MenuCommand) items.elementAt(i);
			if (item instanceof TreeItem && item.isVisible()) {
				TreeItem treeItem = (TreeItem) item;
				boolean dirty = (treeItem.dirty | treeItem.childList.needsRepaint());
				if (dirty != false) {
					return dirty;
				}
			} else if (item.dirty) {
				return true;
			}
		}
		return dirty;
	}

	protected void initialize() {
		this.items = new Vector();
		setBackground(0xe0e9f0);
		setTextColor(0);
		setHighlightColors(0x999999, 0xffffff);
		setOutlineColor(0xbfd2e2);
		setLocked(false);
		setVisible(false);
	}

	/**
	 * The selected row gets a white fill with the MENU_HIGHLIGHT image over it. The entry is then
	 * inset 5 pixels on each side, marked focused or not, and painted. Clearing its dirty flag
	 * afterwards stops needsRepaint from reporting it.
	 */
	protected void paintItem(Graphics g, int index, Object item, int x, int y, int width, int height, boolean selected) {
		MenuCommand menuItem = (MenuCommand) item;
		if (selected) {
			g.setColor(0xffffff);
			g.fillRect(x, y, width, height);
			AddressUtil.drawImage(g, ResourceManager.getInstance().getImage(ResourceManager.MENU_HIGHLIGHT), x, y, width, height, 0x315883);
		}
		x += 5;
		width -= 10;
		if (selected) {
			menuItem.focused = true;
		} else {
			menuItem.focused = false;
		}
		menuItem.setBounds(x, y, width, height);
		menuItem.paintContent(g);
		menuItem.dirty = false;
	}

	/**
	 * Showing or hiding moves selectedIndex to the first enabled entry, and it keeps its old value
	 * when none is enabled.
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (getItemCount() > 0) {
			for (int i = 0; i < getItemCount(); i++) {
				MenuCommand item = (MenuCommand) getItem(i);
				if (item.isEnabled()) {
					selectedIndex = i;
					break;
				}
			}
		}
		// submenus are shown by their parent item, only top-level menus register as screens
		if (parent2 != null) {
			return;
		}
		BaseGameCanvas canvas = BaseGameCanvas.getInstance();
		if (visible) {
			canvas.pushScreen((Lifecycle) this);
			this.visible = visible;
		} else {
			canvas.popScreen(this, 1);
		}
	}

	/**
	 * Invalidation reaches the selected TreeItem only while it is expanded.
	 */
	public void invalidate() {
		dirty = true;
		Object obj = getSelectedItem();
		if (obj != null && (obj instanceof TreeItem)) {
			if (((TreeItem) obj).isExpanded()) {
				((TreeItem) obj).invalidate();
			}
		}
	}

	/**
	 * Row height is taken from the first entry. Width is raised to at least half the screen minus
	 * 10, for example 230 on a 480-wide screen.
	 */
	public void applyLayout() {
		Size size;
		if (getItemCount() == 0) {
			setSize(0, 0);
			return;
		}
		MenuCommand item = (MenuCommand) getItem(0);
		setRowHeight(item.getOffset().height);
		Widget widget = isUpdating();
		size = waitForUpdate();
		int screenW = BaseGameCanvas.screenWidth;
		int screenH = BaseGameCanvas.screenHeight;
		if (size.width <= screenW / 2 - 10) {
			size.width = screenW / 2 - 10;
		}
		int newWidth = size.width;
		int newHeight = size.height;
		// Submenu of a top-level item: it opens above the item, its bottom overlapping the item by
		// one pixel, and is pushed left to stay on screen.
		if (parent2 != null) {
			if (parent2.getParentMenu() == null) {
				int x = parent2.getX();
				if (x + newWidth > screenW) {
					x = screenW - newWidth;
				}
				int y = parent2.getY() - newHeight + 1;
				setBounds(x, y, newWidth, newHeight);
			} else {
				// Deeper submenu: its top starts half an item height above the item, is clamped to
				// 0, and is raised so it plus the height of the root item's focusOwner fits on
				// screen.
				int y = parent2.getY() - (parent2.getHeight2() >> 1);
				if (y < 0) {
					y = 0;
				}
				int parentHeight = 0;
				if (widget != null) {
					parentHeight = widget.getHeight2();
				}
				if (y + newHeight + parentHeight > screenH) {
					y = screenH - newHeight - parentHeight;
				}
				int rightMargin = parent2.getX() + parent2.getWidth2();
				int availableRight = screenW - rightMargin;
				int x;
				// open the submenu on the side with more room
				if (parent2.getX() > availableRight) {
					x = parent2.getX() - newWidth + (parent2.getWidth2() / 4) + 10;
					if (x < 0) {
						x = 0;
					}
				} else {
					x = parent2.getX() + parent2.getWidth2() - (parent2.getWidth2() / 4);
					if (x + newWidth > screenW) {
						x = screenW - newWidth;
					}
				}
				setBounds(x, y + 1, newWidth, newHeight);
			}
		} else {
			// A top-level menu only gets its size here; its position is not set.
			setSize(newWidth, newHeight);
		}
	}

	/**
	 * Climbs from parent2 through getParentMenu to the top item and returns its focusOwner, or
	 * null for a top-level menu.
	 */
	protected MessageDialog isUpdating() {
		MenuCommand item = parent2;
		while (item != null && item.getParentMenu() != null) {
			item = item.getParentMenu();
		}
		if (item != null) {
			return item.focusOwner;
		}
		return null;
	}

	public void onShow() {
	}

	public void onHide() {
	}

	public MenuCommand getLeftCommand() {
		return null;
	}

	public MenuCommand getRightCommand() {
		return null;
	}

	/**
	 * Marks the menu for layout and repaint; TreeItem entries are reset and other entries
	 * invalidated.
	 */
	public void invalidate2() {
		needsLayout = true;
		dirty = true;
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				Object item = items.elementAt(i);
				if (item instanceof TreeItem) {
					((TreeItem) items.elementAt(i)).reset();
				} else {
					((Widget) item).invalidate();
				}
			}
		}
	}

	/**
	 * Width is the widest entry plus one font height, at least 100; height is the sum of entry
	 * heights. For example, entries 80 and 60 wide and 20 high with font height 20 give 100 by 40.
	 */
	protected Size waitForUpdate() {
		Size totalSize = new Size();
		for (int i = 0; i < getItemCount(); i++) {
			MenuCommand item = (MenuCommand) getItem(i);
			Size itemSize = item.getOffset();
			totalSize.width = Math.max(totalSize.width, itemSize.width);
			totalSize.height += itemSize.height;
		}
		totalSize.width += getFontHeight();
		if (totalSize.width < 100) {
			totalSize.width = 100;
		}
		return totalSize;
	}

	/**
	 * A request to select a disabled or missing entry is ignored.
	 */
	public void setSelectedIndex(int selected) {
		MenuCommand item = (MenuCommand) getItem(selected);
		if (item != null && item.isEnabled()) {
			super.setSelectedIndex(selected);
		}
	}

	/**
	 * Digits 1 to 9 select entry digit-1 and replay key code 14 as a press and release on it. A
	 * digit beyond the entry count returns false without reaching ItemList, and other keys go to
	 * super.
	 */
	protected boolean handleKey(int keyCode) {
		boolean handled = false;
		// digit keys 1-9 activate the matching entry directly
		int keyIndex = KeyUtil.getDigit(keyCode);
		if (keyIndex > 0 && keyIndex <= 9) {
			if (keyIndex <= getItemCount()) {
				MenuCommand item = (MenuCommand) items.elementAt(keyIndex - 1);
				if (item != null && item.isEnabled()) {
					selectedIndex = keyIndex - 1;
					item.handleKey(14);
					item.handleKeyReleased(14);
					invalidate();
					handled = true;
				}
			}
		} else {
			handled = super.handleKey(keyCode);
		}
		return handled;
	}

	/**
	 * Tries up to total entries backwards, wrapping: with 5 entries and selectedIndex 0 it checks
	 * 4, 3, 2, 1, 0. It returns false when none is enabled or the list is empty.
	 */
	public boolean selectPrevious() {
		int total = getItemCount();
		for (int step = 1; step <= total; step++) {
			int index = selectedIndex - step;
			if (index < 0) {
				index = total + index;
			}
			MenuCommand item = (MenuCommand) getItem(index);
			if (item != null && item.isEnabled()) {
				selectedIndex = index;
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirrors selectPrevious forwards, for example with 5 entries and selectedIndex 4 it checks 0,
	 * 1, 2, 3, 4.
	 */
	public boolean selectNext() {
		int total = getItemCount();
		for (int step = 1; step <= total; step++) {
			int index = selectedIndex + step;
			if (index >= total) {
				index = index - total;
			}
			MenuCommand item = (MenuCommand) getItem(index);
			if (item != null && item.isEnabled()) {
				selectedIndex = index;
				return true;
			}
		}
		return false;
	}
}

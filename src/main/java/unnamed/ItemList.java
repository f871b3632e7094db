/*
 * A scrollable list widget that keeps its items in a Vector, tracks one current index, and in
 * selection mode 1 also keeps a parallel BooleanList of per-item marks. Painting runs
 * paintBackground, then paintItems, then paintItem, which hands each visible row to itemPainter
 * (the list's own drawItem by default) and then draws dividers. Key and pointer input change the
 * current index through setSelectedIndex, which scrolls topIndex to keep it in view and sends
 * event 9002 to the listener. The updating flag is shared by painting and by setItems and
 * setItemArray, which wait until it clears before replacing items.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemList extends ImageWidget implements ItemRenderer,Focusable {
	private int selectionMode;
	/**
	 * -1 means there is no current item; getSelectedIndex pulls a stale value down when the list
	 * shrinks.
	 */
	protected int selectedIndex = -1;
	/**
	 * Index of the first painted row; only setSelectedIndex moves it.
	 */
	protected int topIndex = 0;
	protected Vector items;
	/**
	 * Non-null only in selection mode 1, with one entry per item; every replacement of the items
	 * rebuilds it with all marks cleared.
	 */
	protected BooleanList selection;
	int highlightColor;
	int selectedTextColor;
	protected boolean dividers;
	boolean updating;
	protected Image backgroundImage;
	protected Callback listener;
	protected ItemRenderer itemPainter;
	protected int rowHeight = 20;

	public ItemList() {
		this.initialize();
	}

	protected void initialize() {
		// Mode 0 must be set before items exists: mode 0 never reads the item count, but mode 1
		// would.
		this.setSelectionMode(0);
		this.items = new Vector();
		this.setBackground(0xFFFFFF);
		this.setTextColor(0);
		this.itemPainter = this;
		this.setHighlightColors(0xE9D3D1, 0);
		this.setDividers(true);
		this.setLocked(false);
		this.endUpdate();
	}

	protected void paintBackground(Graphics g) {
		int x = this.getX();
		int y = this.getY();
		int w = this.getWidth2();
		int h = this.getHeight2();
		// The flag makes setItems wait while painting runs; exceptions are swallowed so endUpdate
		// is still reached.
		this.beginUpdate();
		try {
			this.paintBackground(g, x, y, w, h);
			this.paintItems(g, x, y, w, h);
		} catch(Exception e) {}
		this.endUpdate();
	}

	/**
	 * Rows are laid out from topIndex by adding up row heights. Rows that end above the clip are
	 * skipped but still counted, so later rows keep their places. With rows of 20 and the clip top
	 * at y+45, the rows at offsets 0 and 20 are skipped and the row at 40 is painted.
	 */
	protected void paintItems(Graphics g, int x, int y, int w, int h) {
		int yy = 0;
		g.setFont(this.getFont());
		int bottom = g.getClipY() + g.getClipHeight();
		int top = g.getClipY();
		for (int i = topIndex; i < items.size(); ++i) {
			Object item = items.elementAt(i);
			int rh = this.rowHeightFor(i);
			if (yy >= h) {
				break;
			} else if ((y + yy + rh) < top) {
				yy+= rh;
				continue;
			} else if ((y + yy) > bottom) {
				break;
			}
			this.paintItem(g, i, item, x, y + yy, w, rh, i == selectedIndex);
			yy+= rh;
		}
	}

	protected void paintBackground(Graphics g, int x, int y, int w, int h) {
		g.setColor(this.getBackground());
		g.fillRect(x, y, w, h);
		if (this.backgroundImage != null) {
			g.drawImage(this.backgroundImage, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Dividers are drawn after the renderer so they sit on top of it. Row 0 gets no top line, and
	 * each bottom line at y+h coincides with the next row's top line.
	 */
	protected void paintItem(Graphics g, int index, Object item, int x, int y, int w, int h, boolean selected) {
		if (this.itemPainter != null) {
			this.itemPainter.drawItem(g, this, index, item, x, y, w, h, selected);
		}
		if (this.dividers) {
			g.setColor(0xDCDCDC);
			if (index > 0) {
				g.drawLine(x, y, x + w, y);
			}
			g.drawLine(x, y + h, x + w, y + h);
		}
	}

	/**
	 * Mode 1 starts a fresh, empty mark list, so earlier marks are lost; any other mode drops the
	 * marks, and isSelected then falls back to the current index.
	 */
	public void setSelectionMode(int mode) {
		selectionMode = mode;
		if (mode == 1) {
			selection = new BooleanList(this, this.getItemCount());
		} else {
			selection = null;
		}
		invalidate();
	}

	public int getSelectionMode() {
		return selectionMode;
	}

	/**
	 * Key 10 moves down and key 11 moves up, both wrapping around; key 14 toggles the mark (in
	 * mode 1 only) and sends event 9020. Other keys, or an empty list, return false so the caller
	 * can handle them.
	 */
	protected boolean handleKey(int keyCode) {
		if (items.size() <= 0) {
			return false;
		}
		switch (keyCode) {
			case 10:
				selectNext();
				break;
			case 11:
				selectPrevious();
				break;
			case 14:
				if (getSelectedIndex() >= 0) {
					int index = getSelectedIndex();
					if (selection != null) {
						selection.set(index, !selection.get(index));
					}
					if (listener != null) {
						listener.onEvent(9020, getSelectedItem());
					}
				}
				break;
			default:
				return false;
		}
		this.invalidate();
		return true;
	}

	protected void onPointerPressed(int x, int y) {
		if (items.size() <= 0) {
			return;
		}
		int hit = indexAt(x, y);
		if (hit == -1) {
			return;
		}
		if (hit != selectedIndex) {
			this.setSelectedIndex(hit);
			this.invalidate();
		}
	}

	/**
	 * Because a press has already made the pressed row current, a press and release on the same
	 * row both selects it and activates it.
	 */
	protected void onPointerReleased(int x, int y) {
		if (items.size() <= 0) {
			return;
		}
		int hit = indexAt(x, y);
		if (hit == -1) {
			return;
		}
		if (hit == selectedIndex) {
			handleKey(14);
		}
	}

	/**
	 * Both edges are inclusive, so a point on the boundary between two rows matches the upper one:
	 * with rows of 20 at getY 0, y=20 hits topIndex.
	 */
	protected int indexAt(int x, int y) {
		int yp = this.getY();
		int xp = this.getX();
		int w = this.getWidth2();
		for (int i = topIndex; i < topIndex + getVisibleRowCount() && i < this.getItemCount(); ++i) {
			int dh = this.rowHeightFor(i);
			if ((x >= xp) && (y >= yp) && (x <= (xp + w)) && (y <= (yp + dh))) {
				return i;
			}
			yp+= dh;
		}
		return -1;
	}

	public void setSelected(int index, boolean flag) {
		if (selection != null) {
			selection.set(index, flag);
			invalidate();
		}
	}

	public void setAllSelected(boolean flag) {
		if (selection != null) {
			for (int i = 0; i < this.getItemCount(); ++i) {
				selection.set(i, flag);
			}
			invalidate();
		}
	}

	/**
	 * An out-of-range index leaves the state unchanged but still invalidates. When scrolling down,
	 * the index becomes the last visible row: with 5 visible rows, topIndex 0 and index 7,
	 * topIndex becomes 3. Event 9002 fires even if the index did not change.
	 */
	public void setSelectedIndex(int index) {
		if (index >= 0 && index < items.size()) {
			selectedIndex = index;
			if (selectedIndex < topIndex) {
				topIndex = selectedIndex;
			} else if (selectedIndex > topIndex) {
				int vr = this.getVisibleRowCount();
				if (vr > 0) {
					if (selectedIndex > (topIndex + vr) - 1) {
						topIndex = selectedIndex - vr + 1;
					}
				}
			}
			if (listener != null) {
				listener.onEvent(9002, getSelectedItem());
			}
		}
		invalidate();
	}

	/**
	 * Writes the clamped value back, so an empty list yields -1.
	 */
	public int getSelectedIndex() {
		if (selectedIndex >= this.getItemCount()) {
			selectedIndex = this.getItemCount() - 1;
		}
		return selectedIndex;
	}

	/**
	 * In mode 1 this returns the marked indices, not the current index.
	 */
	public int[] getSelectedIndices() {
		if (selection != null) {
			return selection.getSetIndices();
		} else if (selectedIndex >= 0) {
			int[] a = { selectedIndex };
			return a;
		}
		return new int[0];
	}

	public boolean isSelected(int index) {
		if (selection != null) {
			return selection.get(index);
		}
		return index == selectedIndex;
	}

	/**
	 * Always the current item, even in mode 1 where marks are kept separately.
	 */
	public Object getSelectedItem() {
		int index = this.getSelectedIndex();
		if (index >= 0) {
			return items.elementAt(index);
		}
		return null;
	}

	public Object[] getSelectedItems() {
		int[] indices = this.getSelectedIndices();
		Object[] result = new Object[indices.length];
		for (int i = 0; i < indices.length; ++i) {
			result[i] = getItem(indices[i]);
		}
		return result;
	}

	public Object getItem(int index) {
		if (index >= 0 && index < items.size()) {
			return items.elementAt(index);
		}
		return null;
	}

	public void setRowHeight(int height) {
		rowHeight = height;
	}

	/**
	 * Per-row hook. getVisibleRowCount, getContentHeight and the bounds methods use getRowHeight
	 * directly, so overriding only this makes them disagree with painting.
	 */
	protected int rowHeightFor(int index) {
		return this.getRowHeight();
	}

	protected int getRowHeight() {
		return rowHeight;
	}

	/**
	 * The given Vector is kept and used directly, while null empties the existing one in place.
	 * Only a non-null argument resets a -1 index to 0; on an empty list that call does nothing.
	 */
	public void setItems(Vector items) {
		this.waitForUpdate();
		if (items != null) {
			this.items = items;
		} else {
			if (this.items != null) {
				this.items.removeAllElements();
			} else {
				this.items = new Vector();
			}
		}
		if (selection != null) {
			selection = new BooleanList(this, this.items.size());
		}
		if (items != null) {
			if (this.getSelectedIndex() < 0) {
				this.setSelectedIndex(0);
			} else if (this.getSelectedIndex() >= items.size()) {
				this.setSelectedIndex(items.size() - 1);
			}
		}
		this.invalidate2();
		this.endUpdate();
	}

	/**
	 * Copies the elements into the current vector and makes index 0 current when the array is
	 * non-empty; the finally block always clears the updating flag.
	 */
	public void setItemArray(Object[] items) {
		this.waitForUpdate();
		try {
			if (this.items != null) {
				this.items.removeAllElements();
			} else {
				this.items = new Vector();
			}
			if (items != null) {
				for (int i = 0; i < items.length; ++i) {
					this.items.addElement(items[i]);
				}
			}
			if (selection != null) {
				selection = new BooleanList(this, this.items.size());
			}
			if (items != null) {
				if (items.length > 0) {
					this.setSelectedIndex(0);
				}
			}
			this.invalidate2();
		} catch(Exception e) {} finally {
			this.endUpdate();
		}
	}

	public int getHighlightColor() {
		return highlightColor;
	}

	public int getSelectedTextColor() {
		return selectedTextColor;
	}

	public void setHighlightColors(int r, int g) {
		highlightColor = r;
		selectedTextColor = g;
		this.invalidate();
	}

	/**
	 * Rounds up, so a partly visible last row is counted: a height of 50 with rows of 20 gives 3.
	 */
	public int getVisibleRowCount() {
		int dhh = (this.getHeight2() / this.getRowHeight());
		if (this.getHeight2() % this.getRowHeight() != 0) {
			++dhh;
		}
		return dhh;
	}

	protected int getContentHeight() {
		return this.getRowHeight() * this.getItemCount();
	}

	public void addItem(Object item) {
		insertItem(item, this.getItemCount());
	}

	/**
	 * Keeps the marks parallel to the items, and new marks are false. An insert before the current
	 * index does not shift selectedIndex, so it now refers to a different item. The first insert
	 * sets the index to 0 without notifying the listener.
	 */
	public void insertItem(Object item, int index) {
		if (index < 0 || index > this.getItemCount()) {
			throw new IndexOutOfBoundsException();
		}
		if (index == this.getItemCount()) {
			items.addElement(item);
			if (selection != null) {
				selection.add(false);
			}
		} else {
			items.insertElementAt(item, index);
			if (selection != null) {
				selection.insert(index, false);
			}
		}
		invalidate2();
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
	}

	public void removeItem(Object item) {
		int index = items.indexOf(item);
		if (index >= 0) {
			removeItemAt(index);
		}
	}

	/**
	 * If the list becomes empty, setSelectedIndex(-1) is ignored and selectedIndex stays stale
	 * until getSelectedIndex clamps it.
	 */
	public void removeItemAt(int index) {
		if (index < 0 || index >= items.size()) {
			return;
		}
		items.removeElementAt(index);
		if (selection != null) {
			selection.removeAt(index);
		}
		if (selectedIndex >= this.getItemCount()) {
			this.setSelectedIndex(this.getItemCount() - 1);
		}
		invalidate2();
	}

	/**
	 * Leaves selectedIndex and topIndex untouched.
	 */
	public void removeAllChildren() {
		if (items.size() > 0) {
			items.removeAllElements();
			if (selection != null) {
				selection.clear();
			}
			invalidate2();
		}
	}

	public int indexOfItem(Object item) {
		return items.indexOf(item);
	}

	public int getItemCount() {
		return items.size();
	}

	/**
	 * From the last item, or from -1, this moves to the first item (index 0).
	 */
	protected boolean selectNext() {
		if ((selectedIndex + 1) < items.size()) {
			this.setSelectedIndex(selectedIndex + 1);
		} else {
			this.setSelectedIndex(0);
		}
		return true;
	}

	/**
	 * From index 0 or -1 this goes to the last item.
	 */
	protected boolean selectPrevious() {
		if ((selectedIndex - 1) >= 0) {
			this.setSelectedIndex(selectedIndex - 1);
		} else {
			this.setSelectedIndex(items.size() - 1);
		}
		return true;
	}

	public void setListener(Callback listener) {
		this.listener = listener;
	}

	public void setItemPainter(ItemRenderer l) {
		itemPainter = l;
	}

	public void setDividers(boolean dividers) {
		this.dividers = dividers;
		this.invalidate();
	}

	public Size getOffset() {
		Size offset = super.getOffset();
		if (offset.height <= 0) {
			offset.height = this.getContentHeight();
		}
		return offset;
	}

	/**
	 * Subtracting 0x111111 darkens each channel by 0x11 when no channel is below it: the default
	 * 0xE9D3D1 becomes 0xD8C2C0. Text starts 10 px in and is centred vertically using this
	 * renderer's font height. Items that are not Strings get only the highlight.
	 */
	public void drawItem(Graphics g, ItemList list, int index, Object item, int x, int y, int w, int h, boolean selected) {
		if (selected) {
			g.setColor(list.highlightColor - 0x111111);
			g.fillRect(x + 2, y + 2, w - 4, h - 4);
		}
		if (item instanceof String) {
			if (selected) {
				g.setColor(list.selectedTextColor);
				g.drawString((String) item, x + 10, y + ((h - this.getFontHeight()) >> 1), Graphics.LEFT | Graphics.TOP);
			} else {
				g.setColor(list.textColor);
				g.drawString((String) item, x + 10, y + ((h - this.getFontHeight()) >> 1), Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Bounds of the row after the current one, wrapping to 0. The y value is relative to topIndex:
	 * with topIndex 3, current 7 and rows of 20, it is getY+100. It can fall outside the widget.
	 */
	public Bounds getHeadBounds() {
		int selection = this.getSelectedIndex() + 1;
		if (selection >= this.getItemCount()) {
			selection = 0;
		}
		int y = this.getY() + this.getRowHeight() * (selection - topIndex);
		return new Bounds(this.getX(), y, this.getWidth2(), this.getRowHeight());
	}

	public Bounds getTailBounds() {
		int selection = this.getSelectedIndex() - 1;
		if (selection < 0) {
			selection = this.getItemCount() - 1;
		}
		int y = this.getY() + this.getRowHeight() * (selection - topIndex);
		return new Bounds(this.getX(), y, this.getWidth2(), this.getRowHeight());
	}

	public Bounds getFocusBounds() {
		int selection = this.getSelectedIndex();
		int y = this.getY() + this.getRowHeight() * (selection - topIndex);
		return new Bounds(this.getX(), y, this.getWidth2(), this.getRowHeight());
	}

	private void beginUpdate() {
		updating = true;
	}

	private void endUpdate() {
		updating = false;
	}

	private boolean isUpdating() {
		return updating;
	}

	/**
	 * Polls every 10 ms and then claims the flag, so every caller must later call endUpdate or the
	 * next waiter spins forever.
	 */
	private void waitForUpdate() {
		while (isUpdating()) {
			try {
				Thread.sleep(10);
			} catch(InterruptedException e) {}
		}
		this.beginUpdate();
	}

	/**
	 * The argument is ignored; this jumps to the last item.
	 */
	public void setScrollBottom(int rowHeight) {
		setSelectedIndex(items.size() - 1);
	}

	/**
	 * The pixel distance is cut to whole rows. Rows of 20 and a distance of 45 move forward 2
	 * rows, returning 5 when yp equals the distance. Moving past the end clamps to the last item
	 * and returns 0.
	 */
	public int scrollDeltaAt(int yp, int rowHeight) {
		int moveItems = rowHeight / getRowHeight();
		if (selectedIndex + moveItems >= items.size()) {
			setSelectedIndex(items.size() - 1);
			return 0;
		} else {
			setSelectedIndex(selectedIndex+moveItems);
			if(yp == rowHeight) {
				return yp % getRowHeight();
			} else {
				return 0;
			}
		}
	}

	/**
	 * Backward version: any move that reaches or passes index 0 lands on 0 and returns 0.
	 */
	public int scrollDelta(int yp, int rowHeight) {
		int moveItems = rowHeight / getRowHeight();
		if (selectedIndex - moveItems <= 0) {
			setSelectedIndex(0);
			return 0;
		} else {
			setSelectedIndex(selectedIndex-moveItems);
			if(yp == rowHeight) {
				return yp % getRowHeight();
			} else {
				return 0;
			}
		}
	}

	/**
	 * The argument is ignored; this jumps to the first item.
	 */
	public void setScrollTop(int rowHeight) {
		setSelectedIndex(0);
	}
}

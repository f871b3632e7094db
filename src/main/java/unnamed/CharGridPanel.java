/*
 * Shows a pop-up grid of 34 punctuation and symbol characters at the bottom of the screen; the
 * chosen one is sent to the owning KeyUtil. applyLayout must run before painting or input: it sets
 * cols and pageCount (which here counts grid rows) from the screen width and the height of
 * fontFor(16), whose cells are square, and paintContent divides by cols. The selected index is
 * moved by keys 10 to 13 or by a tap, and a second tap on the same cell sends the character and
 * dismisses the panel. Soft keys, and taps outside the panel, go to BaseGameCanvas's overlay when
 * one exists.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class CharGridPanel extends ImageWidget implements Lifecycle {
	char[] chars;
	int cols;
	int pageCount;
	int selected;
	int cursorColor;
	int selectedTextColor;
	int highlightColor;
	MenuCommand okButton;
	MenuCommand cancelButton;
	/**
	 * Receives the chosen character and the dismiss calls, and is also the listener of both
	 * buttons.
	 */
	private final KeyUtil owner;

	public CharGridPanel(final KeyUtil owner) {
		this.owner = owner;
		this.chars = new char[] { '.', '?', '!', ',', ':', ';', '-', '\'', '"',
				'/', '(', ')', '+', '*', '=', '\\', '@', '&', '%', '<', '>',
				'#', '_', '$', '€', '§', '¤', '|', '[', ']', '{', '}', '^',
				'~' };
		this.okButton = new MenuCommand(1002, "确定");
		this.cancelButton = new MenuCommand(1004, "取消");
		// Both buttons report to owner rather than to this panel.
		this.okButton.setListener(owner);
		this.cancelButton.setListener(owner);
		this.setBackground(9344673);
		this.setTextColor(0);
		this.setOutlineColor(5923437);
		this.setFontSize(9);
		this.cursorColor = 3238597;
		this.selectedTextColor = 16777215;
		this.highlightColor = 16776186;
	}

	/**
	 * Example: with screenWidth 240 and a font height of 20, cols is 230/20 = 11. 34 characters
	 * give 3 full rows plus a remainder, so pageCount is 4. The height is 4*20 + 10 = 90, placed 1
	 * pixel above the bottom edge and raised further by the overlay's height when one is shown.
	 */
	@Override
	public void applyLayout() {
		Font font = Widget.fontFor(16);
		int h = font.getHeight();
		this.cols = (BaseGameCanvas.screenWidth - 10) / h;
		this.pageCount = this.chars.length / this.cols;
		if (this.chars.length % this.cols != 0) {
			++this.pageCount;
		}
		int w = BaseGameCanvas.screenWidth - 2;
		h = this.pageCount * font.getHeight() + 10;
		int x = 1;
		int y = BaseGameCanvas.screenHeight - h - 1;
		if (BaseGameCanvas.getInstance().getOverlay() != null) {
			y -= BaseGameCanvas.getInstance().getOverlay().getHeight2();
		}
		this.setBounds(x, y, w, h);
	}

	public char currentChar() {
		return this.chars[this.selected];
	}

	@Override
	protected void paintContent(final Graphics g) {
		// Cells use the height of fontFor(16) as their side, while the glyphs are drawn with the
		// panel's own font and centred vertically in each cell.
		final int h = Widget.fontFor(16).getHeight();
		g.setFont(this.getFont());
		g.setColor(this.getBackground());
		g.fillRect(this.getX(), this.getY(), this.getWidth2(), this.getHeight2());
		final int w = this.cols * h;
		// Subtraction binds tighter than >>, so this is half of (getWidth2() - w), centring the
		// grid horizontally.
		final int xStart = this.getX() + (this.getWidth2() - w >> 1);
		g.setColor(this.highlightColor);
		g.fillRect(xStart, this.getY() + 5, w, this.getHeight2() - 10);
		g.setColor(this.getOutlineColor());
		g.drawRect(xStart, this.getY() + 5, w, this.getHeight2() - 10);
		g.setColor(this.cursorColor);
		// The cursor cell's row is selected / cols and its column selected % cols: index 13 with
		// 11 columns is row 1, column 2.
		int py = this.getY() + 5 + this.selected / this.cols * h;
		int px = xStart + this.selected % this.cols * h;
		g.fillRect(px + 1, py + 1, h - 1, h - 1);
		g.setColor(0);
		g.drawRect(px, py, h, h);
		py = this.getY() + 5;
		int stringHeight = this.getFontHeight();
		for (int j = 0; j < this.pageCount; ++j) {
			px = this.getX() + (this.getWidth2() - this.cols * h >> 1);
			for (int i = 0; i < this.cols; ++i) {
				int offset = j * this.cols + i;
				if (offset >= this.chars.length) {
					break;
				}
				if (offset == this.selected) {
					g.setColor(this.selectedTextColor);
				} else {
					g.setColor(this.getTextColor());
				}
				// Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each glyph is centred on the
				// middle of its cell.
				g.drawString("" + this.chars[offset], px + (h >> 1), py
						+ (h - stringHeight >> 1), 17);
				px += h;
			}
			py += h;
		}
	}

	@Override
	public void onPointerPressed(final int x, final int y) {
		if (this.getBounds().contains(x, y)) {
			final int h = Widget.fontFor(16).getHeight();
			final int w = this.cols * h;
			final int startX = this.getX() + (this.getWidth2() - w >> 1);
			final int startY = this.getY() + 5;
			final int endX = startX + w;
			final int endY = startY + this.pageCount * h;
			if (x >= startX && x <= endX && y >= startY && y <= endY) {
				// Cell indices come from the offset inside the grid divided by the cell size, then
				// are flattened row-major like the character array.
				final int col = (x - startX) / h;
				final int row = (y - startY) / h;
				final int offset = row * this.cols + col;
				if (offset < this.chars.length) {
					// A second tap on the selected cell sends the character
					if (this.selected == offset) {
						this.owner.sendChar(this.currentChar());
						KeyUtil.dismiss(this.owner);
					} else {
						this.selected = offset;
					}
					this.invalidate();
				}
			}
		} else if (BaseGameCanvas.getInstance().getOverlay() != null) {
			final MessageDialog menu = BaseGameCanvas.getInstance().getOverlay();
			if (menu.getBounds().contains(x, y)) {
				menu.onPointerPressed(x, y);
			} else {
				KeyUtil.dismiss(this.owner);
			}
		} else {
			KeyUtil.dismiss(this.owner);
		}
	}

	@Override
	protected void onPointerReleased(final int x, final int y) {
		super.onPointerReleased(x, y);
		if (BaseGameCanvas.getInstance().getOverlay() != null) {
			final MessageDialog om = BaseGameCanvas.getInstance().getOverlay();
			if (om.getBounds().contains(x, y)) {
				om.onPointerReleased(x, y);
			}
		}
	}

	@Override
	public boolean handleKeyReleased(int key) {
		// Soft keys are passed on to the overlay, 14 is treated as 15
		if (key == 16 || key == 15 || key == 14) {
			if (key == 14) {
				key = 15;
			}
			if (BaseGameCanvas.getInstance().getOverlay() != null) {
				BaseGameCanvas.getInstance().getOverlay().handleKeyReleased(key);
			}
		}
		return true;
	}

	@Override
	public boolean handleKey(int key) {
		// Soft keys are passed on to the overlay, 14 is treated as 15
		if (key == 16 || key == 15 || key == 14) {
			if (key == 14) {
				key = 15;
			}
			if (BaseGameCanvas.getInstance().getOverlay() != null) {
				BaseGameCanvas.getInstance().getOverlay().handleKey(key);
			}
		}
		// The selection moves through the flat index: key 10 adds a row, 11 removes one, and 12
		// and 13 step by one. Stepping left from index 11 (the start of row 1 with 11 columns)
		// therefore lands on 10, the end of row 0.
		int next = this.selected;
		switch (key) {
		case 10: {
			next += this.cols;
			break;
		}
		case 11: {
			next -= this.cols;
			break;
		}
		case 12: {
			--next;
			break;
		}
		case 13: {
			++next;
			break;
		}
		case 17: {
			KeyUtil.dismiss(this.owner);
			break;
		}
		}
		// Moves that leave the range 0 to length-1 are ignored: moving down from 30 with 11
		// columns would give 41, so the selection stays put.
		if (next >= 0 && next < this.chars.length && next != this.selected) {
			this.selected = next;
			this.invalidate();
		}
		return true;
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onHide() {
	}

	@Override
	public MenuCommand getLeftCommand() {
		return this.okButton;
	}

	@Override
	public MenuCommand getRightCommand() {
		return this.cancelButton;
	}
}

/*
 * Bottom-of-screen modal panel, shared as one lazily created instance, that shows wrapped text
 * with a mode-chosen icon, a progress bar or marker, or a single- or multi-choice list. A show
 * call runs open, which sets state, buttons, mode and bounds, and then startRepaint, which pushes
 * the panel onto the canvas screen stack and schedules a repeating ticker. dismissWithCode cancels
 * the ticker and pops the panel. Input is taken only while phase is 3, and the left and right
 * commands go through the canvas overlay. In list modes the dialog sits between its buttons and
 * the caller's listener, turning a confirm into the chosen index or the checked indices.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ConfirmDialog extends ImageWidget implements Lifecycle,
		Callback {
	/**
	 * Button ids double as event ids: onEvent treats 9101, this button's id, as the list
	 * confirmation.
	 */
	private MenuCommand confirmButton = new MenuCommand(9101, "确认");
	private MenuCommand cancelButton = new MenuCommand(9104, "取消");
	private MenuCommand yesButton = new MenuCommand(9102, "是");
	private MenuCommand noButton = new MenuCommand(9103, "否");
	/**
	 * Percentage from 0 to 100; setProgress ignores values outside that range, and finishProgress
	 * sets exactly 100.
	 */
	int progress;
	/**
	 * Display mode: 4 draws a filling progress bar, 5 a sliding marker, 9 a single-choice list and
	 * 10 a checkbox list. Other modes show wrapped text, with an icon for 0-3, 7 and 8. In mode 1
	 * any key or tap dismisses the panel.
	 */
	int mode;
	int resultCode;
	String text;
	MenuCommand rightButton;
	MenuCommand leftButton;
	static ConfirmDialog instance;
	/**
	 * Cached wrap of text; null means it is rewrapped on the next layout or paint, so open and
	 * setText reset it.
	 */
	String[] lines;
	/**
	 * 0 means hidden. startRepaint sets 1, and this class sets no other value, yet key and pointer
	 * input need 3, so other package code must move it on, for example through setPhaseOf.
	 */
	int phase;
	StateTicker repaintTask;
	/**
	 * Downward offset applied when painting; startRepaint sets it to the full height, so the body
	 * is first drawn one whole panel height below its bounds.
	 */
	int bodyHeight;
	int fillColor;
	Image icon;
	/**
	 * A nonzero value makes paintBody draw the icon with drawRegion, using this value as the
	 * transform; setMode resets it to 0.
	 */
	int iconFrame;
	private String title;
	private String[] options;
	private Callback listener;
	private int selection;
	/**
	 * Parallel to options and created only for mode 10; paint and key code index it by row.
	 */
	private boolean[] checked;
	static boolean enabled = true;
	private static int margin2 = 5;
	private static int spacing = 20;

	public ConfirmDialog(int style) {
		this();
	}

	protected ConfirmDialog() {
		this.setBackground(16119775);
		this.setTextColor(0);
		this.setOutlineColor(9804165);
		this.fillColor = 7384277;
	}

	public static ConfirmDialog getInstance() {
		if (instance == null) {
			instance = new ConfirmDialog();
		}

		return instance;
	}

	/**
	 * Resets state for a new showing without displaying it. Only a three-slot array supplies
	 * buttons, and slot 1 is ignored; any other array leaves both commands null. setMode must run
	 * before applyLayout, because the icon it picks narrows the wrap width and raises the minimum
	 * height.
	 */
	protected void open(String message, int dialogMode, MenuCommand[] buttons, int code) {
		this.resultCode = code;
		this.selection = 0;
		this.setProgress(0);
		this.text = message;
		this.lines = null;
		if (buttons != null && buttons.length == 3) {
			this.leftButton = buttons[0];
			this.rightButton = buttons[2];
		} else {
			this.leftButton = null;
			this.rightButton = null;
		}

		this.setMode(dialogMode);
		this.applyLayout();
	}

	/**
	 * Does nothing while the static enabled flag is false; setEnabled changes that flag for every
	 * caller.
	 */
	public static void show(String message, int dialogMode, int buttonSet, int code) {
		if (!enabled) {
			return;
		}
		getInstance().showWithButtons(message, dialogMode, buttonSet, code);
	}

	public void setEnabled(boolean value) {
		enabled = value;
	}

	public void showWithButtons(String message, int dialogMode, int buttonSet, int code) {
		MenuCommand[] buttons = new MenuCommand[3];
		this.showPanel(message, dialogMode, buttonsFor(buttonSet), code);
	}

	// Slot 0 is the left button, slot 2 the right one
	private MenuCommand[] buttonsFor(int buttonSet) {
		// Set 1 gives confirm only, 2 yes and no, 3 confirm and cancel, 4 cancel only; any other
		// value returns three nulls, so the panel has no commands.
		MenuCommand[] buttons = new MenuCommand[3];
		switch (buttonSet) {
		case 1:
			buttons[0] = this.confirmButton;
			break;
		case 2:
			buttons[0] = this.yesButton;
			buttons[2] = this.noButton;
			break;
		case 3:
			buttons[0] = this.confirmButton;
			buttons[2] = this.cancelButton;
			break;
		case 4:
			buttons[2] = this.cancelButton;
		}

		return buttons;
	}

	public void showPanel(String message, int dialogMode, MenuCommand[] buttons, int code) {
		this.open(message, dialogMode, buttons, code);
		this.startRepaint();
	}

	/**
	 * setupOptions must run before open, because applyLayout sizes the panel from the title and
	 * options it stores, and open's setMode(9) leaves no icon.
	 */
	public void showList(String listTitle, String[] items, int code) {
		this.setupOptions(9, listTitle, items);
		this.open((String) null, 9, buttonsFor(3), code);
		this.resultCode = code;
		this.startRepaint();
	}

	public void showMultiList(String listTitle, String[] items, int code) {
		this.setupOptions(10, listTitle, items);
		this.open((String) null, 10, buttonsFor(3), code);
		this.resultCode = code;
		this.startRepaint();
	}

	public String getOption(int index) {
		return this.options != null && index >= 0 && index < this.options.length ? this.options[index]
				: null;
	}

	/**
	 * Ignored while hidden (phase 0), so call it after showing. In list modes the buttons report
	 * to this dialog instead, and onEvent passes results on to the stored listener.
	 */
	public void setListener(Callback callback) {
		if (0 != this.phase) {
			this.listener = callback;
			if (this.mode == 9 || this.mode == 10) {
				callback = this;
			}

			if (this.rightButton != null) {
				this.rightButton.setListener((Callback) callback);
			}

			if (this.leftButton != null) {
				this.leftButton.setListener((Callback) callback);
			}
		}

	}

	/**
	 * Reuses one ticker and cancels any earlier schedule, so repeated shows never run two. The
	 * ticker is scheduled after the push, with delay 0 and period 50.
	 */
	public void startRepaint() {
		if (this.repaintTask == null) {
			this.repaintTask = new StateTicker(this);
		} else {
			TaskScheduler.getInstance().cancel(this.repaintTask);
		}

		this.bodyHeight = this.getHeight2();
		this.setPhase(1);

		BaseGameCanvas.getInstance().pushScreen((Lifecycle) this);
		TaskScheduler.getInstance().scheduleRepeating(this.repaintTask, 0, 50);
	}

	public void dismiss() {
		this.dismissWithCode((short) 1);
	}

	/**
	 * Acts only once per showing: phase drops to 0 first, so a second call does nothing. The code
	 * is passed on to popScreen.
	 */
	public void dismissWithCode(short code) {
		if (this.phase >= 1) {
			this.setPhase(0);
			TaskScheduler.getInstance().cancel(this.repaintTask);
			BaseGameCanvas.getInstance().popScreen(this, code);
		}
	}

	public void setText(String value) {
		this.text = value;
		this.lines = this.wrapText(value);
		this.applyLayout();
		this.invalidate();
	}

	/**
	 * Out-of-range values are dropped without any effect rather than clamped.
	 */
	public void setProgress(int value) {
		if (value >= 0 && value <= 100) {
			this.progress = value;
			this.invalidate();
		}
	}

	public int getResultCode() {
		return this.resultCode;
	}

	private void setupOptions(int listMode, String listTitle, String[] items) {
		if (listMode == 9 || listMode == 10) {
			this.mode = listMode;
			this.title = listTitle;
			this.options = items;
			this.selection = 0;
			// Fresh all-false flags, one per option; with null items no array is created.
			if (this.mode == 10 && this.options != null) {
				this.checked = new boolean[this.options.length];

				for (int i = 0; i < this.checked.length; ++i) {
					this.checked[i] = false;
				}
			}
		}

	}

	public int getProgress() {
		return this.progress;
	}

	/**
	 * Changes the icon but not the bounds or the cached lines, so a caller switching to or from an
	 * icon mode must clear lines and run applyLayout again for the wrapping and height to follow.
	 */
	public void setMode(int newMode) {
		this.mode = newMode;
		this.iconFrame = 0;
		switch (newMode) {
		case 0:
		case 1:
		case 2:
			this.icon = ResourceManager.getInstance().getImage(ResourceManager.IMG_INFO_ICON);
			break;
		case 3:
			this.icon = ResourceManager.getInstance().getImage(ResourceManager.IMG_CONFIRM_ICON);
			break;
		case 4:
			this.icon = null;
			break;
		case 5:
			this.icon = null;
			break;
		case 7:
			this.icon = ResourceManager.getInstance().getImage(ResourceManager.IMG_WAIT_ICON);
			break;
		case 8:
			this.icon = ResourceManager.getInstance().getImage(ResourceManager.IMG_ALERT_ICON);
			break;
		default:
			this.icon = null;
		}

		this.invalidate();
	}

	public void setButtons(int buttonSet) {
		this.applyButtons(buttonsFor(buttonSet));
	}

	/**
	 * Updates the panel's own commands. Only if this dialog is currently the top screen does it
	 * also copy all three slots into the overlay by position.
	 */
	public void applyButtons(MenuCommand[] buttons) {
		if (buttons != null) {
			Widget top = BaseGameCanvas.getInstance().topScreen();
			if (buttons != null && buttons.length == 3) {
				this.leftButton = buttons[0];
				this.rightButton = buttons[2];
			} else {
				this.leftButton = null;
				this.rightButton = null;
			}

			if (top != null && top instanceof ConfirmDialog
					&& top.equals(this)) {
				MessageDialog overlay = BaseGameCanvas.getInstance().getOverlay();
				if (overlay != null) {
					for (int i = 0; buttons != null && i < buttons.length; ++i) {
						overlay.setButton(buttons[i], i);
					}
				}

			}
		}
	}

	protected void paintContent(Graphics g) {
		this.paintBody(g, this.getY() + this.bodyHeight);
	}

	/**
	 * Draws at y rather than at getY(), so that bodyHeight can shift the panel. Text lines are
	 * wrapped here if they are still null.
	 */
	private void paintBody(Graphics g, int y) {
		g.setFont(this.getFont());
		AddressUtil.drawImage(g, ResourceManager.getInstance().getImage(ResourceManager.IMG_DIALOG_BG),
				this.getX(), y, this.getWidth2(), this.getHeight2(),
				14739952);
		g.setColor(15988213);
		g.fillRect(this.getX(), y, this.getWidth2(), 1);
		g.fillRect(this.getX(), y, 1, this.getHeight2());
		g.fillRect(this.getX() + 1, y + 1, this.getWidth2(), 1);
		g.setColor(11846342);
		g.fillRect(this.getX(), y, this.getWidth2(), 1);
		if (this.mode != 9 && this.mode != 10) {
			g.setColor(this.getTextColor());
			if (this.lines == null && this.text != null) {
				this.lines = this.wrapText(this.text);
			}

			int lineHeight = this.getFontHeight() + 2;
			int textX = this.getX() + 10;
			// The icon is vertically centred at the left (anchor 6, VCENTER|LEFT), and the text
			// starts 5 pixels after it.
			if (this.icon != null) {
				if (this.iconFrame != 0) {
					g.drawRegion(this.icon, 0, 0, this.icon.getWidth(),
							this.icon.getHeight(), this.iconFrame, textX,
							y + (this.getHeight2() >> 1), 6);
				} else {
					g.drawImage(this.icon, textX, y + (this.getHeight2()
							>> 1), 6);
				}

				textX += this.icon.getWidth() + 5;
			}

			if (this.lines != null) {
				g.setColor(this.getTextColor());
				// Text is centred vertically: with height 42, lineHeight 14 and two lines the
				// offset is (42-28)>>1 = 7. Progress modes instead start half a font height down,
				// which leaves room for the bar below.
				if (this.mode != 4 && this.mode != 5) {
					y += this.getHeight2() - lineHeight * this.lines.length >> 1;
				} else {
					y += this.getFontHeight() >> 1;
				}

				for (int i = 0; i < this.lines.length; ++i) {
					g.drawString(this.lines[i], textX, y, 20);
					y += lineHeight;
				}
			}

			// Without any text, the bar still drops by one line height.
			if (this.mode == 4 || this.mode == 5) {
				if (this.lines == null) {
					y += lineHeight;
				}

				this.paintProgress(g, y);
			}
		} else {
			// Row height is the font height plus 5, raised to the height of the selection image;
			// getOffset and the pointer handlers compute it the same way.
			int rowHeight = this.getFontHeight() + 5;
			if (rowHeight < ResourceManager.getInstance().getImage(ResourceManager.IMG_SELECTION_BG).getHeight()) {
				rowHeight = ResourceManager.getInstance().getImage(ResourceManager.IMG_SELECTION_BG).getHeight();
			}

			int rowY;
			// Centres the title and rows in the panel: with height 100, rowHeight 20, three
			// options and a title, rows start (100-80)>>1 = 10 below the top.
			if (this.options != null && this.title != null) {
				rowY = y + (this.getHeight2() - rowHeight * (this.options.length
						+ 1) >> 1);
			} else if (this.options != null) {
				rowY = y + (this.getHeight2() - rowHeight * this.options.length
						>> 1);
			} else {
				rowY = y + (rowHeight >> 1);
			}

			int rowX = this.getX() + 10;
			g.setColor(this.getTextColor());
			if (this.title != null) {
				g.drawString(this.title, rowX, rowY, 20);
				rowY += rowHeight;
			}

			if (this.options != null) {
				for (int i = 0; i < this.options.length; ++i) {
					if (i == this.selection) {
						AddressUtil.drawImage(g,
								ResourceManager.getInstance().getImage(ResourceManager.IMG_SELECTION_BG),
								rowX, rowY, this.getWidth2() - 20, rowHeight,
								3233923);
						g.setColor(16777215);
					} else {
						g.setColor(this.getTextColor());
					}

					// In mode 10 a checkbox is centred in the row, and the label moves right by
					// the checkbox width plus 5.
					int checkOffset = 0;
					if (this.mode == 10) {
						int checkTop = (rowHeight - ResourceManager.getInstance().getImage(
								ResourceManager.IMG_CHECKBOX_OFF).getHeight())
								/ 2;
						if (this.checked[i]) {
							g.drawImage(ResourceManager.getInstance().getImage(
									ResourceManager.IMG_CHECKBOX_ON),
									rowX + 5, rowY + checkTop, 20);
						} else {
							g.drawImage(ResourceManager.getInstance().getImage(
									ResourceManager.IMG_CHECKBOX_OFF),
									rowX + 5, rowY + checkTop, 20);
						}

						checkOffset = ResourceManager.getInstance().getImage(ResourceManager.IMG_CHECKBOX_OFF)
								.getWidth() + 5;
					}

					g.drawString(this.options[i],
							rowX + 10 + checkOffset, rowY
									+ (rowHeight - this.getFontHeight()) / 2, 20);
					rowY += rowHeight;
				}
			}
		}

	}

	/**
	 * Leaves room on the right for a "100%" label: the bar is the panel width minus 30 minus that
	 * text's width. Mode 4 fills barWidth*progress/100, so 150 wide at 40% fills 60, and it gets a
	 * full frame only at 100. Mode 5 slides a marker one label wide, from the left end at 0 to
	 * flush right at 100.
	 */
	private void paintProgress(Graphics g, int y) {
		Font font = this.getFont();
		int barX = this.getX() + 10;
		int barHeight = this.getFontHeight() * 3 / 4;
		int barWidth = this.getWidth2() - 30 - font.stringWidth("100%");
		paintBar(g, barX, y, barWidth, barHeight, this.getBackground(), true);
		if (this.mode == 5) {
			int markerWidth = font.stringWidth("100%");
			paintBar(g, barX + (barWidth - markerWidth) * this.getProgress() / 100,
					y, markerWidth, barHeight, this.fillColor, false);
		} else if (this.mode == 4) {
			int filled = barWidth * this.getProgress() / 100;
			if (this.getProgress() == 100) {
				paintBar(g, barX, y, filled, barHeight, this.fillColor, true);
			} else {
				paintBar(g, barX, y, filled, barHeight, this.fillColor, false);
			}

			g.setColor(this.getTextColor());
			// Anchor 24 (TOP|RIGHT) right-aligns the percentage 10 pixels inside the panel edge.
			g.drawString(this.getProgress() + "%", this.getX()
					+ this.getWidth2() - 10, y, 24);
		}

	}

	/**
	 * Draws nothing when width is 0 or less, as at 0% fill. The upper (height>>1)+1 rows use color
	 * plus a fixed offset, or 16777215 above a threshold; the remaining rows use color itself.
	 * Height 9 gives 5 rows and then 4. The outline uses color minus a fixed offset. framed draws
	 * a full rectangle, the mode 5 marker only its top and bottom lines, and other fills top, left
	 * and bottom.
	 */
	private void paintBar(Graphics g, int x, int y, int width, int height,
			int color, boolean framed) {
		if (width > 0) {
			int baseColor = color;
			int lightColor;
			if (color > 15658734) {
				lightColor = 16777215;
			} else {
				lightColor = color + 1118481;
			}

			g.setColor(lightColor);
			g.fillRect(x, y, width, (height >> 1) + 1);
			g.setColor(color);
			g.fillRect(x, y + (height >> 1) + 1, width, height >> 1);
			g.setColor(color - 2105376);
			if (framed) {
				g.drawRect(x, y, width, height);
			} else if (this.mode == 5) {
				g.drawLine(x, y, x + width - 1, y);
				g.drawLine(x, y + height, x + width - 1, y + height);
			} else {
				g.drawLine(x, y, x + width - 1, y);
				g.drawLine(x, y, x, y + height);
				g.drawLine(x, y + height, x + width - 1, y + height);
			}

		}
	}

	/**
	 * Spans the full screen width and sits directly above the overlay, which must exist; the
	 * bottom edge is screenHeight minus the overlay height.
	 */
	public void applyLayout() {
		Size size = this.getOffset();
		this.setBounds(0, BaseGameCanvas.screenHeight
				- BaseGameCanvas.getInstance().getOverlay().getHeight2()
				- size.height, size.width, size.height);
		if (this.mode != 9 && this.mode != 10 && this.lines == null) {
			this.lines = this.wrapText(this.text);
		}

	}

	/**
	 * Returns the preferred size and may fill lines as a side effect. Text modes never go below
	 * three line heights: fontHeight 12 (lineHeight 14) with two lines gives 12+28 = 40, raised to
	 * 42. Progress modes add one line plus 5 to the font height. List modes use one spare row, one
	 * row per option and one for a title. With an icon the height is at least lineHeight plus the
	 * icon height.
	 */
	public Size getOffset() {
		int width = BaseGameCanvas.screenWidth;
		int lineHeight = this.getFontHeight() + 2;
		int height = this.getFontHeight();
		if (this.mode != 4 && this.mode != 5) {
			if (this.mode != 9 && this.mode != 10) {
				if (this.text != null) {
					if (this.lines == null) {
						this.lines = this.wrapText(this.text);
					}

					if (this.lines != null) {
						height += this.lines.length * lineHeight;
					}
				}
			} else {
				lineHeight = this.getFontHeight() + 5;
				if (lineHeight < ResourceManager.getInstance().getImage(ResourceManager.IMG_SELECTION_BG)
						.getHeight()) {
					lineHeight = ResourceManager.getInstance().getImage(ResourceManager.IMG_SELECTION_BG)
							.getHeight();
				}

				height = lineHeight;
				if (this.options != null) {
					height += this.options.length * lineHeight;
				}

				if (this.title != null) {
					height += lineHeight;
				}
			}
		} else {
			height += lineHeight + 5;
		}

		if (this.icon != null && height < lineHeight + this.icon.getHeight()) {
			height = lineHeight + this.icon.getHeight();
		}

		if (this.mode != 9 && this.mode != 10 && height < lineHeight * 3) {
			height = lineHeight * 3;
		}

		// Never shrink while the dialog is showing
		if (this.phase > 0 && height < this.getHeight2()) {
			height = this.getHeight2();
		}

		return new Size(width, height);
	}

	/**
	 * The width budget is the screen width less 20, less the icon width when an icon is set; null
	 * or empty text yields null, which paint treats as having no lines.
	 */
	private String[] wrapText(String value) {
		if (value != null && value.length() > 0) {
			int maxWidth = BaseGameCanvas.screenWidth - 20;
			if (this.icon != null) {
				maxWidth -= this.icon.getWidth();
			}

			return TextUtils.splitByWidth(value, maxWidth, this.getFont());
		} else {
			return null;
		}
	}

	private void setPhase(int value) {
		this.phase = value;
	}

	/**
	 * Sets the mode directly rather than through setMode, so the icon and bounds from the previous
	 * mode stay.
	 */
	public void finishProgress() {
		this.mode = 4;
		this.progress = 100;
		this.invalidate();
	}

	/**
	 * Event 9101 from the confirm button becomes 9105 with the selected index in mode 9, or 9106
	 * with a Vector of checked indices in mode 10; in other modes it is dropped. Every other
	 * event, cancel included, is passed on unchanged.
	 */
	public void onEvent(int eventId, Object data) {
		switch (eventId) {
		case 9101:
			if (this.listener != null) {
				if (this.mode == 9) {
					this.listener.onEvent(9105, new Integer(this.selection));
				} else if (this.mode == 10) {
					Vector indices = new Vector();

					for (int i = 0; this.checked != null
							&& i < this.checked.length; ++i) {
						if (this.checked[i]) {
							indices.addElement(new Integer(i));
						}
					}

					this.listener.onEvent(9106, indices);
				}
			}
			break;
		default:
			if (this.listener != null) {
				this.listener.onEvent(eventId, data);
			}
		}

	}

	/**
	 * In mode 10, releasing key 14 is consumed here, since the press toggled a checkbox. In other
	 * modes the release is sent to the overlay as 15, which matches the redirect in handleKey.
	 */
	public boolean handleKeyReleased(int key) {
		if (this.phase != 3) {
			return false;
		}
		switch (key) {
		case 14:
			if (this.mode != 10) {
				BaseGameCanvas.getInstance().getOverlay()
						.handleKeyReleased(15);
			}
			return true;
		case 15:
		case 16:
			BaseGameCanvas.getInstance().getOverlay().handleKeyReleased(key);
			return true;
		default:
			return super.handleKey(key);
		}
	}

	/**
	 * Once phase is 3, every key returns true, so no key reaches other handlers while the panel
	 * takes input.
	 */
	public boolean handleKey(int key) {
		if (this.phase != 3) {
			return false;
		} else if (this.mode == 1) {
			this.dismissWithCode((short) 1);
			return true;
		} else {
			switch (key) {
			case 10:
			case 11:
				if (this.mode != 9 && this.mode != 10) {
					break;
				}

				// The selection wraps: with three options, key 11 from 0 gives (0+3-1)%3 = 2, and
				// key 10 from 2 gives 0. Options must be non-null and non-empty.
				if (key == 11) {
					this.selection = (this.selection + this.options.length - 1)
							% this.options.length;
				} else if (key == 10) {
					this.selection = (this.selection + 1) % this.options.length;
				}

				this.invalidate();
				break;
			// Key 14 toggles the selected checkbox in mode 10; in other modes it acts as key 15,
			// which the overlay handles.
			case 14:
				if (this.mode == 10) {
					this.checked[this.selection] = !this.checked[this.selection];
					this.invalidate();
				} else {
					this.handleKey(15);
				}
				break;
			case 15:
			case 16:
				BaseGameCanvas.getInstance().getOverlay().handleKey(key);
			}

			return true;
		}
	}

	/**
	 * The row hit test measures from getY() plus half a row, plus one row for a title: with getY
	 * 200, rowHeight 20 and a title, rows start at 230, and a tap at 255 is row 1. A tap on any
	 * row selects it and then acts like key 14. Taps outside the panel go to the overlay if they
	 * land on it.
	 */
	public void onPointerPressed(int x, int y) {
		if (this.phase != 3) {
			return;
		}
		if (this.mode == 1) {
			this.dismissWithCode((short) 1);
		} else {
			MessageDialog overlay = BaseGameCanvas.getInstance().getOverlay();
			if (this.getBounds().contains(x, y)) {
				if ((this.mode == 9 || this.mode == 10) && this.options != null
						&& this.options.length > 0) {
					int rowHeight = this.getFont().getHeight() + 5;
					if (rowHeight < ResourceManager.getInstance()
							.getImage(ResourceManager.IMG_SELECTION_BG).getHeight()) {
						rowHeight = ResourceManager.getInstance().getImage(ResourceManager.IMG_SELECTION_BG)
								.getHeight();
					}

					int rowTop = this.getY() + (rowHeight >> 1);
					if (this.title != null) {
						rowTop += rowHeight;
					}

					int row = -1;
					if (y > rowTop && y < rowTop + this.options.length * rowHeight) {
						row = (y - rowTop) / rowHeight;
						this.invalidate();
					}

					if (this.selection == row) {
						this.handleKey(14);
					} else if (row >= 0 && row < this.options.length) {
						this.selection = row;
						this.handleKey(14);
						this.invalidate();
					}
				}
			} else if (overlay != null && overlay.getBounds().contains(x, y)) {
				overlay.onPointerPressed(x, y);
			}

		}
	}

	/**
	 * Unlike the press handler, this does not check phase itself. The release becomes key 14 only
	 * for the row that is already selected, and handleKeyReleased then checks phase.
	 */
	public void onPointerReleased(int x, int y) {
		if (this.mode != 1) {
			MessageDialog overlay = BaseGameCanvas.getInstance().getOverlay();
			if (this.getBounds().contains(x, y)) {
				if ((this.mode == 9 || this.mode == 10) && this.options != null
						&& this.options.length > 0) {
					int rowHeight = this.getFont().getHeight() + 5;
					if (rowHeight < ResourceManager.getInstance()
							.getImage(ResourceManager.IMG_SELECTION_BG).getHeight()) {
						rowHeight = ResourceManager.getInstance().getImage(ResourceManager.IMG_SELECTION_BG)
								.getHeight();
					}

					int rowTop = this.getY() + (rowHeight >> 1);
					if (this.title != null) {
						rowTop += rowHeight;
					}

					int row = -1;
					if (y > rowTop && y < rowTop + this.options.length * rowHeight) {
						row = (y - rowTop) / rowHeight;
						this.invalidate();
					}

					if (this.selection == row) {
						this.handleKeyReleased(14);
					}
				}
			} else if (overlay != null && overlay.getBounds().contains(x, y)) {
				overlay.onPointerReleased(x, y);
			}

		}
	}

	public boolean isActive() {
		return this.phase != 0;
	}

	public void onShow() {
	}

	public void onHide() {
	}

	public MenuCommand getLeftCommand() {
		return this.leftButton;
	}

	public MenuCommand getRightCommand() {
		return this.rightButton;
	}

	static int setMargin2(int value) {
		margin2 = value;
		return value;
	}

	static int setSpacing(int value) {
		spacing = value;
		return value;
	}

	static int getMargin2() {
		return margin2;
	}

	/**
	 * Static access to the private setPhase; other package code can use it to set phase to values
	 * other than 0 and 1.
	 */
	static void setPhaseOf(ConfirmDialog dialog, int value) {
		dialog.setPhase(value);
	}

	static int getSpacing() {
		return spacing;
	}
}

package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 屏幕上的多击(multi-tap)文本编辑器, 编辑时压在屏幕栈顶, 显示在菜单栏上方。
 * 数字键2-9循环输入字母, #切换 abc/ABC/123, *打开符号面板(CharGridPanel),
 * 左右键移动光标, 清除键/右软键删除, 确定键/左软键把文本交回TextInputField。
 */
public class KeyUtil extends Widget implements Lifecycle, Callback {

	// 数字键0-9对应的字符
	private static final String[] KEY_CHARS = { " 0", ".,@?!-_/:'1", "abc2",
			"def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
	private static final String[] MODE_NAMES = { "abc", "ABC", "123" };
	private static final int MODE_LOWER = 0;
	private static final int MODE_UPPER = 1;
	private static final int MODE_DIGIT = 2;

	/** 0: 未编辑, 1: 编辑中, 2: 多击字符等待确认 */
	int phase;
	/** 最近一次按键的时间 */
	long lastPressTime;

	private boolean active;
	private int color;
	private Callback callback;
	private TextInputField field;
	private StringBuffer buffer;
	private int cursor;
	private int lastKey;
	private int tapIndex;
	private int mode;
	private boolean showing;
	private ClickDelayTask clickTask;
	private CharGridPanel charGrid;
	private MenuCommand okCommand;
	private MenuCommand deleteCommand;

	public KeyUtil() {
		buffer = new StringBuffer();
		lastKey = -1;
		clickTask = new ClickDelayTask(this);
		okCommand = new MenuCommand(1001, "确定");
		okCommand.setListener(this);
		deleteCommand = new MenuCommand(1003, "删除");
		deleteCommand.setListener(this);
		setFocusable(false);
	}

	/** 按键码0-9返回对应数字, 其它返回-1 */
	public static int getDigit(int keyCode) {
		if (keyCode >= 0 && keyCode <= 9) {
			return keyCode;
		}
		return -1;
	}

	public static void setPhase(KeyUtil editor, int phase) {
		editor.phase = phase;
		editor.invalidate();
	}

	/** 关闭符号面板, 回到编辑器 */
	public static void dismiss(KeyUtil editor) {
		if (editor.charGrid != null) {
			BaseGameCanvas.getInstance().popScreen(editor.charGrid, 1);
		}
		editor.invalidate();
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void removeCallback(Callback callback) {
		if (this.callback == callback) {
			this.callback = null;
		}
	}

	public void attach(TextInputField field) {
		this.field = field;
		buffer.setLength(0);
		buffer.append(field.getRawText());
		cursor = buffer.length();
		lastKey = -1;
		tapIndex = 0;
		setFontSize(field.getFontSize());
		if (isNumeric()) {
			mode = MODE_DIGIT;
		} else {
			mode = MODE_LOWER;
		}
	}

	public void show() {
		if (showing) {
			return;
		}
		int h = getFontHeight() + 6;
		int y = BaseGameCanvas.screenHeight - h;
		MessageDialog bar = BaseGameCanvas.getInstance().getOverlay();
		if (bar != null) {
			y -= bar.getHeight2();
		}
		setBounds(0, y, BaseGameCanvas.screenWidth, h);
		setPhase(this, 1);
		showing = true;
		BaseGameCanvas.getInstance().pushScreen(this);
		clickTask.reset();
		TaskScheduler.getInstance().scheduleRepeating(clickTask, 100, 100);
	}

	/** 结束编辑, 把文本交给回调(9004) */
	public void stop() {
		if (!showing) {
			return;
		}
		showing = false;
		clickTask.reset();
		phase = 0;
		BaseGameCanvas canvas = BaseGameCanvas.getInstance();
		if (charGrid != null) {
			canvas.popScreen(charGrid, 1);
		}
		canvas.popScreen(this, 1);
		if (callback != null) {
			callback.onEvent(9004, getEditText());
		}
	}

	public String getEditText() {
		return buffer.toString();
	}

	public void sendChar(char c) {
		setPhase(this, 1);
		if (insertChar(c)) {
			changed();
		}
	}

	private boolean isNumeric() {
		if (field == null) {
			return false;
		}
		int inputMode = field.getInputMode();
		return inputMode == 2 || inputMode == 3;
	}

	private boolean insertChar(char c) {
		if (field != null && field.getMaxLength() > 0
				&& buffer.length() >= field.getMaxLength()) {
			return false;
		}
		buffer.insert(cursor, c);
		cursor++;
		return true;
	}

	private void deleteChar() {
		setPhase(this, 1);
		if (cursor > 0) {
			buffer.deleteCharAt(cursor - 1);
			cursor--;
			changed();
		}
	}

	private void changed() {
		if (field != null) {
			field.invalidate();
		}
		invalidate();
		if (callback != null) {
			callback.onEvent(9003, getEditText());
		}
	}

	private void typeKey(int key) {
		if (mode == MODE_DIGIT) {
			sendChar((char) ('0' + key));
			return;
		}
		String chars = KEY_CHARS[key];
		if (phase == 2 && key == lastKey && cursor > 0) {
			// 同一键在时限内再按: 换成下一个字符
			tapIndex = (tapIndex + 1) % chars.length();
			buffer.setCharAt(cursor - 1, caseOf(chars.charAt(tapIndex)));
			changed();
		} else {
			setPhase(this, 1);
			if (!insertChar(caseOf(chars.charAt(0)))) {
				return;
			}
			tapIndex = 0;
			lastKey = key;
			phase = 2;
			changed();
		}
		lastPressTime = System.currentTimeMillis();
	}

	private char caseOf(char c) {
		if (mode == MODE_UPPER && c >= 'a' && c <= 'z') {
			return (char) (c - 'a' + 'A');
		}
		return c;
	}

	protected boolean handleKey(int keyCode) {
		if (keyCode >= 0 && keyCode <= 9) {
			typeKey(keyCode);
			return true;
		}
		switch (keyCode) {
		case 12:
			setPhase(this, 1);
			if (cursor > 0) {
				cursor--;
			}
			return true;
		case 13:
			setPhase(this, 1);
			if (cursor < buffer.length()) {
				cursor++;
			}
			return true;
		case 14:
		case 15:
			stop();
			return true;
		case 16:
			if (buffer.length() == 0) {
				stop();
			} else {
				deleteChar();
			}
			return true;
		case 19:
			deleteChar();
			return true;
		case 17:
			if (!isNumeric()) {
				setPhase(this, 1);
				if (charGrid == null) {
					charGrid = new CharGridPanel(this);
				}
				charGrid.invalidate2();
				BaseGameCanvas.getInstance().pushScreen(charGrid);
			}
			return true;
		case 18:
			if (!isNumeric()) {
				setPhase(this, 1);
				mode = (mode + 1) % MODE_NAMES.length;
			}
			return true;
		}
		return false;
	}

	protected boolean handleKeyReleased(int keyCode) {
		return true;
	}

	protected void onPointerPressed(int x, int y) {
		if (getBounds().contains(x, y)) {
			return;
		}
		MessageDialog bar = BaseGameCanvas.getInstance().getOverlay();
		if (bar != null && bar.getBounds().contains(x, y)) {
			bar.onPointerPressed(x, y);
		} else {
			stop();
		}
	}

	protected void onPointerReleased(int x, int y) {
		MessageDialog bar = BaseGameCanvas.getInstance().getOverlay();
		if (bar != null && bar.getBounds().contains(x, y)) {
			bar.onPointerReleased(x, y);
		}
	}

	protected void paintContent(Graphics g) {
		Font font = getFont();
		g.setFont(font);
		int x = getX(), y = getY(), w = getWidth2(), h = getHeight2();
		g.setColor(0xffffff);
		g.fillRect(x, y, w, h);
		g.setColor(0xB4C2C6);
		g.drawRect(x, y, w - 1, h - 1);
		int ty = y + ((h - font.getHeight()) >> 1);
		String modeName = MODE_NAMES[mode];
		g.setColor(0x666666);
		g.drawString(modeName, x + w - 3, ty, Graphics.RIGHT | Graphics.TOP);
		int avail = w - font.stringWidth(modeName) - 9;
		String s = buffer.toString();
		if (field != null && field.getInputMode() == 65536) {
			// 密码: 只显示正在输入的字符
			StringBuffer mask = new StringBuffer();
			for (int i = 0; i < s.length(); i++) {
				if (phase == 2 && i == cursor - 1) {
					mask.append(s.charAt(i));
				} else {
					mask.append('*');
				}
			}
			s = mask.toString();
		}
		int cx = font.substringWidth(s, 0, cursor);
		int tx = x + 3;
		if (cx > avail) {
			tx -= cx - avail;
		}
		g.clipRect(x + 2, y, avail + 2, h);
		g.setColor(color);
		g.drawString(s, tx, ty, Graphics.LEFT | Graphics.TOP);
		if (phase == 2 && cursor > 0) {
			int px = tx + font.substringWidth(s, 0, cursor - 1);
			g.drawLine(px, ty + font.getHeight() - 1, tx + cx, ty
					+ font.getHeight() - 1);
		} else if (active && (clickTask.count / 5) % 2 == 0) {
			g.drawLine(tx + cx, ty, tx + cx, ty + font.getHeight() - 1);
		}
	}

	public void onShow() {
		invalidate();
	}

	public void onHide() {
	}

	public MenuCommand getLeftCommand() {
		return okCommand;
	}

	public MenuCommand getRightCommand() {
		return deleteCommand;
	}

	public void onEvent(int eventId, Object custom) {
		switch (eventId) {
		case 1001:
			stop();
			break;
		case 1003:
			handleKey(16);
			break;
		case 1002:
			sendChar(charGrid.currentChar());
			dismiss(this);
			break;
		case 1004:
			dismiss(this);
			break;
		}
	}
}

/*
 * Bordered multi-line text field that wraps its text, plus a hint drawn below it, to the widget
 * width and caches the wrapped lines until the text, hint or layout changes. Editing happens in a
 * separate text input box: a key press or a tap opens it, waits for the user to finish, returns
 * the canvas to the display and reports event 9004 to the listener. getOffset sizes the field from
 * the wrapped line counts, and paintContent draws only the lines that fall inside the clip.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public class TextPanel extends ViewContainer
{
	protected boolean enabled;
	private boolean inputActive;
	/**
	 * Caches of wrapped lines; null means they must be rebuilt from the text or hint at the next
	 * paint or getOffset.
	 */
	private Vector textLines;
	private Vector hintLines;
	private String text;
	private String title;
	private String hint;
	/**
	 * readInput reads only the sign of this value, to decide whether the input limit may grow.
	 */
	private int maxLength;
	private int borderColor;
	Callback listener;
	
	public TextPanel() {
		this(null);
	}
	
	public TextPanel(String title) {
		this(title, null);
	}
	
	public TextPanel(String title, String text) {
		this(title, text, null);
	}
	
	public TextPanel(String title, String text, String hint) {
		this(title, text, hint, 2000);
	}
	
	public TextPanel(String title, String text, String hint, int maxLength) {
		this.enabled = true;
		this.inputActive = false;
		this.borderColor = 8232120;
		this.title = title;
		this.text = text;
		this.hint = hint;
		this.maxLength = maxLength;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
	
	public void setHint(String hint) {
		// The cache is dropped when the hint is null or different, which forces a rewrap; an equal
		// hint keeps the cache.
		if (hint == null || !hint.equals(this.hint)) {
			this.hintLines = null;
		}
		this.hint = hint;
	}
	
	public void setListener(Callback listener) {
		this.listener = listener;
	}
	
	public String getText() {
		if (this.text == null) {
			return "";
		}
		return this.text;
	}
	
	public void setText(String text) {
		if (text == null || !text.equals(this.text)) {
			this.textLines = null;
		}
		this.text = text;
	}
	
	public boolean isEditable() {
		return this.enabled;
	}
	
	public int setBorderColor(int borderColor) {
		this.borderColor = borderColor;
		return this.borderColor;
	}
	
	public void paintContent(final Graphics graphics) {
		final Font font = this.getFont();
		graphics.setFont(font);
		graphics.setColor(this.getBackground());
		graphics.fillRect(this.getX(), this.getY(), this.getWidth2(), this.getHeight2());
		// A focused, enabled field gets a double border; any other field gets a single border in
		// borderColor.
		if (this.isFocused() && this.isEnabled()) {
			graphics.setColor(this.getForeground());
			graphics.drawRect(this.getX() + 1, this.getY() + 1, this.getWidth2() - 3, this.getHeight2() - 3);
			graphics.setColor(this.getForeground() + 5065298);
			graphics.drawRect(this.getX(), this.getY(), this.getWidth2() - 1, this.getHeight2() - 1);
		}
		else {
			graphics.setColor(this.borderColor);
			graphics.drawRect(this.getX(), this.getY(), this.getWidth2() - 1, this.getHeight2() - 1);
		}
		graphics.setColor(this.getTextColor());
		// lineY is the offset from the top, starting below a 5-pixel margin. Lines are wrapped to
		// the width minus 10, leaving 5 pixels on each side.
		int lineY = 5;
		final int fontHeight = this.getFontHeight();
		if (this.text != null) {
			if (this.textLines == null) {
				this.textLines = new Vector();
				TextUtils.splitByWidthInto(this.text, this.getWidth2() - 10, font, this.textLines);
			}
			final int clipTop = graphics.getClipY();
			final int clipBottom = clipTop + graphics.getClipHeight();
			graphics.getColor();
			for (int i = 0; i < this.textLines.size(); ++i) {
				// Lines wholly above the clip are skipped but still advance lineY, so the later
				// lines land in the right place. Drawing stops at the clip bottom or once lineY
				// passes the height.
				if (this.getY() + lineY + fontHeight < clipTop) {
					lineY += fontHeight;
				}
				else {
					if (this.getY() + lineY >= clipBottom) {
						break;
					}
					if (lineY > this.getHeight2()) {
						break;
					}
					graphics.drawString((String) this.textLines.elementAt(i), this.getX() + 5, this.getY() + lineY, 20);
					lineY += fontHeight;
				}
			}
		}
		if (this.hint != null) {
			if (this.hintLines == null) {
				this.hintLines = new Vector();
				TextUtils.splitByWidthInto(this.hint, this.getWidth2() - 10, font, this.hintLines);
			}
			final int clipTop = graphics.getClipY();
			final int clipBottom = clipTop + graphics.getClipHeight();
			// The hint continues from the final lineY of the text, in its own fixed colour.
			graphics.setColor(10526880);
			for (int j = 0; j < this.hintLines.size(); ++j) {
				if (this.getY() + lineY + fontHeight < clipTop) {
					lineY += fontHeight;
				}
				else {
					if (this.getY() + lineY >= clipBottom) {
						// return ends painting here because the hint is the last thing drawn.
						return;
					}
					if (lineY > this.getHeight2()) {
						return;
					}
					graphics.drawString((String) this.hintLines.elementAt(j), this.getX() + 5, this.getY() + lineY, 20);
					lineY += fontHeight;
				}
			}
		}
	}
	
	public Size getOffset() {
		final Size offset = super.getOffset();
		final Font font = this.getFont();
		final int fontHeight = this.getFontHeight();
		if (offset.width <= 0) {
			// A field with no width takes the screen width less 15.
			offset.width = BaseGameCanvas.screenWidth - 15;
		}
		// needsLayout forces both caches to be rewrapped at the current width, and it is cleared
		// once that is done.
		if (this.hint != null && (this.hintLines == null || this.needsLayout)) {
			this.hintLines = new Vector();
			TextUtils.splitByWidthInto(this.hint, offset.width - 10, font, this.hintLines);
		}
		if (this.text != null && (this.textLines == null || this.needsLayout)) {
			this.textLines = new Vector();
			TextUtils.splitByWidthInto(this.text, offset.width - 10, font, this.textLines);
		}
		this.needsLayout = false;
		// The height is 10 pixels of margin plus one fontHeight per line, with a minimum of five
		// lines: with fontHeight 12 and two lines, 10 + 24 = 34 is raised to 60.
		offset.height = 10;
		if (this.hintLines != null) {
			offset.height += this.hintLines.size() * fontHeight;
		}
		if (this.textLines != null) {
			offset.height += this.textLines.size() * fontHeight;
		}
		if (offset.height < 5 * fontHeight) {
			offset.height = 5 * fontHeight;
		}
		return offset;
	}
	
	protected boolean handleKey(final int keyCode) {
		if (!this.isEditable()) {
			return false;
		}
		// Keys 10 to 13 are left unhandled. Any other key opens the input box and blocks until the
		// box closes.
		if (keyCode == 10 || keyCode == 11 || keyCode == 12 || keyCode == 13) {
			return false;
		}
		this.setText(this.readInput());
		this.invalidate();
		if (this.listener != null) {
			// The listener hears event 9004 only after the new text is set and the field is
			// invalidated.
			this.listener.onEvent(9004, this);
		}
		return true;
	}
	
	public void setInputActive(final boolean inputActive) {
		this.inputActive = inputActive;
	}
	
	private String readInput() {
		final TextInputBox textInput = BaseGameCanvas.getInstance().createTextInput();
		int constraints = 0;
		// The limit passed to the box is 5000, unless maxLength is 0 or less and the text is
		// longer than 3000 characters; then it is the length plus 2000, so 4000 characters give
		// 6000.
		int maxLength = 5000;
		if (this.maxLength <= 0 && this.text != null) {
			if (this.text.length() > 3000) {
				maxLength = this.text.length() + 2000;
			}
			else {
				maxLength = 5000;
			}
		}
		textInput.show(this.title, this.text, maxLength, constraints, this.inputActive);
		// showInputBox resets the result to 0 before showing the box, so the loop below waits for
		// this box's own answer.
		this.showInputBox(textInput);
		BaseGameCanvas.getInstance().onVisibilityChanged(true);
		// Wait until the input box reports a result
		while (textInput.getResult() < 1) {
			try {
				// Polls every 100 ms on the calling thread; any exception from sleep is ignored
				// and polling continues.
				Thread.sleep(100L);
			}
			catch (Exception ex) {}
		}
		BaseGameCanvas.getInstance().onVisibilityChanged(false);
		TextInputBox textInputBox = null;
		String text;
		// Result 1 takes the box's string; any other result keeps the old text.
		if (textInput.getResult() == 1) {
			text = ((TextBox) textInput).getString();
		}
		else {
			text = this.text;
		}
		this.setText(text);
		// After the box's screens are disposed, the display goes back to the canvas in full-screen
		// mode.
		BaseGameCanvas.getInstance().disposeScreens();
		this.restoreDisplay();
		return text;
	}
	
	protected void showInputBox(final TextInputBox textInputBox) {
		// Overrides must still reset the result to 0 before showing, because readInput's loop
		// waits for a value of 1 or more.
		textInputBox.setResult(0);
		Display.getDisplay(textInputBox.midlet).setCurrent(textInputBox);
	}
	
	private void restoreDisplay() {
		Display.getDisplay(BaseGameCanvas.getInstance().getMidlet()).setCurrent(BaseGameCanvas.getInstance());
		((Canvas) BaseGameCanvas.getInstance()).setFullScreenMode(true);
	}
	
	protected boolean handleKeyReleased(final int keyCode) {
		return false;
	}
	
	protected void onPointerPressed(final int x, final int y) {
	}
	
	protected void onPointerReleased(final int x, final int y) {
		// Acts only on a release inside the bounds of an enabled, editable field; presses are
		// ignored entirely.
		if (this.getBounds().contains(x, y) && this.isEnabled() && this.isEditable()) {
			this.setText(this.readInput());
			if (this.listener != null) {
				this.listener.onEvent(9004, this);
			}
		}
	}
}

/*
 * Text field widget that paints its value, masked with asterisks in mode 65536, or grey hint text.
 * It edits either through a native TextBox in readInput, which polls until the box reports a
 * result, or through the static KeyUtil editor attached inline. editState 0 means idle and 1 means
 * inline editing; while editing, getText reads from the editor. The listener receives 9004 after a
 * change and 9001 when input is refused. The editor reports back through onEvent, and one editor
 * instance serves every field.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import com.netease.rpmms.SettingsStore;

public class TextInputField extends ImageWidget implements Callback {

    private String title;
    private String text;
    private String hint;
    private int maxLength;
    private int inputMode;
    protected boolean enabled = true;
    protected Callback listener;
    /**
     * Static and shared: every constructor deactivates it, and startEditing attaches it to
     * whichever field is editing.
     */
    static KeyUtil editor;
    private int editState;
    private boolean showBorder;
    private LookupSource style2;
    /**
     * Reused between paints to build the mask without a new buffer each time.
     */
    private StringBuffer maskBuffer;

    public TextInputField() {
        this(0);
    }

    public TextInputField(int inputMode) {
        this(inputMode, -1);
    }

    /**
     * The default maxSize of -1 means no fixed limit; readInput and startEditing treat any value
     * of 0 or less that way.
     */
    public TextInputField(int inputMode, int maxSize) {
        this.text = "";
        this.hint = "";
        this.maxLength = maxSize;
        this.inputMode = inputMode;
        init();
    }

    private void init() {
        setBackground(0xffffff);
        setTextColor(0);
        if (editor == null) {
            editor = new KeyUtil();
        }
        editor.setActive(false);
        showBorder = true;
    }

    public void setCursorEnabled(boolean active) {
        editor.setActive(active);
    }

    public void setStyle(LookupSource style) {
        style2 = style;
    }

    public LookupSource getStyle() {
        return style2;
    }

    public void setMaxLength(int maxSize) {
        maxLength = maxSize;
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Paint order matters: the fill comes first, then the text or hint, then the border drawn over
     * the edges.
     */
    protected void paintBackground(Graphics g) {
        paintBackground2(g);
        String value = getDisplayText();
        paintText(g, value);
        paintBorder(g);
    }

    protected boolean needsRepaint() {
        return super.needsRepaint();
    }

    private void paintBackground2(Graphics g) {
        if (isEnabled()) {
            g.setColor(getBackground());
        } else {
            g.setColor(0xcccccc);
        }
        g.fillRect(getX(), getY(), getWidth2(), getHeight2());
    }

    /**
     * When focused and enabled, an inner rectangle in the foreground colour sits inside an outer
     * one whose colour is the foreground plus 0x4D4A52 added as a plain int.
     */
    protected void paintBorder(Graphics g) {
        if (isShowBorder()) {
            if (isFocused() && isEnabled()) {
                g.setColor(getForeground());
                g.drawRect(getX() + 1, getY() + 1, getWidth2() - 3, getHeight2() - 3);
                g.setColor(getForeground() + 0x4D4A52);
                g.drawRect(getX(), getY(), getWidth2() - 1, getHeight2() - 1);
            } else {
                g.setColor(0xB4C2C6);
                g.drawRect(getX(), getY(), getWidth2() - 1, getHeight2() - 1);
            }
        }
    }

    /**
     * getText trims, so the number of asterisks equals the trimmed length.
     */
    private String getDisplayText() {
        String displayText = getText();
        if (displayText == null || displayText.length() == 0) {
            return "";
        } else {
            // Password mode: mask every character
            if (inputMode == 65536) {
                if (maskBuffer == null) {
                    maskBuffer = new StringBuffer();
                } else {
                    maskBuffer.setLength(0);
                }
                for (int i = 0; i < displayText.length(); i++) {
                    maskBuffer.append("*");
                }
                displayText = maskBuffer.toString();
            }
        }
        return displayText;
    }

    private void paintText(Graphics g, String s) {
        if (s != null && s.length() > 0) {
            if (!isEnabled()) {
                g.setColor(0xAAAAAA);
            } else {
                g.setColor(getTextColor());
            }
            Font f = getFont();
            g.setFont(f);
            int sx = getX() + 4;
            // Vertically centres the line. Example: height 30 and font height 16 give an offset of
            // 7.
            int sy = getY() + ((getHeight2() - getFontHeight()) >> 1);
            g.drawString(s, sx, sy, Graphics.LEFT | Graphics.TOP);
        } else {
            if (hint != null && hint.length() > 0) {
                g.setColor(0x666666);
                int sx = getX() + 4;
                int sy = getY() + ((getHeight2() - getFontHeight()) >> 1);
                g.drawString(hint, sx, sy, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    private void setEditState(int state) {
        editState = state;
    }

    /**
     * Key codes 10 and 11 are never consumed. Input mode 0, or a non-touch device with a key
     * already pressed and a hint other than string 523, opens the blocking native box. Otherwise
     * the first key starts inline editing and later keys go to the editor.
     */
    protected boolean handleKey(int keyCode) {
        if (!(isEnabled() && isEditable())) {
            if (listener != null) {
                listener.onEvent(9001, this);
            }
            return false;
        }
        if (keyCode != 11 && keyCode != 10) {
            if (inputMode == 0 || (!BaseGameCanvas.touchSupported && BaseGameCanvas.anyKeyPressed && !hint.equals(SettingsStore.getString(523)))) {
                setEditState(0);
                setText(readInput());
                invalidate();
                if (listener != null) {
                    listener.onEvent(9004, this);
                }
            } else {
                if (editState == 0) {
                    startEditing();
                } else {
                    editor.handleKey(keyCode);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Refused, returning false, while the hint equals string 523. Otherwise any inline edit is
     * stopped before the native box opens.
     */
    public boolean confirmInput() {
        if (hint.equals(SettingsStore.getString(523))) {
            return false;
        }
        if (editState > 0) {
            endEditing();
        }
        setEditState(0);
        setText(readInput());
        invalidate();
        if (listener != null) {
            listener.onEvent(9004, this);
        }
        return true;
    }

    protected void endEditing() {
        if (editState > 0) {
            editor.stop();
        }
        invalidate();
    }

    /**
     * Registering this field as the editor callback makes the editor's 9003 and 9004 events arrive
     * in onEvent.
     */
    public void startEditing() {
        if (maxLength <= 0) {
            int length = 200;
            if (text != null) {
                length += text.length();
            }
            editor.attach(this);
        } else {
            editor.attach(this);
        }
        editor.setColor(getTextColor());
        setEditState(1);
        editor.setCallback(this);
        editor.show();
        invalidate();
    }

    public void releaseFocus() {
        super.releaseFocus();
        if (editState > 0) {
            endEditing();
        }
    }

    protected boolean handleKeyReleased(int keyCode) {
        return false;
    }

    /**
     * Releases outside the bounds are ignored. Unlike confirmInput, there is no check for hint 523
     * here.
     */
    protected void onPointerReleased(int x, int y) {
        Bounds rect = getBounds();
        if (rect.contains(x, y)) {
            if (isEnabled() && isEditable()) {
                if (editState > 0) {
                    endEditing();
                }
                setEditState(0);
                setText(readInput());
                if (listener != null) {
                    listener.onEvent(9004, this);
                }
            } else {
                if (listener != null) {
                    listener.onEvent(9001, this);
                }
            }
        }
    }

    /**
     * The limit is maxLength when positive; otherwise 500, or text length + 200 for texts over 300
     * characters (350 gives 550). Modes 0 and 1048576 open as mode 0 with lowercase Latin input.
     * The loop polls every 100 ms, and only result 1 takes the box's string; any other result
     * keeps the previous text.
     */
    protected String readInput() {
        TextInputBox textBox = BaseGameCanvas.getInstance().createTextInput();
        int maxL = 500;
        String defaultText = getText();
        if (maxLength <= 0) {
            if (defaultText != null) {
                if (defaultText.length() > 300) {
                    maxL = defaultText.length() + 200;
                }
            } else {
                maxL = 500;
            }
        } else {
            maxL = maxLength;
        }
        int type = inputMode;
        String usCodeType = null;
        if (type == 1048576 || type == 0) {
            type = 0;
            usCodeType = "MIDP_LOWERCASE_LATIN";
        }
        textBox.show(title, defaultText, maxL, type, false);
        if (usCodeType != null) {
            ((TextBox) textBox).setInitialInputMode(usCodeType);
        }
        BaseGameCanvas.getInstance().onVisibilityChanged(true);
        showTextBox(textBox);
        // Block until the text box reports a result
        while (true) {
            if (textBox.getResult() < 1) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            } else {
                break;
            }
        }
        BaseGameCanvas.getInstance().onVisibilityChanged(false);
        TextBox x = null;
        String resultString;
        if (textBox.getResult() == 1) {
            resultString = textBox.getString();
        } else {
            resultString = text;
        }
        setText(resultString);
        BaseGameCanvas.getInstance().disposeScreens();
        restoreCanvas();
        return resultString;
    }

    /**
     * The result is reset to 0 first so the polling loop cannot see an earlier box result.
     */
    protected void showTextBox(TextInputBox textBox) {
        textBox.setResult(0);
        Display.getDisplay(textBox.midlet).setCurrent(textBox);
    }

    private void restoreCanvas() {
        Display.getDisplay(BaseGameCanvas.getInstance().getMidlet()).setCurrent(BaseGameCanvas.getInstance());
        ((Canvas) BaseGameCanvas.getInstance()).setFullScreenMode(true);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    /**
     * Trimmed, unlike getRawText, which returns the stored text unchanged.
     */
    public String getText() {
        if (1 == editState) {
            return editor.getEditText();
        }
        if (text == null) {
            return "";
        }
        return text.trim();
    }

    public String getRawText() {
        if (1 == editState) {
            return editor.getEditText();
        }
        if (text == null) {
            return "";
        }
        return text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEditable(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEditable() {
        return enabled;
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    /**
     * Example: with maxLength 2 and an "A" width of 6, the minimum width is 36. A maxLength of 0
     * or less, or 4 and above, uses ten "A" widths. A height below the font height becomes font
     * height + 7.
     */
    public Size getOffset() {
        Size size = super.getOffset();
        Font font = getFont();
        if (text != null) {
            size.width = font.stringWidth(text);
        }
        int width = 0;
        if (maxLength < 4 && maxLength > 0) {
            width = font.stringWidth("A") * (maxLength + 4);
        } else {
            width = font.stringWidth("A") * 10;
        }
        if (size.width <= width) {
            size.width = width;
        }
        if (size.height < getFontHeight()) {
            size.height = getFontHeight() + 7;
        }
        return size;
    }

    public void setLocked(boolean showBorder) {
        this.showBorder = showBorder;
    }

    public boolean isShowBorder() {
        return showBorder;
    }

    /**
     * Values outside the six accepted modes are silently ignored.
     */
    public void setInputMode(int inputMode) {
        if (1048576 == inputMode || 0 == inputMode || 2 == inputMode || 1 == inputMode || 65536 == inputMode || 3 == inputMode) {
            this.inputMode = inputMode;
            invalidate();
        }
    }

    public int getInputMode() {
        return inputMode;
    }

    /**
     * For 9004, the editor passes the final text as source; the field returns to idle, notifies
     * its listener and detaches from the shared editor.
     */
    public void onEvent(int eventId, Object source) {
        switch (eventId) {
            case 9003:
                {
                    if (listener != null) {
                        listener.onEvent(9003, this);
                    }
                    break;
                }
            case 9004:
                {
                    setText((String) source);
                    setEditState(0);
                    if (listener != null) {
                        listener.onEvent(9004, this);
                    }
                    editor.removeCallback(this);
                    break;
                }
            default:
                break;
        }
    }
}

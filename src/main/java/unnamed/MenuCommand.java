/*
 * Draws a menu entry's image and text and routes its input. Key and pointer presses close the
 * owning dialog, collapse the parent or pass up to the parent TreeItem. Releasing key 14, or a
 * pointer inside the bounds, reports itemId to the listener. The dialog to close is found by
 * walking up the parent chain to the nearest entry with a focusOwner.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCommand extends BaseItem {
    private int fontSize2;
    private int fillColor;
    protected TreeItem parentMenu;
    protected MessageDialog focusOwner;

    public MenuCommand() {
        initColors();
    }

    public MenuCommand(int itemId, String text) {
        this.itemId = itemId;
        this.text = text;
        initColors();
    }

    protected void initColors() {
        setBackground(16777215);
        setTextColor(0);
        setFillColor(16777215);
    }

    public void setAction(int itemId, String text) {
        this.itemId = itemId;
        this.text = text;
    }

    public boolean isRoot() {
        return parentMenu == null;
    }

    protected void paintContent(Graphics graphics) {
        int color = getTextColor();
        int fontSize = getFontSize();
        Image img = image;
        if (isFocused()) {
            img = focusImage;
            // When focused, the focus image is drawn and the fill colour is used for the text.
            color = getFillColor();
        }
        if (img != null)
            graphics.drawImage(img, getX() + (getWidth2() >> 1), getY()
                    + (getHeight2() >> 1), 3);
        if (text != null) {
            if (isEnabled())
                graphics.setColor(color);
            else
                graphics.setColor(10066329);
            graphics.setFont(Widget.fontFor(fontSize));
            if (isRoot())
                graphics.drawString(text, getX() + (getWidth2() >> 1),
                        getY() + (getHeight2() - getFontHeight() >> 1),
                        17);
            else
                graphics.drawString(text, getX() + 5, getY()
                        + (getHeight2() - getFontHeight() >> 1), 20);
        }
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFontSize2(int fontSize) {
        this.fontSize2 = fontSize;
        invalidate();
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        invalidate();
    }

    public TreeItem getParentMenu() {
        return parentMenu;
    }

    protected void setParent(TreeItem parent) {
        this.parentMenu = parent;
    }

    /**
     * Returns the first focusOwner found on this entry or its ancestors, or null if none has one.
     */
    protected MessageDialog getFocusOwner() {
        if (focusOwner != null)
            return focusOwner;
        if (parentMenu != null)
            return parentMenu.getFocusOwner();
        return null;
    }

    protected boolean handleKey(int keyCode) {
        // Key 12 closes the dialog when the parent is the root and otherwise only collapses the
        // parent; on a root item it is consumed without effect.
        if (keyCode == 12) {
            if (parentMenu != null)
                if (parentMenu.isRoot())
                    BaseGameCanvas.getInstance().popScreen(getFocusOwner(), 1);
                else
                    parentMenu.setExpanded(false);
            return true;
        }
        // Pressing key 14 closes the dialog for non-root items; the selection itself is reported
        // on release.
        if (keyCode == 14) {
            if (!isRoot())
                BaseGameCanvas.getInstance().popScreen(getFocusOwner(), 1);
            return true;
        }
        // Other keys are handed to the parent's child list; a root item returns false.
        if (parentMenu != null)
            return parentMenu.childList.handleKey(keyCode);
        else
            return false;
    }

    protected boolean handleKeyReleased(int keyCode) {
        if (keyCode == 14) {
            if (getListener() != null)
                getListener().onEvent(itemId, this);
            return true;
        } else {
            return false;
        }
    }

    protected void onPointerPressed(int x, int y) {
        // A press inside closes the dialog; a press outside is passed to the parent.
        if (getBounds().contains(x, y))
            BaseGameCanvas.getInstance().popScreen(getFocusOwner(), 1);
        else if (parentMenu != null)
            parentMenu.onPointerPressed(x, y);
    }

    protected void onPointerReleased(int x, int y) {
        if (getBounds().contains(x, y) && getListener() != null)
            getListener().onEvent(itemId, this);
    }

    public Size getOffset() {
        Size size = super.getOffset();
        // With pointer input, the width grows to fit the text plus one font height, and the height
        // to at least one and a half font heights, e.g. 24 pixels for a 16-pixel font.
        if (BaseGameCanvas.getInstance().hasPointerEvents2()) {
            Font font = getFont();
            size.width = Math.max(size.width,
                    font.stringWidth(text) + getFontHeight());
            size.height = Math.max(size.height, getFontHeight() * 3 / 2);
        }
        return size;
    }
}

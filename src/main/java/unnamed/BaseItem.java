/*
 * A focusable widget that shows a caption, an optional image, or both, and reports activation to a
 * Callback. paintContent draws the background, the image or a frame according to focus and enabled
 * state, then centres the caption over it. getOffset gives the minimum size the content needs on
 * top of the base widget size. Both key code 14 and a pointer release call the listener with
 * itemId and this item, so one Callback can tell several items apart by id.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BaseItem
extends Widget {
    public int itemId;
    protected String text = "";
    protected Image image;
    protected Image focusImage;
    protected Callback listener;

    public BaseItem() {
    }

    /**
     * Unlike the no-argument constructor, this one applies the default colours through initColors.
     */
    public BaseItem(int n, String string) {
        this.text = string;
        this.itemId = n;
        this.initColors();
    }

    protected void initColors() {
        this.setBackground(15324113);
        this.setTextColor(1130592);
    }

    public void setText(String s) {
        this.text = s;
        this.invalidate();
    }

    @Override
    protected void paintContent(Graphics g) {
        // Only resizable items fill their own background; others leave whatever lies beneath them.
        if (this.resizable) {
            g.setColor(this.background);
            g.fillRect(this.getX(), this.getY(), this.getWidth2(), this.getHeight2());
        }
        // Focus is shown only when the item is also enabled. A focus image takes priority, then
        // the normal image with a foreground-coloured frame round its bounds, then a frame round
        // the whole item.
        if (this.isFocused() && this.isEnabled()) {
            if (this.focusImage != null) {
                // Anchor 3 is HCENTER|VCENTER, so the image is centred on the item's midpoint.
                g.drawImage(this.focusImage, this.getX() + (this.getWidth2() >> 1), this.getY() + (this.getHeight2() >> 1), 3);
            } else if (this.image != null) {
                g.drawImage(this.image, this.getX() + (this.getWidth2() >> 1), this.getY() + (this.getHeight2() >> 1), 3);
                int w = this.image.getWidth();
                int h = this.image.getHeight();
                // Subtraction binds before the shift, so this is (item width - image width) / 2,
                // the image's left edge. For a 40-wide item and a 20-wide image, x is getX() + 10.
                int x = this.getX() + (this.getWidth2() - w >> 1);
                int y = this.getY() + (this.getHeight2() - h >> 1);
                g.setColor(this.getForeground());
                // drawRect covers width+1 pixels, hence the -1 to keep the frame on the image's
                // own bounds.
                g.drawRect(x, y, w - 1, h - 1);
            } else {
                g.setColor(this.getForeground());
                g.drawRect(this.getX(), this.getY(), this.getWidth2() - 1, this.getHeight2() - 1);
            }
        } else if (this.image != null) {
            g.drawImage(this.image, this.getX() + (this.getWidth2() >> 1), this.getY() + (this.getHeight2() >> 1), 3);
        } else {
            g.setColor(this.getOutlineColor());
            g.drawRect(this.getX(), this.getY(), this.getWidth2() - 1, this.getHeight2() - 1);
        }
        if (this.text != null) {
            g.setColor(this.getTextColor());
            g.setFont(this.getFont());
            // Anchor 17 is HCENTER|TOP, and the top is placed half the spare height down. A height
            // of 30 with font height 14 gives getY() + 8, so the line sits vertically centred.
            g.drawString(this.text, this.getX() + (this.getWidth2() >> 1), this.getY() + (this.getHeight2() - this.getFontHeight() >> 1), 17);
        }
    }

    public void setImage(Image image) {
        this.image = image;
        // Clearing focusImage makes a focused item fall back to this image with a frame round it.
        this.focusImage = null;
    }

    public void setImages(Image image, Image image2) {
        this.image = image;
        this.focusImage = image2;
    }

    public Image getImage() {
        return this.image;
    }

    @Override
    protected boolean handleKey(int n) {
        // The key is consumed (true) even when no listener is set, so it is not passed on.
        if (n == 14) {
            if (this.listener != null) {
                this.listener.onEvent(this.itemId, this);
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean handleKeyReleased(int keyCode) {
        return false;
    }

    @Override
    protected void onPointerPressed(int x, int y) {
    }

    @Override
    protected void onPointerReleased(int n, int n2) {
        if (this.listener != null) {
            this.listener.onEvent(this.itemId, this);
        }
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public Callback getListener() {
        return this.listener;
    }

    @Override
    public Size getOffset() {
        Size size = super.getOffset();
        // An image alone sets the size, and the caption is not measured. The text field starts as
        // "", so the 5×5 fallback applies only after setText(null). Text width gets one font
        // height of padding: 40-wide text in a 12-high font needs at least 52×17.
        if (this.image != null) {
            size.width = Math.max(size.width, this.image.getWidth());
            size.height = Math.max(size.height, this.image.getHeight());
        } else if (this.text != null) {
            Font font = this.getFont();
            size.width = Math.max(size.width, font.stringWidth(this.text) + this.getFontHeight());
            size.height = Math.max(size.height, this.getFontHeight() + 5);
        } else {
            size.width = Math.max(size.width, 5);
            size.height = Math.max(size.height, 5);
        }
        return size;
    }
}

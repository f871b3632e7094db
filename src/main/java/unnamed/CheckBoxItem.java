/*
 * A check box widget: a square or a pair of images shows the checked state, followed by a caption
 * that may wrap over several lines. getOffset measures the item and fills the lines array that
 * paintContent later draws, so layout has to run before a non-null caption is painted. Key code 14
 * or a pointer release flips checked, repaints through setChecked and then tells the listener,
 * which can read the new state with isChecked.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CheckBoxItem
extends BaseItem {
    public boolean checked;
    Image offImage;
    Image onImage;
    String[] lines;
    int width2;
    boolean widthFixed;

    /**
     * Sets the fields directly rather than through BaseItem(int, String), so initColors is not
     * called here.
     */
    public CheckBoxItem(int n, String string) {
        this.text = string;
        this.itemId = n;
    }

    /**
     * With a fixed width, getOffset wraps the caption to fit it instead of sizing the item to the
     * text.
     */
    public void setFixedWidth(int n) {
        this.widthFixed = true;
        this.width2 = n;
    }

    public void setCheckImages(Image image, Image image2) {
        this.offImage = image;
        this.onImage = image2;
    }

    @Override
    protected void paintContent(Graphics g) {
        if (this.resizable) {
            g.setColor(this.getBackground());
            g.fillRect(this.getX(), this.getY(), this.getWidth2(), this.getHeight2());
        }
        // Row height is one font height, raised by half on pointer devices (16 becomes 24).
        // getOffset uses the same rule, so both must change together.
        int n4 = this.getFontHeight();
        if (BaseGameCanvas.getInstance().hasPointerEvents2()) {
            n4 = n4 * 3 / 2;
        }
        int n5 = this.getX() + 2;
        int n6 = this.getY() + (n4 + 3 >> 1);
        int n7 = n5;
        if (this.offImage != null && this.onImage != null) {
            if (!this.checked) {
                // Anchor 6 is LEFT|VCENTER, which places the image's middle on the centre of the
                // first row.
                g.drawImage(this.offImage, n5, n6, 6);
            } else {
                g.drawImage(this.onImage, n5, n6, 6);
            }
            n7 = n5 + (this.offImage.getWidth() + 5);
        } else {
            // Without images the box is a square one row high, centred on the whole item's height.
            int n8 = n4;
            int n9 = this.getY() + (this.getHeight2() - n8 >> 1);
            g.setColor(16777215);
            g.fillRect(n5, n9, n8, n8);
            g.setColor(8232120);
            g.drawRect(n5, n9, n8, n8);
            if (this.checked) {
                int n10 = n8 >> 1;
                g.setColor(1545729);
                // The mark is half the box and starts a quarter in plus one: a 16-pixel box gets
                // an 8×8 square at offset 5.
                g.fillRect(n5 + (n8 >> 2) + 1, n9 + (n8 >> 2) + 1, n10, n10);
            }
            n7 = n5 + (n8 + 5);
        }
        if (this.text != null) {
            g.setColor(this.getTextColor());
            g.setFont(this.getFont());
            // The first line starts half the row's spare height down plus one. Each further line
            // moves down one row height and is anchored TOP|LEFT at the caption's left edge n7.
            int n11 = this.getY() + (n4 - this.getFontHeight() >> 1) + 1;
            for (int i2 = 0; i2 < this.lines.length; ++i2) {
                g.drawString(this.lines[i2], n7, n11, 20);
                n11 += n4;
            }
        }
        if (this.isFocused()) {
            g.setColor(this.getForeground());
            g.drawRect(this.getX() + 1, this.getY() + 1, this.getWidth2() - 3, this.getHeight2() - 3);
            // The outer frame colour is the foreground value plus a fixed offset, not a separate
            // setting.
            g.setColor(this.getForeground() + 5065298);
            g.drawRect(this.getX(), this.getY(), this.getWidth2() - 1, this.getHeight2() - 1);
        }
    }

    public void setChecked(boolean bl) {
        this.checked = bl;
        this.invalidate();
    }

    public boolean isChecked() {
        return this.checked;
    }

    @Override
    protected boolean handleKey(int n) {
        if (n == 14) {
            this.setChecked(!this.isChecked());
            if (this.listener != null) {
                this.listener.onEvent(this.itemId, this);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onPointerReleased(int n, int n2) {
        this.setChecked(!this.isChecked());
        if (this.listener != null) {
            this.listener.onEvent(this.itemId, this);
        }
    }

    @Override
    public Size getOffset() {
        Size s = super.getOffset();
        // The base size is discarded, so only the caption and the indicator decide the size. A
        // null caption gives 0×0 and leaves lines unchanged.
        s.width = 0;
        s.height = 0;
        Font f = this.getFont();
        int h = this.getFontHeight();
        if (BaseGameCanvas.getInstance().hasPointerEvents2()) {
            h = h * 3 / 2;
        }
        int size = h;
        int margin = 6;
        if (this.text != null) {
            if (this.offImage != null && this.widthFixed) {
                s.width = this.width2;
                // Wrapping happens only while lines is null, so the split is kept across later
                // layouts. The wrap width is the fixed width less the image, a 5-pixel gap and the
                // 6-pixel margin: a fixed width of 120 with a 16-wide image leaves 93.
                if (this.lines == null) {
                    int lineWidth = s.width - this.offImage.getWidth() - 5 - margin;
                    this.lines = TextUtils.splitByWidth(this.text, lineWidth, f);
                }
                if (this.lines != null && this.lines.length == 1) {
                    // A caption that fits on one line shrinks the item to the text's own width
                    // instead of the fixed width.
                    s.width = TextUtils.stringWidthCjk(f, this.text) + this.offImage.getWidth() + 5 + margin;
                }
                // Each line takes a row plus 2 pixels, and the item is never shorter than the
                // check image.
                s.height = this.lines.length * (h + 2);
                if (s.height < this.offImage.getHeight()) {
                    s.height = this.offImage.getHeight();
                }
            } else if (this.offImage == null && this.widthFixed) {
                s.width = this.width2;
                if (this.lines == null) {
                    // Without images the drawn square is one row wide, so size takes the place of
                    // the image width.
                    int lineWidth = s.width - size - 5 - margin;
                    this.lines = TextUtils.splitByWidth(this.text, lineWidth, f);
                }
                if (this.lines != null && this.lines.length == 1) {
                    s.width = TextUtils.stringWidthCjk(f, this.text) + size + 5 + margin;
                }
                s.height = this.lines.length * (h + 2);
            } else if (!this.widthFixed && this.offImage != null) {
                // Without a fixed width the caption is never wrapped and stays one line at its
                // full width.
                s.width = TextUtils.stringWidthCjk(f, this.text) + this.offImage.getWidth() + 5 + margin;
                this.lines = new String[]{this.text};
                s.height = this.lines.length * (h + 2);
                if (s.height < this.offImage.getHeight()) {
                    s.height = this.offImage.getHeight();
                }
            } else if (!this.widthFixed && this.offImage == null) {
                s.width = TextUtils.stringWidthCjk(f, this.text) + size + 5 + margin;
                this.lines = new String[]{this.text};
                s.height = this.lines.length * (h + 2);
            }
        }
        return s;
    }
}

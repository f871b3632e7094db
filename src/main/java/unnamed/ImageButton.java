/*
 * Menu button that draws an icon over a caption, centred in a box sized from the icon height and
 * font height. Key code 14 or a pointer release sends its index to the listener. A pointer press
 * takes focus, and every focus request also asks the owning MainMenuScreen to show the hint for
 * this index. While focused, a frame built from three images, each sliced into fixed columns, is
 * stretched behind the content.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ImageButton extends ImageWidget {
    String text;
    Image icon;
    int index;
    Callback listener;
    private final MainMenuScreen owner;

    ImageButton(MainMenuScreen owner, int idx, String label, int iconId, Callback listener) {
        this.owner = owner;
        this.index = idx;
        this.text = label;
        this.icon = ResourceManager.getInstance().loadImage(iconId);
        this.listener = listener;

        this.setBackground(0xFFFFFF);

        // Sizing example: a 30px icon and 12px font give 30+12+10 = 52 against 36+10 = 46. The
        // side is therefore 52, and setOffset gets (64, 52), the first value adding one more font
        // height.
        int iconSize = this.icon.getHeight() + this.getFontHeight();
        int minSide = this.getFontHeight() * 3;

        int prefWidth = iconSize + 10;
        int prefHeight = minSide + 10;
        int side;

        if (prefWidth > prefHeight) {
            side = prefWidth;
        } else {
            side = prefHeight;
        }

        this.setOffset(side + this.getFontHeight(), side);
    }

    @Override
    protected boolean handleKey(int keyCode) {
        // Only key code 14 is consumed, and it returns true even with no listener. Every other key
        // returns false.
        if (keyCode == 14) {
            if (this.listener != null) {
                this.listener.onEvent(this.index, this);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onPointerPressed(int x, int y) {
        this.requestFocus();
    }

    @Override
    protected void onPointerReleased(int x, int y) {
        if (this.listener != null) {
            this.listener.onEvent(this.index, this);
        }
    }

    public void setText(String value) {
        // A new value is ignored while text is null. Text comes only from the constructor's label
        // here, so a null label stays null.
        if (this.text != null) {
            this.text = value;
            this.invalidate();
        }
    }

    @Override
    public void requestFocus() {
        super.requestFocus();
        MainMenuScreen.showHint(this.owner, this.index);
    }

    @Override
    public void paintBackground(Graphics g) {
        // The clip is limited to the widget, and the background is filled only when resizable is
        // set.
        g.setClip(this.getX(), this.getY(), this.getWidth2(), this.getHeight2());
        if (this.resizable) {
            g.setColor(this.getBackground());
            g.fillRect(this.getX(), this.getY(), this.getWidth2(), this.getHeight2());
        }
        // The side is recomputed as in the constructor, then width and height are clamped
        // separately. Example: side 52 in a 40x60 widget gives 40x52, with cx = x and cy = y +
        // ((60-52)>>1) = y+4.
        int iconSize = this.icon.getHeight() + this.getFontHeight();
        int minSide = this.getFontHeight() * 3;

        int prefWidth = iconSize + 10;
        int prefHeight = minSide + 10;

        int side;
        if (prefWidth > prefHeight)
            side = prefWidth;
        else {
            side = prefHeight;
        }
        int sideHeight = side;
        if (side > this.getWidth2()) {
            side = this.getWidth2();
        }
        if (sideHeight > this.getHeight2()) {
            sideHeight = this.getHeight2();
        }
        // Subtraction binds tighter than >>, so this adds half the spare width.
        int cx = this.getX() + (this.getWidth2() - side >> 1);
        int cy = this.getY() + (this.getHeight2() - sideHeight >> 1);
        this.drawFrame(g, cx, cy, side, sideHeight);

        int left = cx + (side - this.icon.getWidth() >> 1);
        // The icon and caption form one block of icon height plus font height, centred vertically.
        // The caption is then drawn right under the icon.
        int top = cy + (sideHeight - iconSize >> 1);

        g.drawImage(this.icon, left, top, Graphics.LEFT | Graphics.TOP);

        left = cx + (side - this.getFont().stringWidth(this.text) >> 1);

        // White caption when focused, where the frame is drawn behind it; black otherwise.
        if (this.isFocused()) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0x000000);
        }
        g.drawString(this.text, left, top + this.icon.getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    // Focus frame: top strip, repeated middle strips, bottom strip.
    private void drawFrame(Graphics g, int x, int y, int width, int height) {
        // Nothing is drawn unless the button has focus.
        if (!this.isFocused()) {
            return;
        }

        Image top = ResourceManager.getInstance().loadImage(ResourceManager.FRAME_TOP);
        Image middle = ResourceManager.getInstance().loadImage(ResourceManager.FRAME_MIDDLE);
        Image bottom = ResourceManager.getInstance().loadImage(ResourceManager.FRAME_BOTTOM);

        int topH = top.getHeight();
        int bottomH = bottom.getHeight();
        int middleH = middle.getHeight();

        // Strips fit into height-1. The top shrinks first so top plus bottom fit, then the bottom
        // is cut to what remains. Example: height 53 with 20px top and bottom and an 8px middle
        // gives available 52 and middleTotal 12, drawn as an 8px strip then a 4px strip.
        int available = height - 1;

        if (topH + bottomH > available) {
            topH = available - bottomH;
        }
        if (bottomH > available - topH) {
            bottomH = available - topH;
        }

        int middleTotal = topH + bottomH < available ? available - topH - bottomH : 0;

        this.drawTiled(g, top, x, y, width, topH);

        int offset = 0;
        while (offset < middleTotal) {
            if (middleTotal - offset > middleH) {
                this.drawTiled(g, middle, x, y + topH + offset, width, middleH);
                offset += middleH;
            } else {
                this.drawTiled(g, middle, x, y + topH + offset, width, middleTotal - offset);
                offset += middleTotal - offset;
            }
        }

        this.drawTiled(g, bottom, x, y + topH + middleTotal, width, bottomH);
        // The clip goes back to the widget bounds because drawTiled leaves it set to the last
        // strip.
        g.setClip(this.getX(), this.getY(), this.getWidth2(), this.getHeight2());
    }

    // Draws a strip as a 20px left cap, a repeated 24px middle piece and a 20px right cap.
    private void drawTiled(Graphics g, Image source, int left, int top, int totalWidth, int totalHeight) {
        // Shrunken strips can reach zero or negative height and are skipped here.
        if (totalHeight <= 0) {
            return;
        }

        g.setClip(left, top, totalWidth, totalHeight);

        // The source must be at least 64px wide, since the right cap is cut from x=44 with width
        // 20. Image.createImage throws IllegalArgumentException for a region outside the image.
        Image leftPiece = this.cropImage(source, 0, 0, 20, source.getHeight());
        Image midPiece = this.cropImage(source, 20, 0, 24, source.getHeight());
        Image rightPiece = this.cropImage(source, 44, 0, 20, source.getHeight());

        int curX = left;

        g.drawImage(leftPiece, curX, top, Graphics.LEFT | Graphics.TOP);
        curX += leftPiece.getWidth();

        int rightSide = rightPiece.getWidth();
        int middleWidth = midPiece.getWidth();

        // Whole middle pieces are placed while they end before the right cap's slot. The remainder
        // is drawn under a narrower clip. Example: width 100 puts pieces at 20 and 44, then a 12px
        // clipped piece at 68, and the right cap at 80.
        while (curX + rightSide < left + totalWidth) {
            if (curX + middleWidth <= left + totalWidth - rightSide) {
                g.drawImage(midPiece, curX, top, Graphics.LEFT | Graphics.TOP);
                curX += middleWidth;
            } else {
                int extra = left + totalWidth - rightSide - curX;
                g.setClip(curX, top, extra, totalHeight);
                g.drawImage(midPiece, curX, top, Graphics.LEFT | Graphics.TOP);
                g.setClip(left, top, totalWidth, totalHeight);
                curX += extra;
                break;
            }
        }

        g.drawImage(rightPiece, curX, top, Graphics.LEFT | Graphics.TOP);
    }

    private Image cropImage(Image source, int x, int y, int width, int height) {
        // Transform 0 copies the region without rotation or mirroring.
        return Image.createImage(source, x, y, width, height, 0);
    }
}

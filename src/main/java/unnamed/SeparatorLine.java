/*
 * Draws a non-focusable grey horizontal line across the middle of its bounds, optionally dotted,
 * and ignores keys and pointer input.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SeparatorLine extends Widget {

    /**
     * 这条了分割线条左侧点坐标。
     */
    private int left;
    /**
     * 这条了分割线条上侧点坐标。
     */
    private int top;
    /**
     * 这条了分割线条的宽度。
     */
    private int width3;
    /**
     * 这条了分割线条的高度。
     */
    private int height2;
    private boolean dashed;

    public SeparatorLine() {
        this(1, 1);
    }

    public SeparatorLine(int width, int height) {
        setOffset(width, height);
        setTextColor(0xC0C0C0);
        setFocusable(false);
        dashed = false;
    }

    protected boolean handleKey(int keyState) {
        return false;
    }

    protected boolean handleKeyReleased(int keyState) {
        return false;
    }

    /**
     * Caches the current bounds, then draws at the vertical midpoint: y 10 and height 4 give a
     * line at y 12 from x to x plus width. A dotted stroke is reset to solid afterwards, so later
     * painting on the same Graphics is not dotted.
     */
    protected void paintContent(Graphics g) {
        this.left = this.getX();
        this.top = this.getY();
        this.width3 = this.getWidth2();
        this.height2 = this.getHeight2();
        g.setColor(this.getTextColor());
        if (dashed) {
            g.setStrokeStyle(Graphics.DOTTED);
        }
        g.drawLine(this.left, this.top + this.height2 / 2, this.left + this.width3, this.top + this.height2 / 2);
        if (dashed) {
            g.setStrokeStyle(Graphics.SOLID);
        }
    }

    protected void onPointerPressed(int x, int y) {
    }

    protected void onPointerReleased(int x, int y) {
    }

    public Size getOffset() {
        Size s = super.getOffset();
        // Forces a height of at least 1, so the line always has a row to draw in.
        if (s.height <= 0) {
            s.height = 1;
        }
        return s;
    }

}

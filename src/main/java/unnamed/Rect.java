/*
 * Mutable edge coordinates; the constructor takes them in top, bottom, left, right order.
 */
package unnamed;

public class Rect {
    public int bottom;
    public int left;
    public int right;
    public int top;

    public Rect(int top, int bottom, int left, int right) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
    }
}

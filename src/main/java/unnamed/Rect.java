package unnamed;

public class Rect {
    public int bottom;
    public int left;
    public int right;
    public int top;

    public Rect(int h, int x, int y, int w) {
        this.top = h;
        this.bottom = x;
        this.left = y;
        this.right = w;
    }
}

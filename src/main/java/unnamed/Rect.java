package unnamed;

public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect(int h, int x, int y, int w) {
        this.height = h;
        this.x = x;
        this.y = y;
        this.width = w;
    }
}

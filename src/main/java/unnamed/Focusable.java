package unnamed;

public interface Focusable {
    public Rect2 getFocusBounds();

    public Rect2 getHeadBounds();

    public Rect2 getTailBounds();

    public void setScrollTop(int y);

    public void setScrollBottom(int y);

    public int scrollDelta(int dy, int height);

    public int scrollDeltaAt(int dy, int height);
}

package unnamed;

public interface Focusable {
    public Bounds getFocusBounds();

    public Bounds getHeadBounds();

    public Bounds getTailBounds();

    public void setScrollTop(int y);

    public void setScrollBottom(int y);

    public int scrollDelta(int dy, int height);

    public int scrollDeltaAt(int dy, int height);
}

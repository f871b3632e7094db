/*
 * Stacks a container's children in a single line, top to bottom when direction is 1 and left to
 * right for any other value, with a fixed gap between them. measure adds the children's offset
 * sizes along that axis, takes the largest size across it, and adds the container's padding.
 * layout places each child at a running offset inside the padding and stretches it across the axis
 * to fill the inner width or height. Both methods read each child's getOffset() as its preferred
 * size.
 */
package unnamed;

public class BoxLayout implements Layouter {

    /**
     * 1 stacks children vertically; 0 and every other value lay them out horizontally.
     */
    private int direction;
    private int gap;

    public BoxLayout() {
        this(0, 0);
    }

    public BoxLayout(int i) {
        this(i, 0);
    }

    public BoxLayout(int i, int j) {
        direction = i;
        gap = j;
    }

    public void layout(ViewContainer viewcontainer) {
        Rect rect = viewcontainer.getPadding();
        int i = viewcontainer.getX() + rect.left;
        int j = viewcontainer.getY() + rect.top;
        int k = viewcontainer.getChildCount();
        // Inner height and width after padding; a child takes the full inner extent across the
        // stacking axis.
        int l = viewcontainer.getHeight2() - rect.top - rect.bottom;
        int i1 = viewcontainer.getWidth2() - rect.left - rect.right;
        int j1 = 0;
        int k1 = 0;
        for (int l1 = 0; l1 < k; l1++) {
            Widget widget = viewcontainer.getChild(l1);
            Size size = widget.getOffset();
            if (direction == 1) {
                widget.setBounds(i + j1, j + k1, i1, size.height);
                k1 += size.height + gap;
            } else {
                // A horizontal child keeps its own width, and the next child starts width + gap
                // further right.
                widget.setBounds(i + j1, j + k1, size.width, l);
                j1 += size.width + gap;
            }
        }

    }

    public Size measure(ViewContainer viewcontainer) {
        Size size = new Size();
        int i = viewcontainer.getChildCount();
        for (int j = 0; j < i; j++) {
            Widget widget = viewcontainer.getChild(j);
            Size size2 = widget.getOffset();
            if (direction == 1) {
                // The gap is added after every child, including the last one, so the measured size
                // has one trailing gap. For example, children 20 and 30 high with gap 5 give 60,
                // plus top and bottom padding.
                size.height += size2.height + gap;
                size.width = Math.max(size.width, size2.width);
            } else {
                size.width += size2.width + gap;
                size.height = Math.max(size.height, size2.height);
            }
        }

        Rect rect = viewcontainer.getPadding();
        size.width += rect.left + rect.right;
        size.height += rect.top + rect.bottom;
        return size;
    }

    public void handleEvent(Widget widget, Object obj) {
    }
}

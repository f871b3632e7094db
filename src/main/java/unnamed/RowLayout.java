/*
 * Places a container's visible children left to right, wrapping when the next child would pass the
 * width inside the padding. layout gathers each row and hands it to layoutRow, which shifts it
 * sideways and aligns each child within the row height; if all rows are shorter than the
 * container, every child then moves as a block. align is a bit set: 1, 8 and 4 pick centre, right
 * and left; 2, 0x20 and 0x10 pick middle, bottom and top.
 */
package unnamed;

/**
 * 行式布局
 * 元素按行排列, 一行放不下时换行
 */
public class RowLayout implements Layouter {
    int hGap = 5;
    int vGap = 5;
    int align;

    public RowLayout() {
        // 水平、垂直居中
        this(3, 5, 5);
    }

    public RowLayout(int align) {
        this(align, 5, 5);
    }

    public RowLayout(int align, int hGap, int vGap) {
        this.hGap = hGap;
        this.vGap = vGap;
        this.setAlign(align);
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public void layout(ViewContainer v) {
        int width = v.getWidth2();
        int height = v.getHeight2();
        Rect pad = v.getPadding();
        int len;

        // From here width and height describe the area inside the padding; wider children are
        // shrunk to it.
        width -= (pad.left + pad.right);
        height -= (pad.top + pad.bottom);

        len = v.getChildCount();
        int y = 0;
        int lineMax = pad.top; // lineMax 准备初始化为顶部填充
        // maxWidth sums the heights of finished rows; y holds the tallest child of the current
        // row.
        int maxWidth = 0;
        int lineWidth = 0;
        int lastLine = 0;

        // 常规布局
        for (int i = 0; i < len; i++) {
            Widget sub = v.getChild(i);
            if (sub.isVisible()) {
                Size size = sub.getOffset();

                // 如果本身宽度大于容器宽度
                // 控制组件不超过 container
                if (size.width > width) {
                    size.width = width;
                }

                sub.setSize(size.width, size.height);

                // The fit test leaves out the gap. Width 100, gap 5, widths 40, 40, 30: the row
                // grows to 85, 85 + 30 exceeds 100, so the third child wraps and the first row has
                // 15 spare pixels, 7 placed before it when centred.
                if (lineWidth != 0 && lineWidth + size.width > width) {
                    // 单行放不下所有组件
                    // 进行摆放
                    layoutRow(v, pad.left, lineMax, width - lineWidth, y, lastLine, i);
                    lineWidth = size.width;
                    // The next row starts below this one plus vGap, while maxWidth adds the row
                    // height without vGap.
                    lineMax = lineMax + vGap + y;
                    maxWidth += y;
                    y = size.height;
                    lastLine = i;
                } else { // 能够放下
                    // 计算宽度
                    if (lineWidth > 0) {
                        lineWidth += hGap;
                    }
                    lineWidth += size.width;
                    y = Math.max(y, size.height);
                }
            }
        }

        // 布置单行
        layoutRow(v, pad.left, lineMax, width - lineWidth, y, lastLine, len);
        // 平移容器
        // 最终容器高度
        maxWidth += y;

        if (maxWidth < height) {
            int offset = 0;
            if ((align & 0x10) == 16) {
                offset = 0;
            } else if ((align & 2) == 2) {
                offset = (height - maxWidth) / 2;
            } else if ((align & 0x20) == 32) {
                offset = height - maxWidth;
            }

            if (offset != 0) {
                for (int i = 0; i < len; i++) {
                    Widget sub = v.getChild(i);
                    sub.setPosition(sub.getX(), sub.getY() + offset);
                }
            }
        }
    }

    private void layoutRow(ViewContainer v, int x, int y, int extra, int lineHeight, int start, int end) {
        // 横向平移
        if ((align & 1) == 1) {
            x += extra / 2;
        } else if ((align & 8) == 8) {
            x += extra;
        } else if ((align & 4) == 4) {
            x += 0;
        }

        // Positions are absolute: the container's own origin is added to the padded offsets.
        int basex = v.getX();
        int basey = v.getY();

        for (int i = start; i < end; i++) {
            Widget sub = v.getChild(i);
            int px = 0;
            // 竖直方向对齐
            if ((align & 0x10) == 16) {
                px = 0;
            } else if ((align & 2) == 2) {
                // 居中
                px = (lineHeight - sub.getHeight2()) / 2;
            } else if ((align & 0x20) == 32) {
                px = lineHeight - sub.getHeight2();
            }

            if (sub.isVisible()) {
                sub.setPosition(basex + x, basey + y + px);
                x += sub.getWidth2() + hGap;
            }
        }

    }

    public void handleEvent(Widget wd, Object action) {
    }

    /**
     * Measures one unwrapped row without padding: visible widths plus hGap between neighbours, and
     * the tallest height; widths 20 and 30 give 55.
     */
    public Size measure(ViewContainer wd) {
        Size rs = new Size(0, 0);
        int len = wd.getChildCount();
        int cnt = 1;

        for (int i = 0; i < len; i++) {
            Widget sub = wd.getChild(i);
            if (sub.isVisible()) {
                Size now = sub.getOffset();
                rs.height = Math.max(rs.height, now.height);
                if (cnt != 0) {//首个元素不加间距
                    cnt = 0;
                } else {//加上间距
                    rs.width += hGap;
                }
                rs.width += now.width;
            }
        }
        return rs;
    }
}

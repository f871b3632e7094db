/*
 * Represents one selectable piece of a content node's view: a text run within a shared string
 * (type 1), styled link text (type 2, set by setStyle) or an image found by label (type 3).
 * setBounds, shiftX and extendBottom place it, hit tests read its bounds, and paint draws the run
 * or image into them, framing it when selected. Styles and images are fetched from the owning node
 * on each use, not stored here.
 */
package unnamed;

/**
 * 视图中可选择的元素。 包括文本、带样式文本和图片类型
 *
 * 每个类型都有不同构造函数.
 *
 */
public class Selectable {
    private Bounds bounds = new Bounds();
    private String label = null;
    private String text = null;
    private ContentNode owner = null;
    /**
     * startidx and endidx mark the half-open range of text this element covers.
     */
    private short startidx = 0, endidx = 0;
    private byte csidx = 0 /* color & style index */
                            , type = 0 // type to Text Link or Image
    ;

    Bounds getBounds() {
        return bounds;
    }

    public boolean contains(int x, int y) {
        return bounds.contains(x, y);
    }

    public boolean hits(int hitX, int hitY) {
        return bounds.contains(hitX, hitY);
    }

    public boolean isAvailable() {
        if (3 == type) {// image
            ItemSelector c = owner.findContainer();
            // An image counts as unavailable only when a container and a label both exist and the
            // container lacks a field for the label.
            return (c == null || label == null) ? true : c.hasField(label);
        } else {
            return true;
        }
    }

    boolean isSameStyle(Selectable other) {
        if (other == null) {
            return false;
        } else if (other.getType() == 2 && getType() == 2) {
            // Text and Style
            return (other.csidx == csidx && csidx > 0) ? true : false;
        }

        return false;
    }

    byte getType() {
        return type;
    }

    /**
     * 得到文本.
     */
    String getText() {
        // Returns null instead of throwing when the range is empty, negative or past the end of
        // the text.
        return (text == null || startidx < 0 || startidx >= endidx || endidx > text.length()) ? null : text.substring(startidx, endidx);
    }

    /**
     * 文字构造函数
     *
     * @param s 文本
     * @param start start
     * @param end to
     * @param owner text 所属的节点
     */
    public Selectable(String s, short start, short end, ContentNode owner) {
        this.text = s;
        this.startidx = start;
        this.endidx = end;
        this.type = 1; // text
        this.owner = owner;
    }

    /**
     * 图片构造函数
     *
     * @param l label
     * @param owner 图片属于的节点
     */
    public Selectable(String l, ContentNode owner) {
        this.label = l;
        this.type = 3;
        this.owner = owner;
    }

    /**
     * 选中时触发
     */
    public void select() {
        ItemSelector c = owner.findContainer();

        // Only image elements carry a label, so selecting text does nothing here.
        if (c != null && label != null) {
            c.getAttribute(label, true);
        }
    }

    int invertColor(int rgb) {
        // Flips the red, green and blue bytes and drops any top byte; 0x3073C4 becomes 0xCF8C3B.
        return ((255 - ((rgb >> 16) & 0xFF)) << 16) | ((255 - ((rgb >> 8) & 0xFF)) << 8) | (255 - (rgb & 0xff));
    }

    /**
     * 绘制
     *
     */
    public boolean paint(Object g, Bounds clip, boolean selected) {
        if (this.owner == null) {
            return false;
        }

        // Elements outside the clip, or without an owner, are skipped and report false.
        if (!clip.intersects(this.bounds)) {
            return false;
        }

        // The text branch runs whenever text is set, type 2 painting as a link and type 1 as plain
        // text; the label branch runs only without text.
        if (text != null) {
            // Text, may containing hyperlinks

            //## Colorful link text
            if (this.type == 2) {
                FontStyle style = this.owner.findStyle();

                // # Force display link with underline #
                final boolean previousUnderline = style.isUnderlined();
                // The style belongs to the owner and is shared, so underline is forced on only if
                // it was off, and the default colour swapped for the primary colour only if in
                // use; both are undone after drawing.
                final boolean previousColorDefault = style.isDefaultColor();
                final int currentColor = style.getColor();

                // Turn on Underline

                if (!previousUnderline) {
                    style.setUnderlined(true);
                }

                if (previousColorDefault) {
                    style.setColor(HtmlConstants.getPrimaryStyle().getColor());
                }

                boolean ret = false;

                // # Selected state paint #
                if (selected) {
                    // Mark text with a frame
                    Bounds r = getBounds();
                    HtmlGraphics.drawFrame(RichTextView.linkColor, RichTextView.linkColor, 0, 1, r, g);

                    // Turn on color inverting
                    final int currentColor2 = style.getColor();

                    // A selectedIndex of -1 draws the text in the inverted link colour; any other
                    // value is used directly as the colour.
                    if (RichTextView.selectedIndex == -1) {
                        style.setColor(invertColor(RichTextView.linkColor));
                    } else {
                        style.setColor(RichTextView.selectedIndex);
                    }

                    ret = HtmlGraphics.drawString(text, startidx, endidx - startidx, this.bounds, style, g);

                    // Turn off color inverting
                    style.setColor(currentColor2);
                } else {
                    ret = HtmlGraphics.drawString(text, startidx, endidx - startidx, this.bounds, style, g);
                }

                // Turn off Underline

                if (!previousUnderline) {
                    style.setUnderlined(false);
                }

                if (previousColorDefault) {
                    style.setColor(currentColor);
                }

                return ret;
            } else {// Normal text
                if (selected) {
                    // # Active state paint #
                    // Mark text with a frame
                    Bounds r = getBounds();
                    HtmlGraphics.drawFrame(RichTextView.linkColor, RichTextView.linkColor, 0, 1, r, g);

                    FontStyle style = this.owner.findStyle();

                    // Turn on color inverting
                    final int currentColor2 = style.getColor();

                    if (RichTextView.selectedIndex == -1) {
                        style.setColor(invertColor(RichTextView.linkColor));
                    } else {
                        style.setColor(RichTextView.selectedIndex);
                    }

                    final boolean ret = HtmlGraphics.drawString(text, startidx, endidx - startidx, this.bounds, style, g);

                    // Turn off color inverting
                    style.setColor(currentColor2);
                    return ret;
                } else {
                    // Normal display state paint
                    return HtmlGraphics.drawString(text, startidx, endidx - startidx, this.bounds, this.owner.findStyle(), g);
                }
            }
        } else if (label != null) {
            // Image
            ItemSelector c = this.owner.findContainer();
            if (c != null) {
                // With no container nothing is drawn, selected or not.
                HtmlGraphics.drawImage(c.getAttribute(label, false), this.bounds, g);

                if (selected) {
                    // \u9009\u4e2d \u6837\u5f0f
                    Bounds r = getBounds();
                    HtmlGraphics.drawFrame(RichTextView.linkColor, RichTextView.linkColor, 3, 1, r, g);
                }
            }
        }

        return false;
    }

    ContentNode getOwner() {
        return owner;
    }

    /**
     * 设置为带样式文本
     *
     * @param s style index
     */
    public void setStyle(byte s) {
        // Only changes painting for elements that have text, since paint picks its branch from
        // text and label.
        type = 2;
        csidx = s;
    }

    public void setBounds(int rx, int ry, int rw, int rh) {
        this.bounds.width = rw;
        this.bounds.height = rh;
        this.bounds.x = rx;
        this.bounds.y = ry;
    }

    /**
     * 获取此可以被选择器的宽度
     *
     * @return 宽度
     */
    public int getWidth() {
        return bounds.width;
    }

    /**
     * 获取此可以被选择器的高度
     *
     * @return 高度
     */
    public int getHeight() {
        return bounds.height;
    }

    void extendBottom(int height) {
        if (height > this.bounds.height) {
            // Moves the element down so its bottom meets a taller height, keeping its own height:
            // 10 against 16 moves y by 6; a smaller height changes nothing.
            this.bounds.y += height - this.bounds.height;
        }
    }

    public int getX() {
        return bounds.x;
    }

    void shiftX(int dx) {
        bounds.x += dx;
    }

    public int getY() {
        return bounds.y;
    }
}

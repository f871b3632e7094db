/*
 * Paints tree rows whose data is a String. Selected rows are filled with the view's foreground
 * colour and drawn in its background colour, and every row is the font height plus 10 pixels tall.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

class TextNodePainter implements ItemPainter {
    private final TreeView style;

    TextNodePainter(TreeView style) {
        this.style = style;
    }

    public void paintItem(Graphics graphics, TreeView itemStyle,
            TreeNode item, boolean selected, int x, int y, int width,
            int height) {
        if (selected) {
            graphics.setColor(itemStyle.getForegroundColor());
            graphics.fillRect(x, y, width, height);
            graphics.setColor(itemStyle.getBackgroundColor());
        } else
            graphics.setColor(itemStyle.getTextColor());
        Object data = item.getData();
        // Other data leaves the row blank apart from any selection fill.
        if (data != null && data instanceof String)
            graphics.drawString((String) data, x + 10, y, 20);
    }

    public int measureItem(TreeNode item,
            TreeView itemStyle) {
        // A 16-pixel font gives 26-pixel rows.
        return itemStyle.getFontHeight() + 10;
    }
}

package unnamed;

import javax.microedition.lcdui.Graphics;

class ItemRenderer2 implements Renderer {
    private final ItemStyle style;

    ItemRenderer2(ItemStyle style) {
        this.style = style;
    }

    public void paintItem(Graphics graphics, ItemStyle itemStyle,
            ListItem item, boolean selected, int x, int y, int width,
            int height) {
        if (selected) {
            graphics.setColor(itemStyle.getForegroundColor());
            graphics.fillRect(x, y, width, height);
            graphics.setColor(itemStyle.getBackgroundColor());
        } else
            graphics.setColor(itemStyle.getTextColor());
        Object data = item.getData();
        if (data != null && data instanceof String)
            graphics.drawString((String) data, x + 10, y, 20);
    }

    public int measureItem(ListItem item,
            ItemStyle itemStyle) {
        return itemStyle.getFontHeight() + 10;
    }
}

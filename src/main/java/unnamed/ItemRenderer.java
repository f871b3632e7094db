package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * <code>ItemRenderer</code> interface provides a mean of rendering list items
 */
public interface ItemRenderer {
    /**
     * Draws a list item.
     *
     * @param g the <code>Graphics</code> object
     * @param list the list associated with this renderer
     * @param listIndex the list item index
     * @param item the list item object
     * @param x the x-offset of the list item
     * @param y the y-offset of the list item
     * @param w the available width
     * @param h the available height
     * @param hasFocus true if this item has the focus
     */
    void drawItem(Graphics g, ItemList list, int listIndex, Object item, int x, int y, int w, int h, boolean hasFocus);
}

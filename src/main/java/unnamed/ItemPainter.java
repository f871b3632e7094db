/*
 * Measures and paints single tree items for a tree view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface ItemPainter {
	public int measureItem(TreeNode item, TreeView view);
	public void paintItem(Graphics g, TreeView tree, TreeNode item, boolean expanded, int xOffset, int yOffset, int width, int height);
}

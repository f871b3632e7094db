package unnamed;

import javax.microedition.lcdui.Graphics;

public interface ItemPainter {
	public int measureItem(TreeNode item, TreeView2 view);
	public void paintItem(Graphics g, TreeView2 tree, TreeNode item, boolean expanded, int xOffset, int yOffset, int width, int height);
}

/*
 * Shows a tree of TreeNode rows, drawn by a pluggable ItemPainter, with focus and optional
 * multi-selection. The focused node is the last element of path, a root-to-node chain that
 * setFocusedNode rebuilds through getParent. Keys, pointer actions and scroll hooks move that
 * focus or expand and collapse nodes, and paintContent draws only expanded branches, skipping rows
 * outside the clip. Listeners get event 9002 on setFocusedNode, 9200 on expand or collapse and
 * from openRootChild, and 9021 after key 14. In single-selection mode the focused node is the
 * selection; in multi mode selectedNodes holds it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TreeView extends ImageWidget implements
		Focusable
{
	TreeNode root;

	ItemPainter renderer;

	int backgroundColor;

	int foregroundColor;

	boolean rootVisible;

	protected Callback eventListener;

	// 路径
	protected Vector path;

	// 选择模式 0=单选/1=多选
	int selectionMode;

	// 已经选择的节点
	protected Vector selectedNodes;

	// 记录指针按下时的节点
	TreeNode pressedNode = null;

	public TreeView()
	{
		// Starts with an empty root so painting and key handling have a node before setRoot is
		// called.
		this.root = new TreeNode();
		this.setRenderer(new TextNodePainter(this));

		this.setTextColor(0);
		this.setBackground(0xFFFFFF);
		this.setColors(0xFFFFFF, 0x316AC4);

		this.path = new Vector();
		this.selectedNodes = new Vector();
		this.selectionMode = 0;
	}

	public void setColors(int backgroundColor, int foregroundColor)
	{
		this.backgroundColor = backgroundColor;
		this.foregroundColor = foregroundColor;
	}

	public int getBackgroundColor()
	{
		return this.backgroundColor;
	}

	public int getForegroundColor()
	{
		return this.foregroundColor;
	}

	public void setRenderer(ItemPainter renderer)
	{
		this.renderer = renderer;
	}

	/**
	 * Key 10 goes to moveToPrevious, which focuses getNextNode, and key 11 goes to moveToNext,
	 * which focuses getPreviousNode. Both return true even when focus does not move.
	 */
	protected boolean handleKey(int key)
	{
		if (this.root == null) {
			return false;
		}

		switch (key) {
			case 10: {

				// 转到上一个
				this.moveToPrevious();

				return true;
			}

			case 11: {

				// 滚动到下一个
				this.moveToNext();

				return true;
			}

			// On a parent node, key 14 toggles expansion and fires 9200. On a leaf, it toggles
			// membership only in multi mode. Either way 9021 follows.
			case 14: {

				TreeNode focusedNode = this.getFocusedNode();
				if (focusedNode != null) {

					// 父节点
					if (!focusedNode.isLeaf()) {

						// 收缩
						if (focusedNode.isExpanded()) {

							focusedNode.collapse();
						}

						// 展开
						else {

							focusedNode.expand();
						}

						// 回调
						if (this.eventListener != null) {

							this.eventListener.onEvent(9200, this);
						}
					}
					// 子节点
					else {

						// 多选模式
						if (this.getSelectionMode() == 1)
						{
							if (this.isSelected(focusedNode)) {

								this.deselectNode(focusedNode);
							} else {

								this.selectNode(focusedNode);
							}
						}
					}

					// 回调
					if (this.eventListener != null) {

						this.eventListener.onEvent(9021, this);
					}
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Moves focus only while the root is hidden and the target is not the root itself. With an
	 * empty path it falls back to openRootChild.
	 */
	private void moveToNext()
	{
		if (this.getRoot() == null) {

			return;
		}

		// 寻找上一个临近节点
		if (this.path != null && this.path.size() > 0) {

			TreeNode target = ((TreeNode)this.path.lastElement()).getPreviousNode();
			if (target != null && !target.equals(this.root) && !this.rootVisible) {

				this.setFocusedNode(target);
			}
		}

		// 没有路径时走到根的第一个子节点
		else {

			this.openRootChild();
		}

		this.invalidate();
	}

	private void moveToPrevious()
	{
		if (this.getRoot() == null) {

			return;
		}

		// 寻找下一个临近节点
		if (this.path != null && this.path.size() > 0) {

			TreeNode target = ((TreeNode)this.path.lastElement()).getNextNode();
			if (target != null) {

				this.setFocusedNode(target);
			}
		}

		// 没有路径时走到根的第一个子节点
		else {

			this.openRootChild();
		}

		this.invalidate();
	}

	/**
	 * Each step rebuilds path from getNextNode or getPreviousNode, but it neither invalidates nor
	 * fires 9002; only the empty-path fallback calls setFocusedNode. Moving up stops at the root
	 * when the root is hidden, and then openRootChild runs.
	 */
	protected void moveBy(int scrollSteps)
	{
		TreeNode lastFocused = this.getFocusedNode();

		// 向下滚动
		if (scrollSteps > 0)
		{
			int scrollCount = scrollSteps;
			while (scrollCount > 0)
			{
				if (this.path != null && this.path.size() > 0)
				{
					// 寻找下一个临近节点
					TreeNode target = ((TreeNode)this.path.lastElement()).getNextNode();
					if (target != null)
					{
						this.path.removeAllElements();
						for (; target != null; target = target.getParent())
						{
							// Prepending while walking up leaves the root first and the target
							// last. lastFocused ends up as the topmost ancestor.
							this.path.insertElementAt(target, 0);
							lastFocused = target;
						}

						scrollCount--;
					}
					else
					{
						break;
					}
				}

				// 没有路径时聚焦到当前节点
				else
				{
					this.setFocusedNode(lastFocused);
					break;
				}
			}
		}

		// 向上滚动
		else if (scrollSteps < 0)
		{
			int scrollCount = scrollSteps;
			while (scrollCount < 0)
			{
				if (this.path != null && this.path.size() > 0)
				{
					TreeNode target = ((TreeNode)this.path.lastElement()).getPreviousNode();
					if (target != null && !target.equals(this.root) && !this.rootVisible) {

						this.path.removeAllElements();
						for (; target != null; target = target.getParent()) {

							this.path.insertElementAt(target, 0);
						}

						scrollCount++;
					}
					else {

						this.openRootChild();
						break;
					}
				}

				// 回到根的第一个子节点
				else {

					this.openRootChild();
					break;
				}
			}
		}
	}

	/**
	 * Appends the root's first child to path without clearing it first. On an empty path this
	 * makes that child the focus, with no root entry in front of it as setFocusedNode would add.
	 * It fires 9200 even when the root has no children.
	 */
	private void openRootChild()
	{
		TreeNode target = this.getRoot();
		if (target != null)
		{
			target = target.getFirstChild();
			if (target != null)
			{
				this.path.addElement(target);
			}
		}

		if (this.eventListener != null) {

			this.eventListener.onEvent(9200, this);
		}
	}

	protected void paintBackground3(Graphics g)
	{
		g.setColor(this.getBackground());
		g.fillRect(this.getX(), this.getY(), this.getWidth2(), this.getHeight2());
	}

	protected void paintContent(Graphics g)
	{
		// 背景
		this.paintBackground3(g);
		if (this.root != null) {

			int left = this.getX();
			int top = this.getY();
			int wid = this.getWidth2();
			int fcolor = this.getTextColor();

			// 准备好
			g.setFont(this.getFont());
			g.setColor(fcolor);

			// 绘制根节点
			if (this.isRootVisible()) {

				boolean focused = false;
				TreeNode focusedNode = this.getFocusedNode();
				if (focusedNode != null && focusedNode.equals(this.root)) {

					focused = true;
				}

				// Row height comes from the renderer so that custom painters can size their rows.
				int height = this.renderer.measureItem(this.root, this);
				this.paintNode(g, this.root, focused, left, top, wid, height);
				top += height;
			}

			// 绘制子节点
			if ((this.isRootVisible() && this.root.isExpanded()) || !this.isRootVisible()) {

				this.paintChildren(g, this.root, left, top, wid, this.getHeight2());
			}
		}
	}

	protected void paintNode(Graphics g, TreeNode node, boolean focused,
							 int left, int top, int wid, int height)
	{
		this.renderer.paintItem(g, this, node, focused, left, top, wid, height);
	}

	/**
	 * Each child takes its full subtree height hhei. Children wholly above the clip are skipped by
	 * that amount, and the loop stops once y passes the clip bottom. A painted child's row uses
	 * the renderer height hei, and its expanded subtree is drawn in the space left below it.
	 */
	protected void paintChildren(Graphics g, TreeNode node, int left, int top,
								 int wid, int height)
	{
		// 裁剪区域
		int clipY = g.getClipY();
		int bottom = clipY + g.getClipHeight();

		int y = top;
		int x = left;
		int wwid = wid;
		TreeNode focusedNode = this.getFocusedNode();
		for (Enumeration iter = node.getChildren(); iter.hasMoreElements();)
		{
			TreeNode child = (TreeNode)iter.nextElement();
			int hhei = this.measureNodeHeight(child);

			// 不在裁剪区域内的节点不需要绘制
			// 超出底部的节点不可能被绘制
			if (y > bottom) {

				break;
			}
			// 在裁剪区域上方的节点直接跳过
			else if (y + hhei < clipY) {

				y += hhei;
				continue;
			}

			int hei = this.renderer.measureItem(child, this);

			if (focusedNode != null && focusedNode.equals(child)) {

				this.paintNode(g, child, true, x, y, wwid, hei);
			}
			else {

				this.paintNode(g, child, false, x, y, wwid, hei);
			}

			// 展开的父节点继续绘制其子节点
			if (!child.isLeaf() && child.isExpanded()) {

				// The child region starts just below the parent's row, with hhei - hei as its
				// height. For example, a 20-pixel parent with three 16-pixel children gives 68 -
				// 20 = 48.
				this.paintChildren(g, child, x, y + hei, wwid, hhei - hei);
			}

			y += hhei;

			// 已到裁剪区域底部
			if (y >= bottom) {

				break;
			}
		}
	}

	protected void onPointerPressed(int x, int y)
	{
		if (getBounds().contains(x, y))
		{
			TreeNode node = this.findNodeAt(x, y, getBounds(), this.getRoot());
			if (node == null) {

				return;
			}

			this.setFocusedNode(node);

			pressedNode = node;
		}
	}

	/**
	 * The press handler records the node, and release acts on it. Parents toggle and fire 9200; a
	 * leaf that is still focused is treated as key 14.
	 */
	protected void onPointerReleased(int x, int y)
	{
		if (pressedNode != null)
		{
			// 父节点
			if (!pressedNode.isLeaf())
			{
				// 收缩
				if (pressedNode.isExpanded()) {

					pressedNode.collapse();
				}
				// 展开
				else {

					pressedNode.expand();
				}

				// 回调
				if (this.eventListener != null) {

					this.eventListener.onEvent(9200, this);
				}
			}
			else if (pressedNode.equals(this.getFocusedNode()))
			{
				this.handleKey(14);
			}

			pressedNode = null;
		}
	}

	protected TreeNode findNodeAt(int x, int y, Bounds bounds, TreeNode node)
	{
		return null;
	}

	public void selectNode(TreeNode node)
	{
		if (this.selectionMode == 1) {

			if (!this.selectedNodes.contains(node)) {

				this.selectedNodes.addElement(node);
			}

			this.invalidate();
		}
	}

	public void deselectNode(TreeNode node)
	{
		if (this.selectionMode == 1) {

			if (this.selectedNodes.contains(node)) {

				this.selectedNodes.removeElement(node);
			}

			this.invalidate();
		}
	}

	public void clearSelection()
	{
		this.selectedNodes.removeAllElements();
		this.invalidate();
	}

	/**
	 * In mode 0 this compares against getFocusedNode, so it expects a focused node to exist.
	 */
	public boolean isSelected(TreeNode node)
	{
		if (this.selectionMode == 1) {

			return this.selectedNodes.contains(node);
		}
		else if (this.selectionMode == 0) {

			return this.getFocusedNode().equals(node);
		}

		return false;
	}

	/**
	 * Values other than 0 and 1 are ignored. A real change empties selectedNodes and repaints.
	 */
	public void setSelectionMode(int mode)
	{
		if (mode == 0 || mode == 1) {

			if (this.selectionMode != mode) {

				this.selectionMode = mode;
				this.selectedNodes.removeAllElements();

				// 刷新
				this.invalidate();
			}
		}
	}

	public int getSelectionMode()
	{
		return this.selectionMode;
	}

	/**
	 * Mode 1 returns a copy in insertion order. Mode 0 returns the focused node, or an empty array
	 * when nothing is focused.
	 */
	public TreeNode[] getSelectedNodes()
	{
		if (this.selectionMode == 1) {

			TreeNode[] nodes = new TreeNode[this.selectedNodes.size()];
			this.selectedNodes.copyInto(nodes);
			return nodes;
		}

		// 单选的情况下
		// 聚焦的节点就是选择的节点
		else if (this.selectionMode == 0) {

			TreeNode focusedNode = this.getFocusedNode();
			if (focusedNode == null) {

				return new TreeNode[0];
			}

			return new TreeNode[] { focusedNode };
		}

		return null;
	}

	public TreeNode getFocusedNode()
	{
		if (this.path != null && this.path.size() > 0) {

			return (TreeNode) ((TreeNode)this.path.lastElement());
		}

		return null;
	}

	/**
	 * Rebuilds the whole ancestor chain so that path is always ordered from the root down to node.
	 * A null node leaves the path empty.
	 */
	public void setFocusedNode(TreeNode node)
	{
		this.path.removeAllElements();
		for (; node != null; node = node.getParent()) {

			this.path.insertElementAt(node, 0);
		}

		this.invalidate();
		if (this.eventListener != null) {

			this.eventListener.onEvent(9002, this);
		}
	}

	public void setRoot(TreeNode node)
	{
		this.root = node;

		// 回到根的第一个子节点
		this.openRootChild();
	}

	public TreeNode getRoot()
	{
		return this.root;
	}

	public Bounds getFocusBounds()
	{
		return null;
	}

	public Bounds getHeadBounds()
	{
		return null;
	}

	public Bounds getTailBounds()
	{
		return null;
	}

	/**
	 * Only a size that is not positive is replaced. The height then sums the root's top-level
	 * children, which includes expanded subtrees, plus one pixel. The root's own row is not added.
	 */
	public Size getOffset()
	{
		Size offset = super.getOffset();

		if (offset.width <= 0) {

			offset.width = BaseGameCanvas.screenWidth;
		}

		if (offset.height <= 0)
		{
			for (Enumeration iter = this.root.getChildren(); iter.hasMoreElements();)
			{
				TreeNode child = (TreeNode)iter.nextElement();
				if (child.isLeaf()) {

					offset.height += this.renderer.measureItem(child, this);
				}
				else {

					offset.height += this.measureNodeHeight(child);
				}
			}

			offset.height++;
		}

		return offset;
	}

	/**
	 * Collapsed nodes and leaves take one row. An expanded node takes its row plus its children's
	 * heights.
	 */
	protected int measureNodeHeight(TreeNode node)
	{
		if (node != null) {

			if (!node.isLeaf() && node.isExpanded()) {

				// When getHeight returns 1, all children are sized from the first child's row. For
				// example, a 20-pixel row with four 16-pixel children gives 20 + 64 = 84.
				if (node.getHeight() == 1) {

					int fathHei = this.renderer.measureItem(node, this);
					TreeNode sample = node.getChild(0);
					return fathHei + this.renderer.measureItem(sample, this) * node.getChildCount();
				}
				else {

					int totalHei = this.renderer.measureItem(node, this);
					for (int i = 0; i < node.getChildCount(); i++) {

						totalHei += this.measureNodeHeight(node.getChild(i));
					}

					return totalHei;
				}
			}
			else {

				return this.renderer.measureItem(node, this);
			}
		}

		return 0;
	}

	public void setRootVisible(boolean b)
	{
		this.rootVisible = b;
		invalidate2();
	}

	public boolean isRootVisible()
	{
		return this.rootVisible;
	}

	public void setEventListener(Callback listener)
	{
		this.eventListener = listener;
	}

	/**
	 * Starts from the root when it is visible, otherwise from its last child, then descends
	 * through last children while nodes are expanded. If an expanded node has no last child, focus
	 * returns to the starting node.
	 */
	public void scrollToEnd(int flags)
	{
		if (this.root != null)
		{
			TreeNode focus = this.root;
			if (!this.isRootVisible())
			{
				focus = this.root.getLastChild();
				if (focus == null) {

					focus = this.root;
				}
			}

			// 沿展开的节点一直走到最后一个子节点
			TreeNode start = focus;
			while (focus.isExpanded() && !focus.isLeaf())
			{
				focus = focus.getLastChild();
				if (focus == null) {

					focus = start;
					break;
				}
			}

			this.setFocusedNode(focus);
		}
	}

	/**
	 * Always 0; this view never reports a scroll amount of its own.
	 */
	public int scrollDeltaAt(int alignment, int wid)
	{
		return 0;
	}

	public int scrollDelta(int alignment, int hei)
	{
		return 0;
	}

	public void onRefresh(int mediaType)
	{
		// 回到根的第一个子节点
		this.openRootChild();
	}

	/**
	 * Both scroll hooks move focus instead of scrolling. Top goes back to the root's first child,
	 * and bottom goes to the deepest last visible node.
	 */
	public void setScrollTop(int y)
	{
		this.onRefresh(y);
	}

	public void setScrollBottom(int y)
	{
		this.scrollToEnd(y);
	}
}

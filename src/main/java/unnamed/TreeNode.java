/*
 * A general tree node holds any data object, a parent link and a children Vector that is created
 * on first addChild. addChild first detaches the node from its current parent, so building a tree
 * through addChild never leaves a node under two parents. The expanded flag drives navigation:
 * getNextNode and getPreviousNode step through the nodes in preorder, descending only into
 * expanded nodes with children.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class TreeNode {
  public TreeNode parent;
  public Vector children;

  Object data;

  boolean expanded;

  public TreeNode() {
  }

  public TreeNode(Object data) {
    setData(data);
  }

  public boolean isRoot() {
    if (parent == null) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * True both when no children Vector exists yet and when it has been emptied.
   */
  public boolean isLeaf() {
    return children == null || children.isEmpty();
  }

  public TreeNode getParent() {
    return parent;
  }

  public int indexOfChild(TreeNode node) {
    return children.indexOf(node);
  }

  public TreeNode getChild(int index) {
    return (TreeNode) children.elementAt(index);
  }

  /**
   * The node is detached from any previous parent before being attached here.
   */
  public void addChild(TreeNode node) {
    if (children == null) {
      children = new Vector();
    }

    if (node.getParent() != null) {
      node.getParent().removeChild(node);
    }

    node.parent = this;
    children.addElement(node);
  }

  public void removeChild(TreeNode node) {
    if (children != null && children.contains(node)) {
      children.removeElement(node);
      node.setParent(null);
    }
  }

  public void removeAllChildren() {
    if (children != null) {
      children.removeAllElements();
    }
  }

  /**
   * Returns null rather than an empty enumeration for a leaf.
   */
  public Enumeration getChildren() {
    if (isLeaf()) {
      return null;
    }
    return children.elements();
  }

  public int getChildCount() {
    if (children == null) {
      return 0;
    }
    else {
      return children.size();
    }
  }

  public int findChildIndex(TreeNode node) {
    if (children == null) {
      return -1;
    }
    else {
      return children.indexOf(node);
    }
  }

  /**
   * Counts the levels below this node: a leaf gives 0, and a node whose children are all leaves
   * gives 1.
   */
  public int getHeight() {
    if (children == null || children.size() == 0) {
      return 0;
    }

    int h = 0;

    for (int i = 0, size = children.size(); i < size; i++) {
      TreeNode n = (TreeNode) children.elementAt(i);
      if (!n.isLeaf()) {
        int ch = n.getHeight();
        if (ch > h) {
          h = ch;
        }
      }
    }

    return h + 1;
  }

  /**
   * Counts parent links to the root, so the root is at depth 0.
   */
  public int getDepth() {
    int i = 0;
    for (TreeNode n = this; n.getParent() != null; n = n.getParent()) {
      i++;
    }

    return i;
  }

  public void setData(Object data) {
    this.data = data;
  }

  public Object getData() {
    return data;
  }

  public void setParent(TreeNode parent) {
    this.parent = parent;
  }

  public boolean isExpanded() {
    return !isLeaf() && expanded;
  }

  public void expand() {
    expanded = true;
  }

  public void collapse() {
    expanded = false;
  }

  /**
   * Goes to the first child of an expanded node; otherwise climbs until an ancestor has a next
   * sibling, returning null past the last visible node.
   */
  public TreeNode getNextNode() {
    if (!isLeaf() && isExpanded()) {
      return getFirstChild();
    }

    for (TreeNode p = getParent(), child = this; p != null; child = p, p = p
        .getParent()) {
      int index = p.indexOfChild(child);
      if (index < p.getChildCount() - 1) {
        return p.getChild(index + 1);
      }
    }

    return null;
  }

  /**
   * Returns the previous sibling, or that sibling's last child when the sibling is expanded, going
   * only one level down. The first child returns its parent, and the root returns null.
   */
  public TreeNode getPreviousNode() {
    TreeNode parent = getParent();

    if (parent == null) {
      return null;
    }

    int i = parent.indexOfChild(this);

    if (i > 0) {
      TreeNode next = parent.getChild(i - 1);
      if (next.isLeaf() || !next.isExpanded()) {
        return next;
      }

      // next is expanded, return last
      return next.getLastChild();
    }

    return parent;
  }

  public TreeNode getFirstChild() {
    if (!isLeaf()) {
      return (TreeNode) children.firstElement();
    }
    else {
      return null;
    }
  }

  public TreeNode getLastChild() {
    if (!isLeaf()) {
      return (TreeNode) children.lastElement();
    }
    else {
      return null;
    }
  }

  public String toString() {
    return data.toString();
  }
}

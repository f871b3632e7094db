/*
 * Draws and hit-tests a tree of folder rows and Attribute leaf rows that all share one row height.
 * measureItem works out that height lazily from the selection image and the font and caches it in
 * itemHeight. measureNodeHeight, findNodeAt and getNodeBounds build row positions from it, and the
 * two scroll methods turn pixel distances into whole-row moves. The scroll methods read itemHeight
 * directly, so they expect measureItem to have run first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TreeListView extends TreeView implements ItemPainter {

   /**
    * Cached row height in pixels; -1 until measureItem first sets it.
    */
   int itemHeight;

   public TreeListView() {
      // Registers itself as the row painter, so the tree calls paintItem and measureItem on this
      // object.
      this.setRenderer(this);
      this.itemHeight = -1;
   }

   /**
    * Height of a node's row plus its visible children. Since all rows share one height, an
    * expanded folder with 4 children and rows of 24 measures 24 + 24 * 4 = 120; only one level of
    * children is counted.
    */
   protected int measureNodeHeight(TreeNode node) {
      if (node != null) {
         if (!node.isLeaf() && node.isExpanded() && node.getChildCount() > 0) {
            TreeNode child0 = node.getChild(0);
            return this.measureItem(node, this) + this.measureItem(child0, this) * node.getChildCount();
         } else {
            return this.measureItem(node, this);
         }
      } else {
         return 0;
      }
   }

   public int measureItem(TreeNode data, TreeView tree) {
      // A row is 1.5 font heights, or the selection image height if that is taller: a 16 px font
      // and a 20 px image give 24.
      if (this.itemHeight <= 0) {
         ResourceManager rm = ResourceManager.getInstance();
         Image img = rm.getImage(ResourceManager.IMAGE_SELECTION);
         int h = img.getHeight();
         if (h < this.getFontHeight() * 3 / 2) {
            this.itemHeight = this.getFontHeight() * 3 / 2;
         } else {
            this.itemHeight = h;
         }
      }

      return this.itemHeight;
   }

   public void paintItem(Graphics g, TreeView tree, TreeNode data, boolean focused, int bx, int by, int bw, int bh) {
      if (data.getData() != null) {
         // Content is inset 5 px on each side.
         int x = bx + 5;
         int w = bw - 10;
         // Focused rows get the selection image and use the background colour for text; unfocused
         // rows at depth 1 or less also get a filled band.
         if (focused) {
            ResourceManager rm = ResourceManager.getInstance();
            Image img = rm.getImage(ResourceManager.IMAGE_SELECTION);
            AddressUtil.drawImage(g, img, bx, by, bw, bh, 3233923);
            g.setColor(this.getBackgroundColor());
         } else {
            if (data.getDepth() <= 1) {
               g.setColor(15660022);
               g.fillRect(bx, by, bw, bh);
            }

            g.setColor(this.getTextColor());
         }

         Object text = data.getData();
         if (text instanceof Attribute) {
            Attribute factor = (Attribute)text;
            ResourceManager rm = ResourceManager.getInstance();
            Image img = rm.getImage(ResourceManager.ICON_CHECKED);
            // frontWidth starts at the row height, which leaves a square slot for the check box,
            // and is then shifted by x.
            int frontWidth = bh;
            // Check boxes are drawn only in selection mode 1, checked or unchecked according to
            // isSelected.
            if (tree.getSelectionMode() == 1) {
               if (!tree.isSelected(data)) {
                  img = rm.getImage(ResourceManager.ICON_UNCHECKED);
               }

               g.drawImage(img, x + img.getWidth() / 2, by + (bh - img.getHeight() >> 1), 20);
            }

            frontWidth += x;
            if (factor.hasFlag()) {
               img = rm.getImage(ResourceManager.ICON_ITEM_FLAGGED);
               g.drawImage(img, frontWidth, by + (bh - img.getHeight() >> 1), 20);
               // Adds the icon width plus a 5 px gap before the name.
               frontWidth += img.getWidth() + 5;
            } else {
               img = rm.getImage(ResourceManager.ICON_ITEM);
               g.drawImage(img, frontWidth, by + (bh - img.getHeight() >> 1), 20);
               frontWidth += img.getWidth() + 5;
            }

            g.drawString(factor.getName(), frontWidth, by + (bh - this.getFontHeight() >> 1), 20);
         } else {
            // Any data other than an Attribute is drawn as a folder and cast to a String for its
            // label.
            Image left = null;
            if (data.isExpanded()) {
               left = ResourceManager.getInstance().getImage(ResourceManager.ICON_FOLDER_OPEN);
            } else {
               left = ResourceManager.getInstance().getImage(ResourceManager.ICON_FOLDER_CLOSED);
            }

            g.drawImage(left, x, by + (bh - left.getHeight() >> 1), 20);
            // The label starts one row height after x, past the folder icon.
            g.drawString((String)text, x + bh, by + (bh - this.getFontHeight() >> 1), 20);
         }

      }
   }

   /**
    * Scans rows top-down from bounds.y and adds up heights. Inside an expanded child's block but
    * below its own row, it narrows bounds to the children and recurses. With rows of 24 from y 0,
    * a tap at y 30 under an expanded first folder recurses with bounds.y 24. Both edges are
    * inclusive, so a y on a boundary matches the upper row.
    */
   protected TreeNode findNodeAt(int x, int y, Bounds bounds, TreeNode root) {
      int childCount = root.getChildCount();
      int yy = bounds.y;

      for (int i = 0; i < childCount; i++) {
         TreeNode child = root.getChild(i);
         if (!child.isExpanded()) {
            int h = this.measureItem(child, this);
            if (y >= yy && y <= yy + h) {
               return child;
            }

            yy += h;
         } else {
            int ch = this.measureNodeHeight(child);
            if (y >= yy && y <= yy + ch) {
               int h = this.measureItem(child, this);
               if (y >= yy && y <= yy + h) {
                  return child;
               }

               bounds.y = yy + h;
               bounds.height = ch - h;
               return this.findNodeAt(x, y, bounds, child);
            }

            yy += ch;
         }
      }

      return null;
   }

   public Bounds getNodeBounds(TreeNode node) {
      if (node == null) {
         // With no node, returns a single row at the top of the view.
         return new Bounds(this.getX(), this.getY(), this.getWidth2(), this.measureItem((TreeNode)null, this));
      } else {
         int y = this.getY();
         TreeNode oldNode = node;

         // Climbs from the node to the root and adds its offset within each parent.
         for (TreeNode nodeValue = node; nodeValue != null && nodeValue.getParent() != null; nodeValue = nodeValue.getParent()) {
            TreeNode parent = nodeValue.getParent();
            int idx = parent.findChildIndex(nodeValue);
            // A leaf deeper than depth 1 sits below its parent's row, idx rows down, since its
            // siblings share one height.
            if (nodeValue.isLeaf() && nodeValue.getDepth() > 1) {
               y = y + idx * this.measureItem(nodeValue, this) + this.measureItem(parent, this);
            } else {
               // Otherwise the full heights of earlier siblings, expanded ones included, are
               // added.
               for (int i = 0; i < idx; i++) {
                  y += this.measureNodeHeight(parent.getChild(i));
               }
            }
         }

         return new Bounds(this.getX(), y, this.getWidth2(), this.measureItem(oldNode, this));
      }
   }

   public Bounds getFocusBounds() {
      return this.getNodeBounds(this.getFocusedNode());
   }

   public Bounds getHeadBounds() {
      // Bounds of the row after the focused one, or null when nothing is focused or no next node
      // exists.
      TreeNode node = this.getFocusedNode();
      TreeNode next = null;
      if (node != null) {
         next = node.getNextNode();
      }

      return next == null ? null : this.getNodeBounds(next);
   }

   public Bounds getTailBounds() {
      // Bounds of the row before the focused one, or null when nothing is focused or no previous
      // node exists.
      TreeNode node = this.getFocusedNode();
      TreeNode prev = null;
      if (node != null) {
         prev = node.getPreviousNode();
      }

      return prev == null ? null : this.getNodeBounds(prev);
   }

   // Moves by whole rows and returns the pixel offset that is left over.
   public int scrollDeltaAt(int maxY, int pageHeight) {
      // Example with itemHeight 24 and maxY 60: 2 rows and 12 px remain. If pageHeight is at least
      // 72, it moves 3 rows and returns 12 - 24 = -12; otherwise it moves 2 rows and returns 12.
      int items = maxY / this.itemHeight;
      // Less than one row goes to scrollToEnd(0) and reports no leftover.
      if (maxY == 0 || items == 0) {
         this.scrollToEnd(0);
         return 0;
      } else {
         int remainder = maxY % this.itemHeight;
         if (remainder != 0 && pageHeight >= (items + 1) * this.itemHeight) {
            this.moveBy(items + 1);
            return remainder - this.itemHeight;
         } else {
            this.moveBy(items);
            return remainder;
         }
      }
   }

   public int scrollDelta(int minY, int pageHeight) {
      // Works like scrollDeltaAt but moves by negative row counts, and calls onRefresh(0) when
      // less than one row is asked for.
      int scrollY = minY / this.itemHeight;
      if (minY == 0 || scrollY == 0) {
         this.onRefresh(0);
         return 0;
      } else {
         int remainder = minY % this.itemHeight;
         if (remainder != 0 && pageHeight >= (scrollY + 1) * this.itemHeight) {
            this.moveBy(-scrollY - 1);
            return remainder - this.itemHeight;
         } else {
            this.moveBy(-scrollY);
            return remainder;
         }
      }
   }
}

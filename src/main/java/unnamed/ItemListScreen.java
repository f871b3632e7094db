/*
 * Shows a read-only text field that holds the chosen string and opens an OptionBar list on the
 * BaseGameCanvas as a drop-down. The constructor routes list events back to onEvent. There, a
 * confirm copies the selected item into the text, hides the list and forwards event 9022 to this
 * field's listener, while event 1002 hides the list and rolls it back to savedIndex. handleKey
 * passes navigation keys to the list only while the list is open, and releaseFocus hides an open
 * list before focus moves away.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemListScreen extends TextInputField implements Callback {

   Image icon;

   Vector items;

   /**
    * Last confirmed selection; a cancel (event 1002) puts the list back on this index, so browsing
    * without confirming changes nothing.
    */
   private int savedIndex;

   private OptionBar list;

   public ItemListScreen() {
      this(null);
   }

   public ItemListScreen(String[] itemArray) {
      // Delegates with -1 as the selection, which goes unchanged to the list's setSelectedIndex.
      this(itemArray, -1);
   }

   public ItemListScreen(String[] itemArray, int selectedIndex) {
      this.setBackground(16777215);
      this.setOutlineColor(11846342);
      // The list must exist before setItems below fills it, and setListener makes its events
      // arrive in onEvent.
      this.list = new OptionBar(this);
      ((ItemList)this.list).setListener(this);
      this.setEditable(false);
      this.icon = ResourceManager.getInstance().getImage(ResourceManager.ICON_DROPDOWN);
      this.setItems(itemArray, selectedIndex);
      // Records the starting selection so that a cancel before any confirm returns to it.
      this.savedIndex = ((ItemList)this.list).getSelectedIndex();
   }

   public void setItems(String[] itemArray, int selectedIndex) {
      // Copies the array into a new Vector; a null array gives an empty list.
      Vector buf = new Vector();
      if (itemArray != null) {
         for (int i = 0; i < itemArray.length; i++) {
            buf.addElement(itemArray[i]);
         }
      }

      this.setItems(buf, selectedIndex);
   }

   public void setItems(Vector itemList, int selectedIndex) {
      if (itemList == null) {
         itemList = new Vector();
      }

      // The same Vector object is kept here and handed to the list, after the list's old children
      // are cleared.
      this.items = (Vector)itemList;
      ((ItemList)this.list).removeAllChildren();
      ((ItemList)this.list).setItems(this.items);
      ((ItemList)this.list).setSelectedIndex(selectedIndex);
   }

   public int init() {
      // Reads the list's selectedIndex field directly.
      return ((ItemList)this.list).selectedIndex;
   }

   protected boolean handleKey(int keyCode) {
      switch(keyCode) {
         case 10:
         case 11:
         case 15:
         case 16:
            // Keys 10, 11, 15 and 16 are consumed only while the list is open; otherwise false
            // leaves them to the caller.
            if (((OptionBar)this.list).isActive()) {
               ((ItemList)this.list).handleKey(keyCode);
               return true;
            }
            break;
         // Key 14 is always consumed: it goes to the open list, or it opens the list when the list
         // is closed.
         case 14:
            if (((OptionBar)this.list).isActive()) {
               ((ItemList)this.list).handleKey(keyCode);
            } else {
               this.restoreCanvas();
            }

            return true;
      }

      return false;
   }

   public boolean getDisplayText() {
      // True while the drop-down list is showing.
      return ((OptionBar)this.list).isActive();
   }

   // Opens the drop-down list just below this field, corrected by the parents' scroll offsets.
   private void restoreCanvas() {
      // Example: a field at y 40 with height 20 inside a ScrollPanel scrolled by 30 places the
      // list at y 90.
      int extra = this.getY() + this.getHeight2() + this.sumChildHeights();
      ((ItemList)this.list).setPosition(this.getX(), extra);
      ((ItemList)this.list).setBackground(14739952);
      ((ItemList)this.list).setOutlineColor(12571362);
      ((ItemList)this.list).setHighlightColors(3233923, 16777215);
      BaseGameCanvas s = BaseGameCanvas.getInstance();
      // Every close path later removes the list with hideScreen using the same MODE_PUSH.
      s.changeScreen(this.list, BaseGameCanvas.MODE_PUSH);
   }

   protected void onPointerReleased(int x, int y) {
      // A tap opens the list only when it is not already showing, so repeated taps do not push it
      // twice.
      if (!((OptionBar)this.list).isActive()) {
         this.restoreCanvas();
      }

   }

   private int sumChildHeights() {
      int y = 0;

      // Walks every ancestor up to the root and adds getScrollY of each ScrollPanel; other widgets
      // add nothing.
      for (Widget panel = this.getParent(); panel != null; panel = panel.getParent()) {
         if (panel instanceof ScrollPanel) {
            ScrollPanel sp = (ScrollPanel)panel;
            y += sp.getScrollY();
         }
      }

      return y;
   }

   public void paintBackground(Graphics g) {
      super.paintBackground(g);
      if (this.icon != null) {
         g.setColor(16777215);
         // Clears a strip 4 pixels wider than the icon at the right edge, then draws the icon 2
         // pixels in and vertically centred; a width of 100 and an icon of 12 give x = getX() +
         // 84.
         int x = this.getX() + this.getWidth2() - this.icon.getWidth() - 4;
         g.fillRect(x, this.getY(), this.icon.getWidth() + 4, this.getHeight2());
         g.drawImage(this.icon, x + 2, this.getY() + (this.getHeight2() - this.icon.getHeight() >> 1), 20);
      }

   }

   public void releaseFocus() {
      // Closes an open list first, so it does not stay on the canvas after focus leaves.
      if (((OptionBar)this.list).isActive()) {
         BaseGameCanvas s = BaseGameCanvas.getInstance();
         s.hideScreen(this.list, BaseGameCanvas.MODE_PUSH, 1);
      }

      super.releaseFocus();
   }

   public void onEvent(int evt, Object args) {
      switch(evt) {
         case 1001:
         case 9020:
            // Events 1001 and 9020 confirm the choice. The index becomes savedIndex and the item,
            // which must be a String, becomes the text before the listener hears 9022.
            this.savedIndex = ((ItemList)this.list).getSelectedIndex();
            this.setText((String)((ItemList)this.list).getSelectedItem());
            BaseGameCanvas s = BaseGameCanvas.getInstance();
            s.hideScreen(this.list, BaseGameCanvas.MODE_PUSH, 1);
            if (this.listener != null) {
               this.listener.onEvent(9022, this);
            }
            break;
         case 1002:
            BaseGameCanvas canvas = BaseGameCanvas.getInstance();
            canvas.hideScreen(this.list, BaseGameCanvas.MODE_PUSH, 1);
            ((ItemList)this.list).setSelectedIndex(this.savedIndex);
            break;
         case 9002:
            // Event 9002 sets the text from args, which must be a String for the cast to succeed.
            this.setText((String)args);
      }

   }

   static OptionBar getList(ItemListScreen screen) {
      return screen.list;
   }
}

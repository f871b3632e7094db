/*
 * Draws a horizontal strip of selectable items as image-framed cells side by side, with small
 * triangles when items lie before or after the shown range. Layout comes from getListBounds,
 * getItemWidth and getVisibleCount, which compute the strip rectangle, the cell width and the
 * number of cells per view. firstIndex marks the first shown item, and selectIndex shifts it so
 * that selectedIndex stays inside the window. Key codes 12 and 13 and pointer releases beside the
 * strip step the selection, and a release on a cell selects that cell.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListView extends Widget {
  /**
   * -1 until an item is selected.
   */
  protected int selectedIndex = -1;
  /**
   * Index of the leftmost drawn item; paintItems and findItemAt start from it.
   */
  protected int firstIndex = 0;
  protected Vector items;
  protected int itemWidth = 0;
  protected int padding = 0;
  protected int gap = 0;
  /**
   * 0 means the count is not fixed: getVisibleCount then derives it and caches it, and until then
   * getItemWidth returns the stored itemWidth unchanged.
   */
  protected int visibleCount = 0;
  protected int itemHeight;
  protected Bounds bounds;
  protected Image background2;
  protected boolean wrapAround;

 /**
  * The base height is the font height, enlarged by half on pointer devices. A sixth of it becomes
  * the top offset of the strip and half of it the side padding; for example, a 24-pixel font with
  * pointer gives h = 36, itemHeight = 6 and padding = 18.
  */
 public ListView() {
    this.items = new Vector();
    int h = getFontHeight();
    if (BaseGameCanvas.getInstance().hasPointerEvents2()) {
      h = h * 3 / 2;
    }
    this.itemHeight = h / 6;
    this.padding = h / 2;
}

  /**
   * The strip is inset by padding on both sides and by itemHeight at the top; for example, a
   * widget at (0, 0) sized 240×40 with padding 18 and itemHeight 6 gives (18, 6, 204, 34). A new
   * Bounds is allocated on every call.
   */
  public Bounds getListBounds() {
    int x = getX() + getGap();
    int y = getY() + this.itemHeight;
    int width = getWidth2() - 2 * getGap();
    int height = getHeight2() - this.itemHeight;
    this.bounds = new Bounds(x, y, width, height);
    return this.bounds;
  }

  protected void paintContent(Graphics graphics) {
    if (this.background2 != null) {
      AddressUtil.drawImage(graphics, this.background2, getX(), getY(), getWidth2(), getHeight2(), 14806002);
    } else {
      graphics.setColor(this.background);
      graphics.fillRect(getX(), getY(), getWidth2(), getHeight2());
    }

    graphics.setColor(getOutlineColor());
    graphics.drawLine(getX(), getY() + getHeight2() - 1, getX() + getWidth2(), getY() + getHeight2() - 1);

    // The left triangle shows only when items are scrolled off the left.
    if (firstIndex > 0) {
      paintLeftArrow(graphics);
    }

    paintItems(graphics, getListBounds().x, getListBounds().y, getListBounds().width, getListBounds().height);

    // The right triangle shows while items remain beyond the window; with 10 items, 4 visible and
    // firstIndex 6, the test is 6 < 6 and no triangle is drawn.
    if (this.firstIndex < this.items.size() - getVisibleCount()) {
      paintRightArrow(graphics);
    }
  }

  /**
   * Lays cells left to right from firstIndex, skipping cells wholly left of the clip and stopping
   * once the strip width or the clip's right edge is passed. With width 204, gap 4 and 4 cells of
   * 48, cells start at 0, 52, 104 and 156, and the fifth stops at 48·4 + 12 = 204.
   */
  protected void paintItems(Graphics graphics, int x, int y, int width, int height) {
    int offset = 0;
    int drawn = 0;
    int gapSum = 0;

    // Clip edges are shifted by the padding, the same inset that the strip uses.
    int clipRight = graphics.getClipX() + getGap() + graphics.getClipWidth();
    int clipLeft = graphics.getClipX() + getGap();

    int count = this.items.size();
    int curWidth = getItemWidth();

    for (int index = firstIndex; index < count; index++) {
      Object obj = this.items.elementAt(index);

      // A gap precedes each drawn cell after the first while fewer than visibleCount are drawn;
      // the second test also adds one when exactly a gap's width of strip remains.
      if (((drawn < getVisibleCount()) && (drawn > 0)) || (width - offset - gapSum == this.gap)) {
        gapSum += this.gap;
      }

      if (offset + gapSum >= width) break;

      // skip items left of the clip area
      if (x + offset + gapSum + curWidth < clipLeft) {
        // A skipped cell still advances the offset and one gap, so later cells keep their
        // positions.
        offset += curWidth;
        gapSum += this.gap;
        continue;
      }

      if (offset + gapSum > clipRight) break;

      // the last visible item is cut to the remaining width
      if (width - offset - gapSum < curWidth) {
        // For example, 30 pixels left and a 48-pixel cell draws a 30-pixel cell.
        curWidth = width - offset - gapSum;
      }

      paintItem(graphics, obj, x + offset + gapSum, y, curWidth, height, index == this.selectedIndex);
      offset += curWidth;
      drawn++;
    }
  }

  protected void paintItem(Graphics graphics, Object obj, int x, int y, int curWidth, int curHeight, boolean isSelect) {
    // item drawn from left, middle and right images; the ends are 10 pixels wide
    if (!isSelect) {
      AddressUtil.drawImage(graphics, ResourceManager.getInstance().getImage(ResourceManager.ITEM_LEFT),             x, y, 10, curHeight, 16382973);
      graphics.setColor(12043214); // line color: light gray
      graphics.drawLine(x, y + 20, x, y + curHeight);

      AddressUtil.drawImage(graphics, ResourceManager.getInstance().getImage(ResourceManager.ITEM_MIDDLE), x + 10, y, curWidth-10, curHeight,16382973);
      AddressUtil.drawImage(graphics, ResourceManager.getInstance().getImage(ResourceManager.ITEM_RIGHT), x + curWidth - 10, y,10, curHeight,16382973);

      graphics.setColor(12043214); // line color: light gray
      graphics.drawLine(x + curWidth - 1, y + 20, x + curWidth - 1, y + curHeight);

      graphics.setColor(this.getOutlineColor());
      graphics.drawLine(x, y + curHeight - 1, x + curWidth, y + curHeight - 1);
    }
    else {
      AddressUtil.drawImage(graphics, ResourceManager.getInstance().getImage(ResourceManager.SELECTED_LEFT), x, y, 10, curHeight,14346482);
      graphics.setColor(this.getOutlineColor());
      graphics.drawLine(x, y + 20, x, y + curHeight);

      AddressUtil.drawImage(graphics, ResourceManager.getInstance().getImage(ResourceManager.SELECTED_MIDDLE), x + 10, y, curWidth - 10, curHeight,14346482);
      AddressUtil.drawImage(graphics, ResourceManager.getInstance().getImage(ResourceManager.SELECTED_RIGHT), x + curWidth - 10, y, 10, curHeight,14346482);

      graphics.setColor(this.getOutlineColor());
      graphics.drawLine(x + curWidth - 1, y + 20, x + curWidth - 1, y + curHeight);
    }
    // Items that are null or not String are drawn as empty frames.
    if ((obj == null) || (!(obj instanceof String))) return;

    String text = (String) obj;
    int textWidth = getFont().stringWidth(text);
    int textHeight = getFont().getHeight();
    int textX = 0;

    // A label wider than a cell is shortened with an ellipsis to the full item width.
    if (textWidth > getItemWidth()) {
      text = TextUtils.truncateWithEllipsis(text, getItemWidth(), getFont());
      textWidth = getItemWidth();
    }

    int availableWidth;
    // A cut cell keeps the centring of a full cell, so the label is trimmed to the width left
    // after that offset. For example, item width 48 and a 20-pixel label give textX 14, and a
    // 30-pixel cell leaves 16 pixels; with no room left the label becomes empty.
    if (curWidth < getItemWidth()) {
      textX = getItemWidth() - textWidth >> 1;
      availableWidth = curWidth - textX;

      if (availableWidth > 0) {
        text = TextUtils.truncateWithEllipsis(text, availableWidth, getFont());
      } else {
        text = "";
      }
    } else {
      textX = getItemWidth() - textWidth >> 1;
    }

    if (isSelect)
      graphics.setColor(this.getTextColor());
    else {
      graphics.setColor(8294300);
    }
    graphics.setFont(this.getFont());
    // Anchor 20 is the MIDP TOP|LEFT combination, and the y value centres the font height in the
    // cell.
    graphics.drawString(text, x + textX, y + (curHeight - textHeight >> 1), 20);
  }

  /**
   * A 5-pixel-wide triangle at x = 0 pointing left, spanning the middle third of the height below
   * the top offset.
   */
  protected void paintLeftArrow(Graphics graphics)
  {
    int b = 5;
    int h = (getHeight2() - this.itemHeight) / 3;
    graphics.setColor(0);
    graphics.fillTriangle(0, 3 * h / 2 + getY() + this.itemHeight, b, h + getY() + this.itemHeight, b, 2 * h + getY() + this.itemHeight);
  }

  protected void paintRightArrow(Graphics graphics)
  {
    int b = 5;
    int h = (getHeight2() - this.itemHeight) / 3;
    int x = getWidth2() - b;

    graphics.setColor(0);
    graphics.fillTriangle(x, h + getY() + this.itemHeight, x, 2 * h + getY() + this.itemHeight, x + b, 3 * h / 2 + getY() + this.itemHeight);
  }

  public void setItems(Vector items) {
    this.items = items;
  }

  public void setBackground(Image image) {
    this.background2 = image;
  }

  /**
   * With a fixed count, the strip width minus the gaps between cells is split evenly: strip 204,
   * gap 4 and count 4 give (204 - 12) / 4 = 48. The value is recomputed on every call through
   * getListBounds.
   */
  protected int getItemWidth() {
    if (this.visibleCount != 0)
      this.itemWidth = ((getListBounds().width - this.gap * (this.visibleCount - 1)) / this.visibleCount);
    return this.itemWidth;
  }

  /**
   * Returns padding, not gap: it is the side inset of the strip, while gap is the space between
   * cells.
   */
  protected int getGap() {
    return this.padding;
  }

  protected void setColumnLayout(int count, int gap) {
    this.visibleCount = count;
    this.gap = gap;
  }

  /**
   * An out-of-range index leaves selection and scrolling unchanged but still repaints. Otherwise
   * the window scrolls just enough: selecting 7 with firstIndex 2 and 4 visible sets firstIndex to
   * 4, so 7 is the last cell shown.
   */
  public void selectIndex(int index) {
    if ((index >= 0) && (index < this.items.size())) {
      this.selectedIndex = index;
      if (this.selectedIndex < this.firstIndex) {
        this.firstIndex = this.selectedIndex;
      }
      else if (this.selectedIndex > this.firstIndex) {
        int count = getVisibleCount();
        if ((count > 0) && (this.selectedIndex > this.firstIndex + count - 1))
          this.firstIndex = (this.selectedIndex - count + 1);
      }
    }
    invalidate();
  }

  /**
   * Computed only when no count was set: strip width divided by the stored itemWidth plus gap,
   * rounded up for a partial cell, then cached. This relies on that divisor being nonzero.
   */
  public int getVisibleCount() {
    if (this.visibleCount == 0) {
      this.visibleCount = (getListBounds().width / (getItemWidth() + this.gap));
      if (getListBounds().width % (getItemWidth() + this.gap) != 0)
        this.visibleCount += 1;
    }
    return this.visibleCount;
  }

  /**
   * Clamps a selection left past the end after the list shrank; an empty list turns it into -1.
   */
  public int getSelectedIndex() {
    if (this.selectedIndex >= getItemCount()) {
      this.selectedIndex = (getItemCount() - 1);
    }
    return this.selectedIndex;
  }

  public int getItemCount()
  {
    return this.items.size();
  }

  /**
   * Height is the font height (×1.5 on pointer devices) plus a third of it; for example, 24 gives
   * 32, and with pointer 36 + 12 = 48.
   */
  public Size getOffset() {
    Size size = super.getOffset();
    int h = getFontHeight();
    if (BaseGameCanvas.getInstance().hasPointerEvents2()) {
      h = h * 3 / 2;
    }
    size.height = (h + h / 3);

    return size;
  }

  /**
   * Consumes keys 12, 13 and 14 only when items exist; 14 is accepted without moving, and every
   * consumed key repaints.
   */
  protected boolean handleKey(int key) {
    if (this.items.size() <= 0) return false;

    switch (key) {
    case 12: movePrevious(); break;

    case 13: moveNext(); break;
    case 14:
      break;
    default:
      return false;
    }
    invalidate();

    return true;
  }

  /**
   * At the last item, selection returns to 0 only with wrapAround set; otherwise it stays where it
   * is.
   */
  protected boolean moveNext()
  {
    if (this.selectedIndex + 1 < this.items.size()) {
      selectIndex(this.selectedIndex + 1);
    } else if (this.wrapAround) {
      selectIndex(0);
    }
    return true;
  }

  protected boolean movePrevious()
  {
    if (this.selectedIndex - 1 >= 0) {
      selectIndex(this.selectedIndex - 1);
    } else if (this.wrapAround) {
      selectIndex(this.items.size() - 1);
    }
    return true;
  }

  public void setWrapAround(boolean wrap)
  {
    this.wrapAround = wrap;
  }

  protected boolean handleKeyReleased(int key)
  {
    return true;
  }

  protected void onPointerPressed(int x, int y)
  {
  }

  /**
   * Tests each visible cell's horizontal span from the padded left edge, across the full widget
   * height; a point in a gap matches no cell. A point beyond the end of the tested cells by more
   * than the widget width yields firstIndex plus the visible count, and anything else yields -1.
   */
  protected int findItemAt(int x, int y) {
    int startY = getY();
    int startX = getX() + getGap();
    int height = getHeight2();

    for (int i = this.firstIndex; 
      (i < this.firstIndex + getVisibleCount()) && (i < getItemCount()); ++i) {
      int logicalWidth = getItemWidth() + this.gap;

      if ((x >= startX) && 
        (y >= startY) && 
        (x <= startX + logicalWidth - this.gap) && 
        (y <= startY + height)) {
        return i;
      }
      startX += logicalWidth;
    }

    if (x > startX + getWidth2())
      return this.firstIndex + getVisibleCount();
    return -1;
  }

  /**
   * A release left of the strip while scrolled, or right of it while more items follow, acts like
   * key 12 or 13. Otherwise the cell under the point becomes selected, and -1 from findItemAt is
   * ignored.
   */
  protected void onPointerReleased(int x, int y) {
    if ((x < getListBounds().x) && (this.firstIndex > 0)) {
      handleKey(12);

      return;
    }if ((x > getListBounds().width + getListBounds().x) && (this.firstIndex < this.items.size() - getVisibleCount())) {
      handleKey(13);

      return;
    }

    if (this.items.size() > 0) {
      int index = findItemAt(x, y);
      if (index == -1)
        return;
      if (index != this.selectedIndex) {
        selectIndex(index);
        invalidate();
      }
    }
  }
}

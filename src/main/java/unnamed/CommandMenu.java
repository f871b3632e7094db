/*
 * Widget that hands its text display, painting, key and pointer input and layout to a RichTextView
 * built in the constructor, and also serves as a ConfigStore. Lookups by name go to an optional
 * KeyValueStore and yield null when none is set. Resources passed in through setField go to the
 * controller and trigger a repaint, while values posted through setValue reach the Callback
 * listener as event 5000. paintContent stores the current clip in clipRect2, which getBounds2
 * exposes and the scroll methods shift. setOffset and setPosition both push a rectangle built from
 * the position and the offset size to the controller, so either call keeps it in step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CommandMenu extends Widget implements ConfigStore, Focusable {
  Callback listener;
  public KeyValueStore dataSource;
  /**
   * Assigned only in the constructor; the null checks below guard the calls anyway.
   */
  private RichTextView controller = null;
  /**
   * Clip of the most recent paint, later moved vertically by the scroll methods.
   */
  private Bounds clipRect2 = new Bounds();

  public void setDataSource(KeyValueStore listener) {
    this.dataSource = listener;
  }

  public Object getValue(String name) {
    if (dataSource != null) {
      return dataSource.getObject(name);
    }
    return null;
  }

  public boolean setField(String name, Object value, int type) {
    // The repaint is requested whether or not the controller accepted the value.
    boolean result = controller.onResourceLoaded(name, value, type);
    invalidate();
    return result;
  }

  public void setListener(Callback listener) {
    this.listener = listener;
  }


  public CommandMenu(String text, boolean is2RowLayout, Image leftIcon, Image rightIcon, Image centerIcon) {
    this.controller = new RichTextView(this);
    this.controller.setContent(text);
    // These are static calls on RichTextView, so they act on the class as a whole rather than only
    // on this menu's controller, and they run again on every construction.
    RichTextView.setLinkColor(0x5590);
    RichTextView.setSelectedIndex(0xFFFFFF);
    RichTextView.setForegroundColor(0x5590);
    this.controller.setEnabled(is2RowLayout);
    this.controller.setDefaults(leftIcon, rightIcon, centerIcon);
  }

  public void setScrolled(boolean value, int amount) {
    if (controller != null) {
      controller.scroll(value, amount);
    }
  }

  public void setTitle(String title) {
    controller.setContent(title);
  }

  public void setSubtitle(String subtitle) {
    controller.appendContent(subtitle);
  }

  public void setFooter(String footer) {
    controller.setContentKeepingState(footer);
  }

  public boolean isReady() {
    return controller.isReady();
  }

  public void reset() {
    controller.relayout();
  }

  public void save() {
    this.invalidate();
  }

  public Bounds getBounds2() {
    return clipRect2;
  }

  public String getString(String key) {
    if (dataSource != null) {
      return dataSource.getString(key);
    }
    return null;
  }

  /**
   * Always answers true, even with no data source, so getValue and getString can still return null
   * for a key reported as present.
   */
  public boolean hasKey(String key) {
    return true;
  }

  public boolean setValue(int eventId, String value) {
    // eventId is ignored and the value always goes out as event 5000. setListener must have been
    // called first.
    listener.onEvent(5000, value);
    return true;
  }

  protected void paintContent(Graphics g) {
    g.setColor(getBackground());
    // The clip is captured before filling, so getBounds2 reflects the area visible in the latest
    // paint.
    clipRect2.x = g.getClipX();
    clipRect2.y = g.getClipY();
    clipRect2.width = g.getClipWidth();
    clipRect2.height = g.getClipHeight();
    g.fillRect(this.getX(), this.getY(), this.getWidth2(), this.getHeight2());
    if (this.controller != null) {
      this.controller.paint(g);
    }
  }

  public boolean handleKey(int eventId) {
    if (this.controller != null) {
      // Key 14 activates the focused item instead of scrolling. Every key returns false, so no key
      // is reported as consumed.
      if (eventId == 14) {
        this.controller.activateFocus();
        return false;
      }
      this.controller.canScrollUp(eventId);
    }
    return false;
  }

  protected boolean handleKeyReleased(int value) {
    if (this.controller != null) {
      this.controller.canScrollDown(value);
    }
    return false;
  }

  protected void onPointerPressed(int x, int y) {
    if (this.controller != null) {
      this.controller.onPointerPressed(x, y);
    }
  }

  protected void onPointerReleased(int x, int y) {
    if (this.controller != null) {
      this.controller.onTap(x, y);
    }
  }

  public Bounds getFocusBounds() {
    if (this.controller != null) {
      return this.controller.getSelectionRect();
    }
    return null;
  }

  public Bounds getTailBounds() {
    if (this.controller != null) {
      return this.controller.getPrevLinkRect();
    }
    return null;
  }

  public Bounds getHeadBounds() {
    if (this.controller != null) {
      return this.controller.getNextLinkRect();
    }
    return null;
  }

  public void setScrollTop(int y) {
    // The stored clip top is set to the given y before the controller pages.
    this.clipRect2.y = y;
    if (this.controller != null) {
      this.controller.pageUp();
    }
  }

  public void setScrollBottom(int y) {
    this.clipRect2.y = y;
    if (this.controller != null) {
      this.controller.pageDown();
    }
  }

  public int scrollDeltaAt(int bounds, int rowHeight) {
    // Shifts the stored clip down by the given amount. The controller's result is discarded and 0
    // is always returned.
    this.clipRect2.y += bounds;
    if (this.controller != null) {
      this.controller.getCharIndexAt(bounds, rowHeight);
    }
    return 0;
  }

  public int scrollDelta(int bounds, int rowHeight) {
    // Mirror of scrollDeltaAt: shifts the stored clip up, and the method always returns 0.
    this.clipRect2.y -= bounds;
    if (this.controller != null) {
      this.controller.getLineAt(bounds, rowHeight);
    }
    return 0;
  }

  @Override
  public void setOffset(int offsetX, int offsetY) {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    if (this.controller != null) {
      // The offset values serve as the width and height of the controller's rectangle.
      Bounds rect = new Bounds(this.getX(), this.getY(), this.offsetX, this.offsetY);
      this.controller.setBounds(rect);
    }
  }

  public Size getOffset() {
    Bounds selectionRect = null;
    if (controller != null) {
      // The cursor rectangle's size, when available, takes precedence over the widget's own size.
      selectionRect = controller.getCursorRect();
    }
    if (selectionRect != null) {
      return new Size(selectionRect.width, selectionRect.height);
    } else {
      return new Size(this.getWidth2(), this.getHeight2());
    }
  }

  public void setPosition(int arg0, int arg1) {
    super.setPosition(arg0, arg1);
    Bounds rect = new Bounds(this.getX(), this.getY(), this.offsetX, this.offsetY);
    if (this.controller != null) {
      this.controller.setBounds(rect);
    }
  }

  public void resizeAndShow(int arg0, int arg1) {
    if (controller != null) {
      controller.updateLayout(arg0, arg1, false);
      save();
    }
  }

  @Override
  public void setEnabled(boolean arg0) {
    // The argument is ignored; only the parent is invalidated, so a parent must already be set.
    getParent().invalidate2();
  }
}

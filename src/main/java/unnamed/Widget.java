/*
 * Abstract base for MIDP screen components. It holds a widget's position relative to its parent,
 * its size and colors, its focus, visibility and enabled flags, and a dirty flag that setters
 * raise through invalidate. render paints only dirty, visible widgets by clipping to their bounds
 * and calling the subclass's paintContent, then clears the flag; key and pointer input go to
 * abstract handlers. Focus requests climb the parent ViewContainer chain, and fonts come from a
 * static cache keyed by a packed size, style and face spec.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
  protected boolean focusable = true;
  protected boolean focused = false;
  protected boolean opaque = true;
  protected boolean visible = true;
  /**
   * Set by invalidate and by setters that change appearance or geometry, and cleared at the end of
   * render; starting true makes the first render pass paint.
   */
  protected boolean dirty = true;
  protected boolean resizable = true;
  protected boolean locked = false;

  int x, y;
  int width, height;

  /**
   * Used by requestFocus to climb the container chain and by setVisible to mark the parent for
   * repainting.
   */
  protected ViewContainer parent;
  protected int background = 0xffffff;
  protected int textColor = 0;
  protected int outlineColor      = 0;

  public int getForeground()
  {
    return foreground;
  }

  protected int foreground = 0x7289ad;

  public int getBackground()
  {
    return background;
  }

  public void setBackground(int par1)
  {
    background = par1;
    invalidate();
  }

  public int getTextColor()
  {
    return textColor;
  }

  public boolean isContainer()
  {
    return false;
  }

  public void setTextColor(int bw)
  {
    textColor = bw;
    invalidate();
  }

  public int getOutlineColor()
  {
    return outlineColor;
  }

  public void setOutlineColor(int i)
  {
    outlineColor = i;
  }

  public void setLocked(boolean lock)
  {
    locked = lock;
  }

  public boolean isLocked()
  {
    return locked;
  }

  /**
   * render this component if it needs to
   */
  protected void render(Graphics g)
  {
    if(!dirty || !visible)
      return;

    // The current clip is saved and narrowed to this widget's area so paintContent cannot draw
    // outside it. It is then restored so later painting by siblings or the parent sees the
    // original clip.
    Bounds originalClipping =
      new Bounds(g.getClipX(),
              g.getClipY(),
              g.getClipWidth(),
              g.getClipHeight());
    Bounds clipping =
      originalClipping.intersection(sharedBounds());
    g.setClip(clipping.x, clipping.y, clipping.width, clipping.height);

    try
    {
      paintContent(g);
    } catch(Exception e) {
      // painting errors are ignored
    }

    g.setClip(originalClipping.x,
              originalClipping.y,
              originalClipping.width,
              originalClipping.height);
    originalClipping = null;
    // Cleared even when painting threw, so the widget is not painted again until the next
    // invalidate.
    dirty = false;
  }

  /**
   * render this component's content
   */
  protected abstract void paintContent(Graphics g);

  /**
   * handle any key input
   *
   * @param keyCode the input key's keycode
   * @returns {@code true} if this Widget has handled the event,
   *          {@code false} if not
   */
  protected abstract boolean handleKey(int keyCode);


  protected abstract boolean handleKeyReleased(int keyCode);

  /**
   * Handle screen touch events
   * @param x the x coordinate of the coordinate which was pressed
   * @param y the y coordinate of the coordinate which was pressed
   */
  protected abstract void onPointerPressed(int x, int y);

  protected abstract void onPointerReleased(int x, int y);

  protected void onPointerDragged(int x, int y)
  {
  }

  public boolean isVisible()
  {
    return visible;
  }

  public void setVisible(boolean visible)
  {
    this.visible = visible;
    invalidate();

    // Hiding also marks the parent dirty, because this widget's render now returns early and no
    // longer covers its old area.
    if (!this.visible && getParent() != null)
      getParent().invalidate();
  }

  public void setFocusable(boolean focusable)
  {
    this.focusable = focusable;
  }

  public boolean isFocusable()
  {
    return focusable;
  }

  /**
   * The enabled state is stored in the opaque field and read back by isEnabled.
   */
  public void setEnabled(boolean opaque)
  {
    this.opaque = opaque;
    invalidate();
  }

  public void setResizable(boolean resizable)
  {
    this.resizable = resizable;
  }

  public boolean isEnabled()
  {
    return this.opaque;
  }

  public void setBounds(int x, int y, int width, int height)
  {
    setPosition(x, y);
    setSize(width, height);
  }

  public Bounds getBounds()
  {
    return new Bounds(x, y, width, height);
  }

  private Bounds sharedBounds;

  /**
   * Returns one reused object refreshed from the current geometry, which avoids an allocation on
   * every render; callers must not keep it, because the next call overwrites it.
   */
  protected Bounds sharedBounds()
  {
    if (sharedBounds == null)
      sharedBounds = new Bounds();

    sharedBounds.x = x;
    sharedBounds.y = y;
    sharedBounds.width = width;
    sharedBounds.height = height;

    return sharedBounds;
  }

  public void setPosition(int x, int y)
  {
    this.x = x;
    this.y = y;
    invalidate();
  }

  public void setSize(int width, int height)
  {
    this.width = width;
    this.height = height;
    invalidate();
  }

  public Size getSize()
  {
    return new Size(width, height);
  }

  public int getWidth2()
  {
    return width;
  }

  public int getHeight2()
  {
    return height;
  }
  public int getX()
  {
    return x;
  }

  /**
   *
   * @returns the y-position of that component related to its parent
   */
  public int getY()
  {
    return y;
  }

  public void invalidate()
  {
    dirty = true;
  }

  public void requestFocus()
  {
    if (focusable && isVisible())
    {
      focused = true;
      invalidate();
    }


    // Runs even when this widget could not take focus: each parent records this child and, if it
    // is not yet focused, requests focus itself, stopping at a focused ancestor or at a widget
    // with no parent.
    if (parent != null)
    {
      parent.setFocused(this);
      if (!parent.focused)
        parent.requestFocus();
    }
  }

  public void releaseFocus()
  {
    // Clears only this widget and does not notify the parent.
    if (focusable)
    {
      focused = false;
      invalidate();
    }
  }

  public boolean isFocused()
  {
    return focused;
  }

  /* font setting */

  public ViewContainer getParent()
  {
    return parent;
  }

  public int getFontSize()
  {
    return fontSize;
  }

  protected static int defaultFontSize = 0;

  static
  {
    // Uses the platform default font's size when its height equals that of the small plain system
    // font, and SIZE_SMALL otherwise; this becomes the size part of every new widget's fontSize.
    Font f = fontFor(Font.STYLE_PLAIN
      | Font.SIZE_SMALL
      | Font.FACE_SYSTEM);
    Font j2meDefault = Font.getDefaultFont();
    if (f.getHeight() == j2meDefault.getHeight())
      defaultFontSize = j2meDefault.getSize();
    else
      defaultFontSize = Font.SIZE_SMALL;
  }

  private int fontSize = defaultFontSize | Font.STYLE_PLAIN
    | Font.FACE_SYSTEM;

  public void setFontSize(int fontSize)
  {
    this.fontSize = fontSize;
  }

  public Font getFont()
  {
    return fontFor(getFontSize());
  }

  public int getFontHeight()
  {
    return getFont().getHeight();
  }

  /**
   * Parallel cache shared by all widgets: fontCache[i] holds the spec whose Font is element i of
   * fontList, and -1 marks a free slot among ten.
   */
  static int[] fontCache;
  static Vector fontList;

  /**
   * Return a font for the given fontSpec.
   */
  public static Font fontFor(int fontSpec)
  {
    if (fontList == null)
    {
      fontList = new Vector();
      fontCache = new int[10];
      for (int i = 0; i < fontCache.length; i++)
        fontCache[i] = -1;
    }

    int i = 0;
    // A linear search stops at the matching spec or at the first free slot; landing on a free slot
    // means i equals the list size, so the font is created and appended at that index.
    while (fontCache[i] != fontSpec && i < fontCache.length && fontCache[i] != -1)
      ++i;

    if (i == fontList.size())
    {
      // The masks split the spec into the MIDP face bits (0x60), style bits (0x07) and size bits
      // (0x18); e.g. SIZE_SMALL | STYLE_BOLD | FACE_SYSTEM is 9, giving face 0, style 1 and size
      // 8.
      Font f = Font.getFont(fontSpec & 0x60, fontSpec & 0x07, fontSpec & 0x18);

      fontCache[i] = fontSpec;
      fontList.addElement(f);
    }

    return (Font)fontList.elementAt(i);
  }

  public static int getDefaultFontSize()
  {
    return defaultFontSize;
  }
  public void setOffset(int x, int y)
  {
    offsetX = x;
    offsetY = y;
  }

  public Size getOffset()
  {
    return new Size(offsetX, offsetY);
  }

  int offsetX, offsetY;
}//end class

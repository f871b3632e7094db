/*
 * Represents one node of a parsed markup tree. Each node keeps a parent link, an optional child
 * list, an attribute table and a font style, and its behaviour is selected by the numeric type
 * byte. Construction derives the style from the nearest styled ancestor, so a child made before
 * its parent's style is set inherits nothing. Attributes pass through acceptAttribute, which
 * either stores parsed values itself or tells setAttribute to store the raw string. Painting and
 * image checks recurse depth-first through children, while findStyle, findAnchor and findContainer
 * walk upward through parent links until a match is found.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class ContentNode
{
  protected ContentNode parent;
  /**
   * Child nodes in insertion order; this stays null until the first child or text run is added, so
   * readers must check for null.
   */
  protected Vector children;
  /**
   * Layout rectangle, created at construction only for type 19 or when a bgcolor attribute
   * arrives, otherwise by ensureBounds; paint draws the background and the type 19 line only when
   * it exists.
   */
  private Bounds bounds;
  /**
   * Maps attribute names to values: bgcolor and footspace are stored as Integer, and attributes
   * that acceptAttribute approves are stored as the raw String.
   */
  protected Hashtable attributes;
  protected FontStyle style;
  protected Vector childCache;
  /**
   * Set by acceptAttribute to 0, 2, 4 or 16 depending on the align value.
   */
  protected byte align;
  protected byte type;
  /**
   * False only for type 6 nodes; appendText ignores text on a node that is not breakable.
   */
  protected boolean breakable;
  protected boolean closed;

  public ContentNode getParent()
  {
    return this.parent;
  }

  public void setStyle(FontStyle style) {
    this.style = style;
  }

  /**
   * A null argument leaves the style unchanged. With no own style the argument is adopted by
   * reference, and a style that sameAs reports equal is kept rather than merged.
   */
  public void mergeStyle(FontStyle style) {
    if (style == null) return;
    if (this.style == null) this.style = style; else if (!this.style.sameAs(style))
      this.style = FontStyle.merge(this.style, style);
  }

  public void setAlign(byte align) {
    this.align = align;
  }

  /**
   * Both nodes must reach an anchor (type 4, the node itself included) and it must be the same
   * node. A node compared to itself is true even without an anchor, and a null argument is false.
   */
  boolean isInSameTree(ContentNode other) {
    if (other == null) {
      return false;
    }

    if (other == this) {
      return true;
    }

    ContentNode node1 = this;
    boolean hasAnchor1 = node1.isAnchor();
    if (!hasAnchor1) {
      // Climb until an anchor is found or the root is passed; once a null parent is hit,
      // hasAnchor1 stays false.
      do {
        node1 = node1.getParent();

        if (node1 == null) break;
        hasAnchor1 = node1.isAnchor(); 
      } while (!hasAnchor1);
    }

    ContentNode node2 = other;
    boolean hasAnchor2 = node2.isAnchor();
    if (!hasAnchor2) {
      do {
        node2 = node2.getParent();

        if (node2 == null) break;
        hasAnchor2 = node2.isAnchor(); 
      } while (!hasAnchor2);
    }

    if ((hasAnchor2) && (hasAnchor1)) {
      return node2 == node1;
    }
    return false;
  }

  public boolean hasAnchor()
  {
    return findAnchor() != null;
  }

  public boolean isAnchor() {
    int type = getType();
    if (type == 4) {
      return true;
    }
    return false;
  }

  public byte getType() {
    return this.type;
  }

  /**
   * The parent is stored before findStyle runs, and the node's own style is still null then, so
   * the styled types 8, 9, 10, 11 and 18 start from a copy of the nearest ancestor style and add
   * bold, italic or underline. Copying leaves the ancestor's style unchanged; with no styled
   * ancestor, a fresh FontStyle is used.
   */
  public ContentNode(byte type, ContentNode parent)
  {
    this.parent = null;
    this.children = null;
    this.bounds = null;
    this.attributes = null;
    this.style = null;

    this.childCache = null;

    this.align = 0;
    this.type = 0;
    this.breakable = true;
    this.closed = false;

    this.type = type;
    this.parent = parent;
    // Type 6 nodes are not breakable, so appendText adds no text to them.
    this.breakable = (type != 6);

    if ((type == 9) || (type == 11)) {
      this.style = findStyle();
      if (this.style != null) {
        this.style = this.style.copy();
        this.style.setItalic(true);
      } else {
        this.style = new FontStyle();
        this.style.setItalic(true);
      }
    } else if (type == 10) {
      this.style = findStyle();
      if (this.style != null) {
        this.style = this.style.copy();
        this.style.setUnderlined(true);
      } else {
        this.style = new FontStyle();
        this.style.setUnderlined(true);
      }
    } else if (type == 8) {
      this.style = findStyle();
      if (this.style != null) {
        this.style = this.style.copy();
        this.style.setBold(true);
      } else {
        this.style = new FontStyle();
        this.style.setBold(true);
      }
    } else if (type == 18) {
      this.style = findStyle();
      if (this.style != null) {
        this.style = this.style.copy();
        this.style.setBold(true);
        this.style.setSize(50);
      } else {
        this.style = new FontStyle();
        this.style.setBold(true);
        this.style.setSize(50);
      }
    } else if (type == 19)
      this.bounds = new Bounds();
  }

  /**
   * No-op in this class. appendText hands text to a last child that returns true from isBlock,
   * which this class never does.
   */
  public void setText(String text)
  {
  }

  public boolean isBlock() {
    return false;
  }

  /**
   * Returns this node or the nearest ancestor of type 4, or null when none exists on the way to
   * the root.
   */
  ContentNode findAnchor() {
    ContentNode result = null;
    ContentNode node = this;

    while (node != null) {
      if (node.getType() == 4) {
        result = node;
        break;
      }
      node = node.getParent();
    }
    return result;
  }

  boolean hasSpecialAttr() {
    if (this.attributes == null) return false;
    return this.attributes.containsKey("special");
  }

  /**
   * The first non-null style from this node upward is returned by reference, not copied. Callers
   * that change it copy it first, as the constructor and the color branch of acceptAttribute do.
   */
  FontStyle findStyle() {
    FontStyle  result = null;
    ContentNode node = this;

    while (node != null) {
      if (node.style != null) {
        result = node.style;
        break;
      }
      node = node.getParent();
    }
    return result;
  }
  /**
   * Returns the nearest type 1 node, this node included, cast to ItemSelector, or null if there is
   * none.
   */
  ItemSelector  findContainer() {
    ItemSelector result = null;
    ContentNode node = this;
    while (node != null) {
      if (node.getType() == 1) {
        result = (ItemSelector)node;
        break;
      }
      node = node.getParent();
    }
    return result;
  }

 /**
  * Same upward search as findContainer, but returns that container's item list, or null when no
  * type 1 node exists.
  */
 Vector findChildList() {
    Vector result = null;
    ContentNode node = this;
    while (node != null) {
      if (node.getType() == 1) {
        result = ((ItemSelector)node).getItems();
        break;
      }
      node = node.getParent();
    }
    return result;
  }

  /**
   * getChildCache creates a cache on demand for block types, so this returns the cache of the
   * nearest block-type node, creating it if needed. It returns null when no node up to the root is
   * a block type.
   */
  Vector findChildNodes() {
    Vector result = null;
    ContentNode node = this;

    while (node != null) {
      result = node.getChildCache();
      if (result != null) {
        break;
      }
      node = node.getParent();
    }
    return result;
  }

  /**
   * Block types are 3, 5, 12, 13, 14, 18 and 30; isInlineType checks the same set without 18.
   */
  boolean isBlockType() {
    byte type = getType();
    if ((type == 3) || (type == 5) || (type == 14) || 
      (type == 30) || (type == 18) || 
      (type == 12) || (type == 13)) {
      return true;
    }
    return false;
  }

  boolean isInlineType() {
    byte type = getType();

    return (type == 3) || (type == 5) || (type == 14) || 
      (type == 30) || (type == 12) || 
      (type == 13);
  }

  /**
   * Allocated on the first call with capacity 32 and reused afterwards; nodes that are not block
   * types never get one.
   */
  Vector getChildCache() {
    if (isBlockType()) {
      if (this.childCache == null) {
        this.childCache = new Vector(32);
      }
      return this.childCache;
    }
    return null;
  }

  /**
   * Delegates to the engine; with a null engine nothing is laid out.
   */
  void layout(ItemState state, LayoutEngine engine) {
    if (engine != null)
      engine.layoutNode(state, this);
  }

  public final void appendText(String text)
  {
    if ((text == null) || (!this.breakable)) {
      return;
    }

    if (text.length() == 0) {
      return;
    }

    if (this.children == null) {
      this.children = new Vector(16);
    }

    TextBuffer wrapper = null;

    // continue the last child if it collects text
    if (this.children.size() > 0) {
      ContentNode last = (ContentNode)this.children.elementAt(this.children.size() - 1);
      if ((last != null) && (last.isBlock())) {
        last.setText(text);
        return;
      }
    }

    // Otherwise a new TextBuffer from HtmlConstants.createWrapper holds the text and becomes the
    // last child. If the factory returns null the text is dropped, but the child list created
    // above remains.
    wrapper = HtmlConstants.createWrapper(this);
    if (wrapper != null) {
      wrapper.setText(text);
      this.children.addElement(wrapper);
    }
  }

  Bounds getBounds()
  {
    return this.bounds;
  }

  /**
   * Unlike getBounds, this never returns null.
   */
  Bounds ensureBounds()
  {
    if (this.bounds == null) {
      this.bounds = new Bounds();
    }
    return this.bounds;
  }

  Vector getChildren() {
    return this.children;
  }

  /**
   * A null child is rejected with false. Duplicates are not checked, so adding the same node twice
   * paints it twice.
   */
  public boolean addChild(ContentNode child) {
    if (child == null) {
      return false;
    }
    if (this.children == null) {
      this.children = new Vector(16);
    }
    this.children.addElement(child);
    return true;
  }

  /**
   * Paints this node's background, then the type 19 line, then each child in list order, so later
   * children draw over earlier ones. The result is true only if some child returned true; this
   * node's own drawing does not change it.
   */
  public boolean paint(Object graphics, Bounds clipRect) {
    boolean anyVisible = false;

    int bgColor = getBgColor();
    if ((bgColor != -1) && (this.bounds != null)) {
      // The frame is drawn only when a bgcolor was parsed (getBgColor is not -1) and bounds exist.
      HtmlGraphics.drawFrame(bgColor, bgColor, 0, 1, this.bounds, graphics);
    }

    // type 19 draws a line along its bounds in the current text color
    if ((getType() == 19) && (this.bounds != null)) {
      FontStyle font = findStyle();
      // Height is zeroed just for the drawLine call and then restored, so the stored bounds are
      // unchanged after painting.
      int savedHeight = this.bounds.height;
      this.bounds.height = 0;
      HtmlGraphics.drawLine(font.getColor(), font.getColor(), this.bounds, graphics);
      this.bounds.height = savedHeight;
    }

    if (this.children != null) {
      int childCount = this.children.size();
      for (int i = 0; i < childCount; i++) {
        ContentNode child = (ContentNode)this.children.elementAt(i);
        if ((child != null) && (child.paint(graphics, clipRect))) {
          anyVisible = true;
        }
      }
    }

    return anyVisible;
  }

  /**
   * True when this node is type 6 with a src that the owning RichTextView cannot look up, or when
   * any descendant is such a node; the search stops at the first hit. A missing container or owner
   * counts as not pending.
   */
  public boolean hasPendingImage()
  {
    boolean found = false;

    if (getType() == 6) {
      String src = getAttribute("src");
      if (src != null) {
        ItemSelector container = findContainer();
        if (container != null) {
          RichTextView root = container.getOwner();
          if (root != null) {
            Object data = root.lookupString(src);
            if (data == null) {
              return true;
            }
          }
        }
      }
    }

    if (this.children != null) {
      int childCount = this.children.size();
      for (int i = 0; i < childCount; i++) {
        ContentNode child = (ContentNode)this.children.elementAt(i);
        if ((child != null) && 
          (child.hasPendingImage())) {
          return true;
        }
      }
    }

    return found;
  }

  /**
   * Returns true only for attributes that setAttribute must store as raw strings: colspan and
   * rowspan on type 16, href on type 4, special on type 3, hideid on type 29 and src on type 6.
   * bgcolor, align, footspace and color are consumed here and return false.
   */
  boolean acceptAttribute(String name, String value)
  {
    if (name == null) {
      return false;
    }

    if ((name.equals("bgcolor")) && (value != null)) {
      if (this.attributes == null) {
        this.attributes = new Hashtable(16);
      }
      // Bounds are created because paint draws the background only when bounds exist.
      if (this.bounds == null) {
        this.bounds = new Bounds();
      }
      int color = HtmlConstants.parseColor(value, 16);
      Integer intColor = new Integer(color);
      this.attributes.put(name, intColor);
      return false;
    }

    if ((isBlockType()) && (name.equals("align"))) {
      // left and bottom both map to 0; an unrecognised value leaves align unchanged but still
      // returns false.
      if (value.equals("left"))
        this.align = 0;
      else if (value.equals("top"))
        this.align = 2;
      else if (value.equals("right"))
        this.align = 4;
      else if (value.equals("bottom"))
        this.align = 0;
      else if (value.equals("center")) {
        this.align = 16;
      }
      return false;
    }

    if ((this.type == 3) && (name.equals("footspace")) && 
      (value != null)) {
      if (this.attributes == null) {
        this.attributes = new Hashtable(16);
      }
      // A value that is not a decimal integer is stored as -1; for example "12" stores 12 and
      // "12px" stores -1.
      int base = 10;
      int intValue = -1;
      try {
        intValue = Integer.parseInt(value, base);
      }
      catch (NumberFormatException ignored) {
      }
      Integer intSpace = new Integer(intValue);
      this.attributes.put(name, intSpace);
      return false;
    }

    if ((this.type == 16) && (name.equals("colspan")) && 
      (value != null)) {
      return true;
    }

    if ((this.type == 16) && (name.equals("rowspan")) && 
      (value != null)) {
      return true;
    }

    if ((this.type == 4) && (name.equals("href")) && 
      (value != null)) {
      return true;
    }

    if ((this.type == 3) && (name.equals("special"))) {
      return true;
    }

    if ((this.type == 29) && (name.equals("hideid"))) {
      return true;
    }

    if ((this.type == 6) && (name.equals("src")) && 
      (value != null)) {
      return true;
    }

    // The color goes onto a copy of the style found by findStyle, so an ancestor keeps its color.
    // Because findStyle checks this node first, the copy also keeps this node's own bold or italic
    // settings.
    if ((name.equals("color")) && (value != null)) {
      FontStyle font = findStyle();
      if (font != null)
        this.style = font.copy();
      else {
        this.style = new FontStyle();
      }
      this.style.setColor(HtmlConstants.parseColor(value, 16));
      return false;
    }

    return false;
  }

  /**
   * Parses the stored hideid string; non-numeric text, a missing entry or another node type yields
   * -1.
   */
  int getHideId() {
    if ((this.type == 29) && (this.attributes != null) && (this.attributes.containsKey("hideid"))) {
      String value = (String)this.attributes.get("hideid");
      if (value != null) {
        int result = -1;
        try {
          result = Integer.parseInt(value);
        } catch (Exception ignored) {
        }
        return result;
      }
      return -1;
    }
    return -1;
  }

  /**
   * Returns 0 when the attribute is absent; a stored -1 from unparseable input is returned as -1.
   */
  int getFootspace() {
    if (this.attributes == null) return 0;

    if (this.attributes.containsKey("footspace")) {
      return ((Integer)this.attributes.get("footspace")).intValue();
    }
    return 0;
  }

  String getAttribute(String key) {
    if (this.attributes == null) return null;

    if (this.attributes.containsKey(key)) {
      String value = (String)this.attributes.get(key);
      return value;
    }

    return null;
  }

  /**
   * -1 means no background color was set.
   */
  int getBgColor() {
    if (this.attributes == null) {
      return -1;
    }
    if (this.attributes.containsKey("bgcolor")) {
      Integer intColor = (Integer)this.attributes.get("bgcolor");
      if (intColor != null) {
        int color = intColor.intValue();
        return color;
      }
    }
    return -1;
  }

  /**
   * Only names that acceptAttribute approves are stored here; the others were already handled or
   * dropped there.
   */
  void setAttribute(String name, String value) {
    if (!acceptAttribute(name, value)) {
      return;
    }

    if (this.attributes == null) {
      this.attributes = new Hashtable(16);
    }

    // For a type 6 src inside a container, a TextBuffer keyed by the src value is added as a child
    // before the attribute is stored. Without a container the method returns before the put, so
    // getAttribute("src") stays null.
    if ((this.type == 6) && (name.equals("src")))
    {
      ItemSelector container = findContainer();
      if (container == null) {
        return;
      }

      TextBuffer wrapper = HtmlConstants.createWrapper(this);
      if (wrapper != null) {
        if (this.children == null) {
          this.children = new Vector(2);
        }
        wrapper.setKey(value);
        this.children.addElement(wrapper);
      }
    }

    this.attributes.put(name, value);
  }
}

/*
 * Widget that shows a text, an icon or both, using alignment codes that match the MIDP Graphics
 * anchor constants. wrapText splits the text into lines: a single line normally, or lines fitted
 * to the width once setFitToWidth has been called. paintContent refreshes those lines, then draws
 * the background, the content and a focus or locked border. getOffset derives a preferred size
 * from text width, line count, icon size and padding when the base size is unset. A release of key
 * 14, or a tap that ends inside the bounds, sends selectedIndex and the label to the listener.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Label extends Widget {
  private Image icon;
  private String text;
  /**
   * Lines produced by wrapText; null until the first wrap and again after setText.
   */
  private String[] content;
  /**
   * With the default 8 the icon is drawn before the text; 4 puts it after.
   */
  private int imageAlign = 8;
  private int textAlign = 1;
  private int verticalAlign = 2;
  private int selectedIndex;
  private Callback listener;
  /**
   * Set by setWrapEnabled and passed unchanged as the last argument of TextUtils.drawAligned.
   */
  private boolean ignoreNext;
  private boolean leaf;
  private Rect padding4;
  /**
   * Width that the cached lines were fitted to; setFitToWidth also uses it as the preferred width.
   */
  private int lastFitWidth = 0;
  /**
   * Becomes true once setFitToWidth is called and switches wrapText to width-based splitting.
   */
  protected boolean lastHeight;

  public Label() {
    this.initialize();
  }

  public Label(final String text) {
    this.text = text;
    this.initialize();
  }

  public Label(final Image icon) {
    this.icon = icon;
    this.initialize();
  }

  protected void initialize() {
    this.ignoreNext = false;
    super.resizable = true;
    this.lastHeight = false;
    this.leaf = false;
    this.setFocusable(false);
    this.padding4 = new Rect(0, 0, 0, 0);
  }

  public void setSelectedIndex(final int selectedIndex) {
    // Giving the label an index also makes it focusable, so it can receive key 14.
    this.setFocusable(true);
    this.selectedIndex = selectedIndex;
  }

  public void setWrapEnabled(final boolean ignoreNext) {
    this.ignoreNext = ignoreNext;
  }

  public void setListener(final Callback listener) {
    this.listener = listener;
  }

  public void setText(final String text) {
    this.text = text;
    // Dropping the cached lines forces the next paint to split the new text.
    this.content = null;
    this.invalidate();
  }

  public String getText() {
    return this.text;
  }

  public void setIcon(final Image icon) {
    this.icon = icon;
    this.invalidate();
  }

  protected void paintContent(final Graphics graphics) {
    final Font font = this.getFont();
    if (this.text != null) {
      // In fit mode the lines are rebuilt only when none are cached or they were fitted wider than
      // the current width. For example, lines wrapped at 120 are redone when the label shrinks to
      // 100 but kept when it grows to 150. Outside fit mode the single line is rebuilt on every
      // paint.
      if (this.lastHeight) {
        if (this.content == null || this.lastFitWidth > this.getWidth2()) {
          this.wrapText();
        }
      } else {
        this.wrapText();
      }
    }
    if (super.resizable) {
      graphics.setColor(this.getBackground());
      graphics.fillRect(this.getX(), this.getY(), this.getWidth2(), this.getHeight2());
    }
    int contentWidth = this.getWidth2() - this.padding4.left - this.padding4.right;
    int contentX = this.getX() + this.padding4.left;
    int contentY = this.getY() + this.padding4.top;
    final int contentHeight = this.getHeight2() - this.padding4.top - this.padding4.bottom;
    if (this.text != null && this.icon != null) {
      graphics.setFont(font);
      graphics.setColor(this.getTextColor());
      final int width = this.icon.getWidth();
      final int textWidth = TextUtils.stringWidthCjk(font, this.text);
      // By default the text gets the content width minus the icon and a 5-pixel gap.
      int textAreaWidth = contentWidth - width - 5;
      // When icon and text fit side by side, the text area shrinks to the text width and the pair
      // is placed according to textAlign. For example, content 100, icon 16 and text 40 give 56 <
      // 95, and centring moves x by (100 - 16 - 40 - 5) >> 1 = 19.
      if (width + textWidth < contentWidth - 5) {
        if (this.textAlign != 4) {
          if (this.textAlign == 8) {
            contentX = contentX + contentWidth - 5 - width - textWidth;
          } else if (this.textAlign == 1) {
            contentX += (contentWidth - width - textWidth - 5 >> 1);
          }
        }
        textAreaWidth = textWidth;
      }
      // 4 draws the text first and the icon 4 pixels after it; 8 draws the icon first and the text
      // after it. Any other value draws neither.
      if (this.imageAlign == 4) {
        this.drawTextLines(graphics, contentX, contentY, textAreaWidth, contentHeight, this.textAlign);
        this.drawIcon(graphics, contentX + textAreaWidth + 4, contentY, width, contentHeight, this.textAlign);
      } else if (this.imageAlign == 8) {
        this.drawIcon(graphics, contentX, contentY, width, contentHeight, this.textAlign);
        this.drawTextLines(graphics, contentX + (this.icon.getWidth() + 4), contentY, textAreaWidth, contentHeight, this.textAlign);
      }
    } else {
      // This branch is reached only when text or icon is missing, so at most one of the two is
      // drawn, using the full content box.
      if (this.text != null) {
        graphics.setFont(this.getFont());
        graphics.setColor(this.getTextColor());
        this.drawTextLines(graphics, contentX, contentY, contentWidth, contentHeight, this.textAlign);
      }
      if (this.icon != null) {
        this.drawIcon(graphics, contentX, contentY, contentWidth, contentHeight, this.textAlign);
      }
    }
    // A focused label gets a double border: the inner one in the foreground colour and the outer
    // one in that colour plus a fixed offset. A locked one gets a single outline.
    if (this.isFocused()) {
      graphics.setColor(this.getForeground());
      graphics.drawRect(this.getX() + 1, this.getY() + 1, this.getWidth2() - 3, this.getHeight2() - 3);
      graphics.setColor(this.getForeground() + 5065298);
      graphics.drawRect(this.getX(), this.getY(), this.getWidth2() - 1, this.getHeight2() - 1);
    } else if (super.locked) {
      graphics.setColor(this.getOutlineColor());
      graphics.drawRect(this.getX(), this.getY(), this.getWidth2() - 1, this.getHeight2() - 1);
    }
  }

  protected void drawIcon(final Graphics graphics, final int x, int y, final int width, final int height, final int align) {
    // y moves to the box's vertical middle, matching the VCENTER bit (2) in each anchor. For
    // centring, anchor 6 is VCENTER | LEFT, and x is computed by hand: a 100-wide box with a
    // 20-wide icon gives x + 40.
    y += (height >> 1);
    if (this.icon == null) {
      return;
    }
    if (align == 4) {
      graphics.drawImage(this.icon, x, y, 0x2 | align);
    } else if (align == 8) {
      graphics.drawImage(this.icon, x + width, y, 0x2 | align);
    } else if (align == 1) {
      graphics.drawImage(this.icon, x + (width - this.icon.getWidth() >> 1), y, 0x6);
    }
  }

  protected void drawTextLines(final Graphics graphics, final int x, int y, final int width, final int height, final int align) {
    final Font font = this.getFont();
    graphics.setFont(font);
    if (this.content == null) {
      return;
    }
    // 16 keeps the text at the top. 2 centres it using fontHeight per line, without the 2-pixel
    // spacing. 32 bottom-aligns it using fontHeight + 2 per line. The text is moved only when it
    // is shorter than the box: two 12-pixel lines in a 60-pixel box are centred by y += 18.
    if (this.verticalAlign != 16) {
      if (this.verticalAlign == 2) {
        final int textHeight = this.getFontHeight() * this.content.length;
        if (textHeight < height) {
          y += (height - textHeight >> 1);
        }
      } else if (this.verticalAlign == 32) {
        final int textHeight = (this.getFontHeight() + 2) * this.content.length;
        if (textHeight < height) {
          y += (height - textHeight);
        }
      }
    }
    final int startX = x;
    final int clipY = graphics.getClipY();
    final int clipBottom = clipY + graphics.getClipHeight();
    final int lineHeight = this.getFontHeight();
    int length = 0;
    for (int i = 0; i < this.content.length; ++i) {
      // Lines above the clip area are skipped, drawing stops below it
      if (y < clipY - lineHeight) {
        y += lineHeight + 2;
      } else {
        if (y > clipBottom) {
          return;
        }
        int lineX;
        // Right and centre alignment measure each line with font.stringWidth against the given
        // width.
        if (align == 4) {
          lineX = startX;
        } else if (align == 8) {
          lineX = startX + width - font.stringWidth(this.content[i]);
        } else {
          lineX = startX + (width - font.stringWidth(this.content[i]) >> 1);
        }
        // Anchor 20 is TOP | LEFT, since x and y are already adjusted for alignment.
        TextUtils.drawAligned(graphics, this.content[i], lineX, y, width, height, 20, this.getFontHeight(), this.ignoreNext);
        length += this.content[i].length();
        y += lineHeight + 2;
      }
    }
  }

  public void setImageAlign(final int imageAlign) {
    // Values other than the listed codes are ignored without invalidating.
    if (4 == imageAlign || 8 == imageAlign) {
      this.imageAlign = imageAlign;
      this.invalidate();
    }
  }

  public void setTextAlign(final int textAlign) {
    if (4 == textAlign || 1 == textAlign || 8 == textAlign) {
      this.textAlign = textAlign;
      this.invalidate();
    }
  }

  public void setVerticalAlign(final int verticalAlign) {
    if (32 == verticalAlign || 2 == verticalAlign || 16 == verticalAlign) {
      this.verticalAlign = verticalAlign;
      this.invalidate();
    }
  }

  protected boolean handleKey(final int key) {
    return false;
  }

  protected boolean handleKeyReleased(final int key) {
    // Only the release of key 14 fires the listener, and only when one is set.
    if (key == 14 && this.listener != null) {
      this.listener.onEvent(this.selectedIndex, this);
    }
    return false;
  }

  protected void onPointerPressed(final int x, final int y) {
  }

  protected void onPointerReleased(final int x, final int y) {
    // The tap counts only if the release point lies inside the label's bounds.
    if (this.getBounds().contains(x, y) && this.listener != null) {
      this.listener.onEvent(this.selectedIndex, this);
    }
  }

  public void setFitToWidth(final int fitWidth) {
    // Turns on width-based wrapping. The width given is used until the next wrap overwrites it
    // with the available width.
    this.lastHeight = true;
    this.lastFitWidth = fitWidth;
  }

  private void wrapText() {
    if (this.content != null) {
      this.content = null;
    }
    // Null or empty text leaves content null, so drawTextLines draws nothing.
    if (this.text == null || this.text.length() <= 0) {
      return;
    }
    // The available width leaves out the icon and its 5-pixel gap but not the padding.
    int availableWidth = this.getWidth2();
    if (this.icon != null) {
      availableWidth -= this.icon.getWidth();
      availableWidth -= 5;
    }
    final Font font = this.getFont();
    if (this.lastHeight) {
      this.content = TextUtils.splitByWidth(this.text, availableWidth, font);
      this.lastFitWidth = availableWidth;
    } else {
      this.content = new String[]{
              this.text
      };
    }
  }

  public Size getOffset() {
    final Size offset = super.getOffset();
    final Font font = this.getFont();
    // The width is computed only when the base size is unset. For example, text 40, icon 16 and
    // padding 2 + 2 give 40 + 16 + 5 + 4 = 65; the 5-pixel gap is added only for non-empty text.
    if (offset.width <= 0) {
      if (this.text != null) {
        if (this.lastHeight) {
          offset.width = this.lastFitWidth;
        } else {
          offset.width = TextUtils.stringWidthCjk(font, this.text);
        }
      }
      if (this.icon != null) {
        offset.width += this.icon.getWidth();
        if (this.text != null && this.text.length() > 0) {
          offset.width += 5;
        }
      }
      offset.width += this.padding4.left + this.padding4.right;
    }
    if (offset.height <= 0) {
      if (this.text != null) {
        // Outside fit mode the height counts a single line.
        int length = 1;
        if (this.lastHeight) {
          if (this.content == null) {
            // In fit mode the text is split against the computed width, which includes padding,
            // and the lines are cached for painting.
            this.content = TextUtils.splitByWidth(this.text, offset.width, font);
          }
          if (this.content != null) {
            length = this.content.length;
          }
        }
        // Each line takes fontHeight + 2, and the result is at least the icon height, plus
        // vertical padding.
        offset.height = length * (this.getFontHeight() + 2);
      }
      if (this.icon != null && offset.height < this.icon.getHeight()) {
        offset.height = this.icon.getHeight();
      }
      offset.height += this.padding4.top + this.padding4.bottom;
    }
    return offset;
  }

  public void setPadding(final int top, final int bottom, final int left, final int right) {
    this.padding4.top = top;
    this.padding4.bottom = bottom;
    this.padding4.left = left;
    this.padding4.right = right;
  }
}

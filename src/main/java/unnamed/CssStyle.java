package unnamed;

/**
 * the CssStyle mainly used for span tag, like <span style="string">text</span>
 * it holds the text align type, the text style and the border thickness.
 */
class CssStyle
{
  private byte align;
  private int border;
  private FontStyle textStyle;

  public CssStyle()
  {
    align = 0;
    border = 0;
    textStyle = null;
  }

  public void setAlign(byte align)
  {
    this.align = align;
  }

  public byte getAlign()
  {
    return align;
  }

  public int getBorder()
  {
    return border;
  }

  public void setBorder(int border)
  {
    this.border = border;
  }

  public void setTextStyle(FontStyle textStyle)
  {
    this.textStyle = textStyle;
  }

  public FontStyle getTextStyle()
  {
    return textStyle;
  }

  public void applyStyle(String attribute, String value)
  {
    if (attribute == null || value == null)
    {
      return;
    }
    // Align is handled before textStyle is created, so an align-only style keeps a null text
    // style. "right" sets 4 and "center" sets 16; any other value leaves align as it was.
    if (HtmlConstants.equalsIgnoreCase(attribute, "text-align"))
    {
      if (HtmlConstants.equalsIgnoreCase(value, "right"))
      {
        setAlign((byte) 4);
      }
      else if (HtmlConstants.equalsIgnoreCase(value, "center"))
      {
        setAlign((byte) 16);
      }
      return;
    }

    // Every attribute past text-align creates the FontStyle, even one that is not recognised
    // below.
    if (textStyle == null)
    {
      textStyle = new FontStyle();
      if (textStyle == null)
      {
        return;
      }
    }

    if (HtmlConstants.equalsIgnoreCase(attribute, "font-style"))
    { // if the css is like font-style="italic"
      if (HtmlConstants.equalsIgnoreCase(value, "italic"))
      {
        textStyle.setItalic(true);
      }
      return;
    }
    if (HtmlConstants.equalsIgnoreCase(attribute, "font-weight"))
    { // if the css is like font-weight="bold"
      if (HtmlConstants.equalsIgnoreCase(value, "bold"))
      {
        textStyle.setBold(true);
      }
      return;
    }

    if (HtmlConstants.equalsIgnoreCase(attribute, "text-decoration"))
    { // if the css is like text-decoration="underline"
      if (HtmlConstants.equalsIgnoreCase(value, "underline"))
      {
        textStyle.setUnderlined(true);
      }
      return;
    }

    if (HtmlConstants.equalsIgnoreCase(attribute, "color"))
    { // if the css is like color="#333333"
      int color = HtmlConstants.parseColor(value, 16);
      // A parsed color of 0 is ignored and leaves the current color in place.
      if (color != 0)
        textStyle.setColor(color);
      return;
    }

    if (HtmlConstants.equalsIgnoreCase(attribute, "border"))
    { // if the css is like border="2"
      int i = 0;
      // A value that is not a plain integer, such as "2px", leaves the border unchanged.
      try
      {
        i = Integer.parseInt(value);
      }
      catch (NumberFormatException e)
      {
        return;
      }
      setBorder(i);
      return;
    }
  }//end applyStyle

  /**
   * Merge css attributes in to a single css attribute;
   * the child's border and align win when they are set.
   * @param parent the parent css style
   * @param child the child css style
   * @return the merged css style
   */
  public static CssStyle merge(CssStyle parent, CssStyle child)
  {
    // With one side null, the other argument itself is returned, not a copy.
    if (parent == null)
    {
      return child;
    }
    else if (child == null)
    {
      return parent;
    }
    // A border or align of 0 counts as unset here, so a child can never reset a nonzero parent
    // value back to 0.
    CssStyle result = new CssStyle();
    result.setTextStyle(FontStyle.merge(parent.getTextStyle(),
      child.getTextStyle()));
    // fall back to the parent when the child has no border or align style
    if (child.getBorder() != 0)
    {
      result.setBorder(child.getBorder());
    }
    else
    {
      result.setBorder(parent.getBorder());
    }
    if (child.getAlign() != 0)
    {
      result.setAlign(child.getAlign());
    }
    else
    {
      result.setAlign(parent.getAlign());
    }
    return result;
  }
}//end class

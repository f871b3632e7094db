package unnamed;

public class TextBuffer extends ContentNode
{
  private StringBuffer buffer = null;
  private String buffer2 = null;
  private String key = null;

  public TextBuffer(ContentNode parent)
  {
    super((byte)26, parent);
  }

  public void setText(String text)
  {
    if ((text != null) && (text.length() > 0))
      if (this.buffer == null)
        this.buffer = new StringBuffer(text);
      else
        this.buffer.append(text);
  }

  public void setKey(String key)
  {
    this.key = key;
  }

  public boolean isBlock()
  {
    return this.key == null;
  }

  void dispatch(ItemState state, LayoutEngine engine)
  {
    if (engine != null)
      engine.layoutNode(state, (ContentNode)this);
  }

  public String getValue()
  {
    if (this.buffer != null)
    {
      this.buffer2 = this.buffer.toString();
      this.buffer = null;
    }
    return this.buffer2;
  }

  public String getKey()
  {
    return this.key;
  }
}

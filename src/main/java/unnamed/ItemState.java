package unnamed;

class ItemState
{
  public int left;
  public int top;
  public int right;
  public int bottom;
  public int index;
  public byte kind;
  public boolean enabled;

  public ItemState copy()
  {
    ItemState copy = new ItemState();
    copy.left = this.left;
    copy.top = this.top;
    copy.right = this.right;
    copy.bottom = this.bottom;
    copy.index = this.index;
    copy.kind = this.kind;
    copy.enabled = this.enabled;
    return copy;
  }
}

package unnamed;

public class Rect2 
{
	public int x = 0; //x-coordinate of the rectangle's corner
	public int y = 0; //y-coordinate of the rectangle's corner

	public int width = 0;
	public int height = 0;
	
    public Rect2() 
	{
	}

	public Rect2(int _x, int _y, int _width, int _height)
	{
		x = _x;
		y = _y;
		width = _width;
		height = _height;
	}

	public Rect2(Rect2 r)
	{
		x = r.x;
		y = r.y;
		width = r.width;
		height = r.height;
	}
    
    public boolean contains(int _x, int _y)
    {
		if(_x < x || _y < y)
		{
			return false;
		}
		if(_x > x+width || _y > y+height)
		{
			return false;
		}
		return true;
	}
    
    public boolean intersects(Rect2 other)
    {
    	int ox = other.x;
    	int oy = other.y;
    	int ow = other.width;
    	int oh = other.height;

    	int tx = x;
    	int ty = y;
    	int tr = tx + width;
    	int tb = ty + height;
    	int ar = ox + ow;
    	int ab = oy + oh;

    	if(tx < ox)
    	{
    		tx = ox;
    	}

    	if(ty < oy)
    	{
    		ty = oy;
    	}

    	if(tr > ar)
    	{
    		tr = ar;
    	}

    	if(tb > ab)
    	{
    		tb = ab;
    	}

    	if(tr-tx >= 0 && tb-ty >= 0)
    	{
    		return true;
    	}
    	return false;
    }
    
    public Rect2 intersection(Rect2 r)
    {
    	return intersection(r.x, r.y, r.width, r.height);
    }
    
	public Rect2 intersection(int otherx, int othery, int otherw, int otherh)
	{
		int newx = x;
        int newy = y;
        int neww = newx + width;
        int newh = newy + height;
        int afterw = otherx+otherw;
        int afterh = othery+otherh;
        if(newx < otherx)
        {
            newx = otherx;
        }
        if(newy < othery)
        {
            newy = othery;
        }
        if(neww > afterw)
        {
            neww = afterw;
        }
        if(newh > afterh)
        {
            newh = afterh;
        }
        return new Rect2(newx, newy, neww-newx, newh-newy);
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(x);
		sb.append(",");
		sb.append(y);
		sb.append(",");
		sb.append(width);
		sb.append(",");
		sb.append(height);
		return sb.toString();
	}
}

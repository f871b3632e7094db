/*
 * Holds an integer rectangle as public mutable fields and answers point containment, overlap tests
 * and the overlap rectangle; both overlap methods clip this rectangle's edges against the other's.
 */
package unnamed;

public class Bounds 
{
	public int x = 0; //x-coordinate of the rectangle's corner
	public int y = 0; //y-coordinate of the rectangle's corner

	public int width = 0;
	public int height = 0;
	
    public Bounds() 
	{
	}

	public Bounds(int _x, int _y, int _width, int _height)
	{
		x = _x;
		y = _y;
		width = _width;
		height = _height;
	}

	public Bounds(Bounds r)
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
		// The far edges are inclusive: in Bounds(0,0,10,10), point (10,10) is contained but
		// (11,10) is not.
		if(_x > x+width || _y > y+height)
		{
			return false;
		}
		return true;
	}
    
    public boolean intersects(Bounds other)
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

    	// Clips this rectangle to the other; because the test is >= 0, a zero-size overlap still
    	// counts, so (0,0,10,10) and (10,0,5,5) clip to tx=10, tr=10 and intersect.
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
    
    public Bounds intersection(Bounds r)
    {
    	return intersection(r.x, r.y, r.width, r.height);
    }
    
	public Bounds intersection(int otherx, int othery, int otherw, int otherh)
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
        // No emptiness check is made, so width or height may come out negative: (0,0,10,10)
        // against (20,0,5,5) gives x=20 and width 10-20=-10.
        return new Bounds(newx, newy, neww-newx, newh-newy);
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

/*
 * Arranges up to five widgets in a border layout. handleEvent stores each widget in a region slot
 * by its constraint. layout cuts the container's padded area from the outside in, and measure sums
 * the widgets' preferred sizes plus padding. Gaps are added only beside regions that hold a
 * widget.
 */
package unnamed;

public class BorderLayout implements Layouter
{
	/**
	 * Gap after the east and west widgets; vgap is the gap below north and above south.
	 */
	int hgap;

	int vgap;

	Widget north, west, east, south, center;

	public BorderLayout()
	{
		this(0, 0);
	}

	public BorderLayout(int hgap, int vgap)
	{
		this.hgap = hgap;
		this.vgap = vgap;
	}

	public void layout(ViewContainer target)
	{
		Widget view = null;
		Rect pad = target.getPadding();
		int x, y, bx, by;
		// y and by are the free top and bottom edges, and x and bx the free left and right ones;
		// each placed region shrinks them.
		y = target.getY() + pad.top;
		by = target.getY() + target.getHeight2() - pad.bottom;
		x = target.getX() + pad.left;
		bx = target.getX() + target.getWidth2() - pad.right;

		// North and south are placed first so that east and west span only the band between them;
		// e.g. a north 20 high with vgap 5, starting at y 0, moves y to 25.
		if ((view = this.getLayoutComponent("North")) != null) {
			Size off = view.getOffset();
			view.setBounds(x, y, bx - x, off.height);
			y += off.height + this.vgap;
		}

		if ((view = this.getLayoutComponent("South")) != null) {
			Size off = view.getOffset();
			view.setBounds(x, by - off.height, bx - x, off.height);
			by -= off.height + this.vgap;
		}

		if ((view = this.getLayoutComponent("East")) != null) {
			Size off = view.getOffset();
			view.setBounds(bx - off.width, y, off.width, by - y);
			bx -= (off.width + this.hgap);
		}

		if ((view = this.getLayoutComponent("West")) != null) {
			Size off = view.getOffset();
			view.setBounds(x, y, off.width, by - y);
			x += off.width + this.hgap;
		}

		if ((view = this.getLayoutComponent("Center")) != null) {
			view.setBounds(x, y, bx - x, by - y);
		}
	}

	public Size measure(ViewContainer target)
	{
		Size offset = new Size(0, 0);
		Widget view = null;

		// Width sums the east, west and centre row, and height takes the tallest of them; north
		// and south then add height and widen it if larger. E.g. widths 30, 20 and 50 with hgap 5
		// give 110.
		if ((view = this.getLayoutComponent("East")) != null) {
			Size size = view.getOffset();
			offset.width += (size.width + this.hgap);
			offset.height = Math.max(size.height, offset.height);
		}

		if ((view = this.getLayoutComponent("West")) != null) {
			Size size = view.getOffset();
			offset.width += (size.width + this.hgap);
			offset.height = Math.max(size.height, offset.height);
		}

		if ((view = this.getLayoutComponent("Center")) != null) {
			Size size = view.getOffset();
			offset.width += size.width;
			offset.height = Math.max(size.height, offset.height);
		}

		if ((view = this.getLayoutComponent("North")) != null) {
			Size size = view.getOffset();
			offset.width = Math.max(size.width, offset.width);
			offset.height += (size.height + this.vgap);
		}

		if ((view = this.getLayoutComponent("South")) != null) {
			Size size = view.getOffset();
			offset.width = Math.max(size.width, offset.width);
			offset.height += (size.height + this.vgap);
		}

		Rect pad = target.getPadding();
		offset.width += pad.left + pad.right;
		offset.height += pad.top + pad.bottom;

		return offset;
	}

	public void handleEvent(Widget view, Object constraint)
	{
		// A null constraint means the centre; other types and unknown names are ignored, and a
		// widget for an already used region replaces the earlier one.
		if (constraint == null || constraint instanceof String) {
			String alias = null;
			if (constraint == null) {
				alias = "Center";
			}
			else {
				alias = (String)constraint;
			}
			if ("Center".equals(alias)) {
				this.center = view;
			}
			else if ("North".equals(alias)) {
				this.north = view;
			}
			else if ("South".equals(alias)) {
				this.south = view;
			}
			else if ("East".equals(alias)) {
				this.east = view;
			}
			else if ("West".equals(alias)) {
				this.west = view;
			}
		}
	}

	private Widget getLayoutComponent(String alias)
	{
		Widget view = null;
		// Compares by reference, which matches because the callers here pass the same interned
		// literals.
		if (alias == "North") {
			view = this.north;
		}
		else if (alias == "South") {
			view = this.south;
		}
		else if (alias == "West") {
			view = this.west;
		}
		else if (alias == "East") {
			view = this.east;
		}
		else if (alias == "Center") {
			view = this.center;
		}
		return view;
	}
}

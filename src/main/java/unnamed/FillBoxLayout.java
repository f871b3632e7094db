/*
 * Arranges a container's children in one row (direction 0) or one column (direction 1), using each
 * child's offset size and a fixed gap, inside the container's padding. layout first places every
 * child except the fill item and records where the fill item would start. A second pass then
 * stretches the fill item over the space left and shifts the children after it. The fill item is
 * set through handleEvent, and layout only stretches it once it has been set.
 */
package unnamed;

public class FillBoxLayout implements Layouter {

	/**
	 * Child that gets the leftover space; only set when handleEvent receives the string "Fill".
	 */
	private Widget fillItem;
	// 0 horizontal, 1 vertical
	private int direction;
	private int gap;

	
	public FillBoxLayout(){
		this(0,0);	
	}

	public FillBoxLayout(int direction){
		this(direction,0);		
	}

	public FillBoxLayout(int direction,int gap){
		this.direction = direction;
		this.gap = gap;
	}
	
	public void layout(ViewContainer container) {
		Rect insets = container.getPadding();
		int dx1 = container.getX() + insets.left;
		int dy1 = container.getY() + insets.top;
		int len = container.getChildCount();
		int avaHeight = container.getHeight2() - insets.top - insets.bottom;
		int offsetX = 0;
		int offsetY = 0;
		int fillIndex = -1;
		int fillOffsetX = 0;
		int fillOffsetY = 0;

		for (int i = 0; i < len; i++) {
			Widget child = container.getChild(i);
			Size rs = child.getOffset();
			if (fillItem != null && child == fillItem) {
				fillIndex = i;
				fillOffsetX = offsetX;
				fillOffsetY = offsetY;
				continue;
			}

			if (direction == 1) {
				child.setBounds(dx1 + offsetX, dy1 + offsetY, rs.width, rs.height);
				offsetY += rs.height + gap;
			} else {
				// Rows centre each child vertically: with avaHeight 40 and a child height of 20,
				// the child sits 10 pixels below the top padding.
				child.setBounds(dx1 + offsetX, dy1 + offsetY + ((avaHeight - rs.height) >> 1), rs.width, rs.height);
				offsetX += rs.width + gap;
			}
		}
		if (fillIndex >= 0) {
			// In a row, offsetX now holds the sum of the other children's widths plus one gap
			// each. With an inner width of 200 and two 50-wide children with gap 5, offsetX is 110
			// and the fill gets 200 - 110 - 5 = 85. If the condition fails, this call does not
			// position the fill child.
			if (offsetX < container.getWidth2() - gap && direction == 0) {
				Widget fill = container.getChild(fillIndex);
				Size rs = fill.getOffset();
				int fillWidth = container.getWidth2() - insets.left - insets.right;
				fill.setBounds(dx1 + fillOffsetX, dy1 + fillOffsetY + ((avaHeight - rs.height) >> 1), (fillWidth - offsetX - gap), rs.height);
				// The children after the fill were placed as if it had no width, so they are moved
				// right by the fill's width as read back after setBounds.
				int ox = fillOffsetX + fill.getWidth2() + gap;
				int oy = fillOffsetY;				
				for (int j = fillIndex + 1; j < len; j++) {
					// move right
					Widget child = container.getChild(j);
					child.setPosition(dx1 + ox, dy1 + oy);
					ox += child.getWidth2() + gap;
				}
			}else if(offsetY < container.getHeight2() && direction == 1){
				Widget fill = container.getChild(fillIndex);
				Size rs = fill.getOffset();
				// offsetX is still 0 in a column, so the fill starts at the left padding and takes
				// the remaining height.
				fill.setBounds(dx1 + offsetX, dy1 + fillOffsetY, rs.width, avaHeight - offsetY - gap);
				int ox = fillOffsetX;
				int oy = fillOffsetY + fill.getHeight2() + gap;				
				for (int j = fillIndex + 1; j < len; j++) {
					// move down
					Widget child = container.getChild(j);
					child.setPosition(dx1 + ox, dy1 + oy);
					oy += child.getHeight2() + gap;
				}			
			}
		}
	}

	/**
	 * Adds a gap after every child, the last one included, then adds padding. Row widths of 10, 20
	 * and 30 with gap 4 give 72 plus left and right padding.
	 */
	public Size measure(ViewContainer container) {
		Size size = new Size();
		int len = container.getChildCount();
		for (int i = 0; i < len; i++) {
			Widget child = container.getChild(i);
			Size rs = child.getOffset();
			if (direction == 1) {
				size.height += rs.height;
				size.height += gap;
				size.width = Math.max(size.width, rs.width);
			} else {
				size.width += rs.width;
				size.width += gap;
				size.height = Math.max(size.height, rs.height);
			}
		}
		Rect insets = container.getPadding();
		size.width += insets.left + insets.right;
		size.height += insets.top + insets.bottom;		
		return size;
	}

	public void handleEvent(Widget widget, Object data) {
		if (data != null && data instanceof String) {
			if (((String) data).equals("Fill")) {
				fillItem = widget;
			}
		}
	}

}

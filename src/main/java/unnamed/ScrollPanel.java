/*
 * Scrollable viewport holding one content widget; painting and pointer coordinates are shifted by
 * scrollY, which is 0 at the top and goes negative as content moves up. A 5-pixel scrollbar is
 * drawn at the right. Drags move the content without clamping. A quick release schedules a
 * FlingTask on the TaskScheduler, which calls stepFling and then snapToBounds each tick until the
 * content is back inside contentBounds. Up and down keys either scroll in 20-pixel steps or move
 * focus, and layout keeps or rescales the offset when the width changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScrollPanel extends ImageWidget
{
	protected int scrollX;
	protected int scrollY;
	/**
	 * Mirrors the widget's own position and size; it is the viewport used for clamping and fling
	 * bounds.
	 */
	private Bounds contentBounds;

	/**
	 * Gesture state: pressY holds the previous drag point, lastY the press point, and velocity the
	 * speed set on release and decayed by stepFling.
	 */
	boolean dragging;
	int pressX;
	int pressY;
	int lastY;
	long pressTime;
	int velocity;

	/**
	 * Smallest thumb height in pixels, used when the proportional height would be smaller.
	 */
	private static int minThumbHeight = 4;
	int borderColor = 10790052;
	int thumbLightColor = 15856113;
	int thumbMidColor = 14869218;
	int thumbDarkColor = 14277081;
	int trackColor = 13816530;
	private FlingTask flingTask;

	/**
	 * Offset applied once by the next applyLayout instead of the usual preserve-or-reset logic.
	 */
	private boolean hasPendingScroll;
	private int pendingX, pendingY;


	public ScrollPanel()
	{
		this.contentBounds = new Bounds();
		this.scrollX = 0;
		this.scrollY = 0;
		setLayoutManager((Layouter) null);
	}

	public void setPendingScroll(int x, int y){
		this.pendingX = x;
		this.pendingY = y;
		this.hasPendingScroll = true;
	}

	public void setScrollOffset(int x, int y){
		this.scrollX = x;
		this.scrollY = y;
	}

	public int getScrollY(){
		return this.scrollY;
	}

	public Bounds getContentBounds()
	{
		return this.contentBounds;
	}

	/**
	 * Moves the widget itself as well as the bounds record, and recreates the record if it is
	 * null.
	 */
	public void setContentOrigin(int x, int y)
	{
		super.setPosition(x, y);
		if(this.contentBounds == null)
			this.contentBounds = new Bounds();
		this.contentBounds.x = x;
		this.contentBounds.y = y;
	}
	
	public void setContentSize(int width, int height)
	{
		super.setSize(width, height);
		if(this.contentBounds == null)
			this.contentBounds = new Bounds();
		this.contentBounds.width = width;
		this.contentBounds.height = height;
	}
	
	public void setContentBounds(int x, int y, int width, int height)
	{
		setContentOrigin(x, y);
		setContentSize(width, height);
	}

	public void setContent(Widget w)
	{
		this.scrollX = 0;
		this.scrollY = 0;
		// Children are removed from the end so the remaining indices stay valid while deleting.
		for(int i = this.getChildCount() - 1; i >= 0; i--)
			this.removeChildAt(i);

		this.addChild(w);
		this.invalidate2();
	}

	/**
	 * Content is child 0, since setContent leaves exactly one child.
	 */
	public Widget getContent()
	{
		return this.getChild(0);
	}

	protected void paintChildren(Graphics g){
		// The translation is undone before the scrollbar is drawn, so the bar stays fixed over the
		// viewport.
		g.translate(scrollX,scrollY);
		super.paintChildren(g);
		g.translate(-scrollX,-scrollY);
		drawScrollbar(g);
    }
    
	/**
	 * Syncs contentBounds to the widget and sizes the content to the viewport width and at least
	 * its height. It then picks an offset and places the content at the widget's origin.
	 */
	public void applyLayout()
	{
		Widget content = getContent();
		boolean sizeChanged = false;
		// This compares against the previous width before setContentBounds overwrites it; a change
		// triggers the proportional rescale below.
		if(this.getWidth2() != this.getContentBounds().width)
			sizeChanged = true;
		this.setContentBounds(this.getX(), this.getY(), this.getWidth2(), this.getHeight2());
		if(content instanceof Widget)
		{
			Size size = content.getOffset();
			size.width  	  = getContentBounds().width;
			size.height = Math.max(size.height, getContentBounds().height);
			if(this.hasPendingScroll){
				this.setScrollOffset(this.pendingX,this.pendingY);
				this.hasPendingScroll = false;
			}else if(size.height > this.getHeight2())
			{
				// leave room for the scrollbar
				size.width -= 5;
				// A width change rescales the offset by the height ratio: offset -100, old content
				// height 400 and new height 600 give -150.
				int saveScrollY = getScrollY();
				if(saveScrollY < 0)
				{
					if(sizeChanged)
						saveScrollY = size.height * saveScrollY / content.getHeight2();
					// When less than a quarter viewport of content would remain below the top
					// edge, the offset is bottom-aligned. For example, viewport 200, content 600
					// and offset -560 give 560 > 550, so the offset becomes -400.
					if (0 - saveScrollY > size.height - getHeight2() / 4)
						saveScrollY = getHeight2() - size.height;
					setScrollOffset(0, saveScrollY);
				}else
					setScrollOffset(0, 0);
			}
			else
			{
				// The content fits, so its top is shown.
				setScrollOffset(0, 0);
			}
			content.setBounds(this.getX(), this.getY(), size.width,size.height);
		}
	}

	protected void onPointerPressed(int x, int y)
	{
		dragging = true;
		pressX = x;
		pressY = y;
		// The press time and press y (lastY) are the reference for the velocity computed on
		// release.
		pressTime = System.currentTimeMillis();
		lastY = y;
		// A running fling is cancelled and rewound so the finger takes over; children get the
		// press in content coordinates.
		if(this.flingTask != null)
			this.flingTask.start();
		super.onPointerPressed(x-this.scrollX, y-this.scrollY);
	}

	protected void onPointerReleased(int x, int y)
	{
		dragging = false;
		pressY = pressX = 0;
		// dt is the whole gesture's vertical travel, because lastY is set only on press, and delta
		// is its duration. Both must be at least 10 to start a fling.
		int dt = y - lastY;
		long delta = System.currentTimeMillis() - pressTime;
		if(Math.abs(dt) >= 10 && delta >= 10L)
		{
			// Velocity is in pixels per 300 ms and has the drag's sign. A drag of 60 pixels in 200
			// ms gives 90, which stepFling turns into moves of 18, 14, 11 and so on.
			velocity = (int)((long)(dt * 300) / delta);
			if(this.flingTask != null)
				this.flingTask.start();
			else
				this.flingTask = new FlingTask(this);
			// A fling consumes the release, so children never see it.
			TaskScheduler.getInstance().scheduleRepeating(this.flingTask, 0, 1);
			return;
		}
		
		// Without a fling, content that still covers the viewport passes the release to children.
		// Otherwise the existing task, rewound by the press, is scheduled again to pull the
		// content back.
		if(this.flingTask != null)
        {
			int contentHeight = getContent().getHeight2();
			Bounds contentBounds = this.getContentBounds();

			if(this.scrollY <= 0 && this.scrollY + contentHeight >= contentBounds.height)
				super.onPointerReleased(x-this.scrollX, y-this.scrollY);
			else
				TaskScheduler.getInstance().scheduleRepeating(this.flingTask, 0, 1);
		}else
			super.onPointerReleased(x-this.scrollX, y-this.scrollY);
	}

	protected void onPointerDragged(int x, int y){
		if(!dragging)
			return;
		// Moves by the distance since the previous drag point, without clamping, so content can be
		// dragged past its edges until release.
		scrollBy(y - pressY);
		pressX = x;
		pressY = y;
		this.invalidate();
	}

	protected boolean handleKey(int keyCode){
		Widget rtnWidget = this.getContent();
		// Keys scroll here only when content is taller than the viewport, is already scrolled, or
		// isContainer holds. Otherwise they go to the default handling.
		if((rtnWidget != null && (rtnWidget.getHeight2() > contentBounds.height || scrollY<0)) 
				|| this.isContainer()){
			if(keyCode == 10){
				return scrollDown();
			}else if(keyCode == 11){ // Up key pressed
				return scrollUp();	
			}
			if(rtnWidget != null) return super.handleKey(keyCode);
			return false;
		}else return super.handleKey(keyCode);
	}

	protected boolean handleKeyReleased(int keyCode){
		Widget rtnWidget = this.getContent();
		if(rtnWidget != null) return	super.handleKeyReleased(keyCode);
		return false;
	}

	/**
	 * Handles one up-key step. A positive scrollClamped delta moves content down to reveal what is
	 * above, and super.handleKey(11) moves focus. It returns false only when no branch applies and
	 * scrollY is not negative.
	 */
	private boolean scrollUp()
	{
	    int y, hh, topY, botY;
		Bounds rect;
		Widget next;
		y = this.getY();
		next   = this.getDeepFocused();
		rect   = null;
		if(next != null)
		{
			rect = next.getBounds();
			if(next instanceof Focusable)
				rect = ((Focusable)next).getFocusBounds();
		}
		// If the focused widget's top is above the viewport, the next 20 pixels are revealed
		// before focus may move.
		if(rect != null && rect.y + scrollY < y)
		{
			this.scrollClamped(20);
			return true;
		}
		rect = null;
		if(next != null && (next instanceof Focusable)){
			// For a focusable's tail region: if its bottom is more than 20 pixels above the
			// viewport, scroll 20. If its top is hidden, scroll it exactly to the top edge; if it
			// hangs below the bottom, scroll it up to fit. Then move focus.
			rect = ((Focusable)next).getTailBounds();
			if(rect != null)
			{
				topY = rect.y + scrollY;
				botY = rect.y + rect.height + scrollY;
				
				if(topY < y)
				{
					if(botY + 20 < y)
					{
						this.scrollClamped(20);
						return true;
					}
					this.scrollClamped(y - topY);
				}
				else
				if(botY > getY() + getHeight2())
					this.scrollClamped(-(botY - (getY() + getHeight2())));
				super.handleKey(11);
				return true;
			}
		}
		// For the previous focusable, topY holds its bottom edge and hh its top. If it is wholly
		// above the viewport, scroll 20. If its top is in view, or its bottom reaches at least 20
		// below the viewport top, move focus; a thinner sliver scrolls 20 instead.
		next = this.findPreviousFocusable();
		rect = null;
		if(next != null)
			rect = next.getBounds();
		if(rect != null)
		{
			hh = rect.y + scrollY;
			topY = rect.y + rect.height + scrollY;
			if(topY < y)
				this.scrollClamped(20);
			else
			if(hh >= y)
				super.handleKey(11);
			else if(topY - y >= 20)
				super.handleKey(11);
			else
				this.scrollClamped(20);
			return true;
		}
		// With nothing focusable above, scrolling continues in 20-pixel steps until scrollY
		// reaches 0.
		if(this.scrollY < 0)
		{
			this.scrollClamped(20);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Mirrors scrollUp for the down key. Negative deltas move content up, and contentBottom is the
	 * viewport's bottom edge.
	 */
	private boolean scrollDown(){
		int contentBottom = this.getY() + this.getHeight2();
		Widget next            = this.getDeepFocused();
		Bounds rect            	= null;
		if(next != null)
		{
			rect = next.getBounds();
			if(next instanceof Focusable)
				rect = ((Focusable)next).getFocusBounds();
		}
		// If the focused widget's bottom is below the viewport, reveal 20 more pixels.
		if(rect != null && rect.y + rect.height + scrollY > contentBottom)
		{
			this.scrollClamped(-20);
			return true;
		}
		rect = null;
		if(next != null && (next instanceof Focusable)){
			// For a focusable's head region: if its top is more than 20 pixels below the viewport
			// bottom, scroll 20. If it overhangs the bottom, align it to the bottom. If its top is
			// above the viewport, scrollClamped(-scrollY) resets the offset to 0. Then move focus.
			rect = ((Focusable)next).getHeadBounds();
			if(rect != null){
				int botY = rect.y + rect.height + scrollY;
				int topY = rect.y + scrollY;
				if(botY > contentBottom){
					if(topY - 20 > contentBottom)
					{
						this.scrollClamped(-20);
						return true;
					}
					this.scrollClamped(contentBottom - botY);
				}
				else if(topY < this.getY())
					this.scrollClamped(-this.scrollY);
                super.handleKey(10);
    			return true;
			}
		}
		// For the next focusable: if its top is more than 20 pixels below the viewport, scroll 20;
		// if it is fully visible, move focus. An overhang of up to 40 scrolls and moves focus; for
		// example, bottom edge 300 with a widget at 280 to 330 scrolls exactly 30.
		next 					=  this.findNextFocusable();
		if(next != null)
			rect  = next.getBounds();
		if(rect != null){
			int hh   = rect.y + scrollY;
			int botY = rect.y + rect.height + scrollY;
			if(hh - contentBottom > 20)
				this.scrollClamped(-20);
			else if(botY <= contentBottom)
				super.handleKey(10);
			else if(botY - contentBottom <= 40)
			{
				if(botY - contentBottom < 20)
					this.scrollClamped(-20);
				else
					this.scrollClamped(contentBottom - botY);
				super.handleKey(10);
			}
			else if(contentBottom - hh > 40)
			{
				super.handleKey(10);
				this.scrollClamped(-20);
			}
			else
				this.scrollClamped(-20);
            return true;
		}
		// With no focusable below, scrolling continues while the content's shifted bottom lies
		// below the viewport bottom.
		if(((this.getContent().getY() + this.getContent().getHeight2()) + this.scrollY) - contentBottom > 0){
			this.scrollClamped(-20);
		    return true;
		}
		return false;
	}


	/**
	 * Unclamped move used by dragging and flinging; snapToBounds restores the edges later.
	 */
	private void scrollBy(int deltaY)
	{
		this.scrollY += deltaY;
		this.invalidate();
	}

	/**
	 * 
	 * @param delta positive or negative scroll delta
	 * @return amount of scrolled
	 */
	protected int scrollClamped(int delta)
	{
		// Clamps to the range from viewport height minus content height up to 0, testing the top
		// limit first. Content shorter than the viewport is therefore bottom-aligned unless the
		// delta lands above 0. Returns the negated change: from 0 with delta -20 it returns 20.
		int contentHeight = getContent().getHeight2();
		int oldY = this.scrollY;
		this.scrollY += delta;
		if(this.scrollY > 0)
		{
			this.scrollY = 0;
		}
		else if(this.scrollY + contentHeight < getContentBounds().height)
		{
			this.scrollY = getContentBounds().height - contentHeight;
		}
		int scrolled = oldY - this.scrollY;
		this.invalidate();
		return scrolled;
	}

	/**
	 * Jumps to the top and reports offset 0 to a focused Focusable.
	 */
	protected void scrollToTop(){
		this.scrollY = 0;
		Widget child = getDeepFocused();
		if (child instanceof Focusable)
			((Focusable)child).setScrollTop(this.scrollY);
		this.invalidate();
	}

	protected void scrollToBottom(){
		// Bottom-aligns the content and reports the positive distance scrolled to a focused
		// Focusable.
		this.scrollY = contentBounds.height - getContent().getHeight2();
		Widget child = getDeepFocused();
		if (child instanceof Focusable)
			((Focusable)child).setScrollBottom(-this.scrollY);
		this.invalidate();
	}
	
	/**
	 * One inertia tick. It returns false, ending the phase, if the content is already past an
	 * edge, if this step would carry it beyond the opposite viewport edge, or if it has stopped.
	 * Speeds above 400 lose 40 per tick, and speeds below 5 stop at once. For example, velocity
	 * -500 moves content up 40 and leaves -460.
	 */
	private boolean stepFling()
	{
		int y = getContent().getY();
		int contentHeight = getContent().getHeight2();
		Bounds bounds = this.getContentBounds();
		int dv = 0;
		if(y + this.scrollY > bounds.y)
			return false;

		if(y + contentHeight + this.scrollY < bounds.y + bounds.height)
			return false;
		
		if(Math.abs(velocity) > 400)
		{
			if(velocity > 0)
			{
				dv = -40;
				velocity -= 40;
			}
			else
			{
				dv = 40;
				velocity += 40;
			}
		}
		else if(Math.abs(velocity) < 5)
		{
			// Below 5 the velocity is zeroed, so the check below ends the phase without a final
			// move: 3 gives dv -3 and velocity 0.
			dv = -velocity;
			velocity += dv;
		}
		else
		{
			// Other speeds lose a fifth, capped at 40 per tick.
			dv = -velocity / 5;
			if(dv < -40)
				dv = -40;
			else
			if(dv > 40)
				dv = 40;
			velocity += dv;
		}
		// These limits test the offset after this step, since scrollBy applies -dv.
		if(y + this.scrollY - dv > bounds.y + bounds.height)
			return false;

		if(y + contentHeight + this.scrollY - dv < bounds.y)
			return false;
		
		if(velocity == 0)
			return false;

		this.scrollBy(-dv);
		this.invalidate();
		return true;
	}

	/**
	 * One snap-back tick. It closes half the gap between a content edge and the viewport edge,
	 * jumps the rest once the gap is under 3, and returns false when nothing is out of bounds. A
	 * top gap of 10 closes by 5, 2, 1 and 2.
	 */
	private boolean snapToBounds()
	{
		int y = getContent().getY();
		int contentHeight = getContent().getHeight2();
		Bounds bounds = this.getContentBounds();
		int dv = 0;

		if(y + this.scrollY > bounds.y)			
		{
			dv = y + this.scrollY - bounds.y;
			dv = dv / 2;
			if(y + this.scrollY - bounds.y < 3)
				dv = y + this.scrollY - bounds.y;
			this.scrollBy(-dv);
			return true;
		}

		// The bottom gap is closed only while the top is above the viewport, and the first branch
		// pulls any overshoot back, so short content settles at the top.
		if(y + this.scrollY < bounds.y && contentHeight + this.scrollY + y < bounds.y + bounds.height)
		{
			dv = bounds.y + bounds.height - y - contentHeight - this.scrollY;
			// dv is made negative so that scrollBy(-dv) moves the content down.
			dv = -dv / 2;
			if(bounds.y + bounds.height - y - contentHeight - this.scrollY < 3)
				dv = -(bounds.y + bounds.height - y - contentHeight - this.scrollY);
			this.scrollBy(-dv);
			return true;
		}
		return false;
	}

	private void drawScrollbar(Graphics g)
	{
		// The scrollbar is drawn only when the content is taller than the viewport.
		if(this.getContent() != null && this.getContent().getHeight2() > this.getHeight2())
		{
			int oldColor = g.getColor();
			int wScroller = 5; 
			int x = this.getX() + this.getWidth2() - wScroller;
			int y = this.getY();
			int hScroller = this.getHeight2();
			int total = this.getContent().getHeight2();
			total = total <= 0 ? 1 : total;
			// The offset becomes a positive distance clamped to 0 through the content height.
			int offset = -this.scrollY;
			if(offset < 0)
				offset = 0; 
			
			if(offset > this.getContent().getHeight2())
				offset = this.getContent().getHeight2(); 
			
			g.setColor(this.trackColor);
			g.fillRect(x + 1, y, wScroller - 2, hScroller);
			
			// Thumb position and length scale by viewport over content. A viewport of 200, content
			// of 800 and offset of 300 give a thumb 76 pixels below the top edge and 49 tall.
			int thumbTop = (hScroller * offset) / total + y + 1;
			int thumbHeight = (hScroller * hScroller) / total - 1;
			
			if(thumbHeight < ScrollPanel.minThumbHeight)
				thumbHeight = ScrollPanel.minThumbHeight;
			
			g.setColor(this.borderColor);
			g.drawRect(x, thumbTop - 1, wScroller, thumbHeight + 1);
			g.setColor(this.thumbLightColor);
			g.fillRect(x + 1, thumbTop, 1, thumbHeight);
			g.setColor(this.thumbMidColor);
			g.fillRect(x + 2, thumbTop, 1, thumbHeight);
			g.setColor(this.thumbDarkColor);
			g.fillRect(x + 3, thumbTop, 1, thumbHeight);
			
			g.setColor(oldColor);
		}
	}

	public boolean handleCommand(int command)	{
		switch(command){
		case 28003:
			// Scrolls one viewport height down, then hands the amount actually scrolled and the
			// page height to scrollContentAt.
			scrollContentAt(scrollClamped(-1 * getHeight2()),getHeight2());
			return true;
		case 28004:
			// Scrolls one page up; scrollClamped returns a negative amount, so it is negated
			// before it reaches scrollContentBy.
			scrollContentBy(-1 * scrollClamped(getHeight2()), getHeight2());
			return true;
		case 28006:
			scrollToTop();
			return true;
		case 28007:
			scrollToBottom();
			return true;
		default:
			return false;
		}
	}

	protected void scrollContentBy(int dx, int dy)
	{
		Widget child = getDeepFocused();
		if (child instanceof Focusable)
			this.scrollClamped(-1*((Focusable)child).scrollDelta(dx,dy));
	}

	protected void scrollContentAt(int dx, int dy)
	{
		Widget child = getDeepFocused();
		if (child instanceof Focusable)
			this.scrollClamped(((Focusable)child).scrollDeltaAt(dx,dy));
	}
	
	/**
	 * Package-level hooks through which FlingTask drives the private fling phases and detaches
	 * itself.
	 */
	static boolean stepFlingFor(ScrollPanel panel)
	{
		return panel.stepFling();
	}

	static boolean snapToBoundsFor(ScrollPanel panel)
	{
		return panel.snapToBounds();
	}
	
	static FlingTask setFlingTask(ScrollPanel panel, FlingTask task)
	{
		panel.flingTask = task;
		return task;
	}
}

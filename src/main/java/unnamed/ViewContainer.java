/*
 * Base for widgets that own an ordered list of child widgets and handle layout, painting, hit
 * testing and focus movement among them. Adding or removing a child sets its parent link, informs
 * the layout manager (a RowLayout by default) and calls invalidate2, which marks the subtree for
 * repaint and relayout. render applies the layout before painting. Focus is held per level in
 * focusedChild, so the innermost focus is found by following focusedChild down through nested
 * containers. While removeChildAt runs, the removing field names the outgoing child so that focus
 * hand-off does not call releaseFocus on it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;



public abstract class ViewContainer extends Widget {

	/**
	 * Set by invalidate2 and cleared by render after applyLayout, so layout runs once per
	 * invalidation.
	 */
	boolean needsLayout = true;
	protected Vector children;
	protected Widget focusedChild;
	protected Layouter layoutManager = new RowLayout();
	private Rect padding = new Rect(0, 0, 0, 0);
	/**
	 * Reused across renders to hold the incoming clip so it can be restored after the children are
	 * painted.
	 */
	private Bounds clipRect;
	/**
	 * Non-null only during removeChildAt.
	 */
	Widget removing;
	/**
	 * Child that took a pointer press; onPointerReleased forwards the release to it and then
	 * clears it.
	 */
	Widget pressedChild;

	public void setPadding(int padding_top, int padding_bottom, int padding_left, int padding_right) {
		padding.top = padding_top;
		padding.bottom = padding_bottom;
		padding.left = padding_left;
		padding.right = padding_right;
	}

	public Rect getPadding() {
		return padding;
	}

	/**
	 * Layout runs first, and nothing is painted when the container is hidden or has zero size. If
	 * the container is clean but a descendant is dirty, only the children are painted, clipped to
	 * the overlap of the current clip and the sharedBounds rectangle, and the original clip is put
	 * back. A dirty container takes the Widget render path instead. Exceptions from the children
	 * are swallowed so the clip restore still happens.
	 */
	protected void render(Graphics g) {
		if (needsLayout) {
			applyLayout();
			needsLayout = false;
		}
		if (!isVisible() || getWidth2() <= 0 || getHeight2() <= 0) {
			return;
		}

		if (!dirty && needsRepaint()) {
			if (clipRect == null) {
				clipRect = new Bounds();
			}
			clipRect.x = g.getClipX();
			clipRect.y = g.getClipY();
			clipRect.width = g.getClipWidth();
			clipRect.height = g.getClipHeight();
			Bounds rect = clipRect.intersection(sharedBounds());
			g.setClip(rect.x, rect.y, rect.width, rect.height);
			try {
				paintChildren(g);
			}
			catch (Exception e) {

			}
			g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
		}
		else {
			if (dirty)
			{
				super.render(g);
			}
		}
	}

	/**
	 * A visible nested container counts if any of its descendants needs painting, and a visible
	 * plain widget counts if its dirty flag is set; otherwise this container's own flag decides.
	 */
	protected boolean needsRepaint() {
		if (children != null && children.size() > 0) {
			Widget child;
			for (int i = 0; i < children.size(); i++) {
				child = (Widget) children.elementAt(i);
				if (child != null && child.isVisible()) {
					if (child instanceof ViewContainer) {
						if (((ViewContainer) child).needsRepaint()) {
							return true;
						}
					}
					else {
						if (child.dirty) {
							return true;
						}
					}
				}
			}
			return dirty;
		}
		return dirty;
	}


	protected void paintContent(Graphics g) {
		paintChildren(g);
	}

	protected void paintChildren(Graphics g) {
		if (children == null) {
			return;
		}
		for (int i = 0; i < children.size(); i++) {
			Widget child = (Widget) children.elementAt(i);
			child.render(g);
		}
	}

	public void addChild(Widget widget) {
		if (widget != null) {
			addChildWithConstraints(widget, null);
		}
	}

	/**
	 * The widget is detached from its current parent before the duplicate check, so re-adding a
	 * current child moves it to the end.
	 */
	public void addChildWithConstraints(Widget widget, Object constraints) {
		if (widget == null) {
			return;
		}
		if (widget.parent != null) {
			widget.parent.removeChild(widget);
		}
		if (children == null) {
			children = new Vector();
		}
		if (children.indexOf(widget) < 0) {
			children.addElement(widget);
			if (layoutManager != null) {
				layoutManager.handleEvent(widget, constraints);
			}
			widget.parent = this;
			invalidate2();
		}
	}

	public void insertChild(Widget widget, int index) {
		if (widget == null) {
			return;
		}
		if (widget.parent != null) {
			widget.parent.removeChild(widget);
		}
		if (children == null) {
			children = new Vector();
		}

		// Any index outside 0 to count minus 1 appends; with 3 children, index 3 or -1 both add
		// the widget as the fourth.
		if (index >= 0 && index < getChildCount()) {
			children.insertElementAt(widget, index);
		}
		else {
			children.addElement(widget);
		}
		if (layoutManager != null) {
			layoutManager.handleEvent(widget, null);
		}
		widget.parent = this;
		invalidate2();
	}

	/**
	 * If the outgoing child holds focus, focus moves to the next focusable sibling and, failing
	 * that, to the previous one. If focusedChild still names the child afterwards, it is simply
	 * cleared, because removing equals it and so the release branch is skipped.
	 */
	public void removeChildAt(int index) {
		if (children == null || index < 0 || index >= children.size()) {
			return;
		}
		Widget widget = (Widget) children.elementAt(index);
		removing = widget;
		if (focusedChild != null && widget == focusedChild) {
			focusNext();
			if (widget == focusedChild) {
				focusPrevious();
			}
			if (widget == focusedChild) {
				if ((removing != null && focusedChild != removing) || (removing == null && indexOfChild(focusedChild) >= 0)) {
					focusedChild.releaseFocus();
				}
				focusedChild = null;
			}
		}

		widget.parent = null;
		children.removeElementAt(index);

		invalidate2();
		removing = null;
	}

	public void removeChild(Widget widget) {
		if (widget == null || children == null) {
			return;
		}
		int index = children.indexOf(widget);
		removeChildAt(index);
	}

	/**
	 * Unlike removeChildAt, this keeps each child's parent link, releases no focus and does not
	 * invalidate.
	 */
	public void removeAllChildren() {
		if (children == null) {
			return;
		}
		children.removeAllElements();
		focusedChild = null;
	}

	public int getChildCount() {
		if (children == null) {
			return 0;
		}
		return children.size();
	}

	/**
	 * Returns the first visible child in list order whose bounds contain the point, so later
	 * overlapping children are never hit.
	 */
	public Widget findChildAt(int x, int y) {
		if (children == null) {
			return null;
		}
		
		Widget child;
		int i = 0;
		while (i < children.size())
		{
			child = (Widget) children.elementAt(i);
			if (child.isVisible() && child.getBounds().contains(x, y))
			{
				return child;
			}
			i++;
		}
		return null;
	}

	/**
	 * Descends until it reaches a plain widget or an empty container. If no child is hit at some
	 * level, even inside a non-empty container, the result is null.
	 */
	public Widget findDeepChildAt(int x, int y) {
		Widget child = findChildAt(x, y);
		if (child instanceof ViewContainer) {
			if (((ViewContainer) child).children != null && ((ViewContainer) child).children.size() > 0) {
				return ((ViewContainer) child).findDeepChildAt(x, y);
			}
			else {
				return child;
			}
		}
		return child;
	}

	public Widget getChild(int n) {
		if (children == null || n < 0 || n >= getChildCount()) {
			return null;
		}
		return (Widget) children.elementAt(n);
	}

	public void applyLayout() {
		if (layoutManager != null) {
			layoutManager.layout(this);
		}
	}

	public void layoutChildren(){
		for (int i = 0; children != null && i < children.size(); i++) {
			if (children.elementAt(i) instanceof ViewContainer){
				((ViewContainer)children.elementAt(i)).layoutChildren();
			}
		}
		
	}
	
	/**
	 * Unlike invalidate, this also marks this container and every nested container for relayout;
	 * plain children only get invalidate.
	 */
	public void invalidate2() {
		needsLayout = true;
		dirty = true;
		for (int i = 0; children != null && i < children.size(); i++) {
			Object obj = children.elementAt(i);
			if (obj instanceof ViewContainer) {
				((ViewContainer) children.elementAt(i)).invalidate2();
			} else {
				((Widget)obj).invalidate();
			}
		}
	}

	public void invalidate() {
		dirty = true;
		for (int i = 0; children != null && i < children.size(); i++) {
			((Widget) children.elementAt(i)).invalidate();
		}
	}

	// key 11 moves the focus back, key 10 moves it forward
	protected boolean handleKey(int key) {
		boolean handled = false;
		if (getChildCount() > 0) {
			// When nothing is focused yet, the first enabled, visible, focusable child is chosen
			// before the key is delivered.
			if (focusedChild == null) {
				focusedChild = findFirstFocusable();
			}
			// Keys the focused child does not consume fall back to focus movement. When the
			// focused child is disabled, only the two movement keys do anything.
			if (focusedChild != null && focusedChild.isEnabled()) {
				handled = focusedChild.handleKey(key);
				if (!handled) {
					if (key == 11) {
						handled = focusPrevious();
					}
					else if (key == 10) {
						handled = focusNext();
					}
				}
			}
			else {
				if (key == 11) {
					handled = focusPrevious();
				}
				else if (key == 10) {
					handled = focusNext();
				}
			}
		}
		return handled;
	}

	protected boolean handleKeyReleased(int key) {
		if (focusedChild != null) {
			return focusedChild.handleKeyReleased(key);
		}
		return false;
	}

	/**
	 * In the first pass the focusable direct child under the point becomes pressedChild, and it
	 * receives the press now only if it is already focused or is a container. In the second pass
	 * the deepest widget under the point is focused when it and every ancestor up to the root are
	 * focusable, and it becomes pressedChild if none was set.
	 */
	protected void onPointerPressed(int x, int y) {
		Widget widget = findChildAt(x, y);
		if (widget != null && widget.isFocusable()) {
			Widget focusedChild = getFocused();

			if (focusedChild != null && widget.equals(focusedChild)) {
				focusedChild.onPointerPressed(x, y);
				widget = focusedChild;
			}
			else if (widget instanceof ViewContainer) {
				widget.onPointerPressed(x, y);

			}
			pressedChild = widget;
		}

		widget = findDeepChildAt(x, y);

		if (widget != null) {

			boolean canBeFocused = widget.isFocusable();
			Widget parentToFocus = widget.parent;
			while (parentToFocus != null) {
				if (!parentToFocus.isFocusable()) {
					canBeFocused = false;
					break;
				}
				parentToFocus = parentToFocus.parent;
			}
			if (canBeFocused) {
				widget.requestFocus();

			}
			if (widget.isFocusable() && pressedChild == null) {
				pressedChild = widget;
			}
		}
	}

	protected void onPointerReleased(int x, int y) {
		if (pressedChild != null) {
			pressedChild.onPointerReleased(x, y);
		}
		pressedChild = null;
	}

	protected void onPointerDragged(int x, int y) {
		if (focusedChild != null) {
			focusedChild.onPointerDragged(x, y);
		}
	}

	/**
	 * A non-empty container sibling first runs its own focusPrevious, which starts from its last
	 * focusable child when nothing inside it is focused, and takes focus itself only if that
	 * fails. Returns false only when no earlier focusable sibling exists.
	 */
	public boolean focusPrevious() {
		Widget previous = findPreviousFocus();
		if (previous == null) {
			return false;
		}
		if (previous instanceof ViewContainer) {
			if (((ViewContainer) previous).getChildCount() > 0) {
				if (!((ViewContainer) previous).focusPrevious()) {
					previous.requestFocus();
				}
			}
			else {
				previous.requestFocus();
			}
		}
		else {
			previous.requestFocus();
		}
		return true;
	}

	/**
	 * The next sibling is focused without descending here; if it is a container, its requestFocus
	 * override pushes focus to its first focusable child.
	 */
	public boolean focusNext() {
		Widget next = findNextFocus();
		if (next == null) {
			return false;
		}
		next.requestFocus();
		return true;
	}

	public Widget getFocused() {
		return focusedChild;
	}

	public int indexOfChild(Widget believedChild) {
		if (children == null) {
			return -1;
		}
		if (children.contains(believedChild)) {
			return children.indexOf(believedChild);
		}
		return -1;
	}

	/**
	 * Follows focusedChild down through nested containers and returns the innermost one. A
	 * container with nothing focused inside is itself the result, and null means nothing here is
	 * focused.
	 */
	public Widget getDeepFocused() {
		if (focusedChild != null) {
			if (focusedChild instanceof ViewContainer) {
				Widget realFocused = ((ViewContainer) focusedChild).getDeepFocused();
				if (realFocused != null) {
					return realFocused;
				}
				else {
					return focusedChild;
				}
			}
			return focusedChild;
		}
		return null;
	}

	/**
	 * A focused nested container is asked first; otherwise later siblings are scanned for a
	 * visible, focusable one, and the search descends through first-focusable children as far as
	 * they go. With nothing focused, indexOf gives -1, so the scan starts at index 0.
	 */
	public Widget findNextFocusable() {
		if (children == null || children.size() <= 0) {
			return null;
		}

		Widget widget, next = null;

		if (focusedChild != null) {
			if (focusedChild instanceof ViewContainer) {
				next = ((ViewContainer) focusedChild).findNextFocusable();				
			}
		}

		if (next == null) {
			for (int i = children.indexOf(focusedChild) + 1; i < children.size(); i++) {
				widget = (Widget) children.elementAt(i);
				if (widget.isVisible() && widget.isFocusable()) {
					while (widget instanceof ViewContainer) {
						Widget inner = ((ViewContainer) widget).findFirstFocusable();
						if (inner == null) {
							break;
						}
						widget = inner;
					}
					return widget;
				}
			}
		}
		return next;
	}

	/**
	 * Mirror of findNextFocusable over earlier siblings, descending through last-focusable
	 * children. With nothing focused the scan would start at -2, so the result is null.
	 */
	public Widget findPreviousFocusable() {
		if (children == null || children.size() <= 0) {
			return null;
		}
		Widget widget, previous = null;
		if (focusedChild != null) {
			if (focusedChild instanceof ViewContainer) {
				previous = ((ViewContainer) focusedChild).findPreviousFocusable();
			}
		}
		if (previous == null) {
			for (int i = children.indexOf(focusedChild) - 1; i >= 0; i--) {
				widget = (Widget) children.elementAt(i);
				if (widget.isVisible() && widget.isFocusable()) {
					while (widget instanceof ViewContainer) {
						Widget inner = ((ViewContainer) widget).findLastFocusable();
						if (inner == null) {
							break;
						}
						widget = inner;
					}
					return widget;
				}
			}
		}
		return previous;
	}

	public Widget findFirstFocusable() {
		Widget widget = null;
		for (int i = 0; i < getChildCount(); i++) {
			widget = (Widget) children.elementAt(i);
			if (widget.isFocusable() && widget.isVisible() && widget.isEnabled()) {
				return widget;
			}
		}
		return null;
	}

	public Widget findLastFocusable() {
		Widget widget = null;
		for (int i = getChildCount() - 1; i >= 0; i--) {
			widget = (Widget) children.elementAt(i);
			if (widget.isFocusable() && widget.isVisible() && widget.isEnabled()) {
				return widget;
			}
		}
		return null;
	}

	/**
	 * Only direct siblings before focusedChild are considered, with no descent; when nothing is
	 * focused the last focusable child is returned instead.
	 */
	public Widget findPreviousFocus() {
		Widget _focused = null;
		if (focusedChild != null) {
			for (int i = children.indexOf(focusedChild) - 1; i >= 0; i--) {
				Widget widget = (Widget) children.elementAt(i);
				if (widget.isFocusable() && widget.isVisible() && widget.isEnabled()) {
					return widget;
				}
			}
		}
		else {
			_focused = findLastFocusable();
		}
		return _focused;
	}

	/**
	 * Forward counterpart of findPreviousFocus: it checks the siblings after focusedChild, or
	 * returns the first focusable child when none is focused.
	 */
	public Widget findNextFocus() {
		Widget _focused = null;

		if (focusedChild != null) {
			for (int i = children.indexOf(focusedChild) + 1; i < getChildCount(); i++) {
				Widget widget = (Widget) children.elementAt(i);
				if (widget.isFocusable() && widget.isVisible() && widget.isEnabled()) {
					return widget;
				}
			}
		}
		else {
			_focused = findFirstFocusable();
		}
		return _focused;
	}

	/**
	 * The old focus is released only if it differs from the new one and is not the child being
	 * removed (outside a removal, only if it is still a child). The new value is stored in every
	 * case.
	 */
	protected void setFocused(Widget _focused) {
		if (this.focusedChild != null && !this.focusedChild.equals(_focused)) {
			if ((removing != null && this.focusedChild != removing) || (removing == null && indexOfChild(this.focusedChild) >= 0)) {
				this.focusedChild.releaseFocus();
			}
		}
		this.focusedChild = _focused;
	}

	
	/**
	 * After the Widget focus request, focus is pushed down to the first focusable child when none
	 * is set, and continues through nested containers the same way.
	 */
	public void requestFocus(){
		super.requestFocus();
		if (focusedChild == null) {
			focusedChild = findFirstFocusable();
			if (focusedChild != null) {
				focusedChild.requestFocus();
			}
		}
	}
	
	/**
	 * Releases the focused child as well, except when it is the child being removed, and then
	 * forgets it.
	 */
	public void releaseFocus(){
		super.releaseFocus();
		if (focusedChild != null) {
			if ((removing != null && focusedChild != removing) || (removing == null && indexOfChild(focusedChild) >= 0)) {
				focusedChild.releaseFocus();
			}
			focusedChild = null;
		}
	}
	public void setLayoutManager(Layouter layouter) {
		layoutManager = layouter;
	}



	/**
	 * While both offsets are zero the layout manager measures this container; any nonzero offset
	 * uses the Widget result.
	 */
	public Size getOffset() {
		if (layoutManager != null && offsetX == 0 && offsetY == 0) {
			return layoutManager.measure(this);
		}
		else {
			return super.getOffset();
		}
	}

}

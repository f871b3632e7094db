package unnamed;

/**
 * Interface implemented by the view layout mechanism.
 */
public interface Layouter
{
	/**
	 * This method is called by the view to calculate it's virtual size,
	 * the minimal size it occupies without cutting off it's content.
	 * @return the virtual size
	 */
	Size measure(ViewContainer vc);

	/**
	 * This method is called by the view to lay out the views content.
	 * The view uses the provided virtual size to stretch or fit within the bounds.
	 */
	void layout(ViewContainer vc);

	/**
	 * This method is called by the view to handle a relevant view event.
	 * @param widget the widget that caused the event
	 * @param eventData the optional event data argument
	 */
	void handleEvent(Widget widget, Object eventData);
}

package unnamed;

import java.util.Vector;

/**
 * Observable model
 */
public abstract class ObservableData {

	/**
	 * Data list
	 */
	private Vector items;

	/**
	 * Event listener
	 */
	private Callback listener;

	/**
	 * Local data instance
	 */
	private byte[] data;


	/**
	 * Adds items
	 * @param item added item
	 */
	public void add(String item) {
		// The list is created on first add. Duplicates are kept, and each add sends event type 0
		// to the listener.
		if (items == null) {
			items = new Vector();
		}

		items.addElement(item);

		notifyListener(0, item);
	}

	/**
	 * Removes items
	 * @param item item to remove
	 */
	public void remove(String item) {
		if (items == null) {
			return;
		}

		// Only a present item is removed (its first occurrence) and reported as event type 1. A
		// missing item sends nothing.
		if (items.contains(item)) {
			items.removeElement(item);
			notifyListener(1, item);
		}
	}

	/**
	 * Sets the event listener
	 * @param listener
	 */
	public void setListener(Callback listener) {
		this.listener = listener;
	}
	
	/**
	 * Removes the event listener
	 */
	public void clearListener() {
		this.listener = null;
	
	}

	/**
	 * Notifies the listener of an event
	 * @param evtType
	 * @param data
	 */
	public void notifyListener(int evtType, Object data) {
		if (this.listener != null) {
			this.listener.onEvent(evtType, data);
		}
	}

	/**
	 * @return local instance data
	 */
	public byte[] getData() {
		return this.data;
	}
	
	/**
	 * Clears the local instance data
	 */
	public void clearData() {
		this.data = null;
	}

	/**
	 * set local instance data
	 * @param data
	 */
	public void setData(byte[] data) {
		this.data = data;
	}
}

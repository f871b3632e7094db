package unnamed;

import java.util.Vector;

/**
 * FIFO of non-null objects; every method except size locks on the item vector.
 */
public class MessageQueue {
	private Vector items = new Vector();

	public MessageQueue() {
	}

	/*
	 * take a item from the queue, if the queue is empty then wait until
	 * there is a item in the queue.
	 */
	public Object take() {
		synchronized (items) {
			if (items.size() > 0) {
				return poll();
			} else {
				try {
					// Waits only once, so a taker woken by clear(), or beaten to the item by
					// another taker, gets null.
					items.wait();
				} catch (Exception e) {
				}
				return poll();
			}
		}
	}

	/*
	 * polling a item from the queue, if the queue is empty then return null;
	 */
	public Object poll() {
		synchronized (items) {
			if (items.size() > 0) {
				Object item = items.elementAt(0);
				items.removeElementAt(0);
				return item;
			} else
				return null;
		}
	}
	public Object peek() {
		synchronized (items) {
			if (items.size() > 0) {
				return items.elementAt(0);				
			} else
				return null;
		}
	}	
	/*
	 * putting a item to the queue.
	 */
	public void put(Object item) {
		// Nulls are dropped, so null from poll or peek always means the queue was empty.
		if(item == null) return;
		synchronized (items) {
			items.addElement(item);
			// Wakes every waiting taker; only as many as there are items receive one.
			items.notifyAll();
		}
	}
	public boolean removeItem(Object item){
		synchronized (items) {
			return items.removeElement(item);
		}		
	}

	/*
	 * get the size of the queue.
	 */
	public int size() {
		return items.size();
	}

	/**
	 * is this queue contains the specified element or not.
	 */
	public boolean contains(Object item) {
		synchronized (items) {
			return items.contains(item);
		}
	}

	/**
	 * clear all the content of the event queue
	 */
	public void clear() {
		synchronized (items) {
			items.removeAllElements();
			items.notifyAll();
		}
	}
}

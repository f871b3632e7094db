/*
 * Keeps a list of sinks with no duplicates. fireEvent puts one Result per sink, holding the event
 * code and payload, on the shared EventQueue instead of calling the sinks directly.
 */
package unnamed;

import java.util.Vector;

public abstract class EventSource {

    public EventSource() {
        listeners = new Vector();
    }

    public void addListener(EventSink eventsink) {
        if (!listeners.contains(eventsink))
            listeners.addElement(eventsink);
    }

    public void removeListener(EventSink eventsink) {
        if (listeners.contains(eventsink))
            listeners.removeElement(eventsink);
    }

    public void fireEvent(int i, Object obj) {
        if (listeners == null)
            return;
        for (int j = 0; j < listeners.size(); j++) {
            // size() is read again on each pass, so sinks added during the loop are included.
            Result result = Result.ofObject(i, obj, (EventSink) listeners.elementAt(j));
            EventQueue.getInstance().enqueue(result);
        }

    }

    Vector listeners;
}

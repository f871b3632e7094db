/*
 * Buffers Result events and delivers them in one batch: enqueue appends under a lock on the
 * pending Vector, and dispatchAll holds the same lock while it passes each event that has a
 * callback to handleError when its value is a String and to handleNotify otherwise, then empties
 * the queue. One lazily created instance is shared through getInstance.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class EventQueue {
    Vector pending = new Vector();
    static EventQueue instance;

    private EventQueue() {
    }

    public static EventQueue getInstance() {
        if (instance == null) {
            instance = new EventQueue();
        }
        return instance;
    }

    public void enqueue(Result ev) {
        synchronized (this.pending) {
            this.pending.addElement(ev);
        }
    }

    public void dispatchAll() {
        synchronized (this.pending) {
            if (this.pending.size() > 0) {
                Enumeration e = this.pending.elements();
                while (e.hasMoreElements()) {
                    Result r = (Result) e.nextElement();
                    if (r.callback != null) {
                        if (r.isString()) {
                            String message = (String) r.value;
                            r.callback.handleError(r.code, message);
                        } else {
                            Object msgObj = r.value;
                            r.callback.handleNotify(r.code, msgObj);
                        }
                    }
                }
                // Events without a callback are dropped here too.
                this.pending.removeAllElements();
            }
        }
    }
}

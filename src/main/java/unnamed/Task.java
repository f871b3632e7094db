/*
 * Base class for work units owned by a TaskRunner manager. Each task takes an id from
 * TaskRunner.nextSequence, may hold a DataChannel callback and keeps a Vector of EventSink
 * listeners. dispatchString and dispatchObject call a handler, then drop the task from its manager
 * unless the handler returned 1. notifyString and notifyObject queue one Result per listener on
 * the shared EventQueue, but only until finish marks the task done. finish then reports the id to
 * the callback and calls its start.
 */
package unnamed;

import java.util.Vector;

public abstract class Task {
  int id;
  boolean finished;
  TaskRunner manager;
  DataChannel callback;
  Vector listeners;
  public byte mode;

  public Task(TaskRunner manager, byte mode) {
    this.manager = manager;
    this.listeners = new Vector();
    this.finished = false;
    this.id = TaskRunner.nextSequence();
    this.mode = mode;
  }

  public void addListener(final EventSink actionListener) {
    this.listeners.addElement(actionListener);
  }

  public void removeListener(final EventSink actionListener) {
    if (this.listeners.contains(actionListener)) {
      this.listeners.removeElement(actionListener);
    }
  }

  public int getId() {
    return this.id;
  }

  void setCallback(DataChannel callback) {
    this.callback = callback;
  }

  DataChannel getCallback() {
    return this.callback;
  }

  public void finish() {
    // The flag is set first, so the notify methods send nothing once finishing begins. The
    // callback then gets this id before it is started.
    this.finished = true;
    if (this.getCallback() != null) {
      this.getCallback().handleEvent(this.id);
      this.getCallback().start();
    }
  }

  public boolean isFinished() {
    return this.finished;
  }

  protected byte dispatchString(final int n, final String s) {
    final byte handleStringEvent = this.handleStringEvent(n, s);
    // A result of 1 keeps the task registered
    if (handleStringEvent != 1) {
      this.manager.removeTask(this);
    }
    return handleStringEvent;
  }

  protected void dispatchObject(final int n, final Object o) {
    // Same rule as dispatchString: only a handler result of 1 keeps the task, and the result
    // itself is not returned.
    if (this.handleObjectEvent(n, o) != 1) {
      this.manager.removeTask(this);
    }
  }

  public abstract byte handleObjectEvent(final int p0, final Object p1);

  public abstract byte handleStringEvent(final int p0, final String p1);

  public abstract byte execute();

  public abstract void handleEvent(int id, Object param);

  public void writeTo(HttpRequest op, byte what) {
    // Without a callback the request is neither stamped with this id nor sent.
    if (this.callback != null) {
      op.setId(this.getId());
      this.callback.sendPacket(op, what);
    }
  }

  protected void notifyString(int what, String str) {
    if (this.listeners != null && !isFinished()) {
      for (int k = 0; k < this.listeners.size(); k++) {
        // Results are queued on the shared EventQueue rather than handed to each listener
        // directly.
        final Result result = Result.ofString(what, str, (EventSink) this.listeners
            .elementAt(k));
        EventQueue.getInstance().enqueue(result);
      }
    }
  }

  protected void notifyObject(int what, Object object) {
    if (!isFinished() && this.listeners != null) {
      for (int k = 0; k < this.listeners.size(); k++) {
        final Result result = Result.ofObject(what, object, (EventSink) this.listeners
            .elementAt(k));
        EventQueue.getInstance().enqueue(result);
      }
    }
  }
}

/*
 * Callback for numeric notifications with an optional payload, and for numeric errors with message
 * text.
 */
package unnamed;

public interface EventSink {

    public void handleNotify(int what, Object param);

    public void handleError(int code, String message);
}

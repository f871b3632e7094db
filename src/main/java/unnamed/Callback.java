/*
 * Receives an integer event id with an arbitrary caller-supplied object.
 */
package unnamed;

public interface Callback
{
	public void onEvent( int eventId, Object custom );
}

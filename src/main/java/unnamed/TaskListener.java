package unnamed;

/**
 * Event callback.
 */
public interface TaskListener
{
	/**
	 * Takes no arguments, so a listener receives no result or status through it.
	 */
	void onFinish();
}

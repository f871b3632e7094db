package unnamed;

public class KeyButton extends CheckBoxItem
{
	/**
	 * Creates the button.
	 */
	public KeyButton(int itemId, String label)
	{
		super(itemId, label);
	}

	/**
	 * Processes key events, eg. raises key event.
	 *
	 * @param keyCode
	 *          the key to be handled
	 * @return true if key has been handled
	 */
	protected boolean handleKey(int keyCode)
	{
		// Only key code 14 is handled. It is consumed even when no listener is set.
		if (keyCode == 14)
		{
			if (listener != null)
			{
				listener.onEvent(itemId, this);
			}

			return true;
		}

		return false;
	}

	/**
	 * Called internally when the item has been pressed.
	 *
	 * @param x
	 *          the pointer x position
	 * @param y
	 *          the pointer y position
	 */
	protected void onPointerReleased(int x, int y)
	{
		// Fires the same event as key 14, wherever the pointer was released.
		if (listener != null)
		{
			listener.onEvent(itemId, this);
		}
	}
}

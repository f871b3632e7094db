/*
 * When told its task has finished, has the owning MainMenuScreen re-register its listeners.
 */
package unnamed;

class RefreshTask implements TaskListener
{
	private final MainMenuScreen	owner;

	RefreshTask(MainMenuScreen owner) {
		this.owner = owner;
	}

	public void onFinish() {
		owner.registerListeners();
	}
}

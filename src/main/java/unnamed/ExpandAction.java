/*
 * Advances the owning dialog's frameIndex and requests a repaint each time a task finishes.
 */
package unnamed;

class ExpandAction implements TaskListener {
	private final MessageDialog owner;

	ExpandAction(MessageDialog owner) {
		this.owner = owner;
	}

	public void onFinish() {
		owner.frameIndex += 1;
		owner.invalidate();
	}
}

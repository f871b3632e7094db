/*
 * Task listener that asks MailService for a mail sync when a task finishes while its PushWorker is
 * still running.
 */
package unnamed;

class RetryListener implements TaskListener {
	private final PushWorker owner;
	
	RetryListener(PushWorker owner) {
		this.owner = owner;
	}
	
	public void onFinish() {
		if (this.owner.isRunning()) {
			MailService.getInstance().syncMail(true, null, true, null);
		}
	}
}

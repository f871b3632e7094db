package unnamed;

/**
 * Refresh Service 监听器
 * @see TaskListener
 */
class RefreshListener implements TaskListener {

	private final PushWorker state;

	RefreshListener(PushWorker state) {
		this.state = state;
	}
	
	/**
	 * Syncs mail only while the worker is still running; otherwise the finish does nothing.
	 */
	public void onFinish() {
		//若正在运行，则同步邮件
		if( state.isRunning() ){
			MailService.getInstance().syncMail(true, null, false, null); //获取邮件
		}
	}

}

/*
 * Holds one shared instance per process that keeps the current RecordStoreCache session. It passes
 * account, property and mail loading to the singleton stores, keyed by SettingsStore.lastLoginId.
 * shutdown clears the property, mail, attachment and contact stores.
 */
package unnamed;

import com.netease.rpmms.SettingsStore;

public class AppController {
	private static AppController instance;
	private RecordStoreCache session;

	private AppController() {

	}

	public static AppController getInstance() {
		if (instance == null) {
			instance = new AppController();
		}
		return instance;
	}

	public void setSession(RecordStoreCache session) {
		this.session = session;
	}

	public RecordStoreCache getSession() {
		return this.session;
	}

	public void releaseSession() {
		if (this.session != null) {
			this.session.close();
		}
	}

	public void reloadAccounts(long currAccountId) {
		AccountManager.getInstance().reload();
	}

	public void clearAccounts() {
		AccountManager.getInstance().clear();
	}

	public void onIdle() {
	}

	public void loadAccountProperties() {
		PropertyStore.getInstance().loadAccount(SettingsStore.lastLoginId);
	}

	public void loadAccountMails() {
		long[] accounts = AccountManager.getInstance().getAccountIdsByBelongId(SettingsStore.lastLoginId);
		// One extra slot puts the login id first, before the accounts that belong to it; e.g.
		// login 3 with accounts {7, 9} gives {3, 7, 9}.
		long[] ids = new long[accounts.length + 1];
		ids[0] = SettingsStore.lastLoginId;
		System.arraycopy(accounts, 0, ids, 1, accounts.length);
		
		EmailStore.getInstance().loadMails(ids);
	}

	public void shutdown() {
		PropertyStore.getInstance().clear();
		EmailStore.getInstance().clear();
		AttachStore.getInstance().clear();
		ContactCache.getInstance().clearCaches();
	}
}

/*
 * Builds and drives a scrolling form for editing an existing MailItem or creating a new one, with
 * up to six text fields, a text panel and a switch. The constructor builds the form once, and text
 * fields go into a Vector in creation order, so every later method reads them by index through
 * scrollBy and getFieldText. Menu and back commands, field edits and dialog buttons all arrive
 * through onEvent, which runs saveAccount in mode 1 or stepFling in mode 0 after validateInput and
 * checkDuplicateAccount pass. Queued MailService work reports back through handleNotify or
 * handleError, and pendingRequest marks it as outstanding so a second press cannot queue it twice.
 */
package unnamed;

import com.netease.rpmms.ErrorMessages;
import com.netease.rpmms.SettingsStore;
import java.util.Vector;

public class AccountEditPage extends ScrollPanel implements EventSink,
		Screen, Callback {
	public AccountEditPage(MailItem e, NavigationController navigatorController,
			int pageMode) {
		account = e;
		navigator = navigatorController;
		mode = pageMode;
		// Building here means fields, rootForm, the save button and the switch all exist before
		// any event or scroll callback runs.
		snapToBounds();
	}

	private void snapToBounds() {
		setBackground(0xFFFFFF);
		setContent(this.buildForm());
	}

	private ImageWidget buildForm() {
		// rootForm is created only once; later calls return the same tree without reading the
		// account again.
		if (rootForm == null) {
			rootForm = new ImageWidget();
			rootForm.setPadding(5, 5, 5, 5);
			rootForm.setBackground(0xFFFFFF);
			rootForm.setLayoutManager(new BoxLayout(1));

			// Field indices follow the order of addField calls: 0 and 1 come from
			// addAccountFields, then 2 to 5 from addServerFields when that branch runs. The
			// last-login account gets only indices 0 and 1, so scrollBy returns null for 2 to 5.
			fields = new Vector();
			if (account == null
					|| account.getKey() != SettingsStore.lastLoginId) {
				rootForm.addChild(buildTitleRow(SettingsStore
						.getString(184), 0xE8EDF1));
				addAccountFields();
				rootForm.addChild(buildHintRow(""));
				rootForm.addChild(buildTitleRow(SettingsStore
						.getString(185), 0xE8EDF1));
				addServerFields();
			} else {
				addAccountFields();
			}
			// Values fill fields by index, so each array's order must match the field order; the
			// six-value array is only used when the server fields exist.
			if (mode == 1 && account != null) {
				if (account.getKey() == SettingsStore.lastLoginId) {
					fillFields(new String[] { account.displayName,
							account.sortKey });
				} else {
					fillFields(new String[] { account.displayName,
							account.sortKey, account.fullName, account.address,
							account.emailAddress,
							account.messageCount + "" });
					// Field 2 is locked in edit mode, so hasChanges does not compare it and
					// saveAccount sends it back as loaded.
					this.scrollBy(2).getParent().setFocusable(false);
					this.scrollBy(2).setEditable(false);
				}
				// The owner name is decoded for display here; saveAccount and stepFling encode the
				// panel text again when writing.
				this.getSaveButton().setText(
						AddressUtil.decodeName(account.ownerName));
				this.getSecurityPicker().setChecked(account.isHidden());
			}
			scrollBy(0).requestFocus();

		}
		return rootForm;
	}

	/**
	 * Writes values to fields 0, 1, 2 and so on in turn; an array longer than fields makes
	 * elementAt throw ArrayIndexOutOfBoundsException.
	 */
	private void fillFields(String[] fieldValues) {
		for (int i = 0; i < fieldValues.length; i++) {
			((TextInputField) fields.elementAt(i)).setText(fieldValues[i]);
		}
	}

	/**
	 * Returns the field at index i, or null when the form has fewer fields, as in the two-field
	 * form of the last-login account.
	 */
	private TextInputField scrollBy(int i) {
		if (i >= fields.size()) {
			return null;
		}
		return (TextInputField) fields.elementAt(i);
	}

	private void addAccountFields() {
		addField(SettingsStore.getString(188), 0, 64,
				true);
		addField(SettingsStore
				.getString(171), 0, 40, true);
		addLabelRow(SettingsStore
				.getString(172));
	}

	/**
	 * Server fields are editable only while MailService reports not finished; the same test
	 * decides whether validateInput checks them.
	 */
	private void addServerFields() {
		boolean startmode = !MailService.getInstance().isFinished();
		addField(SettingsStore.getString(186),
				1048576, -1, startmode);
		addField(SettingsStore.getString(187),
				65536, -1, startmode);
		addField(SettingsStore.getString(189), 0,
				60, startmode);
		addField(SettingsStore.getString(190),
				2, 5, startmode);
	}

	/**
	 * The mode parameter here is only passed to the TextInputField constructor, not the page mode;
	 * the title text labels both the hint row and the field.
	 */
	private void addField(String title, int mode, int maxLen,
			boolean startmode) {
		// add label. set style
		rootForm.addChild(buildHintRow(title));
		// add edit box. set style
		TextInputField field = new TextInputField(mode);
		field.setTitle(title);
		field.setMaxLength(maxLen);
		field.setListener(this);
		field.setEditable(startmode);
		rootForm.addChild(buildFieldRow(field));

		fields.addElement(field);
	}

	/**
	 * Add comment row
	 * 
	 * @param comment
	 *            The content of comment row
	 */
	private void addLabelRow(String comment) {

		// add comment row
		rootForm.addChild(this.buildHintRow(comment));
		// The save button and the switch share one row under the hint; both are created lazily so
		// buildForm and the save paths reach the same instances.
		rootForm.addChild(this.buildButtonRow(this.getSaveButton()));
	}

	/********************************* Start set button ************************************/
	private TextPanel getSaveButton() {
		if (this.saveButton == null) {
			this.saveButton = new TextPanel();
			this.saveButton.setTitle(SettingsStore
					.getString(172));
			this.saveButton.setListener(this);
			this.saveButton.setMaxLength(256);
			this.saveButton.setBorderColor(0xB4C2C6);
			this.saveButton.setText("");
		}
		return this.saveButton;
	}

	private ImageWidget buildButtonRow(TextPanel button) {
		ImageWidget row = new ImageWidget();

		row.setBackground(0xFFFFFF);
		row.setLayoutManager(new BoxLayout(1, 1));

		row.setPadding(0, 0, 7, 0);
		row.addChild(button);
		row.addChild(getSecurityPicker());
		return row;
	}

	CheckBoxItem securityPicker;

	private CheckBoxItem getSecurityPicker() {
		if (this.securityPicker == null) {
			this.securityPicker = new CheckBoxItem(
					3302, SettingsStore
							.getString(173));
			this.securityPicker.setCheckImages(ResourceManager.getInstance()
					.getIcon(ResourceManager.RESOURCE_SWITCH_OFF),
					ResourceManager.getInstance().getIcon(
							ResourceManager.RESOURCE_SWITCH_ON));

			this.securityPicker.setListener(this);
			// Defaults to checked; buildForm overwrites this with the account's hidden state in
			// mode 1.
			this.securityPicker.setChecked(true);
			this.securityPicker.setBackground(0xFFFFFF);
		}
		return this.securityPicker;
	}

	/********************************** End set button *************************************/
	/**
	 * Build a Hint text row on top of FieldWidget
	 * 
	 * @param hint
	 *            hint text
	 * @return a hint row
	 */
	private ImageWidget buildHintRow(String hint) {
		ImageWidget row = new ImageWidget();

		row.setBackground(0xFFFFFF);
		row.setLayoutManager(new FillBoxLayout(0));
		row.setFocusable(false);
		row.setPadding(0, 0, 9, 0);

		Widget lbl = new Label(hint);
		lbl.setBackground(0xFFFFFF);
		row.addChild(lbl);
		return row;
	}

	/**
	 * Build a title row on top of hint row
	 * 
	 * @param title
	 *            editbox title
	 * @return a title row
	 */
	private ImageWidget buildTitleRow(String title, int bg) {
		ImageWidget row = new ImageWidget();
		row.setBackground(0xFFFFFF);
		row.setLayoutManager(new BoxLayout(1, 1));
		row.setFocusable(false);
		row.setPadding(0, 0, 0, 0);
		Label lbl = new Label(title);
		lbl.setBackground(bg);
		lbl.setTextAlign(4);
		lbl.setPadding(0, 0, 2, 0);
		row.addChild(lbl);
		return row;
	}

	/**
	 * Build a editbox row
	 * 
	 * @param field
	 *            FieldWidget
	 * @return a field row
	 */
	private ImageWidget buildFieldRow(TextInputField field) {
		ImageWidget row = new ImageWidget();

		row.setBackground(0xFFFFFF);
		row.setLayoutManager(new BoxLayout(1, 1));

		row.setPadding(0, 0, 7, 0);
		row.addChild(field);
		return row;
	}

	private void splitAddressFields() {
		// Runs whenever field 2 is edited; a value without a mail domain leaves fields 4 and 5 as
		// they are.
		String address = getFieldText(2);
		if (address == null || address.length() == 0) {
			return;
		}
		address = AddressUtil.getMailDomain(address);
		if (address != null && address.length() > 0) {
			this.scrollBy(4).setText(AddressUtil.getServerHost(address));
			this.scrollBy(5).setText(AddressUtil.getServerPort(address));
		}
	}

	public void onEvent(int eventType, Object param) {
		switch (eventType) {
		// Result codes 1 and 2 close the page and any other code only closes the dialog; either
		// way the outstanding request is forgotten.
		case 1: {
			int exitType = ConfirmDialog.getInstance().getResultCode();
			if (exitType != 1 && exitType != 2) {
				ConfirmDialog.getInstance().dismiss();
			} else {
				this.navigator.goBack();
			}
			pendingRequest = null;
			break;
		}
		// Back command outside mode 1: any field edit since the page opened asks for confirmation,
		// even if the text was later typed back.
		case 4: {
			if (dirty2) {
				ConfirmDialog.show(SettingsStore
						.getString(206), 0, 3, 3);
				ConfirmDialog.getInstance().setListener(this);
			} else {
				this.navigator.goBack();
			}
			break;
		}

		// Back command in mode 1, where the form is compared value by value with the stored data
		// instead of using dirty2.
		case 2005:
			if (hasChanges()) {
				ConfirmDialog.show(SettingsStore
						.getString(600), 3, 2, -1);
				ConfirmDialog.getInstance().setListener(this);
			} else {
				this.navigator.goBack();
			}

			break;
		// Cancels the queued task through finish before closing the progress dialog; 9104 below
		// does the same.
		case 2007: {
			if (pendingRequest != null) {
				pendingRequest.finish();
				pendingRequest = null;
			}
			ConfirmDialog.getInstance().dismiss();
			break;
		}

		// Menu command from getMenu: mode 0 creates a new item, mode 1 saves the given account.
		case 2019: {
			if (mode == 0) {
				stepFling();
			} else if (mode == 1) {
				saveAccount();
			}
			break;
		}
		// Raised by a TextInputField listener; editing field 2 refills the host and port fields
		// from its domain.
		case 9004: {
			if (param != null && param instanceof TextInputField) {
				if ((TextInputField) param == scrollBy(2)) {
					splitAddressFields();
				}
				dirty2 = true;
			}
			break;
		}
		case 9101: {
			int exitType = ConfirmDialog.getInstance().getResultCode();
			pendingRequest = null;
			ConfirmDialog.getInstance().dismiss();
			if (exitType == 3) {
				this.navigator.goBack();
			}
			break;
		}
		// The user confirmed in the dialog, so the same action as the menu command runs.
		case 9102: {
			ConfirmDialog.getInstance().dismiss();
			if (mode == 0) {
				stepFling();
			} else if (mode == 1) {
				saveAccount();
			}
			break;
		}
		case 9103: {
			ConfirmDialog.getInstance().dismiss();
			this.navigator.goBack();
			break;
		}
		case 9104: {
			if (pendingRequest != null) {
				pendingRequest.finish();
				pendingRequest = null;
			}
			ConfirmDialog.getInstance().dismiss();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * For the last-login account the fields are compared with SettingsStore.activeStore, otherwise
	 * with the account passed in, stopping at the first difference. Field 2 is left out as it is
	 * locked in edit mode. Trimming in getFieldText means displayName "Home" and field text "Home
	 * " compare equal.
	 */
	private boolean hasChanges() {
		boolean changed = false;
		if (account != null
				&& account.getKey() == SettingsStore.lastLoginId) {
			if (getFieldText(0) == null) {
				changed = false;
			} else {
				if (!SettingsStore.activeStore.displayName
						.equals(getFieldText(0))) {
					changed = true;
				} else {
					if (getFieldText(1) == null) {
						changed = false;
					} else {
						if (!SettingsStore.activeStore.sortKey
								.equals(getFieldText(1))) {
							changed = true;
						} else {
							if (!SettingsStore.activeStore.ownerName
									.equals(getSaveButton().getText())
									|| SettingsStore.activeStore.isHidden() != getSecurityPicker()
											.isChecked()) {
								changed = true;
							}
						}
					}
				}
			}
		} else {
			if (account.displayName.equals(getFieldText(0))
					&& account.sortKey.equals(getFieldText(1))
					&& account.ownerName
							.equals(getSaveButton().getText())
					&& account.isHidden() == getSecurityPicker()
							.isChecked()
					&& account.address.equals(getFieldText(3))
					&& account.emailAddress.equals(getFieldText(4))
					&& (account.messageCount + "")
							.equals(getFieldText(5))) {
				changed = false;
			} else {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Returns "" rather than null for a missing or empty field, so callers can call equals and
	 * length directly. Every index except 3 is trimmed: "  a@b  " in field 2 becomes "a@b", while
	 * field 3 keeps its spaces.
	 */
	private String getFieldText(int i) {
		TextInputField sf = scrollBy(i);
		if (sf == null || sf.getText() == null || sf.getText().length() <= 0) {
			return "";
		}
		String text = sf.getText();
		if (i != 3) {
			text = text.trim();
		}
		return text;
	}

	/**
	 * Edit path, acting only when an account was supplied; validation and the duplicate check each
	 * show their own dialog and stop the save.
	 */
	private void saveAccount() {
		if (!validateInput()) {
			return;
		}

		if (account != null) {
			if (checkDuplicateAccount()) {
				return;
			}

			// Keys 7, 10, 8 and 4 are written for every account; keys 2, 1, 11 and 12 only for
			// accounts other than the last-login one.
			IntMap values = new IntMap();
			values.putString(7, AddressUtil
					.encodeAddress(getFieldText(1)));
			values.putString(10, getFieldText(0));
			values.putString(8, AddressUtil
					.encodeName(getSaveButton().getText()));

			short flag = account.flags;
			// Bit 8 (value 256) holds the switch state while the other bits of flags are kept:
			// flags 0x0003 become 0x0103 when checked and stay 0x0003 when not.
			final short SEC_MASK = 1 << 8;

			if (getSecurityPicker().isChecked()) {
				flag |= SEC_MASK;
			} else {
				flag &= ~SEC_MASK;
			}
			values.putShort(4, flag);

			if (account.getKey() != SettingsStore.lastLoginId) {
				values.putString(2, getFieldText(2));
				values.putString(1, getFieldText(3));
				values.putString(11, getFieldText(4));

				// parseInt needs field 5 to hold a decimal integer and throws
				// NumberFormatException otherwise.
				values.putInt(12, Integer
						.parseInt(getFieldText(5)));

			}

			// A changed server setting on an inbox account goes through a queued update behind a
			// progress dialog, whose result arrives in handleNotify or handleError. Any other save
			// is written at once, and the page closes only if the write reports success.
			if (account.isInbox()
					&& account.getKey() != SettingsStore.lastLoginId
					&& isFieldChanged()
					&& !MailService.getInstance().isFinished()) {
				if (pendingRequest == null) {
					ConfirmDialog.show(
							SettingsStore
									.getString(205), 8, 4, -1);
					ConfirmDialog.getInstance().setListener(this);
					pendingRequest = MailService.getInstance()
							.enqueueContactUpdate(account, values, this);
				}
			} else {
				if (MailService.getInstance().updateContactFields(account,
						values)) {
					this.navigator.goBack();
				} else {
					ConfirmDialog
							.show(SettingsStore
									.getString(193), 0, 1, -1);
					ConfirmDialog.getInstance().setListener(this);
				}

			}
		}
	}

	private boolean isFieldChanged() {
		if (account.address != null
				&& getFieldText(3).equals(account.address) == false) {
			return true;
		}

		if (getFieldText(4)
				.toLowerCase()
				.equals(account.emailAddress.toLowerCase()) == false) {
			return true;
		}

		if (getFieldText(5).equals(account.messageCount + "") == false) {
			return true;
		}

		return false;
	}

	/**
	 * Create path; field 3 gets its own trim check first because getFieldText leaves that field
	 * untrimmed, so spaces alone would count as text.
	 */
	protected void stepFling() {
		String server = getFieldText(3);
		if (server == null || server.trim().length() == 0) {
			ConfirmDialog.show(SettingsStore
					.getString(501), 0, 1, 0);
			scrollBy(3).requestFocus();
			ConfirmDialog.getInstance().setListener(this);
			return;
		}
		if (!validateInput()) {
			return;
		}

		if (checkDuplicateAccount()) {
			return;
		}

		// The new item takes its mailId and timestamp from the active store; the owner name is
		// encoded before storage.
		MailItem e = new MailItem();
		e.mailId = SettingsStore.activeStore.mailId;
		e.sortKey = AddressUtil.encodeAddress(getFieldText(1));
		e.displayName = getFieldText(0);
		e.fullName = getFieldText(2);
		e.address = getFieldText(3);
		e.emailAddress = getFieldText(4);
		e.messageCount = Integer.parseInt(getFieldText(5));
		e.timestamp = SettingsStore.activeStore.getKey();

		e.ownerName = AddressUtil
				.encodeName(getSaveButton().getText());
		e.setHidden(getSecurityPicker().isChecked());
		// need to verify account before creating
		if (pendingRequest == null) {
			ConfirmDialog.show(SettingsStore
					.getString(205), 8, 4, -1);
			ConfirmDialog.getInstance().setListener(this);
			pendingRequest = MailService.getInstance().enqueueContactFetch(e,
					this);
		}
	}

	/**
	 * Returns true, after showing a dialog, when the display name or, for a new item, the address
	 * is already in use.
	 */
	private boolean checkDuplicateAccount() {
		// reject an alias or address that already exists
		String dispname = getFieldText(0);
		if (dispname == null) {
			dispname = "";
		}
		dispname = dispname.toLowerCase();
		// The condition reduces to: no account, or the account's name differs from field 0
		// ignoring case. Renaming "Work" to "work" skips the lookup, and an empty name is never
		// rejected here even when hasAccount matches it.
		if ((account == null || !(account == null || account.displayName
				.toLowerCase().equals(dispname)))
				&& MailService.getInstance().hasAccount(dispname)) {
			if (dispname.length() > 0) {
				ConfirmDialog.show(SettingsStore
						.getString(526), 0, 1, 0);
				scrollBy(1).requestFocus();
				ConfirmDialog.getInstance().setListener(this);
				return true;
			}
		}
		// Only new items check field 2, rejecting an address MailService already holds or one
		// equal to the active store's fullName, ignoring case.
		if (account == null) {
			String address = getFieldText(2);
			if (address == null) {
				address = "";
			}
			address = address.toLowerCase();
			if (MailService.getInstance().containsContact(
					address)
					|| SettingsStore.activeStore.fullName.toLowerCase()
							.equals(address.toLowerCase())) {
				ConfirmDialog.show(SettingsStore
						.getString(527), 0, 1, 0);
				scrollBy(2).requestFocus();
				ConfirmDialog.getInstance().setListener(this);
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks run in order and stop at the first failure, which shows a dialog and, for the server
	 * fields, moves focus to the field at fault.
	 */
	private boolean validateInput() {
		// quotes and angle brackets are not allowed here

		String surname = getFieldText(1);
		if (surname.indexOf('\'') >= 0 || surname.indexOf('\"') >= 0
				|| surname.indexOf('<') >= 0 || surname.indexOf('>') >= 0) {
			ConfirmDialog.show(SettingsStore
					.getString(525), 2, 1, 0);
			ConfirmDialog.getInstance().setListener(this);
			return false;
		}

		// The condition reduces to account != null and it being the last-login account; only then
		// are the server checks skipped, since that form has no server fields.
		if ((account == null || (account.getKey() == SettingsStore.lastLoginId))
				&& account != null) {

		} else {
			// Once MailService reports finished, fields 2, 4 and 5 are not checked at all.
			if (!MailService.getInstance().isFinished()) {
				String email = getFieldText(2);
				if (email == null || email.trim().length() == 0) {
					ConfirmDialog.show(SettingsStore
							.getString(509), 0, 1, 0);
					scrollBy(2).requestFocus();
					ConfirmDialog.getInstance().setListener(this);
					return false;
				}
				if (!ContactUtil.isEmailAddress(email)) {
					ConfirmDialog.show(SettingsStore
							.getString(514), 0, 1, 0);
					scrollBy(2).requestFocus();
					ConfirmDialog.getInstance().setListener(this);
					return false;
				}

				String domainName = getFieldText(4);
				if (domainName == null || domainName.trim().length() == 0) {
					ConfirmDialog.show(SettingsStore
							.getString(510), 0, 1, 0);
					scrollBy(4).requestFocus();
					ConfirmDialog.getInstance().setListener(this);
					return false;
				}
				String protocol = getFieldText(5);
				if (protocol == null || protocol.trim().length() == 0) {
					ConfirmDialog.show(SettingsStore
							.getString(511), 0, 1, 0);
					scrollBy(5).requestFocus();
					ConfirmDialog.getInstance().setListener(this);
					return false;
				}
			}

		}

		return true;
	}

	/**
	 * fields holds at least two entries once buildForm has run, so lastElement and firstElement do
	 * not throw.
	 */
	protected void scrollToBottom() {
		super.scrollToBottom();
		TextInputField field = (TextInputField) fields.lastElement();
		if (field != null) {
			field.requestFocus();
		}
	}

	protected void scrollToTop() {
		super.scrollToTop();
		TextInputField field = (TextInputField) fields.firstElement();
		if (field != null) {
			field.requestFocus();
		}
	}

	/**
	 * After a scroll with nonzero x, focus moves to the first field, searching top down, whose
	 * position plus scrollY lies below the top of the page.
	 */
	protected void scrollContentAt(int x, int y) {
		super.scrollContentAt(x, y);
		if (x != 0) {
			for (int i = 0; i < fields.size(); i++) {
				TextInputField field = (TextInputField) fields.elementAt(i);
				if (field.getY() + scrollY > this.getY()) {
					field.requestFocus();
					return;
				}
			}
		}
	}

	/**
	 * The mirror search runs from the last field upward and focuses the first one whose position
	 * plus scrollY lies above the page's bottom edge.
	 */
	protected void scrollContentBy(int x, int y) {
		super.scrollContentBy(x, y);
		if (x != 0) {
			for (int i = fields.size() - 1; i >= 0; i--) {
				TextInputField field = (TextInputField) fields.elementAt(i);
				if (field.getY() + scrollY < this.getY() + this.getHeight2()) {
					field.requestFocus();
					return;
				}
			}
		}
	}

	public void onShow() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public String getTitle() {
		switch (mode) {
		case 0:
			return SettingsStore.getString(47);
		case 1:
			return SettingsStore.getString(48);
		default:
			return "";

		}
	}

	/**
	 * The id chosen here decides which onEvent branch handles back: 2005 compares values in mode
	 * 1, 4 uses dirty2 otherwise. The command is created once, so it follows the mode at first
	 * call.
	 */
	public MenuCommand getBackCommand() {
		if (leftCommand == null) {
			if (mode == 1) {
				leftCommand = ResourceManager.createMenuItem(
						2005, SettingsStore
								.getString(6));
			} else {
				leftCommand = ResourceManager.createMenuItem(
						4, SettingsStore
								.getString(6));
			}
			leftCommand.setListener(this);
		}
		return leftCommand;
	}

	/**
	 * The created item raises 2019, which onEvent turns into stepFling or saveAccount.
	 */
	public MenuCommand getMenu() {
		if (timerCommand == null) {
			timerCommand = MainMenuHandler.getInstance().createItem(
					2019, 0,
					this);
		}
		return timerCommand;
	}

	/**
	 * Reuses the progress dialog opened by saveAccount or stepFling, turning it into an error
	 * message chosen by commandId, and clears pendingRequest so the action can be started again.
	 */
	public void handleError(int commandId, String errorText) {
		pendingRequest = null;
		ConfirmDialog.getInstance().setText(
				ErrorMessages.getErrorMessage(commandId));
		ConfirmDialog.getInstance().setMode(2);
		ConfirmDialog.getInstance()
				.setButtons(1);
		ConfirmDialog.getInstance().setListener(this);
	}

	/**
	 * Notifications 5257 and 5258 end the queued task and close the page; other ids are ignored.
	 */
	public void handleNotify(int notifyId, Object info) {
		switch (notifyId) {
		case 5257:
		case 5258:
			pendingRequest = null;
			ConfirmDialog.getInstance().dismiss();
			this.navigator.goBack();
			break;
		}
	}

	/**
	 * Non-null only between queuing a MailService task and its result, error or cancellation.
	 */
	Task pendingRequest;
	private ImageWidget rootForm;
	Vector fields;
	TextPanel saveButton;

	MailItem account;
	MenuCommand leftCommand;
	MenuCommand timerCommand;
	/**
	 * 0 creates a new item through stepFling, 1 edits account through saveAccount; it also picks
	 * the title and the back command.
	 */
	int mode;
	/**
	 * Set on any field edit and never cleared; read only by the back command used outside mode 1.
	 */
	boolean dirty2 = false;

	NavigationController navigator;
}

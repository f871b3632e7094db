/*
 * Builds and drives an email compose screen: a scrollable form whose header rows (From chooser,
 * To, optional CC and BCC, Subject, optional attachments) and body editor are created lazily and
 * seeded from an IntMap of integer-keyed settings. That map is the shared state: field edits, row
 * additions and removals, attachment changes and address picks all write into it, and buildMessage
 * reads it back to store a draft or queue a send through MailService. Commands, field-change
 * notices and dialog answers all arrive through onEvent, while handleNotify receives address picks
 * and a request to rebuild with a new body. A constructor must fill settings before stepFling
 * runs, because every widget getter reads it.
 */
package unnamed;

import java.util.Vector;

import com.netease.rpmms.ErrorMessages;
import com.netease.rpmms.SettingsStore;

public class ComposeScreen extends ScrollPanel implements EventSink, Screen, Callback {

	//Row ids, also the command ids of the row labels
	private static final int TO_ROW_ID = 3103;
	/**
	 * The same ids serve as the pending-request codes that scrollBy stores and addRecipients
	 * switches on to choose the target field.
	 */
	private static final int CC_ROW_ID = 3101;
	private static final int BCC_ROW_ID = 3102;
	private static final int ATTACH_ROW_ID = 3104;

	//UI components
	private ImageWidget rootPanel = null;
	/**
	 * Vertical box of header rows; the insertion indexes in addCcRow, addBccRow and addAttachRow
	 * count positions in it, with From at 0 and To at 1.
	 */
	private ImageWidget rowsPanel = null;
	private ItemListScreen fromChooser;
	private TextInputField toField, ccField, bccField, subjectField, attachField;

	/**
	 * addCcRow stores the CC row in toRow and addBccRow stores the BCC row in ccRow, and
	 * removeCcRow and removeBccRow remove those same fields.
	 */
	private ImageWidget toRow, ccRow, attachRow;
	private TextPanel bodyEditor;

	private MenuCommand mainMenu;
	private MenuCommand optionsMenu;

	private NavigationController navigator;
	/**
	 * Account whose sender entry is preselected in the From chooser; it falls back to the last
	 * login id when no positive id is supplied.
	 */
	private long accountId = 0;

	private FileBrowser sendTaskUI;
	private EnclosureManagerCanvas uploadTaskUI;

	/**
	 * When set, the 1300 dialog answer goes to the home screen instead of the previous one, and
	 * clears the flag.
	 */
	private boolean sendPending = false;
	/**
	 * Event 2002 calls confirmExit while this is true; otherwise it only sets it back to true.
	 */
	private boolean firstEntry = true;
	/**
	 * Row id recorded by scrollBy so that the address picked later (notify 10001) lands in the
	 * matching field.
	 */
	private int pendingRequest;

	/**
	 * Address chooser, created on first use and reopened for each later pick.
	 */
	FolderTreeScreen dialog;
	//Settings data
	IntMap settings;
	//是否做了修改
	boolean modified;

	/**
	 * String ids for the choice list confirmExit shows; picking item 0 makes handleDialogResult
	 * save a draft.
	 */
	public static final int errorIds[] = { 670, 671 };
	/**
	 * Shown under result code 1301 when the To field is empty.
	 */
	public static final int warningIds[] = { 681 };

	//Construction
	public ComposeScreen(MmsMessage parent ,NavigationController navigator) {
		// Starts from the last login id; a parent message with a positive threadId overrides it,
		// so the parent's account stays selected.
		accountId = (SettingsStore.lastLoginId);
		if (parent != null) {
			if (parent.threadId > 0) { //原账号
				accountId = parent.threadId;
			}
		}
		this.navigator = navigator;
		//还原设置
		settings = buildSettings(parent);
		// settings must already be filled here, since each lazy getter seeds its widget from it.
		stepFling();
		//默认为没有做修改
		modified = false;
	}
	
	/**
	 * Takes a prefilled settings map directly; key 7 carries the account id, and a missing or
	 * non-positive value falls back to the last login id.
	 */
	public ComposeScreen(IntMap options ,NavigationController navigator) {
		settings = new IntMap();
		if(options != null){
			// options becomes the live settings map itself, so later edits on this screen write
			// into the caller's map.
			settings = options;
		}
		if (settings.getLong(7) != null) {
			accountId = settings.getLong(7);
		}
		if (accountId <= 0) { //如果没有Account以登陆账号替代
			accountId = (SettingsStore.lastLoginId);
		}
		this.navigator = navigator;
		stepFling();
		//默认为没有做修改
		modified = false;
	}
	//UI Builder
	protected void stepFling() {                                              //构造界面

		// Also reused by handleNotify after it nulls the cached widgets, so the getters rebuild
		// them from the current settings.
		addChild(buildRootPanel());
		setBackground(0xffffff);
	}

	//Screen layout section
	protected ImageWidget buildRootPanel() {
		// The null check means a second call only rebuilds once handleNotify has cleared
		// rootPanel; otherwise the existing panel is returned.
		if (rootPanel == null) { //如果对象为空，将进入此过程构造该对象
			rootPanel = new ImageWidget();
			rootPanel.setBackground(0xffffff);
			rootPanel.setPadding(5, 5, 5, 5);
			rootPanel.setBackground(0xffffff);
			rootPanel.setLayoutManager(new BorderLayout());

			ViewContainer topPanel = getRowsPanel();

			ImageWidget fromRow = createRow(SettingsStore
					.getString(279),
					getFromChooser());
			topPanel.addChild(fromRow);

			toField = getToField();
			ImageWidget toRow = createRow(SettingsStore
					.getString(285), TO_ROW_ID,
					toField);
			topPanel.addChild(toRow);

			if (settings.getString(9) != null) {
				toField.setText(settings.getString(9));
			}

			// A CC or BCC row is shown whenever its key is present, even holding an empty string,
			// because addCcRow and addBccRow store empty strings to mark a row as shown.
			if (settings.getString(10) != null) {
				addCcRow();
			}

			if (settings.getString(11) != null) {
				addBccRow();
			}

			TextInputField subjectField = getSubjectField();
			ImageWidget subjectRow = createRow(SettingsStore
					.getString(289),
					subjectField);
			topPanel.addChild(subjectRow);

			//创建附件区域
			final Object attachment = settings.getObject(22);
			// The attachment row appears only for a nonempty list under key 22; the cast expects
			// that key to hold a Vector.
			if (attachment != null) {
				Vector attachs = (Vector) attachment;
				if (attachs != null) {
					if (attachs.size() > 0) {
						addAttachRow();
					}
				}
			}
			rootPanel.addChildWithConstraints(topPanel,
					"North");
			rootPanel.addChildWithConstraints(getBodyEditor(),
					"Center");
		}
		return rootPanel;
	}

	/**
	 * Copies a parent message into a fresh map: its sort key into 20, which buildMessage later
	 * treats as the id of the stored message to update, its subject into 0, and the mail's
	 * subject, sender, recipient and copy recipient into keys 8, 9, 10 and 11. Empty strings are
	 * skipped, so absent keys keep the CC and BCC rows hidden.
	 */
	private IntMap buildSettings(MmsMessage parent ) {

		//缺省信息
		IntMap config = new IntMap();
		if (parent != null) { //复制一份对象信息
			if (parent.getSortKey() != 0) {
				config.putLong(20, parent.getSortKey());
			}
			if (parent.imagePath != null) {
				config.putString(6, parent.imagePath);
			}

			if (parent.subject != null) {
				if (parent.subject.length() > 0) {
					config.putString(0, parent.subject);
				}
			}
			config.putByte(4, parent.flags);
			config.putLong(21, parent.threadTime);

			MailMessage mail = MailService.getInstance().getEmailInfo(parent);
			if (mail.subject != null) {
				if (mail.subject.length() > 0) {
					config.putString(8, mail.subject);
				}
			}
			if (mail.sender != null) {
				if (mail.sender.length() > 0) {
					config.putString(9, mail.sender);
				}
			}
			if (mail.recipient != null) {
				if (mail.recipient.length() > 0) {
					config.putString(10, mail.recipient);
				}
			}
			if (mail.copyRecipient != null) {
				if (mail.copyRecipient.length() > 0) {
					config.putString(11, mail.copyRecipient);
				}
			}
			if (mail.body != null) {
				if (mail.body.length() > 0) {
					// A summary from MailService takes precedence over the full body, but is only
					// looked up when the body is nonempty.
					String summary = MailService.getInstance().getEmailSummary(parent);
					if(summary != null){
						config.putString(15,summary);
					}else{
						config.putString(15,mail.body);
					}
				}
			}
			// Parts are carried over only for drafts, which is what makes buildRootPanel show the
			// attachment row.
			if (parent.isDraft()) {
				config.putObject(22, parent.parts);
			}
			config.putByte(17, parent.extraFlags);
			if (mail.encoding != null) {
				if (mail.encoding.length() > 0) {
					// A nonempty encoding also sets bit 1 in key 24, which getBodyEditor tests
					// when choosing how to fill the body.
					config.putString(25, mail.encoding);
					config.putByte(24, (byte) 1);
				}
			}
		}
		return config;
	}

	private ImageWidget getRowsPanel() {                                    
		// Created once with this screen as its owner; handleNotify clears it to force a rebuild.
		if (rowsPanel == null) {
			rowsPanel = new ListCommandHandler(this);
			rowsPanel.setResizable(false);
			rowsPanel.setLayoutManager(new BoxLayout(1, 5));
		}
		return rowsPanel;
	}

	/**
	 * Row labels built here carry the row id and this screen as listener, matching the row-id
	 * cases in onEvent that open the address chooser or the attachment manager.
	 */
	private ImageWidget createRow(String label, int rowId,
			TextInputField header) {

		Label rowIndicator = new Label(label);

		rowIndicator.setSelectedIndex(rowId);
		rowIndicator.setListener(this);
		rowIndicator.setWrapEnabled(true);
		rowIndicator.setResizable(true);
		rowIndicator.setPadding(2, 2, 2, 2);
		rowIndicator.setTextAlign(4);
		rowIndicator.setBackground(0xffffff);

		header.setTitle(label);
		return createLabeledRow(rowIndicator, header);

	}

	/**
	 * Plain label with no id or listener, used for the From and Subject rows.
	 */
	private ImageWidget createRow(String label,
			TextInputField header) {

		Label rowIndicator = new Label(label);
		rowIndicator.setPadding(2, 2, 2, 2);
		rowIndicator.setBackground(0xffffff);
		rowIndicator.setTextAlign(4);

		header.setTitle(label);
		return createLabeledRow(rowIndicator, header);
	}

	/**
	 * Label goes West and the field takes Center, so the field gets the width left over after the
	 * label.
	 */
	private ImageWidget createLabeledRow(Widget label, Widget field) {
		ImageWidget panel = new ImageWidget();

		panel.setLayoutManager(new BorderLayout(5, 0));

		field.setResizable(false);

		panel.setResizable(false);
		panel.setBackground(0xffffff);
		panel.addChildWithConstraints(label, "West");
		panel.addChildWithConstraints(field, "Center");
		return panel;
	}

	//Event section
	protected boolean handleKey(int keyCode) {                                

		// keys are only handled here while the body editor has focus
		if (!bodyEditor.isFocused()) {
			return super.handleKey(keyCode);
		}

		switch (keyCode) {

		// Key codes 12 and 13 map to commands 28004 and 28003 through handleCommand; any other key
		// falls back to the default handling.
		case 12:
			handleCommand(28004);
			break;

		case 13:
			handleCommand(28003);
			break;

		default:
			return super.handleKey(keyCode);
		}

		return true;

	}

	/**
	 * Central dispatcher for menu commands, field-change notices and dialog callbacks; event ids
	 * not listed here are ignored.
	 */
	public void onEvent(int eventId, Object source)  {                         //按命令id执行相应的方法

		switch (eventId) {
		// Events -1 and 3 only show a notice dialog, each with its own text.
		case -1:
			ConfirmDialog.show(SettingsStore.getString(575), 2, 1, -1);
			ConfirmDialog.getInstance().setListener(this);
			break;
		case 0: //添加附件
			if (source instanceof String) {
				addAttachment((String) source);
			}
			break;
		case 1: //删除附件
			if (source instanceof String) {
				removeAttachment((String) source);
			}
			break;
		case 3:
			ConfirmDialog.show(SettingsStore.getString(574), 2, 1, -1);
			ConfirmDialog.getInstance().setListener(this);
			break;
		case 2002:
			if (firstEntry) {
				confirmExit();
				break;
			}
			firstEntry = true;
			break;
		case 2005: //回到原界面
			confirmExit();
			break;
		case 2013:
			confirmExit();
			break;
		case 2301: //发送邮件
			// Sending starts only when validateFields passes; a blank subject is instead resolved
			// through the 1200 answer handled in case 9101.
			if (validateFields()) {
				sendMessage();
			}
			break;
		case 2302: //打开本地文件夹
			if (!VideoCapture.getInstance().isSupported()) {
				startSendTask();
			}
			break;
		case 2303: //保存草稿
			saveDraft();
			break;
		case 2304: //显示抄送(CC)项
			addCcRow();
			break;
		case 2305: //显示BCC(发送密件抄送)项
			addBccRow();
			break;
		case 2306:
			navigator.goBack();
			break;
		case 2307: //删除抄送(CC)项
			removeCcRow();
			break;
		case 2308: //删除密件抄送(BCC)项
			removeBccRow();
			break;
		case 2309: //删除附件项
			removeAttachRow();
			break;
		case 2310:
			startSendTask();
			break;
		case 2311:
			MainMenuHandler.getInstance().checkAndConnect(this);//检测连接
			break;
		case 3001:
			if (source != null && source instanceof Vector) {
				setAttachments((Vector) source);
			}
			break;
		// Tapping a To, CC or BCC label opens the address chooser and remembers which row asked.
		case CC_ROW_ID:
		case BCC_ROW_ID:
		case TO_ROW_ID:
			scrollBy(eventId);
			break;
		// ATTACH_ROW_ID and 9001 both go to startUploads, which opens the file browser or the
		// attachment manager.
		case ATTACH_ROW_ID:
			startUploads();
			break;
		case 4000:
			if (source != null && source instanceof Vector) {
				addAttachments((Vector) source);
			}
			break;
		case 9001:
			startUploads();
			break;
		case 9004: //编辑内容改变时
			// When the To text is a mobile number, a fixed mail domain is appended before the
			// value is saved, so the stored address matches what the field shows.
			if (source == toField) { //收件人为手机号时补全邮箱地址
				TextInputField text = (TextInputField) source;
				if (ContactUtil.isMobileNumber(text.getText())) {
					text.setText(text.getText() + "@163.com");
				}
			}
			saveField(source); //存储所编辑内容
			break;
		case 9005:
			refreshMenu();
			break;
		case 9022: //发件人选择改变时
			if (source.equals(fromChooser)) {
				settings.putString(8, fromChooser.getText());
			}
			// Any 9022 event marks the draft modified, while key 8 is updated only when the source
			// is the From chooser.
			modified = true;
			break;
		case 9101: {
			ConfirmDialog.getInstance().dismiss();
			int resultcode = ConfirmDialog.getInstance().getResultCode();
			// Result 1200 comes from the blank-subject dialog opened by validateFields; accepting
			// puts the default subject into key 0 and sends without validating again.
			if (resultcode == 1200) { //没有主题时，邮件主题自动填入
				settings.putString(0, SettingsStore.getString(630));
				sendMessage();
				break;
			}
			// Result 1025 belongs to the size-limit notice shown by sendMessage.
			if (resultcode == 1025) {
				ConfirmDialog.getInstance().dismiss();
			}
			break;
		}
		case 9104:
			ConfirmDialog.getInstance().dismiss();
			break;
		case 9105:
			// 9105 carries the user's pick from a choice list; handleDialogResult reads the
			// dialog's result code to know which list it was.
			handleDialogResult(source);
			break;
		default:
			break;
		}
	}

	/**
	 * Maps the changed widget to its settings key: To 9, CC 10, BCC 11, subject 0, body 15. Every
	 * call marks the draft modified, including for a widget that matches none of them, such as the
	 * attachment field.
	 */
	private void saveField(Object source) {
		if (source.equals(toField)) {
			settings.putString(9, ((TextInputField) source)
					.getText());
		} else if (source.equals(ccField)) {
			settings.putString(10, ((TextInputField) source)
					.getText());
		} else if (source.equals(bccField)) {
			settings.putString(11, ((TextInputField) source)
					.getText());
		} else if (source.equals(subjectField)) {
			settings.putString(0, ((TextInputField) source)
					.getText());
		} else if (source.equals(bodyEditor)) {
			settings.putString(15, ((TextPanel) source)
					.getText());
			// Only body edits request a re-layout here.
			invalidate2();
		}
		modified = true;
	}

	/**
	 * Leaves at once when nothing changed or every saved field is blank; otherwise shows the
	 * errorIds list under code 1300, whose answer arrives later through handleDialogResult.
	 */
	private void confirmExit() {
		if (modified && (!isEmpty())) {		
			//有修改而且文本内容不为空时弹出提示框
			ConfirmDialog.getInstance().showList(
					null,
					SettingsStore .getStrings(errorIds),1300);
			ConfirmDialog.getInstance().setListener(this);
		} else {
			navigator.goBack();
		}
	}

	/**
	 * 将选择的dialog界面中的Resultcode赋予processDialog,然后根据类别进行分别处理
	 * @param source
	 */
	private void handleDialogResult(Object source) {
		int processDialog = ConfirmDialog.getInstance()
				.getResultCode();

		switch (processDialog) {

		// Navigation happens before saveDraft, which works from settings and the widgets still
		// held by this instance; choices other than 0 leave without saving.
		case 1300:
			if ((source != null) && (source instanceof Integer)) {
				ConfirmDialog.getInstance().dismiss();
				if (sendPending) {
					sendPending = false;
					navigator.navigateHome();
				} else {
					navigator.goBack();
				}
				switch (((Integer) source).intValue()) {
				case 0: //选择保存草稿
					saveDraft();
					break;
				default:
					break;
				}

			}
			break;

		// 1301 follows the missing-sender and missing-To prompts from validateFields; choice 0
		// opens the address chooser for the To row.
		case 1301:
			if ((source != null) && (source instanceof Integer)) {
				ConfirmDialog.getInstance().dismiss();

				if (((Integer) source).intValue() == 0) {
					scrollBy(TO_ROW_ID);
				}

			}

			break;

		default:
			break;
		}

	}

	private void removeCcRow() { //删除抄送栏,如果删除掉最顶栏则不起作用

		// Removing key 10 rather than blanking it matters: the key's presence is what refreshMenu,
		// isEmpty, addBccRow and addAttachRow read as the CC row being shown.
		if (rowsPanel.indexOfChild(toRow) > 0) {
			rowsPanel.removeChild(toRow);
			settings.removeKey(10);
			ccField.setText("");
			invalidate2();
			modified = true;
		}
	}

	private void removeBccRow() {

		// Same rule as removeCcRow, using key 11 for the BCC row.
		if (rowsPanel.indexOfChild(ccRow) > 0) {
			rowsPanel.removeChild(ccRow);
			
			settings.removeKey(11);
			bccField.setText("");
			invalidate2();
			modified = true;
		}
	}

	private void removeAttachRow() { //删除附件信息
		// Dropping key 22 discards the attachment list, so startUploads does nothing until
		// addAttachRow stores a new empty Vector there.
		if (rowsPanel.indexOfChild(attachRow) > 0) {
			attachField.setText(""); //界面上的信息删除
			rowsPanel.removeChild(attachRow);
			//内存中的信息删除
			settings.removeKey(22);
			invalidate2();
			modified = true;
		}
	}

	private void addCcRow() { //抄送项(CC)
		TextInputField ccField = getCcField();
		toRow = createRow(SettingsStore
				.getString(287), CC_ROW_ID, ccField);

		// Index 2 places CC directly after From at 0 and To at 1.
		getRowsPanel().insertChild(toRow, 2); //加入到收件人行的下方
		ccField.requestFocus(); //得到行编辑项的焦点
		rootPanel.invalidate2();

		// The empty string only marks the row as shown; text already held under key 10 is kept.
		if (settings.getString(10) == null) {
			settings.putString(10, "");
		}
	}

	private void addBccRow() { //发送密件抄送(BCC)
		TextInputField bccField = getBccField();
		ccRow = createRow(SettingsStore.getString(288),
				BCC_ROW_ID, bccField);

		// Counts From and To plus CC when key 10 exists; with CC shown, preceding is 3, so BCC
		// goes right after CC. If the panel holds no more rows than that, the row is appended
		// instead of inserted.
		int preceding = 2;
		if (settings.getString(10) != null) { //如果存在抄送(CC)
			preceding++;
		}

		if (getRowsPanel().getChildCount() <= preceding) {
			getRowsPanel().addChild(ccRow);
		} else {
			getRowsPanel().insertChild(ccRow, preceding);
		}
		if (settings.getString(11) == null) {
			settings.putString(11, "");
		}
		rootPanel.invalidate2();
		bccField.requestFocus();
	}

	private void addAttachRow() { //添加附件行信息
		TextInputField attachField = getAttachField();

		attachRow = createRow(SettingsStore.getString(291), ATTACH_ROW_ID, attachField);

		// Same count as addBccRow with BCC added: with CC and BCC both present, preceding is 4, so
		// From 0, To 1, CC 2 and BCC 3 come first and the attachment row lands just before
		// Subject.
		int preceding = 2;
		if (settings.getString(10) != null) {
			preceding++;
		}

		if (settings.getString(11) != null) {
			preceding++;
		}

		if (rowsPanel.getChildCount() <= preceding) {
			rowsPanel.addChild(attachRow);
		} else {
			rowsPanel.insertChild(attachRow, preceding);
		}
		// An empty Vector is stored when key 22 is absent, so startUploads will open the file
		// browser.
		if(settings.getObject(22) ==null){
		settings.putObject(22,new Vector());
		}
		rootPanel.invalidate2();
		attachField.requestFocus();
	}

	/**
	 * Replaces key 22 with the given list and shows each name followed by ';', so items named a
	 * and b read "a;b;". A null list only clears the field title and leaves settings unchanged.
	 */
	private void setAttachments(Vector attaches) { //立即在ui界面显示添加附件信息

		if (attaches == null) {
			getAttachField().setTitle("");
			return;
		}

		settings.putObject(22, attaches);

		final StringBuffer text = new StringBuffer();
		for (int i = 0; i < attaches.size(); ++i) {
			text.append(((AttachmentItem) attaches.elementAt(i)).name);
			text.append(";");
		}
		getAttachField().setText(text.toString());
		modified = true;
	}

	/**
	 * Paths become items through createAttachment, which drops invalid or already-listed paths;
	 * the method returns early only when the stored list is still empty afterwards.
	 */
	private void addAttachments(Vector attachArray) { //将附件资源项添加到Attachments中，同时隐藏区域也要显示

		if (attachArray == null) {
			getAttachField().setTitle("");
			return;
		}

		// New items are appended to the Vector already stored in key 22, changing that list in
		// place.
		Vector attachments = (Vector) settings
				.getObject(22);
		if (attachments == null) {
			attachments = new Vector();
			settings.putObject(22, attachments);
		}

		//由文件路径生成附件项
		for (int i = 0; i < attachArray.size(); ++i) {
			final AttachmentItem attItem = createAttachment(
					(String) attachArray.elementAt(i));
			if (attItem != null) {
				attachments.addElement(attItem);
			}
		}

		//如果没有附件可用,返回
		if (attachments.size() == 0) {
			return;
		}

		// indexOfChild below zero catches a row that was built earlier and later removed by
		// removeAttachRow.
		if (attachRow == null || rowsPanel.indexOfChild(attachRow) < 0) { //如果没有附件项则创建
			addAttachRow();
		}

		setAttachments(attachments);
		modified = true;
	}

	public void addAttachment(String attachArray) {

		final Vector tempArray = new Vector();
		tempArray.addElement(attachArray);
		addAttachments(tempArray); //上一个接口的实现
	}

	/**
	 * Uses the same path checks as createAttachment and removes only the first item whose path
	 * matches, then refreshes the field; an emptied list also removes the attachment row and key
	 * 22.
	 */
	public void removeAttachment(String attachArray) {

		final Vector curattachments = (Vector) settings
				.getObject(22);
		if (curattachments == null) {
			return;
		}
		if (attachArray == null || attachArray.equals("")
				|| attachArray.endsWith("/")
				|| attachArray.lastIndexOf('/') == -1) {
			return;
		}

		for (int i = 0; i < curattachments.size(); ++i) {
			AttachmentItem item = (AttachmentItem) curattachments.elementAt(i);
			if (attachArray.equals(item.path)) {
			
				curattachments.removeElementAt(i);
				break;
			}
		}
		setAttachments(curattachments);

		if (curattachments.size() == 0) {
			removeAttachRow();
		}
	}

	private AttachmentItem createAttachment(String attachName) {
		// Accepts only paths that contain a '/' and do not end with one: "/a/b.txt" passes while
		// "b.txt" and "/a/" return null. A path already present in key 22 also returns null.
		if (attachName == null || attachName.equals("")
				|| attachName.endsWith("/")
				|| attachName.lastIndexOf('/') == -1) {
			return null;
		}

		Vector curattachments = (Vector) settings
				.getObject(22);

		if (curattachments != null) {
			for (int i = 0; i < curattachments.size(); ++i) {
				AttachmentItem item = (AttachmentItem) curattachments
						.elementAt(i);
				if (attachName.equals(item.path)) {
					return null;
				}
			}
		}
		final AttachmentItem item = AddressUtil.createAttachment(attachName);
		return item;
	}

	/**
	 * The parsed array is read as alternating pairs, display name at even indexes and address at
	 * odd ones. A type other than the three row ids returns without any change.
	 */
	private void addRecipients(String recipient, int type) { //添加邮件收信者
		if (recipient == null) {
			return;
		}

		String[] splitedAddress = ContactUtil.parseAddressList(recipient); //显示者,地址

		TextInputField targetField = null;
		switch (type) {
		case TO_ROW_ID:
			targetField = toField;
			break;
		case CC_ROW_ID:
			targetField = ccField;
			break;
		case BCC_ROW_ID:
			targetField = bccField;
			break;
		}
		if (targetField == null) {
			return;
		}

		String text = targetField.getText();
		if (text != null && text.trim().length() > 0) {
			text = text.trim();
		} else {
			text = "";
		}

		for (int i = 1; i < splitedAddress.length; i += 2) {
			// The presence test is a substring search on the whole field text, so an address found
			// anywhere in it is not added again.
			if (text.indexOf(splitedAddress[i]) < 0) { // the contact does not exist
				if (text.length() != 0) {
					text = text + ";\r\n";
				}
				// For a field holding X and the pair N, A, the text becomes X;\r\n"N" <A>.
				text = text + "\"" + splitedAddress[i - 1] + "\" <"
						+ splitedAddress[i] + '>';
			}
		}

		targetField.setText(text);
		// saveField copies the result into settings and marks the draft modified.
		saveField(targetField);
		targetField.requestFocus();
	}


	/**
	 * The chosen address comes back through handleNotify with code 10001, which uses
	 * pendingRequest to pick the field.
	 */
	private void scrollBy(int subject) { //打开地址选择对话框，选择结果在onShow中处理
		if (dialog == null) {
			dialog = new FolderTreeScreen(navigator, 1, SettingsStore.getString(290));
		}
		dialog.open(this);
		pendingRequest = subject;
	}

	//Actions section

	public void sendMessage() {                                                      
		// When checkSize reports the traffic limit would be exceeded, only a notice with result
		// code 1025 is shown. Otherwise buildMessage stores the message with type 2, MailService
		// queues it with settings, and a task screen opens with this screen as listener.
		if (checkSize()) {
			ConfirmDialog.show(
					SettingsStore.getString(544), 0, 1, 1025);
			ConfirmDialog.getInstance().setListener(this);
			return;
		}
		MmsMessage message = buildMessage((byte) 2);
		if (message != null) {
			TaskScreen task = TaskScreen.createDetail(message);
			MailService.getInstance().enqueueMessage(settings, task);
			task.open();
			task.setListener(this);
		}
	}

	/**
	 * Splits the field text, checks each address and rebuilds the list joined by ';' with no
	 * spaces. An invalid address is first converted by toEmailAddress; if that yields null, an
	 * error naming the category and the bad entry is shown and null is returned so the caller
	 * stops.
	 */
	private String resolveAddresses(String address, String category) {
		StringBuffer parsed = new StringBuffer();

		String badAddress = "";

		Vector array = ContactUtil.splitAddresses(address);

		for (int i = 0; i < array.size(); ++i) {
			String item = array.elementAt(i).toString();
			String addr[] = ContactUtil.parseAddress(item);

			if (!ContactUtil.isValidEmail(addr[1])) {
				badAddress = ContactUtil.toEmailAddress(addr[1]);
				if (badAddress == null) {
					ConfirmDialog.show(
							category + '\u3010' + item + '\u3011',
							0, 1, -1);
					ConfirmDialog.getInstance().setListener(this);
					return null;
				}
				addr[1] = badAddress;
			}

			if (parsed.length() != 0) {
				parsed.append(';');
			}

			// An entry with display name N and address A comes out as "N" <A>, one without a name
			// as the bare address, so two such entries join as "N" <A>;B.
			if (addr[0].length() != 0) {
				parsed.append('\"');
				parsed.append(addr[0]);
				parsed.append("\" <");
				parsed.append(addr[1]);
				parsed.append('>');
			} else {
				parsed.append(addr[1]);
			}

		}
		return parsed.toString();

	}

	/**
	 * Checks run in the order sender, To, CC, BCC, subject; the first failing check shows a
	 * dialog, focuses its field and returns false, and resolved lists are written back into their
	 * fields. CC and BCC are checked only if their fields exist. A blank subject returns false
	 * after all other checks pass.
	 */
	private boolean validateFields() {
		boolean validate = true;

		String alias = fromChooser.getText();
		if (alias == null || alias.length() == 0) {
			ConfirmDialog.show(
					SettingsStore.getString(497), 2,
					1, 1301);
			ConfirmDialog.getInstance().setListener(this);
			fromChooser.requestFocus();
			return false;
		}

		String to = toField.getText();
		if (to == null || to.length() == 0) {
			ConfirmDialog.getInstance().showList(null,
					SettingsStore.getStrings(warningIds), 1301);
			ConfirmDialog.getInstance().setListener(this);
			toField.requestFocus();
			return false;
		}

		to = resolveAddresses(to, SettingsStore.getString(518));
		if (to == null) {
			return false;
		} else {
			toField.setText(to);
		}

		if (ccField != null) {
			String cc = ccField.getText();
			if (!(cc == null || cc.length() == 0)) {
				cc = resolveAddresses(cc, SettingsStore.getString(519));
				if (cc == null) {
					ccField.requestFocus();
					return false;
				} else {
					ccField.setText(cc);
				}
			}
		}

		if (bccField != null) {
			String bcc = bccField.getText();
			if (!(bcc == null || bcc.length() == 0)) {
				bcc = resolveAddresses(bcc, SettingsStore.getString(520));
				if (bcc == null) {
					bccField.requestFocus();
					return false;
				} else {
					bccField.setText(bcc);
				}
			}
		}

		if (subjectField.getText() == null
				|| subjectField.getText().trim().length() == 0) {
			ConfirmDialog.show(
					SettingsStore.getString(537), 2,
					3, 1200);
			ConfirmDialog.getInstance().setListener(this);
			subjectField.requestFocus();
			validate = false;
		}

		return validate;
	}

	/**
	 * Estimates the outgoing size as 50 KB of overhead plus the values in keys 19 and 14 plus
	 * attachments that have no path or carry flag bit 4. With neither key set and one flagged 10
	 * KB attachment, it asks the limiter about 51200 + 10240 = 61440 bytes.
	 */
	private boolean checkSize() {
		final TrafficLimiter traffic = TrafficLimiter.getInstance();

		int edstIdLength = 50 * 1024; //附加值
		Long value = settings.getLong(19);
		if (value != null) {
			edstIdLength += value.longValue();
		}
		value = settings.getLong(14);
		if (value != null) {
			edstIdLength += value.longValue();
		}

		final Object attachments = settings.getObject(22);
		if (attachments != null) {
			Vector myattachments = (Vector) attachments;
			for (int i = 0; i < myattachments.size(); ++i) {
				final AttachmentItem attItem = (AttachmentItem) myattachments.elementAt(i);
				if (attItem != null) {
					if (attItem.path == null || ((attItem.flags & 4) != 0)) {
						edstIdLength += attItem.size;
					}
				}
			}
		}

		boolean outside = traffic.wouldExceed(edstIdLength);

		return outside;

	}

	private FileBrowser getSendTask() {
		// Created once with this screen as listener and reused for each browse.
		if (sendTaskUI == null) {
			sendTaskUI = new FileBrowser(navigator, 1);
			sendTaskUI.setListener(this);
		}
		return sendTaskUI;
	}

	private void startUploads() {

		// Does nothing when key 22 is absent; the manager receives the same Vector object held in
		// that key.
		final Object attachment = settings.getObject(22);
		if (attachment != null) {
			Vector attachments = (Vector) attachment;
			//当前无附件信息，则启动添加附件流程
			if (attachments.size() == 0) {
				FileBrowser browser = getSendTask();
				browser.dispose();
				navigator.show(browser);
			} else {//打开一个包含当前已有附件信息的UI
				EnclosureManagerCanvas uploadTask = getUploadTask();
				uploadTask.setItems(attachments, null);
				navigator.show(uploadTask);
			}
		}
	}

	private void startSendTask() {

		FileBrowser browser = getSendTask();
		browser.dispose();
		navigator.show(browser);
	}

	private EnclosureManagerCanvas getUploadTask() {
		// Created once and registered with this screen as its Callback.
		if (uploadTaskUI == null) {
			uploadTaskUI = new EnclosureManagerCanvas(navigator, null, null,
					1002);
			uploadTaskUI.addListener((Callback) this);
		}

		return uploadTaskUI;
	}

	//Widgets section

	private ItemListScreen getFromChooser() { //发邮件者选择(From:)
		if (fromChooser == null) {
			//支持多邮箱，发件方
			Vector senders = MailService.getInstance().getFolders(SettingsStore.lastLoginId);
			Vector values = new Vector();
			int currentID = 0;
			String defaultEmail = SettingsStore.activeStore.fullName;
			values.addElement(SettingsStore.activeStore.fullName);
			if(!SettingsStore.activeStore.fullName.equals(SettingsStore.activeStore.folderPath)){
				values.addElement(SettingsStore.activeStore.folderPath);
			}
			for (int i = 0; i < senders.size(); ++i) {
				MailItem sender = (MailItem)senders.elementAt(i);
				
				if(sender.isInbox() && sender.fullName != null && (!sender.fullName.toLowerCase().equals(SettingsStore.activeStore.folderPath)) &&(!sender.fullName.toLowerCase().equals(SettingsStore.activeStore.fullName))){
				if(sender.getKey() == accountId){
					defaultEmail = sender.fullName == null?"":sender.fullName.toLowerCase();
				}
				values.addElement(sender.fullName);
				}
			}
			if (accountId == SettingsStore.lastLoginId) {
				if (SettingsStore.activeStore.isPinned()) {
					currentID = 1;
				} else {
					currentID = 0;
				}
			} else {
				// The loop keeps the last match, and index 0 stays selected when nothing matches.
				for (int i = 0; i < values.size(); ++i) {
					String temp = (String)values.elementAt(i);
					String temp1 = temp == null ? "" : temp.toLowerCase();
					if(defaultEmail.equals(temp1))
					currentID = i;
				}
				
				}
			
			fromChooser = new ItemListScreen();
			fromChooser.setItems(values,currentID);
			// When the account's contact is marked spam the chooser text is left empty, which
			// makes validateFields refuse to send until a sender is chosen.
			if (MailService.getInstance().getContactById(accountId).isSpam()) {
				fromChooser.setText("");
				ConfirmDialog.show(
						SettingsStore.getString(333), 2, 1,
						-1);
				ConfirmDialog.getInstance().setListener(this);
			} else {
				fromChooser.setText((String)values.elementAt(currentID));
			}
			fromChooser.setListener(this);
		}

		return fromChooser;
	}

	private TextInputField getToField() { //获取收信者输入框

		if (toField == null) {
			toField = new TextInputField();
			toField.setListener(this);

			//读取配置，设置该输入框的初始内容
			if (settings.getString(9) != null) {
				toField.setText(settings.getString(9));

			}
		}
		return toField;
	}

	private TextInputField getCcField() { //获取默认抄送输入框
		if (ccField == null) {
			ccField = new TextInputField();
			ccField.setListener(this);

			if (settings.getString(10) != null) {
				ccField.setText(settings.getString(10));
			}
		}
		return ccField;
	}

	/**
	 * Unlike the other getters, an existing field is emptied on every call, so addBccRow shows a
	 * blank BCC field each time.
	 */
	private TextInputField getBccField() { //获取默认密件抄送输入框
		if (bccField == null) {
			bccField = new TextInputField();
			bccField.setListener(this);

			if (settings.getString(11) != null) {
				bccField.setText(settings.getString(11));
			}
		} else {
			bccField.setText("");
		}
		return bccField;
	}

	/**
	 * setAttachments calls back into this getter; attachField is assigned before that call, so the
	 * nested call returns the new field instead of creating another.
	 */
	private TextInputField getAttachField() { //获取默认附件输入框
		if (attachField == null) {
			attachField = new TextInputField();
			attachField.setLocked(false);
			attachField.setEditable(true);
			attachField.setListener(this);
			final Object attachment = settings.getObject(22);
			if (attachment != null) {
				Vector attachments = (Vector) attachment;
				setAttachments(attachments);
			}
		}
		return attachField;
	}

	private TextInputField getSubjectField() { //获取默认邮件主题输入框(Subject:)

		if (subjectField == null) {
			subjectField = new TextInputField();
			subjectField.setListener(this);

			if (settings.getString(0) != null) {
				subjectField.setText(settings.getString(0));
			}
		}
		return subjectField;
	}

	/**
	 * With neither key 23 nor 25 set, the text from key 15 is used and input is activated when it
	 * is nonempty. Otherwise, if key 6 is set and bit 1 or 2 of key 24 is on, key 15 is shown only
	 * when key 20 holds a nonzero id and key 25 becomes the hint; in any other case key 25 becomes
	 * the text.
	 */
	private TextPanel getBodyEditor() {
		if (bodyEditor == null) {
			bodyEditor = new TextPanel();
			bodyEditor.setTitle(SettingsStore.getString(301));
			bodyEditor.setListener(this);

			if (settings.getString(23) == null
					&& settings.getString(25) == null) {
				if (settings.getString(15) != null) {
					String msg = settings.getString(15);
					if (msg.length() != 0) {
						bodyEditor.setInputActive(true);
					}
					bodyEditor.setText(msg);
				} else {
					bodyEditor.setText("");
				}
			} else if (settings.getString(23) != null
					|| settings.getString(25) != null) {
				byte encType = 0;
				if (settings.getByte(24) != null) {
					encType = settings.getByte(24)
							.byteValue();
				}
				if (settings.getString(6) != null
						&& ((encType & 1) != 0 || (encType & 2) != 0)) {
					if (settings.getLong(20) != null
							&& settings.getLong(20).longValue() != 0) {
						bodyEditor.setInputActive(true);
						final String message = settings
								.getString(15);
						bodyEditor.setText(message);
					} else {
						bodyEditor.setText("");
					}
					bodyEditor.setHint(settings.getString(25));
				} else { //其他状态
					bodyEditor.setInputActive(true);
					bodyEditor.setText(settings.getString(25));
				}

			}
		}

		return bodyEditor;

	}

	/**
	 * Reads menu children by position, matching the id order given in getMenu: 0 send, 2 CC, 3
	 * BCC, 4 save draft. The CC and BCC entries switch between add (2304, 2305) and remove (2307,
	 * 2308) according to whether keys 10 and 11 exist.
	 */
	protected void refreshMenu() {                                             //刷新菜单项

		TreeItem root = (TreeItem) getMenu();
		Widget sendRoot = root.getChild(0);
		MenuCommand ccRoot = root.getChild(2);
		MenuCommand bccRoot = root.getChild(3);
		Widget saveDraft = root.getChild(4);

		if (MailService.getInstance().isFinished()) {
			sendRoot.setEnabled(false);
		} else {
			sendRoot.setEnabled(true);
		}
		if (settings.getString(10) != null) {
			ccRoot.setAction(2307, "3." + SettingsStore.getString(67));

		} else {
			ccRoot.setAction(2304, "3." + SettingsStore.getString(64));
		}
		if (settings.getString(11) != null) {
			bccRoot.setAction(2308, "4." + SettingsStore.getString(68));

		} else {

			bccRoot.setAction(2305, "4." + SettingsStore.getString(65));
		}
		// Saving a draft is offered only when isEmpty finds some content.
		if (!isEmpty()) {
			saveDraft.setEnabled(true);
		} else {
			saveDraft.setEnabled(false);
		}
	}

	/**
	 * Looks only at settings, not the widgets: the draft counts as nonempty if sender (8), To, CC,
	 * BCC, subject or body is non-blank after trimming, or key 22 holds a nonempty list. Since key
	 * 8 is written when the sender changes, a chosen sender alone makes the draft nonempty.
	 */
	private boolean isEmpty() { //判定输入框内的文本是否为空
		if ((settings.getString(8) != null && (!settings.getString(8).trim().equals("")))
				|| (settings.getString(9) != null && (!settings.getString(9).trim().equals("")))
				|| (settings.getString(10) != null && (!settings.getString(10).trim().equals("")))
				|| (settings.getString(11) != null && (!settings.getString(11).trim().equals("")))
				|| (settings.getString(0) != null && (!settings.getString(0).trim().equals("")))
				|| (settings.getObject(22) != null && ((Vector) settings.getObject(22)).size() > 0)
				|| (settings.getString(15) != null && (!settings.getString(15).trim().equals("")))) {
			return false;
		} else {
			return true;
		}
	}

	//Coordinator
	public void handleNotify(int eventId, Object eventData) {
		switch (eventId) {
		// 5017 stores the incoming body in key 25, drops the cached panels and fields and runs
		// stepFling so they are rebuilt from settings; fromChooser and the row references toRow,
		// ccRow and attachRow are kept.
		case 5017:
			if (eventData != null) {
				if (eventData instanceof MailMessage) {
					MailMessage mail = (MailMessage)eventData;
					this.settings.putString(25, mail.body);
					rootPanel = null;
					rowsPanel = null;
					toField = null;
					ccField = null;
					bccField = null;
					subjectField = null;
					attachField = null;
					bodyEditor = null;
					stepFling();
				}
			}
			break;
		case 10001: //选定的地址
			// pendingRequest was set by the scrollBy call that opened the chooser.
			addRecipients((String) eventData, pendingRequest);
			break;
		default:
			break;
		}
	}

	/**
	 *  Saves the draft message.
	 * 
	 */
	public void saveDraft() {
		try {
			buildMessage((byte) 3);

			ConfirmDialog.show(
							SettingsStore
									.getString(304),
							1, 1, -1);
			ConfirmDialog.getInstance().setListener(this);
		} catch (Exception e) {
			ConfirmDialog.show(
					SettingsStore.getString(305),
					0, 1, -1);
			ConfirmDialog.getInstance().setListener(this);

		}
	}

	/**
	 * Builds and stores the email message from the user's inputs.
	 */
	private MmsMessage buildMessage(byte flags) {
		MmsMessage newItem = null;
		if (fromChooser != null) {
			settings.putString(8,
					fromChooser.getText());
		}
		if (toField != null) {
			settings.putString(9, toField.getText());
		}
		if (ccField != null && ccField.getText().length() != 0) {
			settings.putString(10, ccField.getText());
		}
		if (bccField != null && bccField.getText().length() != 0) {
			settings.putString(11, bccField.getText());
		}
		if (subjectField != null) {
			settings.putString(0, subjectField.getText());
		}
		if (bodyEditor != null) {
			settings
					.putString(15, bodyEditor.getText());
		}
		//主题写入

		String sub = settings.getString(0);
		if (sub == null || sub.trim().length() <= 0) {
			settings.putString(0, SettingsStore
					.getString(630));
		}
		//主体写入
		String content = settings.getString(15);
		if (content == null || content.trim().length() <= 0) {
			settings.putString(15, "");
		}

		final String senderAddress = settings.getString(8);
		
		MailItem from = MailService.getInstance().getContact(senderAddress);
		if(from == null){
			from =  SettingsStore.activeStore;
		}
		
		// A non-blank sortKey on the sender becomes the display name, so name N and address A give
		// "N" <A> in key 8.
		if(!from.sortKey.trim().equals("")){
		settings.putString(8,"\""+from.sortKey+"\" <"+senderAddress+">");
		}else{
			settings.putString(8,senderAddress);
		}

		settings.putLong(7, from.getKey());
		settings.putLong(3, System.currentTimeMillis());
		if (settings.getString(8) != null) {
			settings.putString(2, settings
					.getString(8));
		}

		// Without key 20 a new message is added and its sort key saved into key 20, so later saves
		// update that same message. With key 20 the stored message is rewritten when modified is
		// set or its type differs from flags; a type change also writes flags into key 5. The
		// result is null when the lookup finds nothing.
		Long   parentId = settings.getLong(20);
		if (parentId == null) {
			newItem = MailService.getInstance().addEmail(from.getKey(), flags,
					settings);
			if (newItem != null) {
				settings.putLong(20,
						newItem.getSortKey());
			}
			modified = false;
		} else {
			newItem = MailService.getInstance().getEmailById(parentId.longValue());
			if (newItem != null) {
				if (newItem.getType() != flags) { //如果发送状态不等于标识位
					settings.putByte(5, flags);
					modified = true;
				}
				//有修改时重新保存
				if (modified) {
					newItem = MailService.getInstance().addEmailWithFolder(
							newItem.getSortKey(), newItem.threadTime, settings,from.getKey());
					modified = false;
				}
			}
		}

		return newItem;
	}

	//Status update

	public void handleError(int code, String details) {
		// Shows the text that ErrorMessages gives for the code; details is not used.
		ConfirmDialog.show(
				ErrorMessages.getErrorMessage(code), 2, 1, -1);
		ConfirmDialog.getInstance().setListener(this);
	}

	/**
	 * Registers for MailService notices and moves focus to the first empty required field, From
	 * and then To, or to the body when both are filled.
	 */
	public void onShow() {

		BaseGameCanvas.getInstance().onVisibilityChanged(false);

		requestFocus();

		MailService.getInstance().addListener(this);
		if (fromChooser.getText()!= null && fromChooser.getText().length() > 0) {
			if (toField.getText()!= null && toField.getText().length() > 0) {
				bodyEditor.requestFocus();
			} else {
			toField.requestFocus();
			}
		} else {
			fromChooser.requestFocus();
		}

	}

	/**
	 * Both onResume and onPause unregister from MailService; onShow is where the listener is
	 * added.
	 */
	public void onResume() {
		MailService.getInstance().removeListener(this);
	}

	public void onPause() {
		MailService.getInstance().removeListener(this);
	}

	//Interface section
	public String getTitle() {
		return SettingsStore.getString(470);
	}

	/**
	 * Created once; its command 2005 goes through confirmExit in onEvent.
	 */
	public MenuCommand getBackCommand() {
		if (optionsMenu == null) {
			optionsMenu = ResourceManager.createMenuItem(
					2005,
					SettingsStore.getString(6));
			optionsMenu.setListener(this);
		}
		return optionsMenu;

	}

	/**
	 * Built once; the order of ids here sets the child positions that refreshMenu reads.
	 */
	public MenuCommand getMenu() {
		if (mainMenu == null) {
			TreeItem root = ResourceManager.createMenuItem(1,
					SettingsStore.getString(23));
			root.setListener(this);
			final int options[] = new int[] {
					2301, 2302, 2304, 2305, 2303
			};
			MainMenuHandler.getInstance().buildItems(options, root, this);
			mainMenu = root;

		}
		return mainMenu;
	}

	//Accessor for the sender chooser
	static ItemListScreen fromChooserOf(ComposeScreen screen) {
		return screen.fromChooser;
	}

}

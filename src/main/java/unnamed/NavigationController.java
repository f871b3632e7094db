/*
 * Acts as the root widget: a title bar fixed at North, the shown Screen at Center, and a menu bar
 * installed as the canvas overlay. show and showScreen swap the centre screen and push the old one
 * on stack, while goBack and popPrevious take screens from its top. Every screen change calls
 * bindDefaultKeys, which rebuilds the key tables that handleKey consults, so bindings a screen
 * makes last only until the next switch. The key tables and the enabled flag are static and shared
 * by all instances.
 */
package unnamed;

import com.netease.rpmms.RPMMSMIDlet;
import com.netease.rpmms.SettingsStore;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * 提供界面导航栈功能。
 */
public class NavigationController extends ImageWidget 
													implements EventSink,
													Callback {
	protected RPMMSMIDlet midlet;

	protected TitleBar header;
	protected Screen current;
	protected MessageDialog menuBar;
	private Vector stack; //存放之前的Screen
	/**
	 * Both tables are keyed by the key code cast to a one-character string; keyTargets holds the
	 * action as a decimal string, keyListeners the Callback that receives it.
	 */
	private static Hashtable keyTargets, keyListeners;
	private static boolean enabled, inputLocked;
	
	public NavigationController(RPMMSMIDlet midlet) {
		this.midlet = midlet;
		enableKeys();
		init();
	}
	
	//创建NavigationController类时立即调用
	private void init(){
		// The static tables are created only once, so a second controller shares the first one's
		// bindings.
		stack = new Vector();
		if(keyTargets==null)
			keyTargets = new Hashtable();
		if(keyListeners==null)
			keyListeners = new Hashtable();
		BorderLayout border = new BorderLayout();
		setLayoutManager(border);
		addChildWithConstraints(getHeader(),"North");
		BaseGameCanvas.getInstance().setOverlay(getMenuBar());//设置菜单
		// The height excludes the menu bar's height.
		setBounds( 0,
				0,
				BaseGameCanvas.screenWidth ,
				BaseGameCanvas.screenHeight-getMenuBar().getHeight2());//WxH
	}
	
	public static void setInputLocked(boolean lock) {
		inputLocked = lock;
	}
	
	public void enableKeys() {
		enabled = true;
	}
	
	public void disableKeys() {
		enabled = false;
	}
	
	/**
	 * True only when the key's character is bound to exactly this action, compared as decimal
	 * strings.
	 */
	public static boolean isBoundTo(int keyCode,int action) {
		if(keyTargets==null){
			return false;
		}
		String r = (String)keyTargets.get(String.valueOf((char)keyCode));
		return r!=null && r.equals(String.valueOf(action));
	}
	
	/**
	 * Any earlier binding of the key is removed first, so a key maps to one action and one
	 * listener at a time.
	 */
	public static void bindKey(int key,int action,Callback callback) {
		unbindKey(key);
		synchronized(keyTargets) {
			keyTargets.put(String.valueOf((char)key),String.valueOf(action) );
			keyListeners.put(String.valueOf((char)key),callback);
		}
	}
	
	public static void unbindKey(int key) {
		if(keyTargets.containsKey(String.valueOf((char)key) )){
			keyTargets.remove(String.valueOf((char)key));
		}
		if(keyListeners.containsKey(String.valueOf((char)key) ))
			keyListeners.remove(String.valueOf((char)key));
	}
	
	/**
	 * Looks up the action's key in SettingsStore.fastKeyMap and unbinds it only while that key is
	 * still bound to this action, leaving a reassigned key untouched.
	 */
	public static void unbindMenuKey(int action) {
		String keyCommand = (String)SettingsStore.fastKeyMap.get(new Integer(action));
		if(keyCommand==null || keyCommand.length()<=0){
			return;
		}
		synchronized(keyTargets) {
			String r = (String)keyTargets.get(String.valueOf(keyCommand.charAt(0)));
			if(r==null || r.length()<=0){
				return;
			}
			if(Integer.parseInt(r)==action)
				unbindKey(keyCommand.charAt(0));
		}
	}
	
	public static void clearKeyBindings() {
		keyTargets.clear();
		keyListeners.clear();
	}
	
	/**
	 * Keys 0 to 9 become the characters '0' to '9' (5 becomes 53), 17 becomes '*' and 18 becomes
	 * '#', so they match the first characters of the fastKeyMap strings that bindMenuKey binds.
	 * While keys are enabled, a bound key fires its listener with the stored action; any other
	 * key, or any key while disabled, goes to the superclass with the original code.
	 */
	protected boolean handleKey(int keyCode) {
		// 数字键及*、#键换成对应字符
		int key = keyCode;
		if(key>=0 && key<=9) {
			key += 48;
		} else {
			if(key==17) {
				key = 42;
			}
			if(key==18) {
				key = 35;
			}
		}
		if(enabled && keyTargets.containsKey(String.valueOf((char)key))) {
			int action = Integer.parseInt((String)keyTargets.get(String.valueOf((char)key)));
			((Callback)keyListeners.get(String.valueOf((char)key))).onEvent(action,null);
			return true;
		}
		return super.handleKey(keyCode);
	}
	
	/**
	 * Built once from the shared TitleBar instance and registered with MailService; this
	 * controller in turn listens to the title bar.
	 */
	public TitleBar getHeader() {
		if(header==null){
			header = TitleBar.getInstance();//取得实例
			header.setBackground(15199987);//设置背景颜色
			Image background = ResourceManager.getInstance().getImage(ResourceManager.TITLE_BACKGROUND);
			header.setImage(background);//图片,背景
			MailService.getInstance().addListener(header);
			header.addListener(this);
		}
		return header;
	}
	
	public void setTitle(String title) {
		header.setText(title);
	}
	
	public Screen getCurrent() {
		return current;
	}
	
	/**
	 * Built once with the two soft commands and this controller as listener; init reads its
	 * height, so it is created before the bounds are set.
	 */
	public MessageDialog getMenuBar() {
		if(menuBar==null) {
			MenuCommand left = ResourceManager.createMenuItem(-1, SettingsStore.getString(4));
			MenuCommand right = ResourceManager.createMenuItem(-2, SettingsStore.getString(8));
			menuBar = new MessageDialog(left,right);
			menuBar.setBackground(15592941);
			menuBar.setListener(this);
			menuBar.applyLayout();
		}
		return menuBar;
	}
	
	public void show(Screen screen) {
		showScreen(screen, true);
	}
	
	/**
	 * With canBack the old screen is pushed and paused; without it the old screen gets onResume
	 * and is not kept, so goBack cannot return to it. Either way the default key bindings are
	 * rebuilt and input is unlocked before the new screen is added, shown, titled and focused.
	 */
	public void showScreen(Screen screen, boolean canBack) {
		Widget next = (Widget)screen;
		if(current!=null && !next.equals(current)) {
			children.removeElement(current);
			focusedChild = null;
			if(canBack){
				stack.addElement(current);//添加Screen
				current.onPause();
			}
			else {
				current.onResume();
				current = null;
			}
		}
		bindDefaultKeys();
		setInputLocked(false);
		addChildWithConstraints(next,"Center");//添加Screen
		
		screen.onShow();
		setTitle(screen.getTitle());
		// Menus are replaced only when no screen sits on top of the canvas.
		if(BaseGameCanvas.getInstance().topScreen() == null)
			BaseGameCanvas.getInstance().showMenuScreens(screen.getMenu(), screen.getBackCommand() );
		next.requestFocus();// 让next获得焦点
		current = screen;
	}
	
	public Screen peekPrevious() {
		if(stack.size()>0){
			return (Screen)stack.lastElement();
		}
		return null;
	}
	
	/**
	 * Calls onResume on the top of the stack, then removes and returns it without showing it;
	 * returns null when the stack is empty.
	 */
	public Screen popPrevious() {
		if(stack.size()>0) {
			Screen prev = (Screen)stack.lastElement();
			prev.onResume();
			stack.removeElement(prev);
			return prev;
		}
		return null;
	}
	
	/**
	 * Puts the top stacked screen in place of the current one, rebinds keys, sets the title and
	 * calls onShow after removing it from the stack. If the result is a FolderPage whose title
	 * contains the type 5 label and whose list holds no items, it goes back once more.
	 */
	public void goBack() {
		if(stack.size()>0) {
			Screen prev = (Screen)stack.elementAt(stack.size()-1);//返回上一级Screen
			if(current!=null) {
				current.onResume();
				removeChild((Widget) current);//把当前Screen从中间位置移除
			}
			addChild((Widget) prev);//把上一页Screen放到中间位置上
			current = prev;
			bindDefaultKeys();
			setTitle(prev.getTitle());
			if(BaseGameCanvas.getInstance().topScreen() == null)
				BaseGameCanvas.getInstance().showMenuScreens(prev.getMenu(),
					prev.getBackCommand() );
			((Widget) prev).requestFocus();//获得焦点
			stack.removeElementAt(stack.size()-1);
			prev.onShow();
			invalidate2();//布局
		}
		if(current!=null &&
				current instanceof FolderPage
				&& current.getTitle().indexOf((new MessageType((byte)5)).label)>-1
				&&((FolderPage)current).listView.getItemCount()==0) {
            
			goBack();
		}
	}
	
	/**
	 * Clears every binding, including ones other screens made, then binds the twelve actions 28003
	 * to 28014 to this controller; an action with no entry in fastKeyMap gets no key.
	 */
	private void bindDefaultKeys() {
		clearKeyBindings();
		bindKeyToThis(28014);
		bindKeyToThis(28013);
		bindKeyToThis(28012);
		bindKeyToThis(28011);
		bindKeyToThis(28010);
		bindKeyToThis(28009);
		bindKeyToThis(28008);
		bindKeyToThis(28007);
		bindKeyToThis(28006);
		bindKeyToThis(28005);
		bindKeyToThis(28004);
		bindKeyToThis(28003);
	}
	
	private void bindKeyToThis(int action) {
		bindMenuKey(action,this);
	}
	
	public static void bindMenuKey(int action,Callback callback) {
		String key = ((String)SettingsStore.fastKeyMap.get(new Integer(action)) );
		if(key==null || key.length()<=0){
			return;
		}
		if(callback!=null)
			bindKey(key.charAt(0),action,callback);
	}
	
	public void exit() {
		midlet.requestExit();
	}

	/**
	 * Unwinds the stack to the main menu, stops mail and task services, saves settings, and
	 * replaces the screen with a login canvas that is not pushed on the stack. With flag set it
	 * submits the stored account at once.
	 */
	public void resetToStart(boolean flag) {
		while (!(getCurrent() instanceof MainMenuScreen)){
			goBack();
		}

		ConfirmDialog.getInstance().dismiss();
		MailService.getInstance().stopSync();
		TaskRunner.getInstance().shutdown();
		MailService.getInstance().stopService();
		MailService.getInstance().setState(1001);
		MessageManager.getInstance().onResume();
		TitleBar.getInstance().refreshItems();
		SettingsStore.saveAndClose();
		
		RegLoginCanvas login = RegLoginCanvas.forLogin(this,
				SettingsStore.preserving);
		showScreen(login, false);
		if (flag) {
			login.submit(0, false,
				SettingsStore.activeStore.accountName,
				SettingsStore.activeStore.address);
		}
	}

	/**
	 * On the main menu, title bar or a folder page: with exactly one mailbox it opens that
	 * mailbox's single mail, or its list when the mail count is not one; with any other mailbox
	 * count it opens the folder page. Elsewhere it goes back until one of those screens is current
	 * and then retries.
	 */
	public void navigateHome() {
		if (getCurrent() instanceof MainMenuScreen
				|| getCurrent() instanceof TitleBar
				|| getCurrent() instanceof FolderPage) {
			Vector mailboxes = MailService.getInstance().getEmails(-1L);
			if (mailboxes.size() == 1) {
				MessageEntry mailbox = (MessageEntry) mailboxes.firstElement();
				Vector mails = MailService.getInstance().getByType(mailbox.kind);
				if (mails.size() == 1) {
					MmsMessage mail = (MmsMessage) mails.firstElement();
					MailDetailCanvas detail = new MailDetailCanvas(mail,
							this, (byte) 5);
					show(detail);
				} else {
					MessageListPage listPage = new MessageListPage(
						new MessageType((byte) 5), mailbox, this);
					show(listPage);
				}
			} else {
				FolderPage allPage = new FolderPage(
					new MessageType((byte) 5), null, this);
				show(allPage);
			}
		} else {
			while (!(getCurrent() instanceof FolderPage)
				&& !(getCurrent() instanceof TitleBar)
				&& !(getCurrent() instanceof MainMenuScreen)) {
				goBack();
			}
			navigateHome();
		}
	}

	public void handleError(int what, String error) {
	}

	public void handleNotify(int what,Object arg1) {//重置页面
		switch (what) {
			case 1240://返回主页
				if (enabled) {
					navigateHome();
				}
				break;
			case 4405:
				disableKeys();
				break;
			case 4406:
				enableKeys();
				break;
			case 1225://返回登入页
				this.resetToStart(false);
		}
	}

	public Screen getActive() {
		return current;
	}

	/**
	 * Actions 28001 and 28002 go to MainMenuHandler, and 28003 to 28007 go to the current screen.
	 * 28010 to 28014 become key codes passed to the superclass; for example 28011 gives 10 and
	 * 28010 gives 11. Any other action, including 28008 and 28009, passes -1.
	 */
	public void onEvent(int action, Object data) {//界面跳转处理
		int i = -1;
		switch (action) {
		case 28001:
		case 28002:
			MainMenuHandler.getInstance().onEvent(action,(Object) null);
			return;
		case 28014:
			i = 14;
			break;
		case 28013:
			i = 13;
			break;
		case 28012:
			i = 12;
			break;
		case 28011:
			i = 10;
			break;
		case 28003:
        case 28004:
        case 28005:
        case 28006:
        case 28007:
        	if( current instanceof ScrollPanel )
        		((ScrollPanel)current).handleCommand(action);
        	else if( current instanceof Callback )
        		((Callback)current).onEvent(action, data);
        	return;        	
		case 28010:
			i = 11;
			break;
		}
		super.handleKey(i);
	}
}

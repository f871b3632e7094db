package unnamed;

import com.netease.rpmms.SettingsStore;

/**
 * Singleton with one dialog. The send methods post string results, addressed to this object, onto
 * the EventQueue.
 */
public class MessageBox implements EventSink, Callback {

    ConfirmDialog menu = new ConfirmDialog(0);
    
    private static MessageBox instance;
    
    public static MessageBox getInstance() {
        if (instance == null) {
            instance = new MessageBox();
        }
        return instance;
    }
    
    private MessageBox() {
        super();
    }
    
    public void sendPrompt() {
        Result ret = Result.ofString(-1, SettingsStore.getString(419), this);
        EventQueue.getInstance().enqueue(ret);
    }
    
    public void sendConfirm() {
        Result ret = Result.ofString(-1, SettingsStore.getString(419), this);
        EventQueue.getInstance().enqueue(ret);
    }
    
    public void sendNotice() {
        Result ret = Result.ofString(-1, SettingsStore.getString(420), this);
        EventQueue.getInstance().enqueue(ret);
    }
    
    public void sendError() {
        Result ret = Result.ofString(-1, SettingsStore.getString(558), this);
        EventQueue.getInstance().enqueue(ret);
    }
    
    public void handleNotify(int ntype, Object o) {
        
    }
    
    /**
     * If the dialog is already open, only its text is replaced. Otherwise it is shown and then
     * disabled until onEvent re-enables it.
     */
    public void handleError(int code, String detail) {
        if (menu.isActive()) {
            menu.setText(detail);
        } else {
            menu.showWithButtons(detail, 0, 1, -1);
            menu.setListener(this);
            menu.setEnabled(false);
        }
    }

    /**
     * Any event dismisses with code 0.
     */
    public void onEvent(int id, Object sender) {
        menu.dismissWithCode((short) 0);
        menu.setEnabled(true);
    }
    
    
}

package unnamed;

import com.netease.rpmms.RPMMSMIDlet;
import com.netease.rpmms.SettingsStore;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * State 0 is idle, 1 is fetching the URL document, and 2 is fetching the update info. Listeners
 * collected for a check are cleared on every reset.
 */
public class UpdateChecker implements DataListener, Callback {


    private int state;
    
    static UpdateChecker instance;
    
    String downloadUrl;
    
    private Vector listeners = new Vector();

    ConfirmDialog dialog = new ConfirmDialog(3);
    
    HttpMessage connection;
   
    private UpdateChecker() {
        super();
    }
    
    public static UpdateChecker getInstance() {
        if (instance == null) {
            instance = new UpdateChecker();
        }
        return instance;
    }
    
    /**
     * Listeners are added without duplicates even mid-check, so late callers get the same result.
     * A request is sent only from state 0.
     */
    public void checkUpdate(EventSink l) {
        if (l != null && (!listeners.contains(l))) {
            listeners.addElement(l);
        }
        if (state == 0) {
            setState(1);
            connection = new HttpMessage("http://update.example/app/m/update.xml");
            connection.setHeader("User-Agent", "Jakarta Commons-HttpClient/3.0.1");
            connection.setHeader("J-User-Agent", SettingsStore.getUserAgent());
            connection.setListener(this);
            RequestWorker.getInstance().enqueue(connection); 
        } 
    }
    
    /**
     * A missing "url" element is reported as 2103 through onText, which also resets.
     */
    private void parseUrlResponse(byte[] body) {
        try {
            XmlElement root = new XmlTreeParser().parse(body);
            XmlElement node = root.findChildByName("url");
            String url = null;
            if (node != null) {
                url = node.getText();
            }
            if (url != null) {
                setState(2);
                connection = new HttpMessage(url);
                connection.setListener(this);
                RequestWorker.getInstance().enqueue(connection);
            } else {
                onText(-1, 2103, null);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Returns to state 0 without notifying or clearing listeners.
     */
    public void cancel() {
        if (connection != null) {
            connection.markDone();
            setState(0);
        }
    }
    
    /**
     * Bodies outside state 2 are ignored. Only the first "soft" element counts. The version needs
     * a space after the number, e.g. "2.1.3 beta"; otherwise the result is 2103.
     */
    private void parseUpdateInfo(byte[] body) {
        if (state != 2 || body == null) {
            return;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        XmlElement root = new XmlTreeParser().parse(in);
        if (root != null) {
            Vector elements = root.getChildrenByName("soft");
            if (elements != null && elements.size() > 0) {
                XmlElement item = (XmlElement) elements.elementAt(0);
                XmlElement element = item.findChildByName("location");
                if (element != null) {
                    downloadUrl = element.getText();
                }
                
                element = item.findChildByName("version");
                if (element != null) {
                    String versionString = element.getText();
                    int idx = versionString.indexOf(" ");
                    
                    if (idx > 0) {
                        versionString = versionString.substring(0, idx);
                        String []parts = TextUtils.split(versionString, '.');                    
                        String []myParts = SettingsStore.getVersionParts();
                        
                        boolean shouldUpdate = false;
                        // Compares part by part, and the first difference decides; missing local
                        // parts count as 0. Remote 2.1.3 against local 2.1 updates. Extra local
                        // parts are never looked at, so remote 2.1 against 2.1.5 does not.
                        for (int i = 0; i < parts.length; i++) {
                            
                            int left = Integer.parseInt(parts[i]);
                            int right = i < myParts.length ? Integer.parseInt(myParts[i]) : 0;
                            if (left > right) {
                                shouldUpdate = true;
                                break;
                            } else if (left < right) {
                                shouldUpdate = false;
                                break;
                            }
                        }

                        if (shouldUpdate) {
                            // without a listener, ask the user directly
                            if (listeners == null || listeners.size() <= 0) {
                                showUpdateChoice();
                            } else {
                                notifyListeners(2101, root);
                            }
                        } else {
                            notifyListeners(2102, root);
                        }
                        // Results are enqueued before the reset clears the listeners.
                        resetState();
                        return;
                    }
                }
            }
        }
        notifyListenersError(2103, null);
        resetState();
    }
    
    /**
     * 604 maps to -404, and 6001-6004 collapse to 6000. Every path resets.
     */
    public void onText(int taskId, int code, String detail) {
        switch (code) {
        case 604:
            notifyListenersError(-404, null);
            break;
        case 6001:
        case 6002:
        case 6003:
        case 6004:
            notifyListenersError(6000, detail);
            break;
        default:
            notifyListenersError(code, detail);
        break;
        }
        resetState();
    }

    /**
     * Only status 6104 is handled. The current state decides which step parses the body.
     */
    public void onValue(int taskId, int statusCode, Object body) {
        if (statusCode == 6104) {
            if (body == null) {
                onText(taskId, 2103, null);
                return;
            }
            if (state == 1) {
                parseUrlResponse((byte[]) body);
            } else if (state == 2) {
                parseUpdateInfo((byte[]) body);
            }
        }
    }

    public boolean onSelect(int taskId, RecordStream response) {
        return false;
    }

    private void showUpdateChoice() {
        MenuCommand b1 = ResourceManager.createMenuItem(100, SettingsStore.getString(7));
        MenuCommand b2 = ResourceManager.createMenuItem(101, SettingsStore.getString(8));
        b1.setListener(this);
        b2.setListener(this);
        // 100 installs and 101 dismisses. The middle slot is left null.
        MenuCommand []items = new MenuCommand[] {b1, null, b2};
        dialog.showPanel(SettingsStore.getString(376), 
                3, items, -1);
        dialog.setListener(this);        
    }
    
    /**
     * Exits only when openUrl reports success, so a failed launch leaves the app running.
     */
    public void launchInstaller(String url) {
        boolean success = AddressUtil.openUrl(url);
        if (success) {
            RPMMSMIDlet.getInstance().requestExit();
        }
    }
    
    private void setState(int state) {
        this.state = state;
    }

    public void onEvent(int id, Object sender) {
        switch (id) {
        case 101:
            dialog.dismiss();
            break;
        case 100: 
            dialog.dismiss();
            
            launchInstaller(downloadUrl);            
            break;
        default:
            break;
            
        }
    }
    
    /**
     * Clears the listeners, so the next check starts without any.
     */
    private void resetState() {
        setState(0);
        connection = null;
        listeners.removeAllElements();
    }
    
    protected void notifyListeners(int type, Object info) {
        for (int i = 0; i < listeners.size(); i++) {
            Result result = Result.ofObject(type, info, 
                    (EventSink)listeners.elementAt(i));
            EventQueue.getInstance().enqueue(result);
        }
    }
    
    protected void notifyListenersError(int errorCode, String errorMsg) {
        for (int i = 0; i < listeners.size(); i++) {
            Result result = Result.ofString(errorCode, errorMsg, 
                    (EventSink)listeners.elementAt(i));
            EventQueue.getInstance().enqueue(result);
        }        
    }
}

/*
 * Sends account-binding requests to a remote service and turns the replies into events for
 * registered listeners. Each start method records the pending request in state and sets active. It
 * then wraps an XML iq element into a URL query string and queues an HttpMessage on RequestWorker,
 * with this object as the message's listener. Replies come back through onValue and onText, which
 * map them to numeric event codes and post one Result per registered EventSink onto EventQueue.
 * Bind requests may also carry a value read from a bundled resource and unscrambled with the
 * request token.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class AccountBinder implements DataListener {
    static AccountBinder instance;
    public HttpMessage connection;
    private Vector listeners;
    /**
     * Base address for every request. The static block picks one of two values from
     * PlatformFlags.isTrialBuild() when the class loads, and each start method appends "mclient/".
     */
    static String SERVER_URL = null;
    /**
     * While false, notifyListeners and notifyListenersText post nothing; each start method sets it
     * to true.
     */
    boolean active;
    /**
     * Only startBindPhone assigns this field; startBind and startBindRegister use a local variable
     * of the same name, so their domain never reaches it.
     */
    String domain;

    static {
        if (PlatformFlags.isTrialBuild()) {
            SERVER_URL = "http://203.0.113.57/app/";
        } else {
            SERVER_URL = "http://java.service.example/app/";
        }
    }

    /**
     * Expected first 16 bytes of the setup resource, compared in order by checkSetupHeader; every
     * value lies in 0 to 255, the range InputStream.read returns for data.
     */
    private static final short SIGNATURE[] = { 0xf6, 0x56, 0xc1, 0xc5, 0x6c,
            0xbd, 0x46, 0xc0, 0xbd, 0x37, 0x9b, 0xe5, 0x36, 0xc8, 0xdb, 0x00 };

    final static int STATE_BIND = 7;
    final static int STATE_BIND_REGISTER = 9;
    final static int STATE_BIND_PHONENUM = 11;
    final static int STATE_PHONE_BIND = 13;

    int state;

    private AccountBinder() {
        state = 0;
        listeners = new Vector();
    }

    /**
     * Created on first call; later calls return the same object, so listeners and state are shared
     * by every caller.
     */
    public static AccountBinder getInstance() {
        if (instance == null)
            instance = new AccountBinder();
        return instance;
    }

    public String getDomain() {
        return domain;
    }

    public String extractDomain(String email) {
        if (email.indexOf("@") > 0)
            return email.substring(email.indexOf("@") + 1);
        return "mail.example";
    }

    /**
     * Returns null when the resource is absent, its header differs, or any exception is thrown (an
     * empty token, for instance), so callers simply omit the value.
     */
    public String loadSetupValue(String token) {
        String value = null;
        try {
            InputStream is = "".getClass().getResourceAsStream(
                    "/setup.mid");
            if (is != null) {
                if (!checkSetupHeader(is))
                    return null;
                // The byte after the header is read and discarded before the four encoded bytes.
                is.read();
                value = decodeSetup(is, token);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Stops at the first mismatch; an early end of stream reads -1, which matches no entry, so a
     * short resource fails.
     */
    private boolean checkSetupHeader(InputStream is) throws IOException {
        for (int i = 0; i < SIGNATURE.length; i++) {
            if (is.read() != SIGNATURE[i])
                return false;
        }
        return true;
    }

    /**
     * XORs four bytes with the code of the token's last character and joins them with the fourth
     * byte as the most significant, returning decimal text.
     */
    public String decodeSetup(InputStream is, String token) throws IOException {
        int keyIndex = token.charAt(token.length() - 1);
        int i0 = (0xff & is.read()) ^ keyIndex;
        int i1 = (0xff & is.read()) ^ keyIndex;
        int i2 = (0xff & is.read()) ^ keyIndex;
        int i3 = (0xff & is.read()) ^ keyIndex;
        StringBuffer sb = new StringBuffer();
        sb.append(Integer.toString(i3, 16));
        sb.append(Integer.toString(i2, 16));
        sb.append(Integer.toString(i1, 16));
        sb.append(Integer.toString(i0, 16));
        // Shifts and ORs run in int arithmetic before widening, so a top byte of 0x80 or more
        // yields a negative number.
        return Long.toString(((i3 << 24) | (i2 << 16) | (i1 << 8) | i0));
    }

    /**
     * The reply later arrives through onValue or onText because this object is set as the
     * message's listener before it is queued.
     */
    private void sendRequest(HttpMessage message) {
        try {
            connection = message;
            message.setHeader("User-Agent",
                    "Jakarta Commons-HttpClient/3.0.1");
            message.setListener(this);
            RequestWorker.getInstance().enqueue(message);
        } catch (Exception e) {

        }
    }

    public boolean onSelect(int reqId, RecordStream response) {
        return false;
    }

    /**
     * Codes 0x1771 to 0x1774 (6001 to 6004) all reach listeners as 6000; any other code passes
     * through with its message.
     */
    public void onText(int reqId, int errorCode, String message) {
        switch (errorCode) {
            case 0x1771:
            case 0x1772:
            case 0x1773:
            case 0x1774:
                notifyListenersText(6000, message);
                break;
            default:
                notifyListenersText(errorCode, message);
        }
    }

    /**
     * Only value id 6104 is handled; its bytes are parsed as XML and the root's "type" attribute
     * chooses success or error handling.
     */
    public void onValue(int reqId, int valueId, Object data) {
        if (valueId == 6104) {
            XmlElement element = XmlTreeParser.parseBytes((byte[]) data);
            String type = element.getAttribute("type");
            if (type.equals("ok")) {
                // On success the pending state picks the event: 2048 for plain and registering
                // binds, 3072 with account and password for a phone-number bind, 3328 for a phone
                // bind.
                switch (state) {
                case STATE_BIND:
                case STATE_BIND_REGISTER:
                    notifyListeners(2048, null);
                    break;
                case STATE_BIND_PHONENUM: {
                    String account = element.getAttribute("account") + "@"
                            + getInstance().getDomain();
                    String password = element.getAttribute("password");
                    notifyListeners(3072,
                            new String[] { account, password });
                }
                    break;
                case STATE_PHONE_BIND:
                    notifyListeners(3328, null);
                    break;
                }

            } else if (type.equals("error")) {
                // The error code is offset by 7000, so "12" becomes 7012; a missing or non-numeric
                // code makes parseInt throw and 7502 is sent.
                XmlElement error = element.findChildByName("error");
                String code = error.getAttribute("errorcode");

                try {
                    notifyListenersText(7000
                            + Integer.parseInt(code), null);
                } catch (Exception e) {
                    notifyListenersText(7502,
                            null);

                }

            }

        }

    }

    protected void notifyListeners(int reqId, Object value) {
        if (!active)
            return;
        for (int i = 0; i < listeners.size(); i++) {
            Result r = Result.ofObject(reqId, value, (EventSink) listeners
                    .elementAt(i));
            EventQueue.getInstance().enqueue(r);
        }
    }

    protected void notifyListenersText(int errorCode, String message) {
        if (!active)
            return;
        for (int i = 0; i < listeners.size(); i++) {
            Result r = Result.ofString(errorCode, message,
                    (EventSink) listeners.elementAt(i));
            EventQueue.getInstance().enqueue(r);
        }
    }

    public void addListener(EventSink listener) {
        if (listeners == null)
            listeners = new Vector();
        // Duplicates, as judged by Vector.contains, are skipped, so each listener gets one Result
        // per event.
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removeListener(EventSink listener) {
        if (listeners != null && listeners.contains(listener)) {
            listeners.removeElement(listener);
        }
    }

    public void startBind(String device, String email, String password, String token) {
        state = STATE_BIND;
        active = true;
        String domain = extractDomain(email);
        String iq = buildBindRequest(token, email, password, device + "@"
                + domain, false);
        String url = buildUrl(SERVER_URL + "mclient/",iq);
        sendRequest(new HttpMessage(url));
    }

    public void startBindRegister(String device,
            String email, String password, String token) {
        state = STATE_BIND_REGISTER;
        active = true;
        String domain = extractDomain(email);
        String iq = buildBindRequest(token, email, password, device + "@"
                + domain, true);
        String url = buildUrl(SERVER_URL + "mclient/", iq);
        sendRequest(new HttpMessage(url));
    }

    /**
     * The domain field is set before sending so the success reply can build the full account name.
     */
    public void startBindPhone(String device, String phonenum) {
    	this.domain = "mail.example";
        state = STATE_BIND_PHONENUM;
        active = true;
        String iq = buildAutoBindRequest(device, phonenum + "@"
                + "mail.example");
        String url = buildUrl(SERVER_URL + "mclient/", iq);
        sendRequest(new HttpMessage(url));
    }

    /**
     * Sends only a "phone" element with the number, without token, model or setup value.
     */
    public void startPhoneBind(String phonenum) {
        active = true;
        state = STATE_PHONE_BIND;
        String url = SERVER_URL + "mclient/";
        XmlElement phone = new XmlElement(null, "phone", null);
        phone.setAttribute("psnumber", phonenum);
        String iq = buildUrl(url, buildIq("set",phone).toString());
        sendRequest(new HttpMessage(iq));
    }
    
    public XmlElement buildIq(String type, XmlElement child) {
        XmlElement iq = new XmlElement(null, "iq", null);
        iq.setAttribute("type", type);
        iq.setAttribute("id", AddressUtil.nextId());
        iq.addChild(child);
        return iq;
    }
    
    private String buildAutoBindRequest(String device,
            String email) {
        Hashtable attrs = null;
        attrs = new Hashtable();
        attrs.put("token", device);
        attrs.put("psnumber", email);
        attrs.put("os", "j2me");
        attrs.put("model", PlatformFlags.getPlatformName());

        String mid = loadSetupValue(device);
        if (mid != null)
            attrs.put("mid", mid);
        XmlElement autobind = new XmlElement(null, "autobindreg", attrs);
        return buildIq("set",autobind).toString();
    }

    /**
     * Parameter device receives the caller's token and email2 the device address; register only
     * switches the element name between "bindreg" and "bind".
     */
    private String buildBindRequest(String device,
            String email, String password, String email2, boolean register) {
        Hashtable attrs = null;
        attrs = new Hashtable();
        attrs.put("token", device);
        attrs.put("account", email);
        attrs.put("password", password);
        attrs.put("psnumber", email2);
        attrs.put("os", "j2me");
        attrs.put("model", PlatformFlags.getPlatformName());
        String mid = loadSetupValue(device);
        if (mid != null)
            attrs.put("mid", mid);
        XmlElement bind = null;
        if (register)
            bind = new XmlElement(null, "bindreg", attrs);
        else
            bind = new XmlElement(null, "bind", attrs);
        return buildIq("set",bind).toString();
    }

    private String buildUrl(String url, String iq) {
        return url + "?data=" + AddressUtil.urlEncode(iq);
    }

}

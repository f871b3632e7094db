/*
 * Sends HttpRequest objects as HTTP messages to a proxy host and routes the replies back to the
 * session. writeString must set the host and port first, because sendPacket refuses to send while
 * host is null. sendPacket records each request in two tables, one keyed by message id and one by
 * request id, then queues the message on RequestWorker. The callbacks find the request by message
 * id: onResponse streams the body out, onValue forwards values, and onText or onSelect finish the
 * request and remove both entries. The session id taken from a login reply is added to later URLs
 * and counts as fresh for ten minutes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class HttpProxyClient extends DataChannel implements ResponseCallback,
        DataListener {
    /**
     * Time the session id was captured; isSessionFresh measures the session's age from this value.
     */
    long sessionTime;
    String sessionId;
    String host;
    int port;
    /**
     * Maps message id to HttpRequest and is the lookup table for every callback.
     */
    Hashtable requestsByMessage;
    /**
     * Maps request id to HttpMessage, so handleEvent can reach a pending message from a request
     * id.
     */
    Hashtable messagesByRequest;
    /**
     * Reused buffer for the progress strings built in onResponse.
     */
    StringBuffer progressText;


    public HttpProxyClient() {
        progressText = new StringBuffer();
        requestsByMessage = new Hashtable();
        messagesByRequest = new Hashtable();
    }

    /**
     * Only stores the target and opens no connection. Result code 6105 is delivered to the session
     * under id j.
     */
    public void writeString(String s, int i, int j) {
        host = s;
        port = i;
        session.deliverResult(j, 6105, null);
    }

    public void start() {
    }

    /**
     * Returns false without queueing when no host is set, or when handleControlCode handles the
     * request type locally.
     */
    public boolean sendPacket(HttpRequest httprequest, byte flags) {
        if (host == null || handleControlCode(httprequest))
            return false;
        String s = buildUrl(httprequest.type);
        HttpMessage httpmessage = new HttpMessage(s);
        httpmessage.setKeepAlive(true);
        httpmessage.setListener(this);
        // onResponse writes stream requests, so this client is the processor and only the declared
        // length is sent.
        if (httprequest.hasStream()) {
            httpmessage.setProcessor(this);
            httpmessage.setHeader("Content-Length", "" + httprequest.length);
            StringBuffer stringbuffer = new StringBuffer("application/octet-stream");
            // uri and offset are added only for a resumed upload, where offset is above zero. For
            // example, offset 4096 gives "application/octet-stream; uri=<uri>; offset=4096".
            if (httprequest.offset > 0L && httprequest.uri != null) {
                stringbuffer.append("; uri=");
                stringbuffer.append(httprequest.uri);
                stringbuffer.append("; offset=");
                stringbuffer.append(httprequest.offset);
            }
            if (httprequest.compress)
                stringbuffer.append("; compress=gzip");
            httpmessage.setHeader("Content-Type", stringbuffer.toString());
        } else {
            if (httprequest.data != null) {
                httpmessage.setData(httprequest.data);
                httpmessage.setHeader("Content-Length", "" + httprequest.data.length);
            }
            httpmessage.setHeader("Content-Type", "application/octet-stream");
        }
        // Flags control later handling: onValue forwards only when the flags are nonzero, and
        // onSelect uses 1 and 2 to choose a task kind.
        httprequest.setFlags(flags);
        // Both tables are filled before the message is queued, so a reply that arrives quickly
        // still finds its request.
        requestsByMessage.put(new Integer(httpmessage.getId()), httprequest);
        messagesByRequest.put(new Integer(httprequest.getId()), httpmessage);
        RequestWorker.getInstance().enqueue(httpmessage);
        return true;
    }

    /**
     * Types 515 and 516 are answered at once with code 6104 and no HTTP traffic, and 517 is
     * dropped without an answer. Returning true makes sendPacket report false.
     */
    private boolean handleControlCode(HttpRequest httprequest) {
        switch (httprequest.type) {
            case 515:
            case 516:
                session.deliverResponse(httprequest.getId(), 6104, loadResource("<proceed/>"));
                return true;

            case 517:
                return true;
        }
        return false;
    }

    /**
     * The second byte of the type chooses the path. For example, 257 (0x0101) gives 1 and the
     * login path, and 0x0201 gives file.do. Unknown groups yield only host:port, and a null
     * sessionId is appended as "null".
     */
    private String buildUrl(int i) {
        int j = (i & 0xff00) >> 8;

        String s = host + ":" + port;
        switch (j) {
            case 1:
                return s + "/nmmp_httpproxy/login";

            case 2:
                return s + "/nmmp_httpproxy/file.do?jsessionid=" + sessionId;

            case 3:
            case 4:
            case 5:
            case 6:
                return s + "/nmmp_httpproxy/nmmp.do?jsessionid=" + sessionId;
        }
        return s;
    }

    /**
     * Copies exactly httprequest.length bytes from the request's stream into the body, in chunks
     * of at most 1024. For length 2500 the reads ask for 1024, 1024, then 452. A read of -1 ends
     * the copy early, and a read of 0 just loops again.
     */
    public void onResponse(HttpMessage httpmessage, RecordStream recordstream)
            throws IOException {
        Integer integer = new Integer(httpmessage.getId());
        HttpRequest httprequest;
        DataListener datalistener;
        if ((httprequest = (HttpRequest) requestsByMessage.get(integer)) == null)
            return;
        InputStream inputstream = httprequest.stream;
        byte buffer[] = new byte[1024];
        for (int i = 0; i < httprequest.length; ) {
            int j = inputstream.read(buffer, 0, httprequest.length - i > buffer.length ? buffer.length : httprequest.length - i);
            if (j > 0) {
                recordstream.writeBytes(buffer, 0, j);
                i += j;
                // After each chunk, a progress string such as "channel|2048|2500|0" is passed with
                // code 5102.
                if ((datalistener = httpmessage.getListener()) != null) {
                    progressText.setLength(0);
                    progressText.append("channel|");
                    progressText.append(i);
                    progressText.append("|");
                    progressText.append(httprequest.length);
                    progressText.append("|");
                    progressText.append("0");
                    datalistener.onValue(httpmessage.getId(), 5102, progressText.toString());
                }
            } else if (j == -1)
                return;
        }

    }

    /**
     * Unknown message ids are ignored. Values reach the session only for requests sent with
     * nonzero flags.
     */
    public void onValue(int i, int j, Object obj) {
        Integer integer = new Integer(i);
        HttpRequest httprequest;
        if ((httprequest = (HttpRequest) requestsByMessage.get(integer)) == null)
            return;
        if (httprequest.getFlags() != 0)
            session.deliverResult(httprequest.getId(), j, obj);
    }

    public void onText(int i, int j, String s) {
        // Codes 6001 to 6004 are turned into 6000 before delivery. start() is called here and is
        // empty in this class.
        if (j == 6004 || j == 6001 || j == 6003 || j == 6002) {
            j = 6000;
            start();
        }
        Integer integer = new Integer(i);
        HttpRequest httprequest;
        // Removing the entry means only the first completion for a message is delivered.
        if ((httprequest = (HttpRequest) requestsByMessage.remove(integer)) == null)
            return;
        Integer integer1 = new Integer(httprequest.getId());
        synchronized (messagesByRequest) {
            messagesByRequest.remove(integer1);
        }
        session.deliverText(httprequest.getId(), j, s);
    }

    public boolean onSelect(int i, RecordStream recordstream) {
        Integer integer = new Integer(i);
        HttpRequest httprequest;
        if ((httprequest = (HttpRequest) requestsByMessage.remove(integer)) == null)
            return false;
        Integer integer1 = new Integer(httprequest.getId());
        synchronized (messagesByRequest) {
            messagesByRequest.remove(integer1);
        }
        // Type 257 is the login request, and its Content-Type header carries the session id. For
        // example, "...; jsessionid=ABC " yields "ABC". A match at position 0, or a failed header
        // read, keeps the old id.
        if (httprequest.type == 257) {
            HttpConnector httpconnector;
            if ((httpconnector = (HttpConnector) recordstream.getStore()) != null) {
                String s = null;
                try {
                    s = httpconnector.getHeader("Content-Type");
                } catch (IOException ioexception) {
                }
                int j = 0;
                if (s != null && (j = s.toLowerCase().indexOf("jsessionid=")) > 0) {
                    sessionId = s.substring(j + "jsessionid=".length()).trim();
                    sessionTime = System.currentTimeMillis();
                }
            }
        }
        // Flags 1 and 2 hand the stream to a single or a repeating MessageTask. Any other value
        // returns false, even though the request has already been removed.
        switch (httprequest.getFlags()) {
            case 1:
                MessageTask messagetask = MessageTask.createSingle(httprequest.getId(), recordstream, true, this);
                session.addTask(messagetask);
                return true;

            case 2:
                MessageTask messagetask1 = MessageTask.createRepeat(httprequest.getId(), recordstream, true, this);
                session.addTask(messagetask1);
                return true;
        }
        return false;
    }

    /**
     * A logout packet is sent only while the session is fresh and closed is set. Both are cleared
     * afterwards, so later calls send nothing until a new login.
     */
    public void stop() {
        if (isClosed()) {
            sendPacket(StanzaBuilder.getInstance().buildLogout(), (byte) 0);
        }
        closed = false;
        sessionId = null;
    }

    public boolean isClosed() {
        return isSessionFresh() && closed;
    }

    /**
     * Fresh means a session id exists and is at most 600000 ms (ten minutes) old.
     */
    private boolean isSessionFresh() {
        if (sessionId == null)
            return false;
        return System.currentTimeMillis() - sessionTime <= 600000L;
    }

    /**
     * Marks the pending message for request id i as done. Requests that have already finished are
     * ignored.
     */
    public void handleEvent(int i) {
        Integer integer = new Integer(i);
        synchronized (messagesByRequest) {
            if (messagesByRequest.containsKey(integer))
                ((HttpMessage) messagesByRequest.get(integer)).markDone();
        }
    }

}

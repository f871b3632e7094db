/*
 * STAND-IN, not part of RPMMS: a small replacement for the NetEase mail service's servers, written from the
 * client's own calls (see README "Stand-ins"). One port serves everything, told apart by the first bytes:
 *  - HTTP: the gateway lookup (/getServerIP), the HTTP-proxy transport (/nmmp_httpproxy/login, nmmp.do, file.do),
 *    the bind/registration service (/app/mclient/?data=...) and the update files (/app/m/...), also as proxy
 *    requests with an absolute URL (the JVM's http.proxyHost points port-less URLs here);
 *  - length-framed XML stanzas: the mail socket (<st ...> login) and the push socket (<stream ...> login).
 * Data folder: accounts.txt, mail/<address>/*.eml (+ <name>.files/ attachments), sent/, pop/, contacts/,
 * addressbook/, update/. The SMS verification code it "sends" is printed to its log.
 */
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class MailServer {
    static final int PAGE = 2560, CHUNK = 32768;

    final File dir;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, List<OutputStream>> pushers = new HashMap<>();
    final Map<String, Session> httpSessions = new HashMap<>();
    final Set<String> loaded = new HashSet<>();
    final Random random = new Random();
    ServerSocket server;
    volatile boolean running;
    int seq = (int) (System.currentTimeMillis() % 100000);

    static class Account { String address, password, mobile; List<Mail> inbox = new ArrayList<>(); }
    static class Mail {
        String id, from, to = "", cc = "", subject = "", date, type = "text/plain", body = "";
        long rt; boolean seen; List<Part> parts = new ArrayList<>();
    }
    static class Part { String name, type; byte[] data; }
    static class Upload { String name = "file", uri; long size = -1; ByteArrayOutputStream data = new ByteArrayOutputStream(); }
    class Session { Account account; String pendingRaw; Map<String, String> uploadBySid = new HashMap<>(); }

    public MailServer(File dir) { this.dir = dir; }

    public static void main(String[] args) throws Exception {
        MailServer s = new MailServer(new File(args.length > 0 ? args[0] : "stubs/data"));
        s.start(args.length > 2 ? args[2] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        log("stand-in listening on " + s.server.getInetAddress().getHostAddress() + ":" + s.getPort() + ", data " + s.dir.getAbsolutePath());
        Thread.sleep(Long.MAX_VALUE);
    }

    static void log(String s) { System.out.println("[stand-in] " + s); System.out.flush(); }

    /** Listens on a loopback address of this machine (the code's host names are mapped to it). */
    public synchronized void start(String address, int port) throws IOException {
        loadAccounts();
        scanMail();
        server = new ServerSocket(port, 50, InetAddress.getByName(address));
        running = true;
        Thread accept = new Thread(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) { if (running) log("accept: " + e); }
            }
        });
        accept.setDaemon(true);
        accept.start();
        Thread scan = new Thread(() -> {
            while (running) {
                try { Thread.sleep(1000); scanMail(); } catch (Exception e) { log("scan: " + e); }
            }
        });
        scan.setDaemon(true);
        scan.start();
    }

    public int getPort() { return server.getLocalPort(); }

    public void stop() throws IOException { running = false; server.close(); }

    // ---------------------------------------------------------------- data folder

    synchronized void loadAccounts() throws IOException {
        File f = new File(dir, "accounts.txt");
        if (!f.exists()) return;
        for (String line : read(f).split("\r?\n")) {
            String[] c = line.split("\t");
            if (c.length < 2 || line.startsWith("#")) continue;
            Account a = accounts.getOrDefault(c[0].trim(), new Account());
            a.address = c[0].trim(); a.password = c[1].trim(); a.mobile = c.length > 2 ? c[2].trim() : "";
            accounts.put(a.address, a);
        }
    }

    synchronized void saveAccounts() throws IOException {
        StringBuilder b = new StringBuilder("# address\tpassword\tmobile\n");
        for (Account a : accounts.values()) b.append(a.address).append('\t').append(a.password).append('\t').append(a.mobile).append('\n');
        write(new File(dir, "accounts.txt"), b.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Loads mail/<address>/*.eml not seen before; a mail that arrives while running is pushed. */
    synchronized void scanMail() throws IOException {
        boolean first = loaded.isEmpty();
        for (Account a : accounts.values()) {
            File[] files = new File(dir, "mail/" + a.address).listFiles((d, n) -> n.endsWith(".eml"));
            if (files == null) continue;
            Arrays.sort(files);
            boolean fresh = false;
            for (File f : files) {
                if (!loaded.add(f.getPath())) continue;
                Mail m = parseMail(f);
                m.rt = first ? f.lastModified() : Math.max(System.currentTimeMillis(), f.lastModified());
                a.inbox.add(m);
                fresh = true;
            }
            if (fresh && !first) push(a);
        }
    }

    Mail parseMail(File f) throws IOException {
        String text = read(f);
        int split = text.indexOf("\n\n");
        if (text.indexOf("\r\n\r\n") >= 0 && (split < 0 || text.indexOf("\r\n\r\n") < split)) split = text.indexOf("\r\n\r\n");
        Mail m = new Mail();
        m.id = f.getName().substring(0, f.getName().length() - 4);
        for (String h : (split < 0 ? text : text.substring(0, split)).split("\r?\n")) {
            int c = h.indexOf(':');
            if (c < 0) continue;
            String k = h.substring(0, c).trim().toLowerCase(), v = h.substring(c + 1).trim();
            if (k.equals("from")) m.from = v; else if (k.equals("to")) m.to = v; else if (k.equals("cc")) m.cc = v;
            else if (k.equals("subject")) m.subject = v; else if (k.equals("date")) m.date = v;
            else if (k.equals("content-type")) m.type = v.split(";")[0].trim();
        }
        m.body = split < 0 ? "" : text.substring(split).replaceFirst("^\r?\n\r?\n", "");
        File[] atts = new File(f.getParentFile(), m.id + ".files").listFiles();
        if (atts != null) {
            Arrays.sort(atts);
            for (File af : atts) {
                Part p = new Part();
                p.name = af.getName(); p.data = readBytes(af); p.type = mimeOf(p.name);
                m.parts.add(p);
            }
        }
        if (m.date == null) m.date = rfcDate(f.lastModified());
        return m;
    }

    /** Stores a mail as a file of the data folder (so it is seen in the store) and returns it. */
    Mail storeMail(String folder, Account a, Mail m) throws IOException {
        File d = new File(dir, folder + "/" + a.address);
        d.mkdirs();
        StringBuilder b = new StringBuilder();
        b.append("From: ").append(m.from).append("\nTo: ").append(m.to).append('\n');
        if (!m.cc.isEmpty()) b.append("Cc: ").append(m.cc).append('\n');
        b.append("Subject: ").append(m.subject).append("\nDate: ").append(m.date)
         .append("\nContent-Type: ").append(m.type).append("\n\n").append(m.body);
        for (Part p : m.parts) {
            File pd = new File(d, m.id + ".files");
            pd.mkdirs();
            write(new File(pd, p.name), p.data);
        }
        File f = new File(d, m.id + ".eml");
        write(f, b.toString().getBytes(StandardCharsets.UTF_8));
        return m;
    }

    // ---------------------------------------------------------------- connections

    void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(0);
            PushbackInputStream in = new PushbackInputStream(new BufferedInputStream(sock.getInputStream()), 8);
            OutputStream out = new BufferedOutputStream(sock.getOutputStream());
            byte[] head = new byte[4];
            int n = in.read(head);
            if (n <= 0) return;
            in.unread(head, 0, n);
            String h = new String(head, 0, n, StandardCharsets.ISO_8859_1);
            if (h.startsWith("GET") || h.startsWith("POST") || h.startsWith("HEAD")) serveHttp(in, out);
            else serveFrames(new DataInputStream(in), out);
        } catch (EOFException | SocketException e) {
            // client closed
        } catch (Exception e) {
            log("connection: " + e);
            e.printStackTrace();
        }
    }

    void serveFrames(DataInputStream in, OutputStream out) throws Exception {
        Session session = new Session();
        while (true) {
            byte[] frame = new byte[in.readInt()];
            in.readFully(frame);
            List<byte[]> replies = new ArrayList<>();
            String xml = new String(frame, StandardCharsets.UTF_8);
            if (session.pendingRaw != null) {
                replies.add(utf(rawChunk(session, frame, null)));
            } else if (xml.startsWith("<st ")) {
                byte[][] rest = {readFrame(in), readFrame(in)};
                replies.addAll(login(session, xml, rest[0], rest[1]));
            } else if (xml.startsWith("<stream ")) {
                pushLogin(session, in, out);
                return;
            } else {
                String r = stanza(session, xml, replies);
                if (r != null) replies.add(utf(r));
            }
            for (byte[] r : replies) writeFrame(out, r);
            out.flush();
        }
    }

    static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    static void writeFrame(OutputStream out, byte[] b) throws IOException {
        out.write(new byte[] {(byte) (b.length >>> 24), (byte) (b.length >>> 16), (byte) (b.length >>> 8), (byte) b.length});
        out.write(b);
    }

    // ---------------------------------------------------------------- HTTP

    void serveHttp(InputStream in, OutputStream out) throws Exception {
        String line = readLine(in);
        String[] req = line.split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String h; !(h = readLine(in)).isEmpty(); ) {
            int c = h.indexOf(':');
            if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
        }
        byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
        new DataInputStream(in).readFully(body);
        String target = req[1];
        if (target.startsWith("http://")) target = target.substring(target.indexOf('/', 7));
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
        String type = "text/xml; charset=utf-8";
        byte[] answer;
        int status = 200;
        if (path.endsWith("/getServerIP")) {
            String hp = server.getInetAddress().getHostAddress() + ":" + getPort();
            answer = utf(hp + ";" + hp + ";" + hp);
            type = "text/plain";
        } else if (path.startsWith("/app/mclient")) {
            answer = utf(bind(URLDecoder.decode(param(query, "data"), "UTF-8")));
        } else if (path.startsWith("/app/m/")) {
            File f = new File(dir, "update/" + new File(path).getName());
            if (f.exists()) answer = readBytes(f); else { status = 404; answer = new byte[0]; }
        } else if (path.startsWith("/nmmp_httpproxy/")) {
            type = "application/octet-stream";
            Session session;
            String sid = param(query, "jsessionid");
            synchronized (this) { session = httpSessions.get(sid); }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            DataInputStream frames = new DataInputStream(new ByteArrayInputStream(body));
            if (path.endsWith("/login")) {
                session = new Session();
                String st = new String(readFrame(frames), StandardCharsets.UTF_8);
                for (byte[] r : login(session, st, readFrame(frames), readFrame(frames))) writeFrame(o, r);
                sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                synchronized (this) { httpSessions.put(sid, session); }
                type += ";jsessionid=" + sid;
            } else if (session == null || session.account == null) {
                writeFrame(o, utf("<iq t='error'><err code='602'/></iq>"));
            } else if (path.endsWith("/file.do")) {
                String ct = headers.getOrDefault("content-type", "");
                writeFrame(o, utf(rawChunk(session, body, ctParam(ct, "uri"))));
            } else {
                List<byte[]> replies = new ArrayList<>();
                while (frames.available() > 0) {
                    String r = stanza(session, new String(readFrame(frames), StandardCharsets.UTF_8), replies);
                    if (r != null) replies.add(utf(r));
                }
                for (byte[] r : replies) writeFrame(o, r);
            }
            answer = o.toByteArray();
        } else {
            status = 404;
            answer = new byte[0];
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(utf("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + answer.length + "\r\nConnection: close\r\n\r\n"));
        o.write(answer);
        out.write(o.toByteArray());
        out.flush();
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) { if (c < 0) throw new EOFException(); if (c != '\r') b.append((char) c); }
        return b.toString();
    }

    static String param(String query, String name) {
        for (String p : query.split("&")) if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
        return "";
    }

    static String ctParam(String ct, String name) {
        for (String p : ct.split(";")) if (p.trim().startsWith(name + "=")) return p.trim().substring(name.length() + 1);
        return null;
    }

    // ---------------------------------------------------------------- login and push

    List<byte[]> login(Session session, String st, byte[] stat, byte[] auth) throws Exception {
        List<byte[]> r = new ArrayList<>();
        r.add(utf("<st pt='cm' ver='1.0'/>"));
        r.add(utf("<stat t='ok'/>"));
        Element a = parse(auth);
        String user = text(a, "u"), pass = text(a, "p");
        Account acc = find(user);
        if (acc == null || !acc.password.equals(pass)) {
            log("login refused: " + user);
            r.add(utf("<auth t='error'><err code='" + (acc == null ? 1001 : 1002) + "'/></auth>"));
            return r;
        }
        session.account = acc;
        log("login: " + user + " -> " + acc.address);
        r.add(utf("<auth t='ok' cid='" + (++seq) + "'><u>" + esc(user) + "</u><mobile>" + esc(acc.mobile) + "</mobile></auth>"));
        return r;
    }

    synchronized Account find(String user) {
        if (user == null) return null;
        for (Account a : accounts.values()) {
            if (a.address.equalsIgnoreCase(user) || (!a.mobile.isEmpty() && (a.mobile.equals(user)
                    || user.startsWith(a.mobile + "@")))) return a;
        }
        return null;
    }

    void pushLogin(Session session, DataInputStream in, OutputStream out) throws Exception {
        writeFrame(out, utf("<stream protocol='coremail' version='1.0'/>"));
        writeFrame(out, utf("<features/>"));
        out.flush();
        readFrame(in); // <auth method='PLAIN'/>
        writeFrame(out, utf("<proceed/>"));
        out.flush();
        Element v = parse(readFrame(in));
        Account acc = find(text(v, "user"));
        if (acc == null || !acc.password.equals(text(v, "password"))) {
            writeFrame(out, utf("<error code='402'/>"));
            out.flush();
            return;
        }
        writeFrame(out, utf("<success/>"));
        out.flush();
        log("push connection for " + acc.address);
        synchronized (this) { pushers.computeIfAbsent(acc.address, k -> new ArrayList<>()).add(out); }
        try {
            while (true) readFrame(in); // acks and <neednoop/> need no answer
        } finally {
            synchronized (this) { pushers.get(acc.address).remove(out); }
        }
    }

    synchronized void push(Account a) {
        List<OutputStream> list = pushers.get(a.address);
        if (list == null) return;
        for (OutputStream out : list) {
            try {
                synchronized (out) {
                    writeFrame(out, utf("<iq type='set' id='p" + (++seq) + "'><push type='newmail'/></iq>"));
                    out.flush();
                }
                log("pushed new mail to " + a.address);
            } catch (IOException e) { log("push: " + e); }
        }
    }

    // ---------------------------------------------------------------- stanzas

    /** Answers one stanza: returns the single reply, adds several replies to the list, or null for none. */
    String stanza(Session s, String xml, List<byte[]> replies) throws Exception {
        Element root = parse(utf(xml));
        String name = root.getTagName();
        if (name.equals("tf")) { s.pendingRaw = root.getAttribute("sid"); return null; }
        if (name.equals("stat") || "ok".equals(root.getAttribute("t")) || "ok".equals(root.getAttribute("type"))) return null;
        if (s.account == null) return "<iq t='error'><err code='602'/></iq>";
        Element c = first(root);
        String id = root.getAttribute("id");
        if (c == null) return null;
        String ct = c.getAttribute("t");
        switch (c.getTagName()) {
            case "logout": case "neednoop": return null;
            case "qr":
                if (ct.equals("search")) return search(s.account, c);
                if (ct.equals("POP")) return popList(s.account);
                if (ct.equals("countimc")) return "<iq t='result'><dsc n='count'>" + contactCount(s.account) + "</dsc></iq>";
                if (ct.equals("listimc")) return "<iq t='result'><fl uri='contacts/" + esc(s.account.address) + "' cs='utf-8'/></iq>";
                if (ct.equals("contact")) return addressBook(s.account);
                break;
            case "fetch": fetch(s.account, c, replies); return null;
            case "si":
                if (ct.equals("ppsend")) return ppsend(s, c);
                if (ct.equals("send") && first(c) != null && first(c).hasAttribute("uri")) {
                    s.uploadBySid.put(c.getAttribute("sid"), first(c).getAttribute("uri"));
                }
                if (ct.equals("send")) return "<iq t='si'><si t='ready' sid='" + esc(c.getAttribute("sid")) + "'/></iq>";
                if (ct.equals("get")) { download(s.account, c, replies); return null; }
                break;
            case "send": return send(s.account, first(c), null, id);
            case "forward": return send(s.account, first(c), c, id);
            case "act": return act(s.account, c);
        }
        log("unknown stanza: " + xml);
        return "<iq t='error' id='" + esc(id) + "'><err code='400'/></iq>";
    }

    synchronized String search(Account a, Element qr) {
        int limit = qr.hasAttribute("limit") ? Integer.parseInt(qr.getAttribute("limit")) : Integer.MAX_VALUE;
        Element flg = child(qr, "flg"), prd = child(qr, "prd");
        boolean unseen = flg != null && "false".equals(flg.getTextContent().trim());
        long start = prd != null && prd.hasAttribute("start") ? Long.parseLong(prd.getAttribute("start")) : 0;
        List<Mail> list = new ArrayList<>(a.inbox);
        list.sort((x, y) -> Long.compare(y.rt, x.rt));
        StringBuilder b = new StringBuilder("<iq t='result' partial='false'><it t='ma' v=''>");
        int n = 0;
        for (Mail m : list) {
            if ((unseen && m.seen) || m.rt <= start || n++ >= limit) continue;
            b.append("<m rt='").append(m.rt).append("' v='").append(esc(m.id)).append("'/>");
        }
        return b.append("</it></iq>").toString();
    }

    synchronized Mail mail(Account a, String id) {
        for (Mail m : a.inbox) if (m.id.equals(id)) return m;
        return null;
    }

    void fetch(Account a, Element fetch, List<byte[]> replies) {
        boolean seen = "true".equals(fetch.getAttribute("seen"));
        for (Element it : children(fetch, "it")) {
            Mail m = mail(a, it.getAttribute("v"));
            if (m == null) { replies.add(utf("<iq t='error'><err code='404'/></iq>")); replies.add(new byte[0]); continue; }
            if (seen) m.seen = true;
            String body = html(m);
            List<byte[]> pages = pages(body);
            StringBuilder b = new StringBuilder("<iq t='result'><msg v='").append(esc(m.id)).append("' sz='")
                .append(utf(body).length).append("'><mp><hdp>");
            dsc(b, "From", m.from); dsc(b, "To", m.to); dsc(b, "Cc", m.cc); dsc(b, "Subject", m.subject); dsc(b, "SentDate", m.date);
            b.append("</hdp><main t='html' big='false'><fl uri='")
             .append(esc(uri(a, m, -1))).append("' sz='").append(Math.max(1, pages.get(0).length))
             .append("'><pg count='").append(pages.size()).append("'/></fl></main>");
            if (!m.parts.isEmpty()) {
                b.append("<amp>");
                for (int i = 0; i < m.parts.size(); i++) {
                    Part p = m.parts.get(i);
                    b.append("<fl uri='").append(esc(uri(a, m, i))).append("' n='").append(esc(p.name)).append("' sz='")
                     .append(p.data.length).append("' t='").append(p.type).append("' cid='").append(esc(p.name))
                     .append("' preview='true'/>");
                }
                b.append("</amp>");
            }
            replies.add(utf(b.append("</mp></msg></iq>").toString()));
            replies.add(pages.get(0));
        }
    }

    /** A body as the client reads it: HTML (MailFetchTask flags every fetched body as HTML); plain text is escaped. */
    static String html(Mail m) {
        return m.type.contains("html") ? m.body
                : "<html><body>" + esc(m.body).replace("\r\n", "\n").replace("\n", "<br/>") + "</body></html>";
    }

    static void dsc(StringBuilder b, String n, String v) {
        b.append("<dsc n='").append(n).append("'>").append(esc(v == null ? "" : v)).append("</dsc>");
    }

    static String uri(Account a, Mail m, int part) {
        return (part < 0 ? "body/" : "att/") + a.address + "/" + m.id + (part < 0 ? "" : "/" + part);
    }

    /** Splits a body into pages of at most PAGE bytes, on character boundaries. */
    static List<byte[]> pages(String body) {
        List<byte[]> pages = new ArrayList<>();
        int from = 0;
        while (from < body.length() || pages.isEmpty()) {
            int to = from, bytes = 0;
            while (to < body.length()) {
                int len = utf(body.substring(to, to + 1)).length;
                if (bytes + len > PAGE) break;
                bytes += len;
                to++;
            }
            pages.add(utf(body.substring(from, to)));
            from = to;
        }
        return pages;
    }

    /** si get: a page of a body or a preview (pg), a web address (url), an attachment file or the contact file. */
    void download(Account a, Element si, List<byte[]> replies) throws IOException {
        String sid = si.getAttribute("sid");
        Element fl = first(si);
        String uri = fl.getAttribute("uri");
        Element pg = child(fl, "pg"), range = child(fl, "range");
        boolean gzip = child(fl, "tc") != null;
        if (fl.hasAttribute("url") && !fl.hasAttribute("uri")) { // a web address, or the picture of a preview (img/…)
            String url = fl.getAttribute("url");
            File f = url.startsWith("img/") ? null : new File(dir, "web/" + new File(URI.create(url).getPath()).getName());
            byte[] picture = f == null ? resolve(a, "att/" + url.substring(4), false) : f.isFile() ? readBytes(f) : null;
            if (picture == null) { replies.add(utf("<iq t='error'><err code='404'/></iq>")); return; }
            replies.add(utf("<iq t='si'><si t='ready' sid='" + esc(sid) + "'><fl url='" + esc(url)
                    + "'><pg count='1' pid='0'/></fl></si></iq>"));
            chunks(picture, 0, replies, false);
            return;
        }
        byte[] data = resolve(a, uri, "true".equals(fl.getAttribute("preview")));
        if (data == null) { replies.add(utf("<iq t='error'><err code='404'/></iq>")); return; }
        if (pg != null) {
            List<byte[]> pages = uri.startsWith("body/") || "true".equals(fl.getAttribute("preview"))
                    ? pages(new String(data, StandardCharsets.UTF_8)) : Collections.singletonList(data);
            int pid = Math.min(Integer.parseInt(pg.getAttribute("pid").isEmpty() ? "0" : pg.getAttribute("pid")), pages.size() - 1);
            replies.add(utf("<iq t='si'><si t='ready' sid='" + esc(sid) + "'><fl uri='" + esc(uri) + "'><pg count='"
                    + pages.size() + "' pid='" + pid + "'/></fl></si></iq>"));
            chunks(pages.get(pid), 0, replies, false);
            return;
        }
        int off = range != null && range.hasAttribute("off") ? Integer.parseInt(range.getAttribute("off")) : 0;
        replies.add(utf("<iq t='si'><si t='ready' sid='" + esc(sid) + "'><fl uri='" + esc(uri) + "' sz='" + data.length + "'>"
                + (gzip ? "<tc v='gzip'/>" : "") + "</fl></si></iq>"));
        chunks(data, off, replies, gzip);
    }

    static void chunks(byte[] data, int off, List<byte[]> replies, boolean gzip) throws IOException {
        int seq = 0;
        do {
            int len = Math.min(CHUNK, data.length - off);
            boolean end = off + len >= data.length;
            replies.add(utf("<bi seq='" + seq++ + "'" + (end ? " end='true'" : "") + "/>"));
            byte[] part = Arrays.copyOfRange(data, off, off + len);
            replies.add(gzip ? gzip(part) : part);
            off += len;
        } while (off < data.length);
    }

    /** The bytes behind a uri: a body, an attachment (or its HTML preview), an upload, the contact backup. */
    byte[] resolve(Account a, String uri, boolean preview) throws IOException {
        String[] p = uri.split("/");
        if (p[0].equals("contacts")) {
            File f = new File(dir, "contacts/" + a.address + ".txt");
            return f.exists() ? readBytes(f) : new byte[0];
        }
        if (p[0].equals("up")) {
            Upload u;
            synchronized (this) { u = uploads.get(uri); }
            return u == null ? null : u.data.toByteArray();
        }
        if (p.length < 3) return null;
        Account owner = find(p[1]);
        Mail m = owner == null ? null : mail(owner, p[2]);
        if (m == null) return null;
        if (p[0].equals("body")) return utf(html(m));
        Part part = m.parts.get(Integer.parseInt(p[3]));
        if (!preview) return part.data;
        if (part.type.startsWith("text/")) {
            return utf("<html><body><pre>" + esc(new String(part.data, StandardCharsets.UTF_8)) + "</pre></body></html>");
        }
        if (part.type.startsWith("image/")) {
            // the client takes the first double-quoted value as the picture's address and fetches it by url
            return utf("<html><body><img src=\"img/" + esc(uri.substring(4)) + "\"/><br/>" + esc(part.name) + "</body></html>");
        }
        return utf("<html><body>" + esc(part.name) + "<br/>" + esc(part.type) + ", " + part.data.length + " bytes</body></html>");
    }

    synchronized String ppsend(Session s, Element si) {
        Element fl = first(si);
        Upload u = fl.hasAttribute("uri") ? uploads.get(fl.getAttribute("uri")) : null;
        String lack = "";
        if (u == null) {
            u = new Upload();
            u.uri = "up/" + (++seq);
            uploads.put(u.uri, u);
        } else {
            lack = "<lack off='" + u.data.size() + "'/>";
        }
        u.name = fl.getAttribute("n");
        if (fl.hasAttribute("sz")) u.size = Long.parseLong(fl.getAttribute("sz"));
        s.uploadBySid.put(si.getAttribute("sid"), u.uri);
        return "<iq t='si'><si t='ready' sid='" + esc(si.getAttribute("sid")) + "'><fl n='" + esc(u.name) + "' uri='"
                + esc(u.uri) + "'>" + lack + "</fl></si></iq>";
    }

    /** A raw upload chunk: after <tf sid/> on the socket (the upload of that sid), or file.do over HTTP (its uri). */
    String rawChunk(Session s, byte[] data, String uri) throws IOException {
        if (uri == null && s.pendingRaw != null) uri = s.uploadBySid.get(s.pendingRaw);
        s.pendingRaw = null;
        if (data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) data = gunzip(data);
        Upload u;
        synchronized (this) {
            u = uri == null ? null : uploads.get(uri);
            if (u == null) {
                u = new Upload();
                u.uri = "up/" + (++seq);
                uploads.put(u.uri, u);
            }
        }
        u.data.write(data);
        boolean finish = u.size >= 0 && u.data.size() >= u.size;
        return "<iq t='result'><si t='ready'><fl uri='" + esc(u.uri) + "' sz='" + u.data.size() + "'" + (finish ? " finish='true'" : "")
                + "/></si></iq>";
    }

    /** send / forward: stores the mail in the sender's sent mail and delivers it to the recipients it holds. */
    String send(Account from, Element msg, Element forward, String id) throws IOException {
        Mail m = new Mail();
        m.id = "m" + System.currentTimeMillis() + "-" + (++seq);
        m.date = rfcDate(System.currentTimeMillis());
        m.from = from.address;
        Element hdp = child(msg, "hdp");
        String bcc = "";
        if (hdp != null) for (Element d : children(hdp, "dsc")) {
            String n = d.getAttribute("n"), v = d.getTextContent();
            if (n.equalsIgnoreCase("From")) m.from = v; else if (n.equalsIgnoreCase("To")) m.to = v;
            else if (n.equalsIgnoreCase("Cc")) m.cc = v; else if (n.equalsIgnoreCase("Subject")) m.subject = v;
            else if (n.equalsIgnoreCase("Bcc")) bcc = v;
        }
        if (m.from.indexOf('@') < 0) m.from = from.address; // the session's mailbox when the client names only the account
        Element bd = child(msg, "bd");
        m.body = bd == null ? "" : bd.getTextContent();
        Element amp = child(msg, "amp");
        if (amp != null) for (Element fl : children(amp, "fl")) {
            Part p = new Part();
            p.data = resolve(from, fl.getAttribute("uri"), false);
            if (p.data == null) return "<iq t='error' id='" + esc(id) + "'><err code='404'/></iq>";
            p.name = fl.getAttribute("n");
            p.type = mimeOf(p.name);
            m.parts.add(p);
        }
        if (forward != null) {
            Mail orig = mail(from, forward.getAttribute("mid"));
            if (orig != null) {
                m.body += "\n\n----- Original -----\nFrom: " + orig.from + "\nSubject: " + orig.subject + "\n\n"
                        + orig.body.replaceAll("<[^>]*>", "");
                m.parts.addAll(orig.parts);
            }
        }
        storeMail("sent", from, m);
        Set<String> rcpt = new LinkedHashSet<>();
        Matcher x = Pattern.compile("[\\w.+-]+@[\\w.-]+").matcher(m.to + "," + m.cc + "," + bcc);
        while (x.find()) rcpt.add(x.group());
        for (String r : rcpt) {
            Account to = find(r);
            if (to == null) { log("mail to " + r + " leaves the stand-in (no such mailbox here)"); continue; }
            Mail copy = new Mail();
            copy.id = m.id; copy.from = m.from; copy.to = m.to; copy.cc = m.cc; copy.subject = m.subject; copy.date = m.date;
            copy.type = m.type; copy.body = m.body; copy.parts = m.parts;
            File f = new File(dir, "mail/" + to.address + "/" + copy.id + ".eml");
            synchronized (this) {
                storeMail("mail", to, copy);
                loaded.add(f.getPath());
                copy.rt = System.currentTimeMillis();
                to.inbox.add(copy);
            }
            log("delivered " + copy.id + " to " + to.address);
            push(to);
        }
        return "<iq t='result' id='" + esc(id) + "'><send st='" + System.currentTimeMillis() + "'/></iq>";
    }

    String act(Account a, Element act) throws IOException {
        String t = act.getAttribute("t");
        if (t.equals("changePWD")) {
            synchronized (this) {
                if (!a.password.equals(text(act, "old"))) return "<iq t='result'><code>412</code></iq>";
                a.password = text(act, "new");
                saveAccounts();
            }
            log("password changed for " + a.address);
            return "<iq t='result'><code>200</code></iq>";
        }
        if (t.equals("uploadimc")) {
            byte[] data = resolve(a, first(act).getAttribute("uri"), false);
            if (data == null) return "<iq t='error'><err code='404'/></iq>";
            // the server keeps a state per number (0 = a plain number); the restore reads the numbers only with it
            Matcher tel = Pattern.compile("<dsc n=['\"]friendTel['\"]>([^<]*)</dsc>").matcher(new String(data, StandardCharsets.UTF_8));
            StringBuffer kept = new StringBuffer();
            while (tel.find()) tel.appendReplacement(kept, Matcher.quoteReplacement(tel.group() + "<dsc n='friendstate'>"
                    + String.join(",", Collections.nCopies(tel.group(1).split(",", -1).length, "0")) + "</dsc>"));
            data = utf(tel.appendTail(kept).toString());
            write(new File(dir, "contacts/" + a.address + ".txt"), data);
            log("contacts backed up for " + a.address + ": " + contactCount(a));
            return "<iq t='result'/>";
        }
        if (t.endsWith("POP")) {
            Element it = first(act);
            String addr = it.getAttribute("v");
            synchronized (this) {
                List<String> lines = popLines(a);
                lines.removeIf(l -> l.startsWith(addr + "\t"));
                if (!t.equals("delPOP")) lines.add(addr + "\t" + text(it, "p") + "\t" + text(it, "server") + "\t" + text(it, "port"));
                write(new File(dir, "pop/" + a.address + ".txt"), utf(String.join("\n", lines) + "\n"));
            }
            return "<iq t='result'/>";
        }
        return "<iq t='error'><err code='400'/></iq>";
    }

    List<String> popLines(Account a) throws IOException {
        File f = new File(dir, "pop/" + a.address + ".txt");
        List<String> lines = new ArrayList<>();
        if (f.exists()) for (String l : read(f).split("\r?\n")) if (!l.trim().isEmpty()) lines.add(l);
        return lines;
    }

    synchronized String popList(Account a) throws IOException {
        StringBuilder b = new StringBuilder("<iq t='result'>");
        for (String l : popLines(a)) {
            String[] c = l.split("\t", -1);
            b.append("<it t='ma' v='").append(esc(c[0])).append("' status='0'><server>").append(esc(c[2]))
             .append("</server><port>").append(esc(c[3])).append("</port></it>");
        }
        return b.append("</iq>").toString();
    }

    int contactCount(Account a) throws IOException {
        File f = new File(dir, "contacts/" + a.address + ".txt");
        return f.exists() ? read(f).split("<imcontact", -1).length - 1 : 0;
    }

    /** The server address book: addressbook/<address>.txt lines id, name, e-mail, phone (tab separated). */
    String addressBook(Account a) throws IOException {
        StringBuilder b = new StringBuilder("<iq t='result' partial='false'>");
        File f = new File(dir, "addressbook/" + a.address + ".txt");
        if (f.exists()) for (String l : read(f).split("\r?\n")) {
            String[] c = l.split("\t", -1);
            if (c.length < 4 || l.startsWith("#")) continue;
            b.append("<item id='").append(esc(c[0])).append("'>");
            dsc(b, "FN", c[1]); dsc(b, "EMAIL;PREF", c[2]); dsc(b, "TEL;CELL", c[3]);
            b.append("</item>");
        }
        return b.append("</iq>").toString();
    }

    // ---------------------------------------------------------------- bind / registration service

    synchronized String bind(String xml) throws Exception {
        Element iq = parse(utf(xml));
        Element c = first(iq);
        if (c == null) return err(400);
        String phone = c.getAttribute("psnumber");
        if (phone.contains("@")) phone = phone.substring(0, phone.indexOf('@'));
        switch (c.getTagName()) {
            case "phone": {
                String code = String.valueOf(100000 + random.nextInt(900000));
                smsCodes.put(phone, code);
                log("SMS to " + phone + ": verification code " + code);
                return "<iq type='ok'/>";
            }
            case "bind": case "bindreg": case "autobindreg": {
                String code = smsCodes.get(phone);
                if (code == null || !code.equals(c.getAttribute("token"))) return err(401);
                String account = c.getAttribute("account"), password = c.getAttribute("password");
                if (c.getTagName().equals("autobindreg")) {
                    account = phone + "@163.com";
                    password = String.valueOf(100000 + random.nextInt(900000));
                }
                if (!account.contains("@")) account += "@163.com";
                Account a = accounts.get(account);
                // bind: the register screen (a taken address is refused); bindreg: the bind-existing screen
                if (a != null && c.getTagName().equals("bind")) return err(421);
                if (c.getTagName().equals("bindreg") && (a == null || !a.password.equals(password))) return err(404);
                if (a == null) { a = new Account(); a.address = account; a.password = password; accounts.put(account, a); }
                a.mobile = phone;
                smsCodes.remove(phone);
                saveAccounts();
                new File(dir, "mail/" + account).mkdirs();
                log(c.getTagName() + ": " + account + " bound to " + phone);
                return "<iq type='ok' account='" + esc(account.substring(0, account.indexOf('@'))) + "' password='" + esc(a.password) + "'/>";
            }
        }
        return err(400);
    }

    static String err(int code) { return "<iq type='error'><error errorcode='" + code + "'/></iq>"; }

    // ---------------------------------------------------------------- helpers

    static Element parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    static Element first(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) return (Element) n;
        return null;
    }

    static List<Element> children(Element e, String name) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) l.add((Element) n);
        return l;
    }

    static Element child(Element e, String name) {
        List<Element> l = children(e, name);
        return l.isEmpty() ? null : l.get(0);
    }

    static String text(Element e, String name) {
        NodeList l = e.getElementsByTagName(name);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    static byte[] utf(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    static String read(File f) throws IOException { return new String(readBytes(f), StandardCharsets.UTF_8); }

    static byte[] readBytes(File f) throws IOException { return java.nio.file.Files.readAllBytes(f.toPath()); }

    static void write(File f, byte[] b) throws IOException {
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), b);
    }

    static byte[] gzip(byte[] b) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(o)) { z.write(b); }
        return o.toByteArray();
    }

    static byte[] gunzip(byte[] b) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (GZIPInputStream z = new GZIPInputStream(new ByteArrayInputStream(b))) {
            byte[] buf = new byte[4096];
            for (int n; (n = z.read(buf)) > 0; ) o.write(buf, 0, n);
        }
        return o.toByteArray();
    }

    static String mimeOf(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".txt") || n.endsWith(".csv") || n.endsWith(".vcf")) return "text/plain";
        if (n.endsWith(".htm") || n.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    static String rfcDate(long t) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        return f.format(new Date(t));
    }
}

package backend;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The backend replacement's XMPP server, as much of it as Smack 4.0.7 (as the app configures it) and the app use:
 * the stream, SASL PLAIN against the accounts, resource binding and session, the roster from friend relations,
 * presence, ping, the custom IQs of the app's namespaces (each answered as the app's providers parse it:
 * {@code <query xmlns=NS><type>..</type><response>..</response></query>}), messages pushed to a user (kept with
 * urn:xmpp:delay while offline), and the "conflict" kick-out of an older login of the same account.
 */
class Xmpp {

    /** A custom IQ of one namespace: the request's children by name, the reply's response text. */
    interface Query {
        String answer(String user, Map<String, String> request) throws Exception;
    }

    private final Backend backend;
    private final ServerSocket server;
    private final Map<String, Query> queries = new HashMap<>();
    /** Logged-in sessions by account id. */
    private final Map<String, Session> online = new HashMap<>();
    /** Messages for accounts that are offline, with the time they were sent. */
    private final Map<String, List<Object[]>> offline = new HashMap<>();

    Xmpp(Backend backend, int port) throws IOException {
        this.backend = backend;
        Accounts accounts = backend.accounts;
        queries.put("com.lvtech.vcard", (user, q) -> accounts.profile(user));
        queries.put("com.lvtech.userinfo", accounts::modifyProfile);
        queries.put("com.lvtech.userpoint", (user, q) -> accounts.earn(user, q.get("type")));
        Families families = backend.families;
        queries.put("com.lvtech.userservice", (user, q) -> {
            switch (q.get("oper") + q.get("type")) {
                case "inviteUser30":
                    return families.invite(user, q.get("uid"), q.get("users"));
                case "userResponse32":
                    return families.accept(user, q.get("uid"));
                case "tuser31":
                    return families.remove(user, q.get("uid"), q.get("users"));
                default:
                    return "500";
            }
        });
        server = new ServerSocket(port, 50, InetAddress.getByName(Backend.HOST));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    new Session(server.accept()).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "xmpp-accept");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
        synchronized (backend) {
            for (Session s : new ArrayList<>(online.values())) {
                s.close();
            }
        }
    }

    /** Ends the account's session (the account is gone). */
    void drop(String user) {
        synchronized (backend) {
            Session s = online.remove(user);
            if (s != null) {
                s.close();
            }
        }
    }


    /**
     * A chat message with this JSON body to the account: now if it is online, else when it next comes online,
     * stamped with the time it was sent.
     */
    void push(String user, String from, JSONObject body) {
        synchronized (backend) {
            Session s = online.get(user);
            if (s != null && s.available) {
                s.message(from, body.toString(), null);
            } else {
                offline.computeIfAbsent(user, k -> new ArrayList<>()).add(new Object[]{from, body.toString(), new Date()});
            }
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** An element read from the stream: name, attributes, text and children. */
    static class Node {
        final String name;
        final String ns;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Node> children = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        Node(XmlPullParser p) throws Exception {
            name = p.getName();
            ns = p.getNamespace();
            for (int i = 0; i < p.getAttributeCount(); i++) {
                attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
            }
            for (int e = p.next(); e != XmlPullParser.END_TAG; e = p.next()) {
                if (e == XmlPullParser.START_TAG) {
                    children.add(new Node(p));
                } else if (e == XmlPullParser.TEXT) {
                    text.append(p.getText());
                } else if (e == XmlPullParser.END_DOCUMENT) {
                    throw new IOException("stream ended");
                }
            }
        }

        Node child(String name) {
            for (Node c : children) {
                if (c.name.equals(name)) {
                    return c;
                }
            }
            return null;
        }

        String attr(String name) {
            String v = attrs.get(name);
            return v == null ? "" : v;
        }
    }

    /** One client connection, on its own thread. */
    private class Session extends Thread {
        private final Socket socket;
        private final Writer out;
        private String user;
        private String jid;
        private boolean available;

        Session(Socket socket) throws IOException {
            super("xmpp-session");
            setDaemon(true);
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        @Override
        public void run() {
            try {
                XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
                p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                p.setInput(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                    if (e != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if ("stream".equals(p.getName())) {
                        // a stream opens, and opens again once SASL succeeded
                        openStream();
                    } else {
                        stanza(new Node(p));
                    }
                }
            } catch (Exception ended) {
                // the client went away
            } finally {
                close();
            }
        }

        private void openStream() throws IOException {
            String features = user == null
                    ? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
                    : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>";
            send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns:stream='http://etherx.jabber.org/streams'"
                    + " xmlns='jabber:client' from='" + Backend.HOST + "' id='" + UUID.randomUUID() + "' version='1.0'>"
                    + "<stream:features>" + features + "</stream:features>");
        }

        private void stanza(Node n) throws Exception {
            switch (n.name) {
                case "auth":
                    auth(n);
                    break;
                case "iq":
                    iq(n);
                    break;
                case "presence":
                    presence(n);
                    break;
                default:
                    break;
            }
        }

        /** SASL PLAIN: authzid NUL authcid NUL password, the authcid being the e-mail, phone or id typed. */
        private void auth(Node n) throws IOException {
            String[] parts = new String(Base64.getDecoder().decode(n.text.toString().trim()), StandardCharsets.UTF_8)
                    .split("\0", -1);
            String id;
            synchronized (backend) {
                id = parts.length == 3 ? backend.accounts.authenticate(parts[1], parts[2]) : null;
            }
            if (id == null) {
                send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
                return;
            }
            user = id;
            send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
        }

        private void iq(Node n) throws Exception {
            String id = escape(n.attr("id"));
            String type = n.attr("type");
            Node q = n.children.isEmpty() ? null : n.children.get(0);
            if (type.equals("result") || type.equals("error")) {
                return;
            }
            if (user == null || q == null) {
                error(id);
                return;
            }
            switch (q.ns) {
                case "urn:ietf:params:xml:ns:xmpp-bind":
                    bind(id, q);
                    return;
                case "urn:ietf:params:xml:ns:xmpp-session":
                case "urn:xmpp:ping":
                    send("<iq type='result' id='" + id + "'/>");
                    return;
                case "jabber:iq:roster":
                    roster(id);
                    return;
                default:
                    break;
            }
            Query query = queries.get(q.ns);
            if (query == null) {
                error(id);
                return;
            }
            Map<String, String> request = new LinkedHashMap<>();
            for (Node c : q.children) {
                request.put(c.name, c.text.toString());
            }
            String answer;
            synchronized (backend) {
                answer = query.answer(user, request);
            }
            String reqType = request.containsKey("type") ? request.get("type") : "";
            send("<iq type='result' id='" + id + "' to='" + jid + "'><query xmlns='" + q.ns + "'><type>"
                    + escape(reqType) + "</type><response>" + escape(answer) + "</response></query></iq>");
        }

        private void error(String id) throws IOException {
            send("<iq type='error' id='" + id + "'><error type='cancel'>"
                    + "<service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
        }

        /** Binds the resource; an older login of the same account is kicked out with "conflict". */
        private void bind(String id, Node q) throws IOException {
            Node r = q.child("resource");
            jid = user + "@" + Backend.HOST + "/" + (r == null ? "app" : r.text.toString().trim());
            Session old;
            synchronized (backend) {
                old = online.put(user, this);
            }
            if (old != null && old != this) {
                old.kick();
            }
            send("<iq type='result' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>"
                    + escape(jid) + "</jid></bind></iq>");
        }

        private void roster(String id) throws IOException {
            StringBuilder items = new StringBuilder();
            synchronized (backend) {
                for (String friend : backend.accounts.friendsOf(user)) {
                    items.append("<item jid='").append(friend).append('@').append(Backend.HOST)
                            .append("' name='").append(escape(backend.accounts.nickname(friend)))
                            .append("' subscription='both'/>");
                }
            }
            send("<iq type='result' id='" + id + "' to='" + escape(jid) + "'><query xmlns='jabber:iq:roster'>" + items
                    + "</query></iq>");
        }

        /** Available: friends online see it and it sees theirs; the messages kept while offline arrive. */
        private void presence(Node n) throws IOException {
            if (jid == null || !n.attr("to").isEmpty()) {
                return;
            }
            boolean nowAvailable = !"unavailable".equals(n.attr("type"));
            List<Object[]> kept;
            synchronized (backend) {
                available = nowAvailable;
                for (String friend : backend.accounts.friendsOf(user)) {
                    Session s = online.get(friend);
                    if (s != null && s.available) {
                        s.presenceOf(jid, nowAvailable);
                        if (nowAvailable) {
                            presenceOf(s.jid, true);
                        }
                    }
                }
                kept = nowAvailable ? offline.remove(user) : null;
            }
            if (kept != null) {
                for (Object[] m : kept) {
                    message((String) m[0], (String) m[1], (Date) m[2]);
                }
            }
        }

        private void presenceOf(String from, boolean isAvailable) throws IOException {
            send("<presence from='" + escape(from) + "' to='" + escape(jid) + "'"
                    + (isAvailable ? "" : " type='unavailable'") + "/>");
        }

        void message(String from, String body, Date sent) {
            String delay = "";
            if (sent != null) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                delay = "<delay xmlns='urn:xmpp:delay' from='" + Backend.HOST + "' stamp='" + f.format(sent) + "'/>";
            }
            try {
                send("<message type='chat' id='" + UUID.randomUUID() + "' from='" + escape(from) + "@" + Backend.HOST
                        + "' to='" + escape(jid) + "'><body>" + escape(body) + "</body>" + delay + "</message>");
            } catch (IOException gone) {
                close();
            }
        }

        private void kick() {
            try {
                send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
            } catch (IOException gone) {
                // closed already
            }
            close();
        }

        private void send(String xml) throws IOException {
            synchronized (out) {
                out.write(xml);
                out.flush();
            }
        }

        void close() {
            synchronized (backend) {
                if (user != null && online.get(user) == this) {
                    online.remove(user);
                }
            }
            try {
                socket.close();
            } catch (IOException ignored) {
                // closed already
            }
        }
    }
}

/*
 * Stand-in for the SDK's push back end, which can't be had: a small XMPP server for
 * xmpp.push.example:5222 with its registration, locationupdate and stats services. It speaks
 * what the SDK sends (legacy stream, in-band registration, jabber:iq:auth login and the
 * ralnevan:iq:* requests), keeps what it gets, and pushes notifications typed on its console.
 * Not the real server: written from the SDK's own code.
 */
package pushserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class StubPushServer {

    static final String DOMAIN = "xmpp.push.example";

    /** A parsed stanza: name, attributes, text and children. */
    public static class Element {
        public final String name;
        public final Map<String, String> attributes = new LinkedHashMap<String, String>();
        public final List<Element> children = new ArrayList<Element>();
        public String text = "";

        Element(String name) {
            this.name = name;
        }

        public Element child(String childName) {
            for (Element c : children) {
                if (c.name.equals(childName)) {
                    return c;
                }
            }
            return null;
        }

        public String childText(String childName) {
            Element c = child(childName);
            return c == null ? null : c.text;
        }
    }

    /** One user key registration: what the SDK sent and what it was answered. */
    public static class UserKeyRecord {
        public final String cpId, userKey, deviceId, jid;
        public final boolean accepted;

        UserKeyRecord(String cpId, String userKey, String deviceId, String jid, boolean accepted) {
            this.cpId = cpId;
            this.userKey = userKey;
            this.deviceId = deviceId;
            this.jid = jid;
            this.accepted = accepted;
        }
    }

    public final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
    public final List<UserKeyRecord> userKeys = new CopyOnWriteArrayList<UserKeyRecord>();
    public final List<Element> locationUpdates = new CopyOnWriteArrayList<Element>();
    public final List<String> sessionIds = new CopyOnWriteArrayList<String>();
    public final List<Element> deviceStatistics = new CopyOnWriteArrayList<Element>();
    public final List<Element> notificationStatistics = new CopyOnWriteArrayList<Element>();
    public final List<String> deliveredNotificationIds = new CopyOnWriteArrayList<String>();
    public final List<String> logins = new CopyOnWriteArrayList<String>();

    private final ServerSocket serverSocket;
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    private final AtomicInteger ids = new AtomicInteger();

    public StubPushServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Session session = new Session(serverSocket.accept());
                        sessions.add(session);
                        new Thread(session, "stub-session").start();
                    }
                } catch (IOException closed) {
                    // the server was closed
                }
            }
        }, "stub-acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening on 127.0.0.1:" + port);
    }

    public void close() throws IOException {
        serverSocket.close();
        dropConnections();
    }

    /** Closes every client connection, as a server going away does. */
    public void dropConnections() {
        for (Session session : sessions) {
            session.close();
        }
    }

    /** Forgets every account, so that stored credentials are refused with 401. */
    public void forgetAccounts() {
        accounts.clear();
    }

    /** Clients logged in now, by full JID. */
    public List<String> loggedIn() {
        List<String> jids = new ArrayList<String>();
        for (Session session : sessions) {
            if (session.jid != null && !session.socket.isClosed()) {
                jids.add(session.jid);
            }
        }
        return jids;
    }

    /**
     * Pushes a notification IQ to every logged-in client. The fields are the elements that the
     * SDK reads from messageXml; url, component, label, action, categories and data go inside
     * onClick. A missing notificationId is made up.
     * @return the notification id
     */
    public String push(Map<String, String> fields) {
        Map<String, String> message = new LinkedHashMap<String, String>(fields);
        if (!message.containsKey("notificationId")) {
            message.put("notificationId", "n" + ids.incrementAndGet());
        }
        if (!message.containsKey("cpId") && !userKeys.isEmpty()) {
            message.put("cpId", userKeys.get(userKeys.size() - 1).cpId);
        }
        StringBuilder xml = new StringBuilder("<messageXml>");
        StringBuilder onClick = new StringBuilder();
        for (Map.Entry<String, String> field : message.entrySet()) {
            boolean click = field.getKey().matches("url|component|label|action|categories|data");
            (click ? onClick : xml).append('<').append(field.getKey()).append('>').append(escape(field.getValue()))
                    .append("</").append(field.getKey()).append('>');
        }
        if (onClick.length() > 0) {
            xml.append("<onClick>").append(onClick).append("</onClick>");
        }
        xml.append("</messageXml>");
        for (Session session : sessions) {
            if (session.jid != null) {
                session.send("<iq type=\"set\" id=\"push" + ids.incrementAndGet() + "\" from=\"" + DOMAIN + "\" to=\""
                        + session.jid + "\"><notification xmlns=\"ralnevan:iq:notification\"><messageContent>"
                        + escape(xml.toString()) + "</messageContent></notification></iq>");
            }
        }
        return message.get("notificationId");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void log(String line) {
        System.out.println("[push server] " + line);
    }

    private class Session implements Runnable {
        final Socket socket;
        Writer out;
        String jid;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(String xml) {
            log("-> " + xml);
            try {
                out.write(xml);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                KXmlParser parser = new KXmlParser();
                parser.setInput(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == 1) {
                        send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='"
                                + UUID.randomUUID() + "' from='" + DOMAIN + "'>");
                    } else if (parser.getEventType() == XmlPullParser.START_TAG) {
                        Element stanza = read(parser);
                        if (stanza.name.equals("iq")) {
                            answer(stanza);
                        }
                    } else if (parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == 1) {
                        send("</stream:stream>");
                        break;
                    }
                }
            } catch (Exception e) {
                // the connection ended
            } finally {
                close();
                sessions.remove(this);
            }
        }

        private Element read(XmlPullParser parser) throws Exception {
            Element element = new Element(parser.getName());
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                element.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            StringBuilder text = new StringBuilder();
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    element.children.add(read(parser));
                } else {
                    text.append(parser.getText());
                }
            }
            element.text = text.toString();
            return element;
        }

        private void answer(Element iq) {
            String id = iq.attributes.get("id");
            String type = iq.attributes.get("type");
            Element query = iq.children.isEmpty() ? null : iq.children.get(0);
            String ns = query == null ? "" : query.attributes.get("xmlns");
            log("<- " + ns + " " + type + " from " + (jid == null ? "unauthenticated client" : jid));
            String result = "<iq type=\"result\" id=\"" + id + "\" from=\"" + DOMAIN + "\"" + (jid == null ? "" : " to=\"" + jid + "\"") + ">";
            if ("result".equals(type) || "error".equals(type)) {
                if ("ralnevan:iq:notification".equals(ns) && query.childText("notificationId") != null) {
                    deliveredNotificationIds.add(query.childText("notificationId"));
                }
            } else if ("jabber:iq:register".equals(ns) && "set".equals(type)) {
                String user = query.childText("username");
                if (user == null || accounts.putIfAbsent(user, String.valueOf(query.childText("password"))) != null) {
                    send(error(id, "409", "cancel", "conflict"));
                } else {
                    send(result + "</iq>");
                }
            } else if ("jabber:iq:auth".equals(ns) && "get".equals(type)) {
                send(result + "<query xmlns=\"jabber:iq:auth\"><username>" + escape(String.valueOf(query.childText("username")))
                        + "</username><password/><resource/></query></iq>");
            } else if ("jabber:iq:auth".equals(ns)) {
                String user = query.childText("username");
                String password = user == null ? null : accounts.get(user);
                if (password == null || !password.equals(query.childText("password"))) {
                    send(error(id, "401", "auth", "not-authorized"));
                } else {
                    jid = user + "@" + DOMAIN + "/" + query.childText("resource");
                    logins.add(jid);
                    send("<iq type=\"result\" id=\"" + id + "\" from=\"" + DOMAIN + "\" to=\"" + jid + "\"/>");
                }
            } else if (jid == null) {
                send(error(id, "401", "auth", "not-authorized"));
            } else if ("jabber:iq:roster".equals(ns)) {
                send(result + "<query xmlns=\"jabber:iq:roster\"/></iq>");
            } else if ("ralnevan:iq:registration".equals(ns)) {
                String missing = null;
                for (String field : new String[] { "orgProvId", "appProvId", "deviceId" }) {
                    String value = query.childText(field);
                    if (missing == null && (value == null || value.trim().isEmpty())) {
                        missing = field;
                    }
                }
                userKeys.add(new UserKeyRecord(query.childText("orgProvId"), query.childText("appProvId"),
                        query.childText("deviceId"), jid, missing == null));
                send(result + "<registration xmlns=\"ralnevan:iq:registration\"><registrationSuccesful>" + (missing == null)
                        + "</registrationSuccesful>" + (missing == null ? "" : "<errorCode>4001</errorCode><errorMessage>"
                        + missing + " is missing</errorMessage>") + "</registration></iq>");
            } else if ("ralnevan:iq:locationupdate".equals(ns)) {
                String sessionId = UUID.randomUUID().toString();
                locationUpdates.add(query);
                sessionIds.add(sessionId);
                send(result + "<locationupdate xmlns=\"ralnevan:iq:locationupdate\"><response>" + sessionId + "</response></locationupdate></iq>");
            } else if ("ralnevan:iq:devicestatistics".equals(ns)) {
                deviceStatistics.add(query);
                send(result + "<devicestatistics xmlns=\"ralnevan:iq:devicestatistics\"/></iq>");
            } else if ("ralnevan:iq:notificationstatistics".equals(ns)) {
                notificationStatistics.add(query);
                send(result + "<notificationstatistics xmlns=\"ralnevan:iq:notificationstatistics\"/></iq>");
            } else {
                send(error(id, "501", "cancel", "feature-not-implemented"));
            }
        }

        private String error(String id, String code, String type, String condition) {
            return "<iq type=\"error\" id=\"" + id + "\" from=\"" + DOMAIN + "\"><error code=\"" + code + "\" type=\"" + type + "\"><"
                    + condition + " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>";
        }
    }

    /**
     * Console: "push TITLE | BODY [| field=value ...]", "drop", "forget", "quit".
     */
    public void console(BufferedReader in) throws IOException {
        System.out.println("commands: push TITLE | BODY [| field=value ...], drop, forget, quit");
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            line = line.trim();
            if (line.startsWith("push ")) {
                String[] parts = line.substring(5).split("\\|");
                Map<String, String> fields = new LinkedHashMap<String, String>();
                fields.put("promotionSubject", parts[0].trim());
                fields.put("promotionBody", parts.length > 1 ? parts[1].trim() : "");
                for (int i = 2; i < parts.length; i++) {
                    String[] pair = parts[i].split("=", 2);
                    fields.put(pair[0].trim(), pair.length > 1 ? pair[1].trim() : "");
                }
                log("pushed notification " + push(fields) + " to " + loggedIn());
            } else if (line.equals("drop")) {
                dropConnections();
            } else if (line.equals("forget")) {
                forgetAccounts();
            } else if (!line.isEmpty()) {
                System.out.println("unknown command: " + line);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        StubPushServer server = new StubPushServer(args.length > 0 ? Integer.parseInt(args[0]) : 5222);
        server.console(new BufferedReader(new InputStreamReader(System.in)));
        server.close();
    }
}

/*
 * Runs a loopback XMPP service in which an accept thread starts one thread per connection, and
 * each Session reads stanzas, answers the stream header, checks SASL PLAIN credentials against the
 * shared StandIn accounts and registers itself in the sessions map under its full JID once it
 * binds a resource. Workgroup IQs put visitors in a per-company queue, and assign moves them to
 * free agents by creating a room and sending an invitation; join presence and groupchat messages
 * then go through the room state. Rooms, queue, presences and accounts live in the StandIn object
 * and are read and changed while holding its lock. Outgoing stanzas reach a client only through
 * sendTo, which drops them when the target JID has no bound session.
 */
package standin;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in backend (see README): a small XMPP server on loopback, plain TCP, SASL
 * PLAIN, with the workgroup queue, rooms and the workgroup api IQs that the SDK uses.
 */
public class XmppStandIn {
    static final String WORKGROUP_NS = "http://jabber.org/protocol/workgroup";
    static final String MUC_USER_NS = "http://jabber.org/protocol/muc#user";
    static final String STANZAS_NS = "urn:ietf:params:xml:ns:xmpp-stanzas";

    private final StandIn standIn;
    private final ServerSocket server;
    /** Bound sessions by full JID. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    XmppStandIn(StandIn standIn, int port) throws IOException {
        this.standIn = standIn;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Session session = new Session(server.accept());
                    new Thread(session::run, "standin-xmpp").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "standin-xmpp-accept");
        accept.setDaemon(true);
        accept.start();
    }

    int getPort() {
        return server.getLocalPort();
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Session session : sessions.values()) {
            session.close();
        }
    }

    private void sendTo(String fullJid, Xml stanza) {
        Session session = fullJid == null ? null : sessions.get(fullJid);
        if (session != null) {
            stanza.attrs.put("to", fullJid);
            session.write(stanza.toString());
        }
    }

    // ---------------------------------------------------------------- rooms

    /** Stores a groupchat message, reflects it to the visitor and hands it to the agent. */
    String roomMessage(StandIn.Room room, String senderBare, String fromOccupant, String id, String body) {
        Xml message = Xml.of("message", "from", fromOccupant, "id", id, "type", "groupchat")
                .add(new Xml("body").text(body))
                .add(Xml.of("addresses", "xmlns", "http://jabber.org/protocol/address")
                        .add(Xml.of("address", "type", "ofrom", "jid", senderBare)))
                .add(Xml.of("time", "xmlns", "valvavio:message:time").text(String.valueOf(System.currentTimeMillis())));
        synchronized (standIn) {
            room.messages.add(message);
            if (!senderBare.startsWith(room.agent + "@")) {
                room.inbox.add(message.toString());
            }
        }
        sendTo(room.visitorFull, copy(message));
        return id;
    }

    private static Xml copy(Xml message) {
        Xml copy = new Xml(message.name);
        copy.attrs.putAll(message.attrs);
        copy.children.addAll(message.children);
        return copy.text(message.text);
    }

    String revoke(StandIn.Room room, String id) {
        synchronized (standIn) {
            if (!room.messages.removeIf(m -> id.equals(m.attr("id")))) {
                return null;
            }
        }
        Xml revoke = Xml.of("message", "from", room.jid).add(Xml.of("revoke", "xmlns", "valvavio:revokemessage", "id", id));
        synchronized (standIn) {
            room.inbox.add(revoke.toString());
        }
        sendTo(room.visitorFull, revoke);
        return id;
    }

    String close(StandIn.Room room) {
        synchronized (standIn) {
            room.open = false;
        }
        sendTo(room.visitorFull, Xml.of("presence", "from", room.visitorOccupant, "type", "unavailable")
                .add(Xml.of("x", "xmlns", MUC_USER_NS).add(Xml.of("item", "affiliation", "none", "role", "none", "jid", room.visitorFull)))
                .add(Xml.of("x", "xmlns", "valvavio:muc:user").add(Xml.of("item", "role", "participant", "jid", room.visitor))));
        assign(true);
        return "closed";
    }

    /** Hands waiting visitors to free agents, and tells the others where they stand. */
    private void assign(boolean tellWaiting) {
        List<Object[]> out = new ArrayList<>();
        synchronized (standIn) {
            Map<String, Integer> positions = new java.util.HashMap<>();
            for (Iterator<StandIn.Waiting> it = standIn.queue.iterator(); it.hasNext(); ) {
                StandIn.Waiting waiting = it.next();
                String agent = standIn.freeAgent(waiting.companyId);
                if (agent == null) {
                    int position = positions.merge(waiting.companyId, 1, Integer::sum);
                    if (tellWaiting) {
                        out.add(queueStatus(waiting, position));
                    }
                    continue;
                }
                it.remove();
                StandIn.Room room = standIn.newRoom(agent, bare(waiting.visitorFull));
                out.add(new Object[]{waiting.visitorFull, invitation(room)});
            }
        }
        for (Object[] stanza : out) {
            sendTo((String) stanza[0], (Xml) stanza[1]);
        }
    }

    private static Object[] queueStatus(StandIn.Waiting waiting, int position) {
        return new Object[]{waiting.visitorFull, Xml.of("message", "from", waiting.companyId + "@" + StandIn.WORKGROUP)
                .add(Xml.of("queue-status", "xmlns", WORKGROUP_NS)
                        .add(new Xml("position").text(String.valueOf(position)))
                        .add(new Xml("time").text(String.valueOf((System.currentTimeMillis() - waiting.since) / 1000))))};
    }

    private static Xml invitation(StandIn.Room room) {
        return Xml.of("message", "from", room.jid).add(Xml.of("x", "xmlns", MUC_USER_NS)
                .add(Xml.of("invite", "from", room.agent + "@" + StandIn.DOMAIN).add(new Xml("reason").text("客服邀请您进入会话"))));
    }

    private static String bare(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    // ---------------------------------------------------------------- sessions

    private class Session {
        private final Socket socket;
        private Writer out;
        private String user;
        private String full;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                Xml.StreamReader in = new Xml.StreamReader(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)));
                Xml stanza;
                while ((stanza = in.next()) != null) {
                    handle(stanza);
                }
                write("</stream:stream>");
            } catch (IOException e) {
                // the peer went away
            } finally {
                close();
            }
        }

        synchronized void write(String xml) {
            try {
                out.write(xml);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            if (full != null) {
                sessions.remove(full, this);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        private void handle(Xml stanza) {
            switch (stanza.localName()) {
                case "stream":
                    String features = user == null
                            ? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
                            : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'><optional/></session>";
                    write("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='"
                            + UUID.randomUUID() + "' from='" + StandIn.DOMAIN + "' version='1.0'><stream:features>" + features + "</stream:features>");
                    break;
                case "auth":
                    String[] parts = new String(Base64.getDecoder().decode(stanza.text.trim()), StandardCharsets.UTF_8).split("\0", -1);
                    JSONObject account;
                    synchronized (standIn) {
                        account = parts.length == 3 ? standIn.accounts.get(parts[1]) : null;
                    }
                    if ("PLAIN".equals(stanza.attr("mechanism")) && account != null && account.getString("password").equals(parts[2])) {
                        user = parts[1] + "@" + StandIn.DOMAIN;
                        write("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
                    } else {
                        write("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
                    }
                    break;
                case "iq":
                    iq(stanza);
                    break;
                case "message":
                    if (full != null) {
                        message(stanza);
                    }
                    break;
                case "presence":
                    if (full != null) {
                        presence(stanza);
                    }
                    break;
                default:
                    write("<stream:error><unsupported-stanza-type xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                    close();
            }
        }

        private void iq(Xml iq) {
            Xml query = iq.children.isEmpty() ? new Xml("none") : iq.children.get(0);
            String ns = String.valueOf(query.ns());
            String to = iq.attr("to");
            if (user == null) {
                close();
                return;
            }
            if (ns.equals("urn:ietf:params:xml:ns:xmpp-bind")) {
                String resource = query.childText("resource");
                full = user + "/" + (resource == null || resource.isEmpty() ? UUID.randomUUID().toString().substring(0, 8) : resource);
                for (Session other : sessions.values()) {
                    if (other.user.equals(user)) {
                        other.write(Xml.of("message", "from", StandIn.DOMAIN, "to", other.full)
                                .add(Xml.of("kickoff", "xmlns", "https://www.valvavio.cn/xmpp-extends/kickoffuser")) + "</stream:stream>");
                        other.close();
                    }
                }
                sessions.put(full, this);
                write(result(iq).add(Xml.of("bind", "xmlns", ns).add(new Xml("jid").text(full))).toString());
            } else if (to != null && to.endsWith("@" + StandIn.WORKGROUP)) {
                workgroup(iq, query, to.substring(0, to.indexOf('@')));
            } else if (ns.equals("urn:xmpp:ping") || ns.equals("urn:ietf:params:xml:ns:xmpp-session")) {
                write(result(iq).toString());
            } else if (ns.equals("jabber:iq:roster") && "get".equals(iq.attr("type"))) {
                write(result(iq).add(Xml.of("query", "xmlns", ns)).toString());
            } else if (ns.equals("http://jabber.org/protocol/disco#info") && "get".equals(iq.attr("type"))) {
                Xml info = Xml.of("query", "xmlns", ns);
                boolean conference = StandIn.CONFERENCE.equals(to);
                info.add(Xml.of("identity", "category", conference ? "conference" : "server", "type", conference ? "text" : "im", "name", "stand-in"));
                info.add(Xml.of("feature", "var", ns));
                if (conference) {
                    info.add(Xml.of("feature", "var", "http://jabber.org/protocol/muc"));
                }
                write(result(iq).add(info).toString());
            } else if (ns.equals("valvavio:function:get_room_member") && "get".equals(iq.attr("type"))) {
                roomMembers(iq, ns);
            } else if ("get".equals(iq.attr("type")) || "set".equals(iq.attr("type"))) {
                write(error(iq, "service-unavailable", "not served by the stand-in").toString());
            }
        }

        /** The members of a room the visitor is in: its agent and the visitor. */
        private void roomMembers(Xml iq, String ns) {
            StandIn.Room room;
            synchronized (standIn) {
                room = standIn.rooms.get(String.valueOf(iq.attr("to")));
            }
            if (!joined(room)) {
                write(error(iq, "item-not-found", "not in this room").toString());
                return;
            }
            String visitorNick = room.visitorOccupant.substring(room.visitorOccupant.indexOf('/') + 1);
            write(result(iq).add(Xml.of("query", "xmlns", ns)
                    .add(Xml.of("item", "role", "participant", "nickname", standIn.agent(room.agent).getString("nickName"), "anonymous", "false")
                            .text(room.agent + "@" + StandIn.DOMAIN))
                    .add(Xml.of("item", "role", "participant", "nickname", visitorNick, "anonymous", "false").text(room.visitor))).toString());
        }

        /** Whether this session is the visitor of that open room, joined. */
        private boolean joined(StandIn.Room room) {
            return room != null && room.open && full.equals(room.visitorFull);
        }

        private void workgroup(Xml iq, Xml query, String companyId) {
            String function = query.localName().equals("join-queue") ? "join_queue" : String.valueOf(query.attr("function"));
            StandIn.Room room;
            synchronized (standIn) {
                room = query.attr("room") == null ? null : standIn.rooms.get(query.attr("room"));
            }
            if (standIn.siteWith("company", companyId) == null) {
                write(error(iq, "item-not-found", "unknown workgroup").toString());
                return;
            }
            switch (function) {
                case "join_queue":
                    write(result(iq).toString());
                    joinQueue(query, companyId);
                    return;
                case "deliver_message":
                case "revoke_message":
                case "send_system_message":
                    if (room == null || !room.visitor.equals(user)) {
                        write(error(iq, "item-not-found", "unknown room").toString());
                        return;
                    }
                    break;
                default:
                    write(error(iq, "feature-not-implemented", "unknown function").toString());
                    return;
            }
            if (function.equals("deliver_message")) {
                synchronized (standIn) {
                    room.read = room.messages.size();
                }
            } else if (function.equals("revoke_message")) {
                if (revoke(room, query.attr("id")) == null) {
                    write(error(iq, "item-not-found", "unknown message").toString());
                    return;
                }
            } else {
                roomMessage(room, room.jid, room.jid, UUID.randomUUID().toString().replace("-", ""), query.childText("body"));
            }
            write(result(iq).toString());
        }

        private void joinQueue(Xml query, String companyId) {
            String roomName = null;
            Xml form = query.child("x");
            for (Xml field : form == null ? new ArrayList<Xml>() : form.children) {
                if ("room".equals(field.attr("var"))) {
                    roomName = field.childText("value");
                }
            }
            Object[] status;
            synchronized (standIn) {
                StandIn.Room room = standIn.rooms.get(roomName + "@" + StandIn.CONFERENCE);
                if (room != null && room.open && room.visitor.equals(user)) {
                    sendTo(full, invitation(room));
                    return;
                }
                StandIn.Waiting waiting = new StandIn.Waiting();
                waiting.companyId = companyId;
                waiting.visitorFull = full;
                waiting.since = System.currentTimeMillis();
                standIn.queue.add(waiting);
                int position = 0;
                for (StandIn.Waiting other : standIn.queue) {
                    position += other.companyId.equals(companyId) ? 1 : 0;
                }
                status = queueStatus(waiting, position);
            }
            sendTo(full, (Xml) status[1]);
            assign(false);
        }

        private void message(Xml message) {
            String to = String.valueOf(message.attr("to"));
            StandIn.Room room;
            synchronized (standIn) {
                room = standIn.rooms.get(bare(to));
            }
            boolean inRoom = joined(room);
            if (inRoom && "groupchat".equals(message.attr("type"))) {
                String id = message.attr("id") == null ? UUID.randomUUID().toString() : message.attr("id");
                roomMessage(room, user, room.visitorOccupant, id, message.childText("body"));
                Xml request = message.child("request");
                if (request != null && "urn:xmpp:receipts".equals(request.ns())) {
                    receiptLater(room, id);
                }
            } else if (inRoom && to.equals(room.jid + "/" + room.agent)) {
                synchronized (standIn) {
                    room.inbox.add(message.toString());
                }
            } else if (room != null || "groupchat".equals(message.attr("type"))) {
                Xml error = Xml.of("message", "from", to, "id", message.attr("id"), "type", "error")
                        .add(Xml.of("error", "type", "cancel")
                                .add(Xml.of("not-acceptable", "xmlns", STANZAS_NS))
                                .add(Xml.of("text", "xmlns", STANZAS_NS).text("您不在该会话中，消息未送达")));
                sendTo(full, error);
            }
        }

        /** The agent's client answers a receipt request once it has shown the message. */
        private void receiptLater(StandIn.Room room, String id) {
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
                sendTo(room.visitorFull, Xml.of("message", "from", room.jid + "/" + room.agent, "id", UUID.randomUUID().toString())
                        .add(Xml.of("received", "xmlns", "urn:xmpp:receipts", "id", id)));
            }).start();
        }

        private void presence(Xml presence) {
            String to = presence.attr("to");
            if (to == null) {
                synchronized (standIn) {
                    standIn.presences.put(user, presence.toString());
                }
                return;
            }
            StandIn.Room room;
            synchronized (standIn) {
                room = standIn.rooms.get(bare(to));
            }
            if (room == null) {
                return;
            }
            if ("unavailable".equals(presence.attr("type"))) {
                if (to.equals(room.visitorOccupant)) {
                    synchronized (standIn) {
                        room.visitorFull = null;
                    }
                    sendTo(full, Xml.of("presence", "from", to, "type", "unavailable").add(Xml.of("x", "xmlns", MUC_USER_NS)
                            .add(Xml.of("item", "affiliation", "none", "role", "none", "jid", full)).add(Xml.of("status", "code", "110"))));
                }
                return;
            }
            if (!room.open || !room.visitor.equals(user)) {
                sendTo(full, Xml.of("presence", "from", to, "id", presence.attr("id"), "type", "error")
                        .add(Xml.of("error", "type", "auth").add(Xml.of("registration-required", "xmlns", STANZAS_NS))));
                return;
            }
            synchronized (standIn) {
                room.visitorOccupant = to;
                room.visitorFull = full;
            }
            String agentOccupant = room.jid + "/" + room.agent;
            String agentJid = room.agent + "@" + StandIn.DOMAIN;
            Xml agentUser = Xml.of("x", "xmlns", MUC_USER_NS).add(Xml.of("item", "affiliation", "none", "role", "participant", "jid", agentJid));
            sendTo(full, Xml.of("presence", "from", agentOccupant).add(agentUser));
            sendTo(full, Xml.of("presence", "from", to, "id", presence.attr("id"))
                    .add(Xml.of("x", "xmlns", MUC_USER_NS)
                            .add(Xml.of("item", "affiliation", "none", "role", "participant", "jid", full))
                            .add(Xml.of("status", "code", "110"))));
            sendTo(full, Xml.of("presence", "from", agentOccupant).add(agentUser)
                    .add(Xml.of("x", "xmlns", "valvavio:muc:user").add(Xml.of("item", "role", "participant", "anonymous", "false", "jid", agentJid))));
        }

        private Xml result(Xml iq) {
            return Xml.of("iq", "type", "result", "id", iq.attr("id"), "from", iq.attr("to"), "to", full == null ? null : full);
        }

        private Xml error(Xml iq, String condition, String text) {
            Xml error = result(iq);
            error.attrs.put("type", "error");
            return error.add(Xml.of("error", "type", "cancel").add(Xml.of(condition, "xmlns", STANZAS_NS)).add(Xml.of("text", "xmlns", STANZAS_NS).text(text)));
        }
    }
}

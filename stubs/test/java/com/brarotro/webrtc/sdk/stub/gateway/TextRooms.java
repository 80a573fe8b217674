// Stand-in for the platform's text rooms: the data-channel far end of calls made with dataChannel(true).
package com.brarotro.webrtc.sdk.stub.gateway;

import static com.brarotro.webrtc.sdk.stub.gateway.GatewayStandIn.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Offers a call a data-channel link to its own TCP listener ({@code setup_data_channel}; the client's
 * {@code setup_ack} answer is only recorded, the link needs nothing from it) and runs the text rooms
 * of PROTOCOL.md over the links, one JSON frame a line: join, messages to the room or whispered,
 * delivery reports, announcements, joins and leaves. It plays the room's other members on request;
 * the SDK's clients are members through their links.
 */
public final class TextRooms implements AutoCloseable {

    /** A client's data-channel link; its username is known once it has joined a room. */
    private static final class Link {
        final Socket socket;
        volatile Room room;
        volatile String username;

        Link(Socket socket) {
            this.socket = socket;
        }

        void send(JSONObject frame) {
            byte[] line = (frame + "\n").getBytes(StandardCharsets.UTF_8);
            synchronized (this) {
                try {
                    OutputStream out = socket.getOutputStream();
                    out.write(line);
                    out.flush();
                } catch (IOException ignored) {
                    // The link is gone; its reader takes the member out of the room.
                }
            }
        }
    }

    /** One text room: clients by username, and the members the stand-in plays with what reached them. */
    private static final class Room {
        final String id;
        final Map<String, Link> clients = new ConcurrentHashMap<>();
        final Map<String, List<JSONObject>> played = new ConcurrentHashMap<>();

        Room(String id) {
            this.id = id;
        }

        List<String> members() {
            List<String> members = new ArrayList<>(played.keySet());
            members.addAll(clients.keySet());
            return members;
        }

        boolean has(String username) {
            return played.containsKey(username) || clients.containsKey(username);
        }
    }

    private final GatewayStandIn gateway;
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final Map<String, Room> byCall = new ConcurrentHashMap<>();
    private final List<Link> links = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket listener;

    TextRooms(GatewayStandIn gateway) {
        this.gateway = gateway;
    }

    // ---- signalling ----

    /**
     * Links the SDK call to the text room of this id (made if new): sends its client
     * {@code setup_data_channel} with an offer whose host candidate is the listener.
     */
    public void offer(String callId, String roomId) {
        GatewayStandIn.Call call = gateway.call(callId);
        if (call == null) {
            throw new IllegalArgumentException("No call " + callId);
        }
        byCall.put(callId, rooms.computeIfAbsent(roomId, Room::new));
        String sdp = GatewayStandIn.sdpHead() + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:0\r\n"
                + "a=candidate:1 1 tcp 2122260223 127.0.0.1 " + port() + " typ host\r\n";
        gateway.send(call.identity, obj("event", "setup_data_channel", "id", roomId, "description", obj("type", "offer", "sdp", sdp)));
    }

    private synchronized int port() {
        if (listener == null) {
            try {
                listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            ServerSocket server = listener;
            GatewayStandIn.daemon(() -> {
                while (!server.isClosed()) {
                    try {
                        Link link = new Link(server.accept());
                        links.add(link);
                        GatewayStandIn.daemon(() -> read(link));
                    } catch (IOException ignored) {
                        // closed, or keep accepting
                    }
                }
            });
        }
        return listener.getLocalPort();
    }

    @Override
    public synchronized void close() {
        try {
            if (listener != null) {
                listener.close();
            }
            synchronized (links) {
                for (Link link : links) {
                    link.socket.close();
                }
            }
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    // ---- the text-room frames a client sends ----

    private void read(Link link) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(link.socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                try {
                    onFrame(link, GatewayStandIn.json(line));
                } catch (RuntimeException e) {
                    System.err.println("[text rooms] bad frame " + line + ": " + e);
                }
            }
        } catch (IOException ignored) {
            // The link is gone.
        }
        Room room = link.room;
        if (room != null && room.clients.remove(link.username, link)) {
            tell(room, obj("textroom", "leave", "room", room.id, "username", link.username));
        }
    }

    private synchronized void onFrame(Link link, JSONObject frame) {
        String transaction = frame.optString("transaction", null);
        Room room = rooms.get(frame.optString("room"));
        String kind = frame.optString("textroom");
        if (room == null || kind.equals("message") && room != link.room) {
            link.send(obj("textroom", "error", "transaction", transaction, "error_code", 417, "error", "No such room"));
        } else if (kind.equals("join")) {
            JSONArray participants = new JSONArray();
            for (String member : room.members()) {
                participants.put(obj("username", member));
            }
            String username = frame.optString("username");
            tell(room, obj("textroom", "join", "room", room.id, "username", username));
            link.room = room;
            link.username = username;
            room.clients.put(username, link);
            link.send(obj("textroom", "success", "transaction", transaction, "participants", participants));
        } else if (kind.equals("message")) {
            String to = frame.optString("to", null);
            if (to != null && !room.has(to)) {
                link.send(obj("textroom", "error", "transaction", transaction, "error_code", 436, "error", "No such user " + to));
                return;
            }
            Map<String, Boolean> sent = deliver(room, link.username, to, frame.optString("text"));
            link.send(obj("textroom", "success", "transaction", transaction, "sent", sent.isEmpty() ? null : new JSONObject(sent)));
        }
    }

    /**
     * Hands the message to the recipient, or to every member (a client sender too: the text room
     * echoes); returns the recipients other than the sender, each with true.
     */
    private Map<String, Boolean> deliver(Room room, String from, String to, String text) {
        JSONObject message = obj("textroom", "message", "room", room.id, "from", from, "date", now(), "text", text,
                "whisper", to == null ? null : true);
        Map<String, Boolean> sent = new LinkedHashMap<>();
        for (String member : to == null ? room.members() : List.of(to)) {
            List<JSONObject> inbox = room.played.get(member);
            Link link = room.clients.get(member);
            if (inbox != null && !member.equals(from)) {
                inbox.add(message);
            } else if (link != null) {
                link.send(message);
            }
            if (!member.equals(from)) {
                sent.put(member, true);
            }
        }
        return sent;
    }

    private static void tell(Room room, JSONObject frame) {
        for (Link link : room.clients.values()) {
            link.send(frame);
        }
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    // ---- the members the stand-in plays, on request ----

    private Room room(String callId) {
        Room room = byCall.get(callId);
        if (room == null) {
            throw new IllegalArgumentException("No text room offered to call " + callId);
        }
        return room;
    }

    /** The usernames in the call's text room (none before it is offered): the members played and the clients that joined. */
    public List<String> members(String callId) {
        Room room = byCall.get(callId);
        return room == null ? List.of() : room.members();
    }

    /** A member the stand-in plays joins the call's text room; the clients in it are told. */
    public synchronized void join(String callId, String identity) {
        Room room = room(callId);
        tell(room, obj("textroom", "join", "room", room.id, "username", identity));
        room.played.put(identity, Collections.synchronizedList(new ArrayList<>()));
    }

    /** A member the stand-in plays leaves the call's text room; the clients in it are told. */
    public synchronized void leave(String callId, String identity) {
        Room room = room(callId);
        if (room.played.remove(identity) != null) {
            tell(room, obj("textroom", "leave", "room", room.id, "username", identity));
        }
    }

    /** A played member sends text to the room, or whispers it to one member when {@code to} is set. */
    public synchronized void send(String callId, String from, String to, String text) {
        Room room = room(callId);
        if (!room.played.containsKey(from) || to != null && !room.has(to)) {
            throw new IllegalArgumentException(from + " or " + to + " is not in text room " + room.id);
        }
        deliver(room, from, to, text);
    }

    /** The platform announces text to everyone in the call's text room. */
    public synchronized void announce(String callId, String text) {
        Room room = room(callId);
        tell(room, obj("textroom", "announcement", "room", room.id, "date", now(), "text", text));
    }

    /** The message frames that reached a member the stand-in plays, in order (from, text, whisper). */
    public List<JSONObject> received(String callId, String identity) {
        List<JSONObject> inbox = room(callId).played.getOrDefault(identity, List.of());
        synchronized (inbox) {
            return new ArrayList<>(inbox);
        }
    }
}

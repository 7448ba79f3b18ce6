package stubserver;

import com.corundumstudio.socketio.AckMode;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.corundumstudio.socketio.listener.MultiTypeEventListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the classroom server's socket.io signaling and media relay, which cannot be had.
 * Rooms (by the roomId of joinRoom) hold their users, streams and kept messages, as the room SDK
 * (TKRoomManagerImpl over socket.io-client 1.0.0) sends and reads them. The media relay part only
 * answers an offer with a plain SDP built from the offer's m= lines, then "ready". A joinRoom with
 * a recordfilepath gets a playback room whose clock runs over the recording's length
 * (startTime 0, endTime the length, in ms). Message times "ts" are Unix seconds. A room is
 * forgotten, with its messages, when its last user leaves.
 */
final class SignalingServer {
    private static final String[] EVENTS = {"joinRoom", "setProperty", "sendMessage", "pubMsg", "delMsg",
            "evictParticipant", "publish", "unpublish", "subscribe", "unsubscribe", "signaling_message",
            "controlmedia", "startRecordStream", "stopRecordStream", "setStreamStats", "seekPlayback",
            "pausePlayback", "Playback"};
    private static final Pattern RECORDING = Pattern.compile("/record/([^/]+)/([^/]+)/");

    private final ClassroomServer classroom;
    private final Map<String, List<List<Object>>> events;
    private final SocketIOServer server;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<UUID, User> users = new HashMap<>();
    /** Stream ids are above 2^31 so that the client reads them as Long. */
    private long lastStreamId = 10_000_000_000L;

    private static final class Room {
        final String id;
        final Map<String, User> users = new LinkedHashMap<>();
        final Map<Long, Stream> streams = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> messages = new LinkedHashMap<>();
        int seq;

        Room(String id) {
            this.id = id;
        }
    }

    private static final class User {
        final String id;
        final SocketIOClient client;
        final Room room;
        final Map<String, Object> properties;
        /** playback: length and position in ms */
        long end;
        long current;
        boolean playing;
        ScheduledFuture<?> tick;

        User(String id, SocketIOClient client, Room room, Map<String, Object> properties) {
            this.id = id;
            this.client = client;
            this.room = room;
            this.properties = properties;
        }

        Map<String, Object> describe() {
            return map("id", id, "properties", new LinkedHashMap<>(properties));
        }
    }

    private static final class Stream {
        final long id;
        final String owner;
        final Map<String, Object> description;
        final Map<String, Object> attributes;

        Stream(long id, String owner, Map<String, Object> published) {
            this.id = id;
            this.owner = owner;
            description = map("id", id, "extensionId", published.get("extensionId"),
                    "audio", published.get("audio"), "video", published.get("video"));
            attributes = published.get("attributes") instanceof Map
                    ? new LinkedHashMap<>(Json.map(published.get("attributes"))) : new LinkedHashMap<String, Object>();
        }

        Map<String, Object> describe() {
            Map<String, Object> stream = new LinkedHashMap<>(description);
            stream.put("attributes", new LinkedHashMap<>(attributes));
            return stream;
        }
    }

    SignalingServer(String host, int port, ClassroomServer classroom, Map<String, List<List<Object>>> events) {
        this.classroom = classroom;
        this.events = events;
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        config.setAckMode(AckMode.MANUAL);
        server = new SocketIOServer(config);
        for (final String name : EVENTS) {
            server.addMultiTypeEventListener(name, new MultiTypeEventListener() {
                @Override
                public void onData(SocketIOClient client, MultiTypeArgs args, AckRequest ack) {
                    onEvent(client, name, args.getArgs(), ack);
                }
            }, Object.class, Object.class, Object.class, Object.class);
        }
        server.addDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnect(SocketIOClient client) {
                synchronized (SignalingServer.this) {
                    leave(users.get(client.getSessionId()));
                }
            }
        });
    }

    void start() throws IOException {
        try {
            server.start();
        } catch (Exception e) {
            stop();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    void stop() {
        server.stop();
        clock.shutdownNow();
    }

    /** The users now in a room: peer id -> properties, in joining order. */
    synchronized Map<String, Map<String, Object>> users(String roomId) {
        Map<String, Map<String, Object>> propertiesByPeer = new LinkedHashMap<>();
        Room room = rooms.get(roomId);
        if (room != null) {
            for (User user : room.users.values()) {
                propertiesByPeer.put(user.id, new LinkedHashMap<>(user.properties));
            }
        }
        return propertiesByPeer;
    }

    private synchronized void onEvent(SocketIOClient client, String name, List<Object> args, AckRequest ack) {
        ClassroomServer.entries(events, name).add(new ArrayList<>(args));
        try {
            User user = users.get(client.getSessionId());
            if (name.equals("joinRoom")) {
                join(client, Json.map(arg(args, 0)), ack);
            } else if (user == null) {
                reply(ack, 1, "not in a room");
            } else {
                handle(user, name, args, ack);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void handle(User user, String name, List<Object> args, AckRequest ack) {
        Room room = user.room;
        Map<String, Object> request = arg(args, 0) instanceof Map ? Json.map(arg(args, 0)) : new HashMap<String, Object>();
        switch (name) {
            case "setProperty":
                setProperty(user, request);
                break;
            case "sendMessage":
                Map<String, Object> message = map("fromID", user.id, "nickname", user.properties.get("nickname"),
                        "role", user.properties.get("role"), "ts", System.currentTimeMillis() / 1000,
                        "message", request.get("message"));
                send(targets(user, request.get("toID")), "sendMessage", message);
                break;
            case "pubMsg":
                Map<String, Object> published = new LinkedHashMap<>(request);
                published.put("fromID", user.id);
                published.put("seq", ++room.seq);
                published.put("ts", System.currentTimeMillis() / 1000);
                if (!request.containsKey("do_not_save")) {
                    room.messages.put(String.valueOf(request.get("id")), published);
                }
                send(targets(user, request.get("toID")), "pubMsg", published);
                break;
            case "delMsg":
                room.messages.remove(String.valueOf(request.get("id")));
                Map<String, Object> deleted = new LinkedHashMap<>(request);
                deleted.put("fromID", user.id);
                deleted.put("ts", System.currentTimeMillis() / 1000);
                send(targets(user, request.get("toID")), "delMsg", deleted);
                break;
            case "evictParticipant":
                User evicted = room.users.get(String.valueOf(request.get("id")));
                if (evicted != null) {
                    evicted.client.sendEvent("participantEvicted",
                            request.containsKey("reason") ? map("reason", request.get("reason")) : map());
                    leave(evicted);
                }
                break;
            case "publish":
                Stream stream = new Stream(++lastStreamId, user.id, request);
                room.streams.put(stream.id, stream);
                reply(ack, 0, stream.id);
                send(room.users.values(), "onAddStream", stream.describe());
                break;
            case "unpublish":
                Stream removed = room.streams.remove(streamId(arg(args, 0)));
                if (removed == null) {
                    reply(ack, 1, "no such stream");
                } else {
                    reply(ack, 0, true);
                    send(room.users.values(), "onRemoveStream", map("id", removed.id));
                }
                break;
            case "subscribe":
            case "unsubscribe":
                reply(ack, 0, true);
                break;
            case "signaling_message":
                Map<String, Object> msg = Json.map(request.get("msg"));
                if (msg != null && "offer".equals(msg.get("type"))) {
                    Object streamId = request.get("streamId");
                    String sdp = answer(String.valueOf(msg.get("sdp")));
                    user.client.sendEvent("signaling_message_mediaserver",
                            map("streamId", streamId, "mess", map("type", "answer", "sdp", sdp)));
                    user.client.sendEvent("signaling_message_mediaserver",
                            map("streamId", streamId, "mess", map("type", "ready")));
                }
                break;
            case "controlmedia":
                Stream media = room.streams.get(streamId(arg(args, 0)));
                Map<String, Object> control = Json.map(arg(args, 1));
                if (media != null && control != null) {
                    if ("seek".equals(control.get("type"))) {
                        media.attributes.put("position", control.get("pos"));
                    } else if ("pause".equals(control.get("type"))) {
                        media.attributes.put("pause", control.get("pause"));
                    }
                    send(room.users.values(), "onUpdateAttributeStream",
                            map("id", media.id, "attrs", new LinkedHashMap<>(media.attributes)));
                }
                break;
            case "startRecordStream":
            case "stopRecordStream":
                Stream recorded = room.streams.get(streamId(request.get("streamId")));
                if (recorded == null) {
                    reply(ack, 1, "no such stream");
                } else {
                    reply(ack, 0, "/record/" + ClassroomServer.serial(room.id) + "/stream_" + recorded.id + ".mp4");
                }
                break;
            case "seekPlayback":
                user.current = Math.max(0, Math.min(((Number) arg(args, 0)).longValue(), user.end));
                user.client.sendEvent("playback_clearAll");
                user.client.sendEvent("playback_updatetime", map("current", user.current));
                break;
            case "pausePlayback":
                user.playing = false;
                break;
            case "Playback":
                user.playing = user.tick != null && user.current < user.end;
                break;
            default:
                // setStreamStats: only kept
                break;
        }
    }

    private void join(SocketIOClient client, Map<String, Object> request, AckRequest ack) {
        leave(users.get(client.getSessionId()));
        Map<String, Object> recording = null;
        if (request.get("recordfilepath") != null) {
            Matcher match = RECORDING.matcher(String.valueOf(request.get("recordfilepath")));
            recording = match.find() ? classroom.recording(match.group(1), match.group(2)) : null;
            if (recording == null) {
                reply(ack, 1, "no such recording");
                return;
            }
        }
        String roomId = String.valueOf(request.get("roomId"));
        Room room = rooms.get(roomId);
        if (room == null) {
            room = new Room(roomId);
            rooms.put(roomId, room);
        }
        String peerId = String.valueOf(request.get("userId"));
        leave(room.users.get(peerId));
        Map<String, Object> properties = request.get("properties") instanceof Map
                ? new LinkedHashMap<>(Json.map(request.get("properties"))) : new LinkedHashMap<String, Object>();
        final User user = new User(peerId, client, room, properties);

        List<Object> userlist = new ArrayList<>();
        for (User other : room.users.values()) {
            userlist.add(other.describe());
        }
        List<Object> streams = new ArrayList<>();
        for (Stream stream : room.streams.values()) {
            streams.add(stream.describe());
        }
        send(room.users.values(), "participantJoined", user.describe());
        room.users.put(peerId, user);
        users.put(client.getSessionId(), user);
        reply(ack, 0, map("userlist", userlist, "roominfo", map("streams", streams),
                "msglist", new LinkedHashMap<>(room.messages)));

        if (recording != null) {
            user.end = ((Number) recording.get("length")).longValue();
            user.playing = true;
            client.sendEvent("duration", map("startTime", 0L, "endTime", user.end));
            user.tick = clock.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    tick(user);
                }
            }, 1, 1, TimeUnit.SECONDS);
        }
    }

    /** A second of playback. */
    private synchronized void tick(User user) {
        if (user.playing) {
            user.current = Math.min(user.current + 1000, user.end);
            user.client.sendEvent("playback_updatetime", map("current", user.current));
            if (user.current >= user.end) {
                user.playing = false;
                user.client.sendEvent("playbackEnd");
            }
        }
    }

    /** Takes a user out of its room: its streams go, and the others hear that it left. */
    private void leave(User user) {
        if (user == null) {
            return;
        }
        users.remove(user.client.getSessionId());
        if (user.tick != null) {
            user.tick.cancel(false);
        }
        Room room = user.room;
        room.users.remove(user.id);
        for (Iterator<Stream> it = room.streams.values().iterator(); it.hasNext(); ) {
            Stream stream = it.next();
            if (stream.owner.equals(user.id)) {
                it.remove();
                send(room.users.values(), "onRemoveStream", map("id", stream.id));
            }
        }
        send(room.users.values(), "participantLeft", user.id);
        if (room.users.isEmpty()) {
            rooms.remove(room.id);
        }
    }

    /**
     * setProperty {id, toID, properties}: id names a peer, {ids: [peer, ...]} or {roles: [role, ...]};
     * each named user's properties are updated and announced to toID.
     */
    private void setProperty(User sender, Map<String, Object> request) {
        Map<String, Object> properties = request.get("properties") instanceof Map
                ? Json.map(request.get("properties")) : new HashMap<String, Object>();
        Object id = request.get("id");
        List<User> named = new ArrayList<>();
        if (id instanceof Map && Json.map(id).get("ids") instanceof List) {
            for (Object peer : (List<?>) Json.map(id).get("ids")) {
                if (sender.room.users.containsKey(String.valueOf(peer))) {
                    named.add(sender.room.users.get(String.valueOf(peer)));
                }
            }
        } else if (id instanceof Map && Json.map(id).get("roles") instanceof List) {
            for (User user : sender.room.users.values()) {
                for (Object role : (List<?>) Json.map(id).get("roles")) {
                    if (String.valueOf(role).equals(String.valueOf(user.properties.get("role")))) {
                        named.add(user);
                        break;
                    }
                }
            }
        } else if (sender.room.users.containsKey(String.valueOf(id))) {
            named.add(sender.room.users.get(String.valueOf(id)));
        }
        for (User user : named) {
            user.properties.putAll(properties);
            send(targets(sender, request.get("toID")), "setProperty",
                    map("id", user.id, "fromID", sender.id, "properties", new LinkedHashMap<>(properties)));
        }
    }

    /** The users toID names: "__all" (the default), "__allExceptSender" or one peer id. */
    private static List<User> targets(User sender, Object toID) {
        String to = toID == null ? "__all" : String.valueOf(toID);
        List<User> targets = new ArrayList<>();
        for (User user : sender.room.users.values()) {
            if (to.equals("__all") || (to.equals("__allExceptSender") && user != sender) || to.equals(user.id)) {
                targets.add(user);
            }
        }
        return targets;
    }

    private static void send(Iterable<User> users, String name, Object data) {
        for (User user : users) {
            user.client.sendEvent(name, data);
        }
    }

    private static void reply(AckRequest ack, Object... args) {
        if (ack.isAckRequested()) {
            ack.sendAckData(args);
        }
    }

    private static Object arg(List<Object> args, int index) {
        return index < args.size() ? args.get(index) : null;
    }

    private static long streamId(Object id) {
        try {
            return Long.parseLong(String.valueOf(id));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * The relay's answer: for each m= section of the offer, the same media and payload types
     * (rtpmap, fmtp, rtcp-fb lines) with the direction mirrored; ICE and DTLS values are worked
     * out from a hash of the offer.
     */
    static String answer(String offer) {
        // No DTLS certificate or ICE candidate stands behind this answer. The ufrag, pwd and
        // fingerprint are sliced from the SHA-256 hex of the offer, so the same offer always gets
        // the same answer. WebRTC, by contrast, requires the fingerprint to be the hash of the
        // certificate the peer actually presents in the DTLS handshake. Also, no a=candidate line
        // is sent here or later.
        String hash;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(offer.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            hash = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder fingerprint = new StringBuilder();
        for (int i = 0; i < hash.length(); i += 2) {
            fingerprint.append(i == 0 ? "" : ":").append(hash, i, i + 2);
        }
        List<List<String>> sections = new ArrayList<>();
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                sections.add(new ArrayList<String>());
            }
            if (!sections.isEmpty()) {
                sections.get(sections.size() - 1).add(line);
            }
        }
        StringBuilder mids = new StringBuilder();
        StringBuilder media = new StringBuilder();
        for (List<String> section : sections) {
            String[] m = section.get(0).split(" ");
            m[1] = "9";
            media.append(String.join(" ", m)).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(hash, 0, 8).append("\r\n")
                    .append("a=ice-pwd:").append(hash, 8, 32).append("\r\n")
                    .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                    .append("a=setup:passive\r\n");
            String direction = "sendrecv";
            for (String line : section.subList(1, section.size())) {
                if (line.startsWith("a=mid:")) {
                    mids.append(' ').append(line.substring("a=mid:".length()));
                    media.append(line).append("\r\n");
                } else if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:")
                        || line.startsWith("a=rtcp-fb:") || line.equals("a=rtcp-mux")) {
                    media.append(line).append("\r\n");
                } else if (line.equals("a=sendonly")) {
                    direction = "recvonly";
                } else if (line.equals("a=recvonly")) {
                    direction = "sendonly";
                } else if (line.equals("a=inactive")) {
                    direction = "inactive";
                }
            }
            media.append("a=").append(direction).append("\r\n");
        }
        return "v=0\r\n"
                + "o=- " + Long.parseLong(hash.substring(0, 15), 16) + " 2 IN IP4 0.0.0.0\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + (mids.length() > 0 ? "a=group:BUNDLE" + mids + "\r\n" : "")
                + media;
    }
}

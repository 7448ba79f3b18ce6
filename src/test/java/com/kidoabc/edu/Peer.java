package com.kidoabc.edu;

import static org.junit.Assert.assertTrue;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Another user of a room, such as the teacher, speaking the classroom server's signaling directly.
 */
public class Peer {
    private static final String[] EVENTS = {"participantJoined", "participantLeft", "participantEvicted", "setProperty",
        "sendMessage", "pubMsg", "delMsg", "onAddStream", "onRemoveStream", "signaling_message_mediaserver"};

    private final Socket socket;
    public final String id;
    /** The events of the server received so far, by name. */
    public final Map<String, List<Object[]>> received = new ConcurrentHashMap<>();

    public Peer(String id, String roomId, int role) throws Exception {
        this.id = id;
        IO.Options options = new IO.Options();
        options.forceNew = true;
        // straight to WebSocket: an event emitted while polling upgrades to it can be lost
        options.transports = new String[]{WebSocket.NAME};
        options.reconnection = false;
        socket = IO.socket("http://global.roomhost.example:8889", options);
        for (final String event : EVENTS) {
            received.put(event, new ArrayList<Object[]>());
            socket.on(event, args -> received.get(event).add(args));
        }
        socket.connect();
        JSONObject properties = new JSONObject().put("nickname", id).put("role", role).put("publishstate", 0);
        request("joinRoom", new JSONObject().put("userId", id).put("roomId", roomId).put("properties", properties));
    }

    /** Sends a request and waits for its ack. */
    public Object[] request(String name, Object... args) throws Exception {
        final CountDownLatch acked = new CountDownLatch(1);
        final Object[][] answer = new Object[1][];
        Object[] withAck = new Object[args.length + 1];
        System.arraycopy(args, 0, withAck, 0, args.length);
        withAck[args.length] = (Ack) ackArgs -> {
            answer[0] = ackArgs;
            acked.countDown();
        };
        socket.emit(name, withAck);
        assertTrue(name + " answered", acked.await(10, TimeUnit.SECONDS));
        return answer[0];
    }

    /** Sends an event that the server does not answer. */
    public void send(String name, Object... args) {
        socket.emit(name, args);
    }

    public void close() {
        socket.disconnect();
    }
}

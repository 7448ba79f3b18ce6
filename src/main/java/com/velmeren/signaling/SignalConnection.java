/*
 * Wraps one socket.io client socket. connect builds it with a forced-new WebSocket-only transport,
 * registers one handler per event name in methods, then connects. Each handler goes through
 * dispatch, which turns the library's reserved connection events into the listener's state
 * callbacks and every other event into onRoomNotification. sendMessage appends an Ack as the last
 * emit argument, so the server's reply comes back through onRoomResponse with the caller's
 * userData and the original arguments. The socket field stays null until connect builds it, and
 * connected, disconnect and sendMessage each check for that.
 */
package com.velmeren.signaling;

import java.net.URISyntaxException;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.transports.WebSocket;

/**
 * The room's signaling channel: a socket.io connection to the room server. Every event named in
 * methods reaches the listener, and each request's ack comes back through onRoomResponse.
 */
public class SignalConnection {
    private final String uri;
    /**
     * Only these event names are subscribed to, so even the connect and disconnect events reach
     * the listener only when they are listed here.
     */
    private final String[] methods;
    private final RoomListener listener;
    private final boolean secure;
    private Socket socket;

    public SignalConnection(String uri, String[] methods, RoomListener listener, boolean secure) {
        this.uri = uri;
        this.methods = methods;
        this.listener = listener;
        this.secure = secure;
    }

    public void connect() {
        IO.Options options = new IO.Options();
        // forceNew gives each connect call its own manager, so a second connection does not share
        // a multiplexed transport with an earlier one.
        options.forceNew = true;
        // straight to WebSocket: an event emitted while polling upgrades to it can be lost
        options.transports = new String[]{WebSocket.NAME};
        options.secure = secure;
        try {
            socket = IO.socket(uri, options);
        } catch (URISyntaxException e) {
            // On a malformed uri the socket stays null, so connected returns false and disconnect
            // and sendMessage do nothing.
            listener.onRoomConnectionError(new Object[]{e.getMessage()});
            return;
        }
        for (final String method : methods) {
            socket.on(method, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Each handler captures its own method name, so dispatch knows which event
                    // fired.
                    dispatch(method, args);
                }
            });
        }
        socket.connect();
    }

    private void dispatch(String method, Object[] args) {
        switch (method) {
            case Socket.EVENT_CONNECT:
                listener.onRoomConnected();
                break;
            case Socket.EVENT_DISCONNECT:
                // A disconnect without a reason argument reports an empty string instead of
                // reading past the end of args.
                listener.onRoomDisconnected(args.length > 0 ? String.valueOf(args[0]) : "");
                break;
            case Socket.EVENT_RECONNECT_ATTEMPT:
                listener.onRoomReconnectAttempt(args);
                break;
            case Socket.EVENT_CONNECT_ERROR:
            // Connect failures, connect timeouts and socket errors share one callback and pass
            // their raw arguments through.
            case Socket.EVENT_CONNECT_TIMEOUT:
            case Socket.EVENT_ERROR:
                listener.onRoomConnectionError(args);
                break;
            default:
                listener.onRoomNotification(method, args);
                break;
        }
    }

    public boolean connected() {
        return socket != null && socket.connected();
    }

    public void disconnect() {
        if (socket != null) {
            socket.disconnect();
        }
    }

    /**
     * Emits name with args and an ack; the ack's arguments go to onRoomResponse with userData.
     */
    public void sendMessage(final String name, final Object userData, final Object... args) {
        if (socket == null) {
            return;
        }
        // socket.io treats a trailing Ack as the acknowledgement callback, so it must be the final
        // element. For example, two args give a three-element array with the Ack at index 2.
        Object[] emitArgs = new Object[args.length + 1];
        System.arraycopy(args, 0, emitArgs, 0, args.length);
        emitArgs[args.length] = new Ack() {
            @Override
            public void call(Object... ackArgs) {
                // args is the caller's original array, not emitArgs, so the listener gets the
                // request arguments without the Ack.
                listener.onRoomResponse(name, ackArgs, userData, args);
            }
        };
        socket.emit(name, emitArgs);
    }
}

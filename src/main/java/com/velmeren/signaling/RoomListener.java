package com.velmeren.signaling;

/**
 * Events of a SignalConnection: the socket's own state, the server's notifications, and the acks
 * of requests sent with sendMessage.
 */
public interface RoomListener {

    void onRoomConnected();

    void onRoomDisconnected(String err);

    void onRoomConnectionLost();

    void onRoomConnectionError(Object[] args);

    void onRoomReconnectAttempt(Object[] args);

    void onRoomNotification(String name, Object[] args);

    /**
     * The ack of the request "name": its arguments, the userData given to sendMessage and the
     * request's own arguments.
     */
    void onRoomResponse(String name, Object[] args, Object userData, Object userarg);
}

package com.velmeren.room.entity;

/**
 * Room type asked for by joinRoomEx; its ordinal is sent as "roomtype".
 */
public enum TK_ROOM_TYPE {
    TK_ROOM_ONE_TO_MANY
}

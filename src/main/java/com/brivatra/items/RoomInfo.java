package com.brivatra.items;

/**
 * A class of the schedule: one room of the classroom server.
 */
public class RoomInfo {
    public String id;
    public String name;
    public String serial;                      // classroom server's room serial
    public String teacherName;
    public String lessoncoverUrl;
    public String recordPath;                  // recording folder, once fetched
    public long startTime;                     // epoch milliseconds
    public long endTime;                       // epoch milliseconds
}

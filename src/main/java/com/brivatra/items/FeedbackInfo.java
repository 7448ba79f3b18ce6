package com.brivatra.items;

/**
 * A teacher's feedback on one class.
 */
public class FeedbackInfo {
    public int pronunciationRating;
    public int participateRating;
    public int speakingRating;
    public String feedback;
    public String serial;                      // room serial of the class
    public long date;                          // epoch milliseconds
    public String lessoncoverUrl = "";         // copied from the room with the same serial
}

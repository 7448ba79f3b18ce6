package com.velmeren.media.entity;

/**
 * One ICE candidate line with the media section it belongs to.
 */
public class TKIceCandidate {
    public final String sdp;
    public final String sdpMid;
    public final int sdpMLineIndex;

    public TKIceCandidate(String sdp, String sdpMid, int sdpMLineIndex) {
        this.sdp = sdp;
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
    }
}

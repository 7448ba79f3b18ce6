package org.tkwebrtc;

/**
 * STAND-IN for WebRTC's SessionDescription. TODO
 */
public class SessionDescription {
    public enum Type {
        OFFER,
        ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}

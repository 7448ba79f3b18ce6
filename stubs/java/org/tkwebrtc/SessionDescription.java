package org.tkwebrtc;

/**
 * Stand-in for WebRTC's SessionDescription, which is not available here: the type and text of an
 * offer or answer.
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

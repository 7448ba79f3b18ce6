package org.tkwebrtc;

/**
 * Stand-in for WebRTC's RendererCommon, which is not available here: only the scaling types the
 * room SDK passes with a renderer.
 */
public class RendererCommon {
    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL
    }
}

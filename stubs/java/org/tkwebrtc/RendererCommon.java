package org.tkwebrtc;

/**
 * STAND-IN for WebRTC's RendererCommon. TODO
 */
public class RendererCommon {
    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL
    }
}

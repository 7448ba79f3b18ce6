package org.tkwebrtc;

/**
 * STAND-IN for WebRTC's CameraEnumerationAndroid. TODO
 */
public class CameraEnumerationAndroid {
    public static void setCameraOrientation(int degrees) {
    }
}

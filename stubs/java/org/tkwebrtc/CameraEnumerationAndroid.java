package org.tkwebrtc;

/**
 * Stand-in for WebRTC's CameraEnumerationAndroid, which is not available here: it only keeps the
 * camera orientation (degrees) that the room SDK sets.
 */
public class CameraEnumerationAndroid {
    private static volatile int cameraOrientation;

    public static void setCameraOrientation(int degrees) {
        cameraOrientation = degrees;
    }
}

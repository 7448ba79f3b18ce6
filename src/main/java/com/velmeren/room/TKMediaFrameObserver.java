/*
 * Callbacks for raw media frames: video and audio captured on the device and video and audio
 * rendered for each peer, identified by peerId and a type.
 */
package com.velmeren.room;

import com.velmeren.media.entity.TKAudioFrame;
import com.velmeren.media.entity.TKVideoFrame;

/**
 * Raw frames of captured and rendered media, registered with
 * TKRoomManagerImpl.registerMediaFrameObserver.
 */
public interface TKMediaFrameObserver {

    boolean onCaptureVideoFrame(TKVideoFrame videoFrame, String peerId);

    boolean onRenderVideoFrame(TKVideoFrame videoFrame, String peerId, int type);

    /**
     * The cameraId overload tells which of a peer's cameras the rendered frame came from.
     */
    boolean onRenderVideoFrame(TKVideoFrame videoFrame, String peerId, int type, String cameraId);

    boolean onCaptureAudioFrame(TKAudioFrame audioFrame, String peerId, int type);

    boolean onRenderAudioFrame(TKAudioFrame audioFrame, String peerId, int type);
}

/*
 * Checks rules that need no server. RoomUser, built from a user's JSON, derives audio status from
 * the default publish state and video status per camera from that camera's publish state and the
 * disablevideo flag. Static helpers of TKRoomManagerImpl check IPv4 addresses, turn values into
 * longs and rewrite the SDP bandwidth line. The overloads of dealWithVideoConfig derive the room's
 * video size, frame rate and bitrate from the static roomProperties, which the last test sets by
 * reflection and clears to null at its end.
 */
package com.velmeren.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the room SDK rests on: a user's audio and video state derived from its publish states
 * and the SDK's own helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomRulesTest {

    @Test
    public void userStatesFollowPublishStatesAndDisableFlags() throws Exception {
        // The default camera is audio-only, cam2 publishes both, and video is disabled.
        RoomUser user = new RoomUser(new JSONObject().put("id", "p1").put("properties", new JSONObject()
                .put("nickname", "Pat").put("role", 2).put("publishstate", RoomUser.PUBLISH_STATE_AUDIOONLY)
                .put("publishstate:cam2", RoomUser.PUBLISH_STATE_BOTH).put("disablevideo", true)));
        assertEquals("p1", user.peerId);
        assertEquals("Pat", user.nickName);
        assertEquals(1, user.audioStatus());
        // With disablevideo set, video status is 0 even on cam2, which publishes both.
        assertEquals(0, user.videoStatus(""));
        assertEquals(RoomUser.PUBLISH_STATE_BOTH, user.getpublishstate("cam2"));
        assertEquals(0, user.videoStatus("cam2"));
        // A camera with no publishstate entry reads as PUBLISH_STATE_NONE.
        assertEquals(RoomUser.PUBLISH_STATE_NONE, user.getpublishstate("cam9"));
        user.disablevideo = false;
        // Properties are read live, so a changed publishstate changes the statuses at once:
        // video-only gives audio 0 and video 1, and cam2's video returns to 1 once video is no
        // longer disabled.
        user.properties.put("publishstate", RoomUser.PUBLISH_STATE_VIDEOONLY);
        assertEquals(0, user.audioStatus());
        assertEquals(1, user.videoStatus(""));
        assertEquals(1, user.videoStatus("cam2"));
        assertTrue(user.properties instanceof ConcurrentHashMap);
    }

    @Test
    public void sdkHelpersForAddressesTimesAndBandwidth() {
        // Spaces around an address are trimmed; a host name is rejected, and so is 10.0.0.255.
        assertTrue(TKRoomManagerImpl.isIp(" 10.0.0.1 "));
        assertFalse(TKRoomManagerImpl.isIp("global.roomhost.example"));
        assertFalse(TKRoomManagerImpl.isIp("10.0.0.255"));
        assertEquals(12L, TKRoomManagerImpl.toLong("12"));
        assertEquals(3L, TKRoomManagerImpl.toLong(3));
        // A Long outside the int range comes back unchanged.
        assertEquals(5000000000L, TKRoomManagerImpl.toLong(5000000000L));

        TKRoomManagerImpl sdk = TKRoomManagerImpl.getInstance();
        String sdp = "v=0\nm=audio 9 RTP\nm=video 9 RTP\nc=IN\n";
        // With no bandwidth line, b=AS is inserted right after the m=video line.
        assertEquals("v=0\nm=audio 9 RTP\nm=video 9 RTP\nb=AS:256\nc=IN\n", sdk.updateBandwidthRestriction(sdp, 256));
        // An existing b=AS line has its value replaced in place, and SDP with neither line comes
        // back unchanged.
        assertEquals("v=0\nb=AS:64\nm=audio\n", sdk.updateBandwidthRestriction("v=0\nb=AS:512\nm=audio\n", 64));
        assertEquals("v=0\n", sdk.updateBandwidthRestriction("v=0\n", 64));
    }

    @Test
    public void roomVideoSizeRateAndBitrateFollowTheRoomsSettings() throws Exception {
        TKRoomManagerImpl sdk = TKRoomManagerImpl.getInstance();
        Field properties = TKRoomManagerImpl.class.getDeclaredField("roomProperties");
        properties.setAccessible(true);
        // by video type: students (role 2 and up) of a typed room get one size less, down to 176x144
        // while maxvideo is 7 or less and to 80x60 above; the rate is held to 10..30
        properties.set(null, new JSONObject().put("maxvideo", 6));
        // Asking for 5 fps gives 10, and 256 kbit/s at 320x240.
        sdk.dealWithVideoConfig(1, 2, 5, 5);
        assertVideo(sdk, 320, 240, 10, 256);
        sdk.dealWithVideoConfig(1, 2, 0, 20);
        // One size less is 176x144 at 20 fps with 192 kbit/s; with maxvideo 8 the same call gives
        // 80x60 with 96 kbit/s.
        assertVideo(sdk, 176, 144, 20, 192);
        properties.set(null, new JSONObject().put("maxvideo", 8));
        sdk.dealWithVideoConfig(1, 2, 0, 20);
        assertVideo(sdk, 80, 60, 20, 96);
        sdk.dealWithVideoConfig(1, 0, 2, 40);
        // 40 fps is capped at 30, at 640x480 with 512 kbit/s.
        assertVideo(sdk, 640, 480, 30, 512);
        // by size: 1080p keeps the budget of the rate asked for, but runs at 22 fps
        sdk.dealWithVideoConfig(1920, 1080, 30);
        assertVideo(sdk, 1920, 1080, 22, 2048);
        sdk.dealWithVideoConfig(1280, 720, 15);
        // 720p at 15 fps keeps that rate and gets 1280 kbit/s.
        assertVideo(sdk, 1280, 720, 15, 1280);
        properties.set(null, null);
    }

    /**
     * Comparing all four values as one list makes a failure show every value at once.
     */
    private static void assertVideo(TKRoomManagerImpl sdk, int width, int height, int fps, int kbps) {
        assertEquals(Arrays.asList(width, height, fps, kbps),
                Arrays.asList(sdk.getRoomVideoW(), sdk.getRoomVideoH(), sdk.roomVideoFps, sdk.roomVideoMaxbps));
    }
}

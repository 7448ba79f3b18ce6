/*
 * Tests publishing the own audio and video, how other users' publish states become video and audio
 * status callbacks, playing and stopping remote streams, big and small dual streams, the local
 * camera, speaker and volume calls, and video profiles, all in ROOM. Peers from Rooms.peer act as
 * other users by sending room messages, and Rooms.publish announces streams for them. The tests
 * check the SDK's results, its callbacks in the recorder, the server's user list and signaling
 * events, and the ordered mute updates the server receives for each stream through Rooms.mutes.
 * tearDown leaves the room and restores the big default stream type, because setting the type
 * already in force answers 3, so a later dual-stream test expecting 0 would fail.
 */
package com.velmeren.room;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;

import com.kidoabc.edu.Peer;
import com.kidoabc.edu.Wait;
import com.velmeren.media.TKMediaEngine;
import com.velmeren.room.entity.TK_VIDEO_STREAM_TYPE;

import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.tkwebrtc.CameraEnumerationAndroid;
import org.tkwebrtc.RendererCommon;
import org.tkwebrtc.VideoRenderer;

import stubserver.ClassroomServer;

/**
 * Publishing own audio and video, the publish state of others, playing remote streams and dual
 * streams, and the local devices, of the room SDK, against the classroom server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomPublishTest {
    /**
     * Room shared by every test here; each test leaves it in tearDown.
     */
    private static final String ROOM = "880104";
    private static final RendererCommon.ScalingType FIT = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    /**
     * Discards every frame; it only has to be a VideoRenderer.Callbacks, since a plain Object as
     * renderer is refused with 3.
     */
    private final VideoRenderer.Callbacks renderer = frame -> { };
    /**
     * The SDK every test drives and tearDown resets.
     */
    private final TKRoomManagerImpl sdk = Rooms.sdk();

    @After
    public void tearDown() throws Exception {
        Rooms.leave(ROOM);
        sdk.setRemoteDefaultVideoStreamType(TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_BIG);
    }

    /**
     * Starts a recorder, then joins ROOM under the given nickname, passing 2 as the last join
     * argument.
     */
    private Wait.Recorder joined(String nickname) throws Exception {
        Wait.Recorder observer = Rooms.start();
        Rooms.join(observer, ROOM, nickname, 2);
        return observer;
    }

    /**
     * Sends a setProperty to all users carrying only publishstate, the way another user's publish
     * state reaches the SDK.
     */
    private static void setPublishState(Peer peer, int state) throws Exception {
        peer.send("setProperty", new JSONObject().put("id", peer.id).put("toID", "__all")
                .put("properties", new JSONObject().put("publishstate", state)));
    }

    /**
     * Waits for an onInfo call with the given code whose message ends with the connection id;
     * matching the end keeps "teacher-d" from matching a message about "teacher-d:tksmall".
     */
    private static void waitConnected(Wait.Recorder observer, int code, String connection) throws Exception {
        Wait.until(connection + " connected", () -> observer.of("onInfo").stream()
                .anyMatch(call -> call[1].equals(code) && call[2].toString().endsWith("connectid = " + connection)));
    }

    /** Runs a call that must answer 0, and checks the next mute update the server gets for a stream. */
    private static void expectMute(String streamId, IntSupplier call, boolean video, boolean audio) throws Exception {
        // Only updates newer than this count count, so an older update with the same flags cannot
        // satisfy the wait.
        int before = Rooms.mutes(streamId).size();
        assertEquals(0, call.getAsInt());
        // updates arrive in order, so the call's own one is the last once it has come
        Wait.until("mute update of " + streamId + ": video " + video + ", audio " + audio, () -> {
            List<Map<?, ?>> mutes = Rooms.mutes(streamId);
            // Stays null until the server has received an update newer than the call.
            Map<?, ?> last = mutes.size() > before ? mutes.get(mutes.size() - 1) : null;
            return last != null && last.get("video").equals(video) && last.get("audio").equals(audio);
        });
    }

    @Test
    public void publishStatesFollowTheRulesAndTheOwnStreamConnects() throws Exception {
        Wait.Recorder observer = joined("speaker");
        Peer watcher = Rooms.peer("watcher-p", ROOM, 0);
        // Own peer id: the key of the own entry in the server's user list and the connection id in
        // the own stream's onInfo message.
        String me = sdk.getMySelf().peerId;
        // 0 -video-> 2 -audio-> 3 -unvideo-> 1 -video-> 3 -unaudio-> 2 -unvideo-> 0 -audio-> 1 -unaudio-> 0
        Object[][] steps = {{(IntSupplier) sdk::publishVideo, 2}, {(IntSupplier) sdk::publishAudio, 3},
            {(IntSupplier) sdk::unPublishVideo, 1}, {(IntSupplier) sdk::publishVideo, 3},
            {(IntSupplier) sdk::unPublishAudio, 2}, {(IntSupplier) sdk::unPublishVideo, 0},
            {(IntSupplier) sdk::publishAudio, 1}, {(IntSupplier) sdk::unPublishAudio, 0}};
        // The eight steps cover every change of a single flag from each of the four states, and
        // they end back at 0.
        for (Object[] step : steps) {
            // States recur in the sequence, so the echoes already recorded are skipped; otherwise
            // an earlier echo of the same state would end the wait.
            int changes = observer.of("onUserPropertyChanged").size();
            assertEquals(0, ((IntSupplier) step[0]).getAsInt());
            // The local state is already set when the call returns, before the server echoes it.
            assertEquals(step[1], sdk.getMySelf().publishState);
            Wait.until("publishstate " + step[1] + " echoed", () -> observer.of("onUserPropertyChanged").stream().skip(changes)
                    .anyMatch(call -> step[1].equals(((Map<?, ?>) call[2]).get("publishstate"))));
            // Checked after the echo, so the server's copy of the user has been updated by then.
            assertEquals(step[1], ClassroomServer.users(ROOM).get(me).get("publishstate"));
            // the camera sends in states 2 and 3 only
            assertEquals(step[1].equals(2) || step[1].equals(3), sdk.isLocalVideoEnabled());
            // Only the first step publishes the camera for the first time; the stream's
            // connection, its announcement to the watcher and its offer are checked only then.
            if (step == steps[0]) {
                waitConnected(observer, 1504, me);
                // Id of the stream the watcher was told about, which identifies the own stream in
                // the signaling events.
                String streamId = Rooms.announced(watcher);
                // The added stream's extensionId is the own peer id, the plain camera without a
                // suffix.
                assertEquals(me, ((JSONObject) watcher.received.get("onAddStream").get(0)[0]).get("extensionId"));
                assertTrue(ClassroomServer.events("signaling_message").stream().anyMatch(args -> {
                    Map<?, ?> message = (Map<?, ?>) args.get(0);
                    Map<?, ?> msg = (Map<?, ?>) message.get("msg");
                    // the room's 320x240 at 15 fps allows 256 kbit/s
                    return streamId.equals(message.get("streamId")) && "offer".equals(msg.get("type"))
                            && String.valueOf(msg.get("sdp")).contains("\nb=AS:256\n");
                }));
            }
        }
        // The own stream goes only when the state drops to 0: it is added at 0 to 2, removed at 2
        // to 0, added again at 0 to 1 and removed at 1 to 0, which makes two removals.
        Wait.until("own streams removed", () -> watcher.received.get("onRemoveStream").size() == 2);
    }

    @Test
    public void audioOnlyRoomRefusesVideoAndOutsideTheRoomAllIsRefused() throws Exception {
        Wait.Recorder observer = joined("listener");
        Peer teacher = Rooms.peer("teacher-a", ROOM, 0);
        // The teacher's OnlyAudioRoom message to all switches the room to audio only, reported
        // with the sender and true.
        teacher.send("pubMsg", new JSONObject().put("name", "OnlyAudioRoom").put("id", "OnlyAudioRoom")
                .put("toID", "__all").put("data", new JSONObject()));
        Wait.until("audio-only room", () -> Rooms.called(observer, "onAudioRoomSwitch", "teacher-a", true));
        // Video is refused with 3 both before and after audio is published, while audio still
        // answers 0 and the state stays 1.
        assertEquals(3, sdk.publishVideo());
        assertEquals(0, sdk.publishAudio());
        assertEquals(3, sdk.publishVideo());
        assertEquals(1, sdk.getMySelf().publishState);
        sdk.leaveRoom();
        // Outside the room, each publish and unpublish call answers 2.
        assertEquals(2, sdk.publishVideo());
        assertEquals(2, sdk.publishAudio());
        assertEquals(2, sdk.unPublishVideo());
        assertEquals(2, sdk.unPublishAudio());
    }

    @Test
    public void othersPublishStateIsReportedOnceTheirStreamIsConnected() throws Exception {
        Wait.Recorder observer = joined("viewer");
        Peer teacher = Rooms.peer("teacher-s", ROOM, 0);
        Wait.until("teacher in", () -> sdk.getUser("teacher-s") != null);
        // A publish state arriving before the user has a stream is stored in its properties but
        // brings no status callback.
        setPublishState(teacher, 3);
        Wait.until("publish state known", () -> Integer.valueOf(3).equals(sdk.getUser("teacher-s").properties.get("publishstate")));
        assertTrue(observer.of("onUserVideoStatus").isEmpty());
        Rooms.publish(teacher, "teacher-s", "video");
        Wait.until("video and audio on", () -> Rooms.called(observer, "onUserVideoStatus", "teacher-s", 1)
                && Rooms.called(observer, "onUserAudioStatus", "teacher-s", 1));
        // Position among all recorded calls of the first onInfo for the teacher's connection; it
        // must come before the last video status, so status is reported only after the stream
        // connects.
        int connected = observer.calls.indexOf(observer.of("onInfo").stream()
                .filter(call -> call[2].toString().endsWith("connectid = teacher-s")).findFirst().get());
        assertTrue(connected < observer.calls.indexOf(observer.last("onUserVideoStatus")));

        setPublishState(teacher, 1);
        // Moving from 3 to 1 turns video off; moving from 1 to 0 then turns audio off.
        Wait.until("video off", () -> Rooms.called(observer, "onUserVideoStatus", "teacher-s", 0));
        setPublishState(teacher, 0);
        Wait.until("audio off", () -> Rooms.called(observer, "onUserAudioStatus", "teacher-s", 0));
        // Exactly two video callbacks, on and off: the drop to 0 adds none because video was
        // already off.
        assertEquals(2, observer.of("onUserVideoStatus").size());
    }

    @Test
    public void playingAndStoppingRemoteStreamsSendsTheirMuteState() throws Exception {
        Wait.Recorder observer = joined("audience");
        Peer teacher = Rooms.peer("teacher-v", ROOM, 0);
        // Four streams of one teacher, named by extension: the camera, then its media, screen and
        // file suffixes.
        String video = Rooms.publish(teacher, "teacher-v", "video");
        String media = Rooms.publish(teacher, "teacher-v:media", "media");
        String screen = Rooms.publish(teacher, "teacher-v:screen", "screen");
        String file = Rooms.publish(teacher, "teacher-v:file", "file");
        // Only the camera's connection is awaited by onInfo; the three shares are awaited through
        // their state callbacks.
        waitConnected(observer, 1505, "teacher-v");
        Wait.until("shares connected", () -> Rooms.called(observer, "onShareMediaState", "teacher-v", 1)
                && Rooms.called(observer, "onShareScreenState", "teacher-v", 1)
                && Rooms.called(observer, "onShareFileState", "teacher-v", 1));

        // Stopping video mutes only the video of the camera stream and leaves its audio on; each
        // play call unmutes both.
        expectMute(video, () -> sdk.unPlayVideo("teacher-v"), true, false);
        expectMute(video, () -> sdk.playVideo("teacher-v", renderer, FIT), false, false);
        // The overloads with an empty camera id act on the same default camera stream.
        expectMute(video, () -> sdk.unPlayVideo("teacher-v", ""), true, false);
        expectMute(video, () -> sdk.playVideo("teacher-v", renderer, FIT, ""), false, false);
        // Stopping audio mutes only audio of the camera stream.
        expectMute(video, () -> sdk.unPlayAudio("teacher-v"), false, true);
        expectMute(video, () -> sdk.playAudio("teacher-v"), false, false);
        // Stopping media, screen or file mutes both video and audio of that stream.
        expectMute(media, () -> sdk.unPlayMedia("teacher-v"), true, true);
        expectMute(media, () -> sdk.playMedia("teacher-v", renderer), false, false);
        expectMute(screen, () -> sdk.unPlayScreen("teacher-v"), true, true);
        expectMute(screen, () -> sdk.playScreen("teacher-v", renderer), false, false);
        expectMute(file, () -> sdk.unPlayFile("teacher-v"), true, true);
        expectMute(file, () -> sdk.playFile("teacher-v", renderer), false, false);
    }

    @Test
    public void playingNeedsARendererAKnownStreamAndTheRoom() throws Exception {
        Wait.Recorder observer = joined("picky");
        // an empty peer id with a camera is the own video: the paused local camera starts
        sdk.pauseLocalCamera();
        // Pausing the own camera raises warning 1752, and playing the own video afterwards raises
        // 1751.
        Wait.until("own camera stopped", () -> Rooms.called(observer, "onWarning", 1752));
        assertEquals(0, sdk.playVideo("", renderer, FIT, "cam1"));
        Wait.until("own camera started", () -> observer.last("onWarning")[1].equals(1751));
        Object notARenderer = new Object();
        // A renderer that is not a VideoRenderer.Callbacks, a null or empty peer id, and peers
        // without such a stream are refused with 3.
        assertEquals(3, sdk.playVideo("teacher-n", notARenderer, FIT));
        assertEquals(3, sdk.playVideo(null, renderer, FIT, ""));
        assertEquals(3, sdk.playMedia("teacher-n", notARenderer));
        assertEquals(3, sdk.playMedia("teacher-n", renderer));
        assertEquals(3, sdk.playScreen("teacher-n", renderer));
        assertEquals(3, sdk.playFile("", renderer));
        assertEquals(3, sdk.unPlayScreen(null));
        assertEquals(3, sdk.playAudio("teacher-n"));
        // Playing the own audio answers -1, and stopping audio of a peer that has none answers 7.
        assertEquals(-1, sdk.playAudio(sdk.getMySelf().peerId));
        assertEquals(7, sdk.unPlayAudio("teacher-n"));
        // Unlike playVideo with an empty peer, stopping with an empty peer and an empty camera id
        // is refused.
        assertEquals(3, sdk.unPlayVideo("", ""));
        sdk.leaveRoom();
        // After leaving, playing the own video still answers 0, while every call about a remote
        // peer answers 2.
        assertEquals(0, sdk.playVideo("", renderer, FIT));
        // The array calls all nine methods in order before the loop checks each answer.
        for (int code : new int[]{sdk.playMedia("teacher-n", renderer), sdk.playScreen("teacher-n", renderer),
            sdk.playFile("teacher-n", renderer), sdk.unPlayMedia("teacher-n"), sdk.unPlayScreen("teacher-n"),
            sdk.unPlayFile("teacher-n"), sdk.playAudio("teacher-n"), sdk.unPlayAudio("teacher-n"),
            sdk.unPlayVideo("teacher-n", "")}) {
            assertEquals(2, code);
        }
    }

    @Test
    public void dualStreamsPlayTheDefaultTypeAndSwitch() throws Exception {
        Wait.Recorder observer = joined("dual");
        Peer teacher = Rooms.peer("teacher-d", ROOM, 0);
        // Setting a default equal to the one in force answers 3, so the repeat is refused.
        assertEquals(0, sdk.setRemoteDefaultVideoStreamType(TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_SMALL));
        assertEquals(3, sdk.setRemoteDefaultVideoStreamType(TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_SMALL));
        String big = Rooms.publish(teacher, "teacher-d", "video");
        String small = Rooms.publish(teacher, "teacher-d:tksmall", "video");
        waitConnected(observer, 1505, "teacher-d");
        waitConnected(observer, 1505, "teacher-d:tksmall");

        // With small as the default, playing the teacher plays the tksmall stream.
        expectMute(small, () -> sdk.playVideo("teacher-d", renderer, FIT), false, false);
        // Switching to big moves playback to the big stream; asking again for the type already
        // playing answers 2.
        expectMute(big, () -> sdk.setRemoteVideoStreamType(TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_BIG, "teacher-d", ""), false, false);
        assertEquals(2, sdk.setRemoteVideoStreamType(TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_BIG, "teacher-d", ""));
        // A null camera id means the main camera, like an empty one.
        expectMute(small, () -> sdk.setRemoteVideoStreamType(TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_SMALL, "teacher-d", null), false, false);
        // An unpublished camera and an unknown peer both answer 43, while an empty peer id answers
        // 3.
        assertEquals(43, sdk.setRemoteVideoStreamType(TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_SMALL, "teacher-d", "cam2"));
        assertEquals(3, sdk.setRemoteVideoStreamType(TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_SMALL, "", null));
        assertEquals(43, sdk.setRemoteVideoStreamType(TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_BIG, "nobody", null));

        // a second camera, "teacher-d:cam2" with "teacher-d:cam2:tksmall": as the main camera of a
        // user played small, its audio is played from its small stream
        String cam2 = Rooms.publish(teacher, "teacher-d:cam2", "video");
        String cam2Small = Rooms.publish(teacher, "teacher-d:cam2:tksmall", "video");
        // each connected stream is first unmuted; only the updates after those are the calls' own
        Wait.until("cam2 connected", () -> !Rooms.mutes(cam2).isEmpty() && !Rooms.mutes(cam2Small).isEmpty());
        // Makes cam2 the teacher's main camera, so playAudio of the teacher plays cam2's audio.
        teacher.send("setProperty", new JSONObject().put("id", "teacher-d").put("toID", "__all")
                .put("properties", new JSONObject().put("tk_maincamera", "cam2")));
        Wait.until("main camera", () -> "cam2".equals(sdk.getUser("teacher-d").properties.get("tk_maincamera")));
        // Counted before playAudio, so the wait below sees only the update that call causes.
        int cam2SmallMutes = Rooms.mutes(cam2Small).size();
        assertEquals(0, sdk.playAudio("teacher-d"));
        Wait.until("audio of the small stream", () -> Rooms.mutes(cam2Small).size() > cam2SmallMutes);
        // cam2 was asked for small above: when its small stream goes, its big one plays instead
        int cam2Mutes = Rooms.mutes(cam2).size();
        teacher.request("unpublish", cam2Small);
        Wait.until("back on the big stream of cam2", () -> Rooms.mutes(cam2).size() > cam2Mutes);
        // the main camera, played small, stops on its small stream
        expectMute(small, () -> sdk.unPlayVideo("teacher-d"), true, false);
    }

    @Test
    public void camerasSpeakerVolumeAndLocalFlags() throws Exception {
        // Marks the device as having telephony before the SDK starts.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Wait.Recorder observer = Rooms.start();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Adds a back-facing camera at index 1, the second of the two device names checked below.
        ShadowCamera.addCameraInfo(1, back);
        // Before joining, local video and audio are off and all five device calls answer 2.
        assertFalse(sdk.isLocalVideoEnabled());
        assertFalse(sdk.isLocalAudioEnabled());
        for (int code : new int[]{sdk.selectCameraPosition(false), sdk.useLoudSpeaker(true),
            sdk.setRemoteAudioVolume(1, "teacher-l", 1), sdk.disableLocalVideo(true), sdk.disableLocalAudio(true)}) {
            assertEquals(2, code);
        }
        Rooms.join(observer, ROOM, "tinkerer", 2);
        Peer teacher = Rooms.peer("teacher-l", ROOM, 0);
        Rooms.publish(teacher, "teacher-l", "video");
        waitConnected(observer, 1505, "teacher-l");

        // Reads the SDK's private media engine to check the camera it actually selected.
        TKMediaEngine engine = (TKMediaEngine) Rooms.field(sdk, "mediaEngine");
        assertArrayEquals(new String[]{"Front Camera", "Back Camera"}, sdk.getDeviceNames());
        // false selects the back camera, and switching by name returns to the front one.
        assertEquals(0, sdk.selectCameraPosition(false));
        assertEquals("Back Camera", engine.getCurrentCameraName());
        sdk.switchCameraByName("Front Camera");
        assertEquals("Front Camera", engine.getCurrentCameraName());

        // After joining, both local flags are on; enabling them with false turns both off.
        assertTrue(sdk.isLocalVideoEnabled() && sdk.isLocalAudioEnabled());
        assertEquals(0, sdk.enableLocalVideo(false));
        assertEquals(0, sdk.enableLocalAudio(false));
        assertFalse(sdk.isLocalVideoEnabled() || sdk.isLocalAudioEnabled());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The SDK turns the system speakerphone on and off, as AudioManager shows.
        assertEquals(0, sdk.useLoudSpeaker(true));
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(0, sdk.useLoudSpeaker(false));
        assertFalse(audio.isSpeakerphoneOn());

        // The volume is stored per peer in the engine's remoteVolumes map.
        assertEquals(0, sdk.setRemoteAudioVolume(0.5, "teacher-l", 1));
        assertEquals(0.5, ((Map<?, ?>) Rooms.field(engine, "remoteVolumes")).get("teacher-l"));
        // The last argument may be 1 or 4; 0, 5 and an empty peer id are refused with 3.
        assertEquals(0, sdk.setRemoteAudioVolume(0.5, "teacher-l", 4));
        for (int code : new int[]{sdk.setRemoteAudioVolume(1, "teacher-l", 0), sdk.setRemoteAudioVolume(1, "teacher-l", 5),
            sdk.setRemoteAudioVolume(1, "", 1)}) {
            assertEquals(3, code);
        }

        // The mirror mode is handed to the engine unchanged.
        sdk.setLocalVideoMirrorMode(TKVideoMirrorMode.ENABLED);
        assertEquals(TKVideoMirrorMode.ENABLED, Rooms.field(engine, "mirrorMode"));
        // The static setter writes 270 into the camera enumeration's static orientation.
        TKRoomManagerImpl.setCameraOrientation(TKRoomManagerImpl.TKVideoRotation.RTCVideoRotation_270);
        assertEquals(270, Rooms.field(CameraEnumerationAndroid.class, "cameraOrientation"));
    }

    @Test
    public void videoProfilesAndDisablingTheOwnStream() throws Exception {
        Wait.Recorder observer = Rooms.start();
        VideoProfile profile = new VideoProfile();
        profile.width = 160;
        profile.height = 120;
        profile.maxfps = 5;
        // Before joining, both setVideoProfile overloads answer 2.
        assertEquals(2, sdk.setVideoProfile(640, 480));
        assertEquals(2, sdk.setVideoProfile(profile));
        Rooms.join(observer, ROOM, "broadcaster", 2);
        Peer watcher = Rooms.peer("watcher-d", ROOM, 0);
        String me = sdk.getMySelf().peerId;
        assertEquals(0, sdk.publishVideo());
        waitConnected(observer, 1504, me);
        String stream = Rooms.announced(watcher);

        // the room is 320x240 at 15 fps: a bigger size is scaled to the room's width, keeping its shape
        assertEquals(0, sdk.setVideoProfile(640, 480));
        assertEquals(320, sdk.getRoomVideoW());
        assertEquals(240, sdk.getRoomVideoH());
        // 240x640 is halved to 120x320, bringing its long side down to 320.
        assertEquals(0, sdk.setVideoProfile(240, 640));
        assertEquals(120, sdk.getRoomVideoW());
        assertEquals(320, sdk.getRoomVideoH());
        // the frame rate is kept within 10 and the room's rate
        assertEquals(0, sdk.setVideoProfile(profile));
        // The 160x120 profile asks for 5 fps but runs at 10; asking for 30 gives the room's 15.
        Wait.until("160x120 at 10 fps", () -> observer.of("onVideoStatsReport").stream().anyMatch(call -> me.equals(call[1])
                && ((TkVideoStatsReport) call[2]).farmeWidth == 160 && ((TkVideoStatsReport) call[2]).frameRate == 10));
        profile.maxfps = 30;
        assertEquals(0, sdk.setVideoProfile(profile));
        Wait.until("15 fps", () -> observer.of("onVideoStatsReport").stream().anyMatch(call -> me.equals(call[1])
                && ((TkVideoStatsReport) call[2]).farmeHeight == 120 && ((TkVideoStatsReport) call[2]).frameRate == 15));

        // Disabling the own video mutes the own stream's video and tells the others through a
        // disablevideo property.
        expectMute(stream, () -> sdk.disableLocalVideo(true), true, false);
        Wait.until("others told", () -> watcher.received.get("setProperty").stream().anyMatch(args -> {
            JSONObject change = (JSONObject) args[0];
            return me.equals(change.opt("id")) && change.optJSONObject("properties").optBoolean("disablevideo");
        }));
        // The flags are independent: turning video back on leaves audio muted.
        expectMute(stream, () -> sdk.disableLocalAudio(true), true, true);
        expectMute(stream, () -> sdk.disableLocalVideo(false), false, true);
    }
}

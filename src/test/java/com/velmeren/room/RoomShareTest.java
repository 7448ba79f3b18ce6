/*
 * Tests sharing a media file and the screen, starting and stopping server recording, recording
 * streams and recording local audio to a file, in ROOM, which joined passes to Rooms.join with 0
 * as the last argument. The SDK's callbacks are checked in the recorder, the streams through what
 * test peers receive, and some state in the server's user list. tearDown leaves the room after
 * each test.
 */
package com.velmeren.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.kidoabc.edu.Peer;
import com.kidoabc.edu.Wait;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ClassroomServer;

/**
 * Sharing a media file and the screen, and server and stream recording and local audio recording,
 * of the room SDK, against the classroom server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomShareTest {
    private static final String ROOM = "880105";
    private final TKRoomManagerImpl sdk = Rooms.sdk();

    @After
    public void tearDown() throws Exception {
        Rooms.leave(ROOM);
    }

    private Wait.Recorder joined(String nickname) throws Exception {
        Wait.Recorder observer = Rooms.start();
        Rooms.join(observer, ROOM, nickname, 0);
        return observer;
    }

    @Test
    public void aSharedMediaFileIsSeekedPausedAndStopped() throws Exception {
        Wait.Recorder observer = joined("presenter");
        Peer pupil = Rooms.peer("pupil-m", ROOM, 0);
        String me = sdk.getMySelf().peerId;
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("filename", "song.mp4");
        // nothing shared yet: nothing to pause, and a later pause still goes out
        sdk.playMedia(false);
        // The share goes to all users and carries its attributes; the state callback reports them
        // with the type "media" added.
        sdk.startShareMedia("http://files.example/song.mp4", true, "__all", attrs);
        Wait.until("media shared", () -> Rooms.called(observer, "onShareMediaState", me, 1));
        Map<?, ?> shared = (Map<?, ?>) observer.last("onShareMediaState")[3];
        assertEquals("song.mp4", shared.get("filename"));
        assertEquals("media", shared.get("type"));
        Wait.until("others see it", () -> !pupil.received.get("onAddStream").isEmpty());
        // Others receive the share as the sharer's peer id with the :media suffix.
        assertEquals(me + ":media", ((JSONObject) pupil.received.get("onAddStream").get(0)[0]).get("extensionId"));

        sdk.seekMedia(42000);
        // Each update reports the position and a paused flag: the seek gives 42000 playing, the
        // pause the same position paused.
        Wait.until("seeked", () -> Rooms.called(observer, "onUpdateAttributeStream", me, 42000, false));
        sdk.playMedia(false);
        Wait.until("paused", () -> Rooms.called(observer, "onUpdateAttributeStream", me, 42000, true));
        sdk.playMedia(true);
        // Seek, pause and play make three updates, which also shows that the pause before sharing
        // added none.
        Wait.until("playing again", () -> observer.of("onUpdateAttributeStream").size() == 3);
        assertEquals(false, observer.last("onUpdateAttributeStream")[3]);

        // true while a share is running, false once none is left.
        assertTrue(sdk.stopShareMedia());
        Wait.until("share stopped", () -> Rooms.called(observer, "onShareMediaState", me, 0));
        assertFalse(sdk.stopShareMedia());
        Wait.until("others see it go", () -> pupil.received.get("onRemoveStream").size() == 1);
    }

    @Test
    public void theScreenIsSharedOnceAndStopped() throws Exception {
        Wait.Recorder observer = joined("screener");
        String me = sdk.getMySelf().peerId;
        // A second start while sharing answers 6, and so does a second stop; the server marks the
        // user with tk_screenstate 1 while sharing.
        assertEquals(0, sdk.startShareScreen(new Intent()));
        assertEquals(6, sdk.startShareScreen(new Intent()));
        Wait.until("screen shared", () -> Rooms.called(observer, "onShareScreenState", me, 1));
        assertEquals(1, ClassroomServer.users(ROOM).get(me).get("tk_screenstate"));
        assertEquals(0, sdk.stopShareScreen());
        Wait.until("screen stopped", () -> Rooms.called(observer, "onShareScreenState", me, 0));
        assertEquals(6, sdk.stopShareScreen());
        sdk.leaveRoom();
        // Outside the room, both calls answer 2.
        assertEquals(2, sdk.startShareScreen(new Intent()));
        assertEquals(2, sdk.stopShareScreen());
    }

    @Test
    public void serverRecordingIsAClassBeginMessage() throws Exception {
        Wait.Recorder observer = joined("recorder");
        // The first three arguments become recordtype, convert and layout in a ClassBegin message;
        // stopping deletes that message.
        assertEquals(0, sdk.startServerRecord(1, 1, 2, 0, 0));
        Wait.until("class began", () -> Rooms.called(observer, "onRemotePubMsg", "ClassBegin", "ClassBegin"));
        Map<?, ?> settings = (Map<?, ?>) observer.last("onRemotePubMsg")[4];
        assertEquals(Arrays.asList(1, 1, 2), Arrays.asList(settings.get("recordtype"), settings.get("convert"), settings.get("layout")));
        assertEquals(0, sdk.stopServerRecord());
        Wait.until("class ended", () -> Rooms.called(observer, "onRemoteDelMsg", "ClassBegin", "ClassBegin"));
        sdk.leaveRoom();
        assertEquals(2, sdk.startServerRecord(1, 1, 2, 0, 0));
        assertEquals(2, sdk.stopServerRecord());
    }

    @Test
    public void streamsAreRecordedOnlyOnceConnected() throws Exception {
        Wait.Recorder observer = joined("streamer");
        Peer pupil = Rooms.peer("pupil-r", ROOM, 0);
        String me = sdk.getMySelf().peerId;
        List<Object[]> answers = new ArrayList<>();
        StreamRecordCallBack callBack = (code, path) -> answers.add(new Object[]{code, path});
        // The callback is called before each method returns: without a connected own stream, both
        // starts answer 2 with a null path and the stop answers 2 with an empty path.
        sdk.startRecordStream(me, 1, callBack);
        sdk.startRecordStream("pupil-r", 1, callBack);
        sdk.stopRecordStream("pupil-r", callBack);
        assertEquals(Arrays.asList(2, null), Arrays.asList(answers.get(0)));
        assertEquals(Arrays.asList(2, null), Arrays.asList(answers.get(1)));
        assertEquals(Arrays.asList(2, ""), Arrays.asList(answers.get(2)));

        assertEquals(0, sdk.publishAudio());
        Wait.until("own stream connected", () -> Rooms.called(observer, "onInfo", 1504));
        // The file path is built from the room id and the stream id the pupil was announced.
        String path = "/record/880105/stream_" + Rooms.announced(pupil) + ".mp4";
        sdk.startRecordStream(me, 1, callBack);
        // Once connected, the start and the stop each answer 0 with that same path.
        Wait.until("recording", () -> answers.size() == 4);
        assertEquals(Arrays.asList(0, path), Arrays.asList(answers.get(3)));
        sdk.stopRecordStream(me, callBack);
        Wait.until("recorded", () -> answers.size() == 5);
        assertEquals(Arrays.asList(0, path), Arrays.asList(answers.get(4)));
    }

    @Test
    public void localAudioIsRecordedToAFile() throws Exception {
        Rooms.start();
        // The voice folder does not exist yet; the recording still starts and the file grows.
        File file = new File(Files.createTempDirectory("tkrecord").toFile(), "voice/take1.mp3");
        // An empty path is refused with 3.
        assertEquals(3, sdk.startAudioRecording(""));
        assertEquals(0, sdk.startAudioRecording(file.getPath()));
        // the file grows while recording, and not while paused or after the stop
        long started = file.length();
        Wait.until("recorded", () -> file.length() > started);
        assertEquals(0, sdk.pauseAudioRecording(true));
        long paused = file.length();
        Wait.idle(1500);
        assertEquals(paused, file.length());
        assertEquals(0, sdk.pauseAudioRecording(false));
        Wait.until("recorded again", () -> file.length() > paused);
        assertEquals(0, sdk.stopAudioRecording());
        long stopped = file.length();
        Wait.idle(1500);
        assertEquals(stopped, file.length());
        // After destroy, starting a recording answers 2.
        sdk.destroy();
        Wait.idle(50);
        assertEquals(2, sdk.startAudioRecording(file.getPath()));
    }
}

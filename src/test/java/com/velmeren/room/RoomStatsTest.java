/*
 * Checks the room SDK's local audio-file playback and its statistics under Robolectric. Audio
 * files are registered with ShadowMediaPlayer, either with a duration or as failing, and are then
 * driven through the ids the SDK returns, while every progress callback lands in one shared list.
 * The statistics tests join a room through Rooms with a 320x240, 12 fps profile and a watching
 * peer. They then wait on observer callbacks and on the socket events and HTTP posts the classroom
 * server collected. tearDown stops every audio file and leaves the room after each test, so the
 * next one starts with no players and no extra users.
 */
package com.velmeren.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.kidoabc.edu.Peer;
import com.kidoabc.edu.Wait;
import com.velmeren.media.entity.RtcStats;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.ClassroomServer;

/**
 * Playing local audio files and the statistics (the media engine's reports, the stream stats sent
 * to the server and the reports posted to its HTTP API) of the room SDK, against the
 * classroom server and media engine stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomStatsTest {
    /**
     * The serial of the room the statistics tests join and tearDown leaves; the posted serial is
     * checked against the same digits, written out.
     */
    private static final String ROOM = "880103";
    private final TKRoomManagerImpl sdk = Rooms.sdk();
    /**
     * Entries are {audioId, current, total}; callbacks add to it while Wait.until reads it, and
     * iterating a synchronized list needs its lock, which waitProgress takes.
     */
    private final List<long[]> progress = Collections.synchronizedList(new ArrayList<long[]>());

    @After
    public void tearDown() throws Exception {
        // An id of -1 stops every player: in assetFilesUnknownIdsAndStoppingAll it returns 0, and
        // both ids are unknown afterwards.
        sdk.stopPlayAudioFile(-1);
        Rooms.leave(ROOM);
    }

    private Progress progress() {
        // All players report into the one list, so readers tell them apart by the id in each
        // entry.
        return (audioId, current, total) -> progress.add(new long[]{audioId, current, total});
    }

    private void waitProgress(int id, long duration) throws Exception {
        Wait.until("progress of " + id, () -> {
            synchronized (progress) {
                // Passes once any report for this id has the duration registered with
                // ShadowMediaPlayer as its total, which shows the player has prepared; the current
                // position is not checked.
                return progress.stream().anyMatch(p -> p[0] == id && p[2] == duration);
            }
        });
    }

    @Test
    public void audioFilesPlayPauseResumeAndStop() throws Exception {
        Rooms.start();
        String url = "http://files.example/bell.mp3";
        // MediaInfo(1200, 0) gives a 1200 ms duration and no preparation delay, so progress
        // reports can carry a total of 1200.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1200, 0));
        int id = sdk.startPlayAudioFile(url, false, progress());
        // Started players get ids above 0; -1 is the failure code.
        assertTrue(id > 0);
        waitProgress(id, 1200);
        assertEquals(0, sdk.pauseAudioFile(id));
        assertEquals(0, sdk.resumeAudioFile(id));
        assertEquals(0, sdk.setAudioFileVolume(id, 50));
        assertEquals(0, sdk.stopPlayAudioFile(id));
        // Once stopped, the id is forgotten, so pause fails just as for an id never issued.
        assertEquals(-1, sdk.pauseAudioFile(id));
    }

    @Test
    public void assetFilesUnknownIdsAndStoppingAll() throws Exception {
        Rooms.start();
        // Its 64 zero bytes only give the descriptor a file to open; the shadow player takes the
        // 3000 ms duration from the MediaInfo registered below.
        File file = File.createTempFile("chime", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset), new ShadowMediaPlayer.MediaInfo(3000, 0));
        String url = "http://files.example/gong.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(800, 0));
        String missing = "http://files.example/missing.mp3";
        // setDataSource on this URL throws the IOException, and startPlayAudioFile answers -1 for
        // it below.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("not found"));

        int first = sdk.startPlayAudioFile(asset, true, progress());
        int second = sdk.startPlayAudioFile(url, false, progress());
        assertTrue(first > 0 && second > first);
        // Drops the reports made so far, so the waits below pass only on reports made after both
        // players were running.
        progress.clear();
        // each player reports its own id with its own duration
        waitProgress(first, 3000);
        waitProgress(second, 800);
        assertEquals(-1, sdk.startPlayAudioFile(missing, false, progress()));
        // The four calls run in order as the array is built, each on second + 1, an id no player
        // holds; each must give -1.
        for (int code : new int[]{sdk.pauseAudioFile(second + 1), sdk.resumeAudioFile(second + 1),
            sdk.setAudioFileVolume(second + 1, 10), sdk.stopPlayAudioFile(second + 1)}) {
            assertEquals(-1, code);
        }
        assertEquals(0, sdk.stopPlayAudioFile(-1));
        // Both players are gone after stopping all, so resume and pause of their ids fail.
        assertEquals(-1, sdk.resumeAudioFile(first));
        assertEquals(-1, sdk.pauseAudioFile(second));
    }

    @Test
    public void ownStreamStatisticsReachTheObserverAndTheServer() throws Exception {
        // a join after a leave is no reconnection
        Rooms.join(Rooms.start(), ROOM, "measured", 2);
        Rooms.leaveRoom();
        // A fresh start with a new observer, so only the second join's callbacks are recorded; its
        // device post must say reconnectcount "0".
        Wait.Recorder observer = Rooms.start();
        Peer watcher = joinedAt320x240(observer, "measured", "watcher-s");
        String me = sdk.getMySelf().peerId;
        Wait.until("device info", () -> ClassroomServer.posts("/ClientAPI/equipment").stream()
                .anyMatch(form -> me.equals(form.get("peerid")) && "880103".equals(form.get("serial"))
                && "0".equals(form.get("reconnectcount"))));
        assertEquals(0, sdk.publishVideo());
        // The stream id the watcher was told of; the own stream's stats must be sent under it.
        String stream = Rooms.announced(watcher);

        // The video report must carry the profile's width and its 12 fps, a frame rate the engine
        // gives only while the camera is capturing and enabled.
        Wait.until("engine reports", () -> Rooms.called(observer, "onAudioStatsReport", me)
                && observer.of("onVideoStatsReport").stream().anyMatch(call -> me.equals(call[1])
                && ((TkVideoStatsReport) call[2]).farmeWidth == 320 && ((TkVideoStatsReport) call[2]).frameRate == 12));
        assertTrue(((RtcStats) observer.of("onRtcStatsReport").get(0)[1]).duration > 0);
        // every 5th engine tick: the own stream's figures, under its stream id
        Wait.until("stream stats", 15000, () -> ClassroomServer.events("setStreamStats").stream().anyMatch(args -> {
            Map<?, ?> stats = (Map<?, ?>) args.get(0);
            return me.equals(stats.get("peerId")) && stream.equals(stats.get("streamId"))
                    && Integer.valueOf(320).equals(((Map<?, ?>) ((Map<?, ?>) stats.get("stats")).get("video")).get("videoWidth"));
        }));
    }

    @Test
    public void aSignalingHostWithoutDomainIsItsOwnRouteName() throws Exception {
        Rooms.join(Rooms.start(), "880111", "nearby", 2);
        String me = sdk.getMySelf().peerId;
        Wait.until("device info", () -> ClassroomServer.posts("/ClientAPI/equipment").stream()
                .anyMatch(form -> me.equals(form.get("peerid")) && "roomhost".equals(form.get("routename"))));
        // This test is in room 880111, which tearDown does not leave, so it leaves here.
        Rooms.leave("880111");
    }

    @Test
    public void everySixtiethTickTheCollectedStatisticsArePosted() throws Exception {
        Wait.Recorder observer = Rooms.start();
        Peer watcher = joinedAt320x240(observer, "reported", "watcher-n");
        String me = sdk.getMySelf().peerId;
        // audio only: the camera is not sending, so every video report has frame rate 0
        assertEquals(0, sdk.publishAudio());
        // The height still comes from the profile; a frame rate of 0 shows that no camera frames
        // are sent.
        Wait.until("engine reports", () -> observer.of("onVideoStatsReport").stream().anyMatch(call -> me.equals(call[1])
                && ((TkVideoStatsReport) call[2]).farmeHeight == 240 && ((TkVideoStatsReport) call[2]).frameRate == 0));
        // the engine stops ticking with the stream gone; the test ticks instead
        assertEquals(0, sdk.unPublishAudio());
        Wait.until("stream gone", () -> watcher.received.get("onRemoveStream").size() == 1);
        // 61 calls (0 to 60), so one of them is a sixtieth tick whatever count the earlier ticks
        // left.
        for (int tick = 0; tick <= 60; tick++) {
            sdk.onSendNetState(new RtcStats());
        }

        JSONObject network = new JSONObject(posted("/ClientAPI/networkequipment", me));
        assertEquals("880103", network.getString("serial"));
        assertEquals("10035", network.getString("companyid"));
        // The network report keys its statistics by streamid and the count report below by peerid;
        // both hold the own peer id.
        JSONObject video = ownStatistics(network.getJSONArray("statistics"), "streamid", me).getJSONObject("video");
        // The profile's size with frame rate 0, since only audio was published.
        assertEquals(Arrays.asList(320, 240, 0), Arrays.asList(video.getInt("frameWidth"), video.getInt("frameHeight"), video.getInt("frameRate")));
        JSONObject counts = new JSONObject(posted("/ClientAPI/networkequipmentcount", me));
        assertEquals(1, counts.getInt("type"));
        assertTrue(ownStatistics(counts.getJSONArray("statistics"), "peerid", me).getJSONArray("time_ms").length() > 0);
    }

    /** Joins as that user with a 320x240 profile at 12 fps; another user, watching the room. */
    private Peer joinedAt320x240(Wait.Recorder observer, String nickname, String watcherId) throws Exception {
        Rooms.join(observer, ROOM, nickname, 2);
        Peer watcher = Rooms.peer(watcherId, ROOM, 0);
        VideoProfile profile = new VideoProfile();
        profile.width = 320;
        profile.height = 240;
        profile.maxfps = 12;
        assertEquals(0, sdk.setVideoProfile(profile));
        return watcher;
    }

    /** Waits for a report of this peer posted to the path; its "param" field. */
    private static String posted(String path, String me) throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals; it
        // ends holding the last matching param.
        String[] param = new String[1];
        Wait.until("post to " + path, () -> {
            for (Map<String, String> form : ClassroomServer.posts(path)) {
                // Forms without param are skipped; a param without peerid reads as an empty string
                // and matches no peer.
                if (form.containsKey("param") && new JSONObject(form.get("param")).optString("peerid").equals(me)) {
                    param[0] = form.get("param");
                }
            }
            return param[0] != null;
        });
        return param[0];
    }

    private static JSONObject ownStatistics(JSONArray statistics, String key, String me) throws Exception {
        for (int i = 0; i < statistics.length(); i++) {
            // Returns the first entry whose key matches; if none does, the test fails and lists
            // the whole array.
            if (me.equals(statistics.getJSONObject(i).optString(key))) {
                return statistics.getJSONObject(i);
            }
        }
        throw new AssertionError("no statistics of " + me + " in " + statistics);
    }
}

package com.velmeren.room;

import android.os.Build;
import com.velmeren.media.TKMediaEngine;
import com.velmeren.media.entity.TKAudioFrame;
import com.velmeren.media.entity.TKVideoFrame;
import com.velmeren.media.entity.TK_AUDIO_STATE;
import com.velmeren.media.entity.TK_VIDEO_STATE;
import com.velmeren.signaling.RoomListener;
import com.velmeren.signaling.SignalConnection;
import com.velmeren.utils.AsyncHttpURLConnection;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import thirdpatry.elvishew.xlog.XLog;

public class TKRoomManagerImpl implements TKMediaEngine.Observer, NetBroadcastReceiver.NetEvevt, RoomListener,
        TKNotificationCenter.NotificationCenterDelegate {
    private static String TAG = "TKRoomManagerImpl";

    public static String VERSION = "20200226";
    public static String SDKVERSION = "3.2.17";
    private static String stats = "Hi3798CV200,nb6797_6c_m";
    private static boolean tk_hasWhiteboard = true;


    private SignalConnection signal;
    private TKMediaEngine mediaEngine;
    private static RoomUser myself = new RoomUser();
    private HashMap<String, Stream> completedStream;
    private AppRTCAudioManager audioManager;
    private static String _host;
    private int _port;
    private TKRoomManagerObserver roomManagerObserver;
    private static JSONObject roomProperties = null;
    private long connectStartTime;
    private long connectEndTime;
    private TKMediaFrameObserver mediaFrameObserver;
    private String configRoomUri;
    private String roomId;

    @Override
    public void onVideoDeviceStateChanged(String cameraName, int state) {
        if (roomManagerObserver!=null)roomManagerObserver.onVideoDeviceStateChanged(cameraName,state);
    }

    @Override
    public void onVideoStateChange(String connnectid, TK_VIDEO_STATE state) {
        if (roomManagerObserver!=null){

            // Only the first ":tksmall" occurrence matters here; after it is removed, an id of the
            // form "peer:camera" is split and the first two parts become the peer and camera id,
            // so "p1:cam2:tksmall" reports peer "p1" with camera "cam2".
            String peer=connnectid.replace(":tksmall","");
            if (peer.indexOf(":")!=-1){
                String[] temp = peer.split(":");
                peer = temp[0];
                String cameraId=temp[1];
                roomManagerObserver.onVideoStateChange(peer,cameraId,state);
            }
            else {

                roomManagerObserver.onVideoStateChange(peer,"",state);
            }

        }
    }

    @Override
    public void onAudioStateChange(String connnectid, TK_AUDIO_STATE state) {
        if (roomManagerObserver!=null){
            // The small-stream marker is removed, so big and small streams of the same peer report
            // audio state under the same peer id.
            String peer=connnectid.replace(":tksmall","");
            if (peer.indexOf(":")!=-1){
                String[] temp = peer.split(":");
                peer = temp[0];
                String  cameraId=temp[1];
                // The audio observer takes no camera id, so the camera part is dropped and only
                // the peer before the first colon is passed on.
                roomManagerObserver.onAudioStateChange(peer,state);
            }
            else {
             
                roomManagerObserver.onAudioStateChange(peer,state);
            }

        }
    }


    private void emitStreamStatus() {
        // Stats are sent only for the local peer, and only once a report for it has been stored in
        // statsMap.
        if (statsMap.containsKey(myself.peerId)) {
            float cpu = 0;
            // CPU load is sampled only on API level 25 and below; on newer devices cpuOccupancy is
            // always sent as 0. getRate blocks this thread for at least 50 ms.
            if (Build.VERSION.SDK_INT<=25){
                cpu = getRate();
            }
            TKWBStatsReport report = statsMap.get(myself.peerId);
            if (report != null) {
                long videoDelay = report.videoStatsReport.currentDelay;
                long videoWidth = report.videoStatsReport.farmeWidth;
                long videoHeight = report.videoStatsReport.farmeHeight;

                long audioDelay = report.audioStatsReport.currentDelay;
                JSONObject stats = new JSONObject();
                JSONObject video = new JSONObject();
                JSONObject audio = new JSONObject();
                JSONObject js = new JSONObject();
                try {
                    video.put("videoWidth", videoWidth);
                    video.put("videoHeight", videoHeight);
                    video.put("currentDelay", videoDelay);
                    audio.put("currentDelay", audioDelay);
                    stats.put("cpuOccupancy", cpu);
                    stats.put("video", video);
                    stats.put("audio", audio);
                    js.put("streamId", completedStream.containsKey(myself.peerId) ? completedStream.get(myself.peerId) : "");
                    js.put("peerId", myself.peerId);
                    js.put("stats", stats
                    );

                    signal.sendMessage("setStreamStats", null, js);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendFrameBadCount() {

        XLog.i("sendFrameBadCount ", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());


        // The endpoint is built from the same host and port as the other ClientAPI calls, with the
        // scheme chosen by getHttpOrHttps.
        String url = getHttpOrHttps() + _host + ":" + _port + "/ClientAPI/networkequipmentcount";
        JSONObject object = new JSONObject();
        JSONArray arr = new JSONArray();
        JSONArray failArr = new JSONArray();
        String jsonString = "";
        try {
            for (String key : frameRateBadCountMap.keySet()) {
                JSONObject obj = new JSONObject();
                obj.put("peerid", key);
                obj.put("time_ms", frameRateBadCountMap.get(key));
                arr.put(obj);
            }
            for (String key : failCountMap.keySet()) {
                JSONObject stat = new JSONObject();
                stat.put("peerID", failCountMap.get(key).peerid);
                stat.put("streamID", failCountMap.get(key).streamid);
                stat.put("failCount", failCountMap.get(key).failCount);
                failArr.put(stat);
            }
            object.put("serial", roomId);
            object.put("peerid", myself.peerId);
            object.put("type", 1);
            // If roomProperties is still null, this throws inside the try; the catch below then
            // leaves jsonString empty and the request is posted with "param=" and no value.
            object.put("companyid", roomProperties.optString("companyid"));
            object.put("statistics", arr);
            object.put("streamstat", failArr);
            jsonString = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The JSON is sent as the single form field "param".
        String temp = "param=" + jsonString;
        AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("POST", url, temp,
                new AsyncHttpURLConnection.AsyncHttpEvents() {
                    @Override
                    public void onHttpError(String errorMessage) {
                        RunOnUIThread(new Runnable() {
                            @Override
                            public void run() {

                                XLog.i("counter upload failed", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }
                        });

                    }

                    @Override
                    public void onHttpComplete(String response) {
                        RunOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    int nRet = new JSONObject(response).getInt("result");
                                    // Only a zero result is logged; any other result or a reply
                                    // that is not JSON produces no log entry.
                                    if (nRet == 0) {
                                        XLog.i("counter upload success", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                });
        httpConnection.send();

    }

    private void sendNetState(String companyId, String roomId, float cpu, ConcurrentHashMap<String, TKWBStatsReport> reportHashMap) {
    }

    @Override
    public void onFirstAudioFrame(String connectionId) {
        XLog.i("onFirstAudioFrame connectionId" + connectionId, TAG, 0);
        Stream stream = completedStream.get(connectionId);
        if (stream != null) {
            int type;
            // Type codes by stream suffix: ":media" 103, ":screen" 102, ":file" 101, any other id
            // 12. An id not found in completedStream reports nothing.
            if (stream.getExtensionId().endsWith(":media")) {
                type = 103;
            } else if (stream.getExtensionId().endsWith(":screen")) {
                type = 102;
            } else if (stream.getExtensionId().endsWith(":file")) {
                type = 101;
            } else {
                type = 12;
            }
            if (stream != null && roomManagerObserver != null) {
                roomManagerObserver.onFirstAudioFrame(stream.getExtensionId(), type);
            }
        }
    }

    @Override
    public boolean onRenderAudioFrame(TKAudioFrame audioFrame, String uid, int type) {
        // With no frame observer registered, false is returned for every frame.
        if (mediaFrameObserver != null) {
            return mediaFrameObserver.onRenderAudioFrame(audioFrame,uid, type);
        }
        return false;
    }

    @Override
    public boolean onCaptureAudioFrame(TKAudioFrame audioFrame, String uid, int type) {
        if (mediaFrameObserver != null) {
            return mediaFrameObserver.onCaptureAudioFrame(audioFrame, uid,  type);
        }
        return false;
    }

    @Override
    public void onFirstVideoFrame(String peerID, int mediaType, int width, int height) {
        XLog.i("onFirstVideoFrame peerId= " + peerID, TAG, 0);

        if (roomManagerObserver != null) {
            // The small-stream marker and any ":media", ":file" or ":screen" suffix are removed
            // first, so only a camera id can leave a colon in cpeer.
            String cpeer=peerID.replace(":tksmall","");
            if (cpeer.contains(":media")){
                cpeer=cpeer.replace(":media","");
            }
            if (cpeer.contains(":file")){
                cpeer=cpeer.replace(":file","");
            }
            if (cpeer.contains(":screen")){
                cpeer=cpeer.replace(":screen","");
            }
            if (cpeer.indexOf(":")!=-1){
                // The split runs on the unmodified peerID, so the peer and camera id are its first
                // two colon-separated parts.
                String[] temp = peerID.split(":");
                String peer = temp[0];
                String cameraId=temp[1];
                roomManagerObserver.onFirstVideoFrame(peer, mediaType, width, height, cameraId);
            }
            else {
                roomManagerObserver.onFirstVideoFrame(cpeer, mediaType, width, height);
                // Notification 1020 carries the original peerID, including any suffix, rather than
                // the stripped cpeer.
                if (tk_hasWhiteboard){
                    TKNotificationCenter.getInstance().postNotificationName(1020, peerID, mediaType, width, height);
                }
            }


        }
        String userpeer=peerID;
        RoomUser user=null;
        String temppeer="";
        boolean issmall=false;
        // temppeer becomes the id of the counterpart stream: "p1:cam:tksmall" gives "p1:cam" and
        // "p1:cam" gives "p1:cam:tksmall". userpeer is the part before the first colon, used to
        // look up the user.
        if (peerID.endsWith(":tksmall")){
            temppeer=peerID.replace(":tksmall","");
            userpeer=temppeer;
            if (temppeer.indexOf(":")!=-1){
                userpeer = temppeer.split(":")[0];
            }
            user= getUser(userpeer);
            issmall=true;
        }
        else {
            temppeer=peerID+":tksmall";
            userpeer=peerID;
            if (peerID.indexOf(":")!=-1){
                userpeer = peerID.split(":")[0];
            }
            user= getUser(userpeer);
            issmall=false;
        }

        // the stream of the other size (big or small) is muted once the wanted size renders
        if (user!=null){
            // Taken together the two conditions mute the big stream when a small frame arrives and
            // the user wants the small size, or the small stream when a big frame arrives and the
            // user does not want the small size. The user's preference is looked up by the id
            // without the small marker.
            if (!issmall || user.isSmall(peerID.replace(":tksmall",""))){

                if (issmall || !user.isSmall(peerID.replace(":tksmall",""))){
                    Stream stream = completedStream.get(temppeer);
                    if (stream!=null){
                        XLog.i("onfirstvideoframe==muteStream video=true audio =true ",TAG, 0);
                        muteStream(stream,true,true);
                        if (mediaEngine!=null)mediaEngine.removeRender(temppeer);
                    }
                }



            }
        }

    }

    @Override
    public boolean onRenderVideoFrame(TKVideoFrame videoFrame, String uid, int type) {
        if (mediaFrameObserver != null) {
            String peer=uid;
            String cpeer=uid.replace(":tksmall","");
            if (cpeer.contains(":media")){
                cpeer=cpeer.replace(":media","");
            }
            if (cpeer.contains(":file")){
                cpeer=cpeer.replace(":file","");
            }
            if (cpeer.contains(":screen")){
                cpeer=cpeer.replace(":screen","");
            }
            // With a camera id, the stripped peer and camera id are passed on separately.
            if (cpeer.indexOf(":")!=-1){
                String[] temp = cpeer.split(":");
                peer = temp[0];
                String cameraId=temp[1];
               return mediaFrameObserver.onRenderVideoFrame(videoFrame, peer, type,cameraId);
            }
            else {
             // without a camera id the uid is passed on unchanged
             return    mediaFrameObserver.onRenderVideoFrame(videoFrame, peer, type);
            }


        }
        return false;
    }

    /**
     * Busy share between two reads of /proc/stat taken 50 ms apart, as 100 * (change in total -
     * change in idle) / change in total. The division is on longs, so the result is a whole
     * percent: a total change of 200 with an idle change of 150 gives 100 * 50 / 200 = 25.
     */
    public static float getRate() {
        Map<String, String> map1 = getMap();
        float cpuRate = 0;
        if (map1 != null) {
            long totalTime1 = Long.parseLong(map1.get("user")) + Long.parseLong(map1.get("nice")) + Long.parseLong(map1.get("system")) + Long.parseLong(map1.get("idle")) + Long.parseLong(map1.get("iowait")) + Long.parseLong(map1.get("irq")) + Long.parseLong(map1.get("softirq"));
            long idleTime1 = Long.parseLong(map1.get("idle"));
            try {
                Thread.sleep(50);
            } catch (
                    Exception e) {
                e.printStackTrace();
            }
            Map<String, String> map2 = getMap();
            long totalTime2 = Long.parseLong(map2.get("user")) + Long.parseLong(map2.get("nice")) + Long.parseLong(map2.get("system")) + Long.parseLong(map2.get("idle")) + Long.parseLong(map2.get("iowait")) + Long.parseLong(map2.get("irq")) + Long.parseLong(map2.get("softirq"));
            long idleTime2 = Long.parseLong(map2.get("idle"));
            // Without a positive change in total, which is possible when both samples land in the
            // same clock tick, the rate is 0 instead of a division by zero.
            if (totalTime2 - totalTime1 <= 0) {
                cpuRate = 0;
            } else {
                cpuRate = 100 * ((totalTime2 - totalTime1) - (idleTime2 - idleTime1)) / (totalTime2 - totalTime1);
            }

        }
        return cpuRate;
    }


    private int getProcessCpuRate() {
        StringBuilder tv = new StringBuilder();
        int rate = 0;

        try {
            String Result;
            java.lang.Process p;
            p = Runtime.getRuntime().exec("top -n 1");


            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((Result = br.readLine()) != null) {
                if (Result.trim().length() < 1) {
                    continue;
                } else {
                    String[] CPUusr = Result.split("%");
                    tv.append("USER:" + CPUusr[0] + "\n");
                    String[] CPUusage = CPUusr[0].split("User");
                    String[] SYSusage = CPUusr[1].split("System");
                    tv.append("CPU:" + CPUusage[1].trim() + " length:" + CPUusage[1].trim().length() + "\n");
                    tv.append("SYS:" + SYSusage[1].trim() + " length:" + SYSusage[1].trim().length() + "\n");

                    rate = Integer.parseInt(CPUusage[1].trim()) + Integer.parseInt(SYSusage[1].trim());
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("" + rate);
        return rate;
    }

    /**
     * Returns the counters from the aggregate "cpu" line, or null when the file cannot be read or
     * the line has fewer than 9 space-separated tokens.
     */
    public static Map<String, String> getMap() {
        java.lang.String load;
        String[] cpuInfos = null;

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")));
            load = br.readLine(); // line 1
            br.close();
            cpuInfos = load.split(" ");

        } catch (IOException e) {
            e.printStackTrace();
        }

        Map<String, String> map = new HashMap<String, String>();
        if (cpuInfos != null && cpuInfos.length >= 9) {
            // The aggregate line begins with "cpu" followed by two spaces, so splitting on single
            // spaces leaves an empty token at index 1 and the counters start at index 2.
            map.put("user", cpuInfos[2]);
            map.put("nice", cpuInfos[3]);
            map.put("system", cpuInfos[4]);
            map.put("idle", cpuInfos[5]);
            map.put("iowait", cpuInfos[6]);
            map.put("irq", cpuInfos[7]);
            map.put("softirq", cpuInfos[8]);
        } else {
            map = null;
        }
        return map;
    }

    private String selfIp;
    private String country, city, isp, region;

    private int reconnectCount;
    private int redirectcount;
    private String routename;

    /**
     * Returns the first label of the URL's host, for example "rt1.example.com" gives "rt1". A
     * malformed URL is caught as an IOException and gives "".
     */
    private String getRouteName(String urlStr) {
        String route = "";
        try {
            URL url = new URL(urlStr);
            String host = url.getHost();
            route = host.substring(0, host.indexOf('.'));

        } catch (IOException e) {
            e.printStackTrace();
        }
        return route;
    }

    private void sendDeviceInfo(String companyId, String roomId) {
        XLog.i("sendDeviceInfo ", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

        String url = getHttpOrHttps() + _host + ":" + _port + "/ClientAPI/equipment";
        getDeviceType();
        Map<String, String> data = new HashMap<>();
        data.put("serial", roomId);
        data.put("companyid", companyId);
        data.put("peerid", myself.peerId);
        data.put("peername", myself.nickName);
        data.put("peerrole", myself.role + "");
        data.put("ip", selfIp);
        data.put("country", country);
        data.put("region", region);
        data.put("city", city);
        data.put("osversion", Build.VERSION.RELEASE);
        data.put("devicemodel", Build.MODEL);
        data.put("cpuarchitecture", Build.CPU_ABI);
        data.put("sdkversion", SDKVERSION);
        data.put("sdkdate", VERSION);
        // Connect time in milliseconds between the recorded connect start and end.
        data.put("connecttime", (connectEndTime - connectStartTime) + "");
        data.put("reconnectcount", reconnectCount + "");
        data.put("isp", isp);
        data.put("redirectcount", redirectcount + "");
        routename = getRouteName(configRoomUri);
        data.put("routename", routename);
        data.put("videousable", myself.hasVideo + "");
        data.put("audiousable", myself.hasAudio + "");
        if (audioManager != null) {
            // Both the output and input entries report the default audio device.
            data.put("audiooutput", audioManager.getDefaultAudioDevice().toString());
            data.put("audioinput", audioManager.getDefaultAudioDevice().toString());
        }
        if (mediaEngine != null) {
            data.put("videoinput", mediaEngine.getCurrentCameraName());
        }

        boolean first = true;

        String object = "";
        // The body is built as key=value pairs joined by "&", in HashMap iteration order. Values
        // go in unchanged, so a null field such as an unset ip is sent as the text "null".
        for (String key : data.keySet()) {
            if (first) {
                first = false;
            } else {
                object += "&";
            }
            object += key + "=" + data.get(key);
        }
        AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("POST", url, object,
                new AsyncHttpURLConnection.AsyncHttpEvents() {
                    @Override
                    public void onHttpError(String errorMessage) {
                        RunOnUIThread(new Runnable() {
                            @Override
                            public void run() {

                                XLog.i("sendDeviceInfo errormsg = " + errorMessage, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }
                        });

                    }

                    @Override
                    public void onHttpComplete(String response) {
                        XLog.i("sendDeviceInfo success", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                        RunOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    new JSONObject(response).getInt("result");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
        httpConnection.send();
    }

    private boolean serverListRequestIng;
    private String defaultServerName;
    private ArrayList<Service> services;
    private boolean defaultServerRequestIng;

    public void requestServerList(String host, final RequestServerListCallback callback) {
        // While either request is in flight, the caller gets -2 at once and no new request is
        // started.
        if (serverListRequestIng || defaultServerRequestIng) {
            callback.callBack(-2, null);
            return;
        } else {
            // The cached list is returned with code 0 only when it is not empty and a default
            // server name is set; otherwise the list is fetched again.
            if ((services.size() > 0 && defaultServerName != null && !defaultServerName.equals(""))) {
                callback.callBack(0, services);
                return;
            }
            getServiceList(callback);
        }

    }

    private void getServiceList(final RequestServerListCallback callback) {
        XLog.i("getServiceList ", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

        // Set before the request is sent and cleared in both HTTP callbacks before work is posted
        // to the UI thread, so a call made after a result arrives is never rejected with -2.
        serverListRequestIng = true;

        String url = getHttpOrHttps() + _host + ":" + _port + "/ClientAPI/getserverarea";
        AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("POST", url, null,
                new AsyncHttpURLConnection.AsyncHttpEvents() {
                    @Override
                    public void onHttpError(String errorMessage) {
                        XLog.i("getServiceList errormsg = " + errorMessage, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                        serverListRequestIng = false;

                        RunOnUIThread(new Runnable() {
                            @Override
                            public void run() {

                                // Any HTTP error is reported to the caller as -1 with no list.
                                callback.callBack(-1, null);
                            }
                        });
                    }

                    @Override
                    public void onHttpComplete(String response) {
                        XLog.i("getServiceList success", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                        serverListRequestIng = false;

                        RunOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject response_json = new JSONObject(response);
                                    int nRet = response_json.getInt("result");
                                    if (nRet == 0) {

                                        JSONArray jsServiceList = response_json.optJSONArray("serverarealist");
                                        // Parsed entries are appended to services; the list is not
                                        // cleared first.
                                        for (int i = 0; i < jsServiceList.length(); i++) {
                                            Service s = new Service(jsServiceList.optJSONObject(i));
                                            services.add(s);
                                        }
                                        // On result 0 the callback fires only when a default
                                        // server name is set; a reply that is not valid JSON
                                        // reaches no callback at all.
                                        if (defaultServerName != null && !(defaultServerName.equals(""))) {
                                            changeDefaultServer(defaultServerName);
                                            callback.callBack(nRet, services);
                                        }

                                    } else {
                                        // A nonzero result is passed to the caller as it is, with
                                        // a null list.
                                        callback.callBack(nRet, null);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
        httpConnection.send();
    }


    private ConcurrentHashMap<String, FailCountStruct> failCountMap;
    ConcurrentHashMap<String, TKWBStatsReport> statsMap;
    private int sendFrameBadCount;
    ConcurrentHashMap<String, JSONArray> frameRateBadCountMap;
}

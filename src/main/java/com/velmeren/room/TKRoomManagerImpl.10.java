package com.velmeren.room;
import android.os.Handler;
import android.text.TextUtils;
import com.velmeren.media.TKMediaEngine;
import com.velmeren.signaling.RoomListener;
import com.velmeren.signaling.SignalConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;
import thirdpatry.elvishew.xlog.XLog;

public class TKRoomManagerImpl implements TKMediaEngine.Observer, NetBroadcastReceiver.NetEvevt, RoomListener,
		TKNotificationCenter.NotificationCenterDelegate {

	private static String TAG = "TKRoomManagerImpl";
	/**
	 * -1 means no limit on small-stream publish retries.
	 */
	private static int tk_max_reconnect_count=-1;

	// 是否使用云白板
	private static boolean tk_hasWhiteboard = true;
	private boolean isControlMedia;

	private SignalConnection signal;
	private TKMediaEngine mediaEngine;
	private TKRoomManagerObserver roomManagerObserver;

	private static RoomUser myself = new RoomUser();
	private ConcurrentHashMap<String, RoomUser> roomUsers;// 房间内的人员列表 String
															// peerId,User

	private int connectTime;

	// about media
	int roomVideoFps;
	/**
	 * Publish, unpublish, subscribe and unsubscribe act only when this is 6. connected() sets it
	 * to 4.
	 */
	private int _status;
	private int mediaStatus;
	private HashMap<String, String> publishStream;
	private HashMap<String, String> publishStreamConnectionToStreamId;// stream connections
																		// (publishing
																		// streams)
	private HashMap<String, Stream> completedStream;// 远端所有可见流列表 String stream, Stream
													// value
	public static String recordFilePath="";// 本地录制视频视频地址
	private static boolean tk_auto_close_camera = false;// 是否自动关闭摄像头

	// about setting
	private int publishCount;
	private int isAudioOnlyRoom;

	private int publishTime;

	/**
	 * Ack for publishing the small (":tksmall") stream, handled on the UI thread. args[0] is the
	 * error code. args[1] is the error text on failure or the stream id on success.
	 */
	private void ackPublishSmallVideo(final Object[] args) {
		RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				int errorCode = (int) args[0];
				XLog.i("publishSmall_Ack errorCode = "+errorCode, TAG,
						Thread.currentThread().getStackTrace()[2].getLineNumber());
				if (errorCode != 0) {
					String errorDes = (String) args[1];
					XLog.e(errorDes, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

					// Error code 2 ends handling with no retry and no observer call.
					if (errorCode == 2)
						return;

					// 重试连接直播小流
					if (publishCount > tk_max_reconnect_count && tk_max_reconnect_count != -1) {
						if (roomManagerObserver != null) {
							roomManagerObserver.onError(33,
									"Room video has reached the upper limit.");
						}
					}else{
						// new Handler() binds to the looper of the thread running this runnable,
						// so the delayed retry runs on that same thread.
						Handler handler = new Handler();
						// The peer id is captured now for the error 31 text. The retry itself
						// reads myself.peerId again when it fires.
						final String finalConnectionId1 = myself.peerId;
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// unpublishStream removes the map entry itself only when it sends.
								// When it returns early (status not 6, or no stream id recorded),
								// this removal still clears the entry so the republish below
								// starts fresh.
								unpublishStream(myself.peerId + ":tksmall", "video");
								if (publishStream.containsKey(myself.peerId + ":tksmall")) {
									publishStream.remove(myself.peerId + ":tksmall");
								}

								// Republish only while the user still has a publish state above 0.
								// A user who stopped publishing during the delay is left
								// unpublished.
								if (myself.publishState > 0) {
									publishStream(myself.peerId + ":tksmall", "video");
									if (roomManagerObserver != null) {
										roomManagerObserver.onError(31, "connectionId = " + finalConnectionId1);
									}
								}

							}
						}, publishTime * 1000);
						// Each failure doubles the delay until it reaches 4 or more. Starting from
						// 1, retries wait 1, 2, 4, 4… seconds; starting from 3, they wait 3, 6, 6…
						// seconds.
						if (publishTime<4)
						{
							publishTime*=2;
						}
						if (roomManagerObserver != null) {
							roomManagerObserver.onInfo(1503, "sdk change publishstate");
						}
					}
					
					

				} else {
					// On success args[1] must be a Long, the server stream id. It is stored as a
					// decimal string keyed by "<peerId>:tksmall".
					String localStreamId = ((Long) args[1]).longValue() + "";
					publishStreamConnectionToStreamId.put(myself.peerId + ":tksmall", localStreamId);
					// Local small-stream capture starts only when no record file path is set.
					if (mediaEngine != null&&TextUtils.isEmpty(recordFilePath)) {
						mediaEngine.startLocalSmallMedia();
					}

					if (!TextUtils.isEmpty(myself.peerId) && mediaEngine != null) {
						// In an audio-only room (isAudioOnlyRoom == 1) the offer never carries
						// video, whatever the user's video flag.
						mediaEngine.generateOffer(myself.peerId + ":tksmall", true, myself.hasAudio,
								isAudioOnlyRoom != 1 ? myself.hasVideo : false);
					}
				}
			}
		});

	}

	/**
	 * 开始共享音视频
	 *
	 * @param url 媒体地址
	 * @param isVideo 是否包含视频
	 * @param toWho 接收者
	 * @param attsMap 附加属性
	 */
	public void startShareMedia(String url, boolean isVideo, String toWho, Map<String, Object> attsMap) {
		JSONObject data = new JSONObject();
		JSONObject dataAttributes = new JSONObject();
		try {
			data.put("state", "url");
			data.put("audio", true);
			data.put("video", isVideo);
			data.put("extensionId", myself.peerId + ":media");
			// Caller attributes are copied first, so any "type" or "toID" keys in attsMap are
			// overwritten below. attsMap must not be null.
			for (String key : attsMap.keySet()) {
				dataAttributes.put(key, attsMap.get(key));
			}
			dataAttributes.put("type", "media");
			dataAttributes.put("toID", toWho);
			data.put("attributes", dataAttributes);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		XLog.i("startShareMedia = " + data.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		signal.sendMessage("publish", "media", data, url);
	}

	private void ackMediaShare(Object[] args) {
		int errorCode = (int) args[0];
		XLog.i("ackMediaShare errorCode = " + errorCode, TAG,
				Thread.currentThread().getStackTrace()[2].getLineNumber());
		if (errorCode != 0) {
			String errorDes = (String) args[1];
			if (roomManagerObserver != null) {
				roomManagerObserver.onError(errorCode, "publishvideo");
			}
			XLog.e(errorDes, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		} else {
			// A successful media share clears the "VideoWhiteboard" messages for everyone.
			delMsg("VideoWhiteboard", "VideoWhiteboard", "__all", null);
		}
	}

	/**
	 * 停止共享音视频
	 *
	 * @return true 接口调用成功，false接口调用失败，比如已停止共享，再次停止共享返回false
	 */
	public boolean stopShareMedia()
	{
		boolean isStop = false;
		XLog.i("stopShareMedia", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		// Returns false when no media stream is listed. Unpublish and connection close happen
		// without waiting for the ack.
		if (getStreamByType(completedStream, "media") != null) {
			signal.sendMessage("unpublish", "media", getStreamByType(completedStream, "media").getStreamId());
			mediaEngine.closeConnection(getStreamByType(completedStream, "media").getExtensionId());
			isStop = true;
		}
		return isStop;
	}
	private void ackMediaStop(Object[] args) {
		int errorCode = (int) args[0];
		XLog.i("ackStopShareMedia errorCode = "+errorCode, TAG,
				Thread.currentThread().getStackTrace()[2].getLineNumber());
		if (errorCode != 0) {
			String errorDes = (String) args[1];
			XLog.e( errorDes, TAG,
					Thread.currentThread().getStackTrace()[2].getLineNumber());
		} else {
			Object object = args[1];
			if (object instanceof Boolean) {
				boolean issuccess = (boolean) object;
			}
		}
	}

	/**
	 * 操作播放实例---快进定位
	 * 
	 * @param pos
	 */
	public void seekMedia(long pos) {
		XLog.i( "seekMedia pos = " + pos, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		// Seeking does nothing when no shared media stream is listed.
		if (getStreamByType(completedStream, "media") != null) {
			JSONObject data = new JSONObject();
			try {
				data.put("type", "seek");
				data.put("pos", pos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			signal.sendMessage("controlmedia", null, getStreamByType(completedStream, "media").getStreamId(), data);
		}
	}

	/**
	 * 操作播放实例---暂停播放
	 * 
	 * @param isPlay
	 */
	public void playMedia(boolean isPlay) {
		XLog.i("playMedia isPlay = " + isPlay, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		// Only the first call while isControlMedia is false sends a command. Later calls are
		// ignored until the flag is cleared elsewhere.
		if (!isControlMedia) {
			isControlMedia = true;
			JSONObject data = new JSONObject();
			try {
				data.put("type", "pause");
				data.put("pause", !isPlay);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			signal.sendMessage("controlmedia", null, getStreamByType(completedStream, "media").getStreamId(), data,
					null);
		}
	}

	/**
	 * 回放定位
	 * 
	 * @param positionTime 定位时间
	 */
	public void seekPlayback(long positionTime) {
		XLog.i("seekPlayback positionTime = " + positionTime, TAG,
				Thread.currentThread().getStackTrace()[2].getLineNumber());
		signal.sendMessage("seekPlayback", null, positionTime);
	}

	/**
	 * 暂停回放
	 */
	public void pausePlayback() {
		XLog.i("pausePlayback", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		signal.sendMessage("pausePlayback", null);
	}

	/**
	 * 恢复回放
	 */
	public void resumePlayBack() {
		XLog.i("resumePlayBack", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		signal.sendMessage("Playback", null);
	}

	public void connected() {// 链接成功
		RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				// With mediaStatus 2 the engine is configured and local capture starts, unless a
				// record file is set or the camera auto-closes. Otherwise the engine is only
				// created or given the local id.
				if (mediaStatus == 2) {
					if (mediaEngine != null) {
						mediaEngine.setLocalId(myself.peerId);
						enableLocalAudio(myself.hasAudio);
						enableLocalVideo(myself.hasVideo);
						mediaEngine.setVideoProfile(getRoomVideoW(), getRoomVideoH(), roomVideoFps);
						if (TextUtils.isEmpty(recordFilePath) && !tk_auto_close_camera){
							mediaEngine.startLocalMedia();
						}
					}
					setStatus(4);
					checkCurrentStatus();
				} else {
					if (mediaEngine != null) {
						mediaEngine.setLocalId(myself.peerId);
					} else {
						step2InitMedia();
					}
					setStatus(4);
					connectTime++;
				}
			}
		});
	}

	/**
	 * Returns 2 when the room status is not 6, 6 when no stream id is known for the connection,
	 * and 0 after sending. An empty type means "video".
	 */
	private int unpublishStream(String connectid, String type) {
		if (_status != 6)
			return 2;
		if (!publishStreamConnectionToStreamId.containsKey(connectid)) {
			return 6;
		}

		String streamType = type;
		if (TextUtils.isEmpty(type)) {
			streamType = "video";
		}

		XLog.i("unpublish connectionId = " + connectid + " type = " + type, TAG,
				Thread.currentThread().getStackTrace()[2].getLineNumber());

		// Small streams unpublish under a suffixed type, e.g. "video:tksmall". Other users are
		// told dual stream is off.
		if (connectid.endsWith(":tksmall")) {
			streamType = streamType + ":tksmall";
			changeUserProperty(myself.peerId, "__allExceptSender", "tk_enabledualstream", 0);
		}

		// The stream id is looked up before both maps drop the entry. Moving the removals above
		// this line would send a null id.
		signal.sendMessage("unpublish", streamType, publishStreamConnectionToStreamId.get(connectid));
		publishStream.remove(connectid);
		publishStreamConnectionToStreamId.remove(connectid);
		if (mediaEngine != null) {
			mediaEngine.closeConnection(connectid);
			mediaEngine.updateVideoTrack(connectid);
		}
		return 0;
	}

	private void ackUnpublishVideo(Object[] args) {
		int errorCode = (int) args[0];
		XLog.i("unpublish_Ack errorCode = " + errorCode, TAG,
				Thread.currentThread().getStackTrace()[2].getLineNumber());
		if (errorCode != 0) {
			String errorDes = (String) args[1];
			XLog.e(errorDes, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		} else {
			Object object = args[1];
			if (object instanceof Boolean) {
				boolean issuccess = (boolean) object;
			}
		}
	}

	private void ackUnpublishSmallVideo(Object[] args) {
		int errorCode = (int) args[0];
		XLog.i("unpublishSmall_Ack errorCode" + errorCode, TAG,
				Thread.currentThread().getStackTrace()[2].getLineNumber());
		if (errorCode != 0) {
			String errorDes = (String) args[1];
			XLog.e(errorDes, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		} else {
			Object object = args[1];
			if (object instanceof Boolean) {
				boolean issuccess = (boolean) object;

			}
		}
	}

	/**
	 * Subscribes to a stream described by server JSON. Returns 2 when not in status 6, 4 when the
	 * owning peer is not in roomUsers, and 0 after sending.
	 */
	private int subscribeFromPeer(JSONObject stream) {
		if (_status != 6)
			return 2;

		String id = stream.optString("extensionId");
		// The numeric "id" field becomes the stream id string. A missing id yields "0".
		String streamid = stream.optLong("id") + "";

		if (id.endsWith(":media")) {
			id = id.replace(":media", "");
		}
		if (id.endsWith(":screen")) {
			id = id.replace(":screen", "");
		}
		if (id.endsWith(":file")) {
			id = id.replace(":file", "");
		}

		// Anything after the first colon is cut. For example, "abc:tksmall" and "abc:x:y" both
		// become the peer id "abc".
		if (id.indexOf(":") != -1) {
			id = id.substring(0, id.indexOf(":"));
		}

		if (id.endsWith(":tksmall")) {
			id = id.replace(":tksmall", "");
		}

		RoomUser user = roomUsers.get(id);
		if (user == null) {
			return 4;
		} else {
			if (!stream.optString("extensionId").endsWith(":media")) {
				user.watchStatus = 1;
			}

			if (!stream.optString("extensionId").endsWith(":screen")) {
				user.watchStatus = 1;
			}
			if (!stream.optString("extensionId").endsWith(":file")) {
				user.watchStatus = 1;
			}

			JSONObject data = new JSONObject();
			try {
				data.put("streamId", streamid);
				data.put("browser", "chrome-stable");
				data.put("video", stream.optBoolean("video"));
				data.put("audio", stream.optBoolean("audio"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			XLog.i("subscribeFromPeer steamId = " + streamid + " ExtensionId = " + id, TAG,
					Thread.currentThread().getStackTrace()[2].getLineNumber());
			signal.sendMessage("subscribe", streamid, data, null);
		}
		return 0;
	}

	/**
	 * On error the stream is subscribed again for as long as it is still listed, with no retry
	 * count. On a true ack a receive offer (second argument false) is generated.
	 */
	private void ackSubscribe(Object[] args, String streamid) {
		int errorCode = (int) args[0];
		XLog.i("subscribeError=" + errorCode, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		if (errorCode != 0) {
			String errorDes = (String) args[1];
			if (getStreamByStreamId(streamid) != null) {
				subscribe(streamid);
			}
		} else {
			Object object = args[1];
			if (object instanceof Boolean) {
				boolean issuccess = (boolean) object;
				if (issuccess) {
					Stream stream1 = getStreamByStreamId(streamid);
					if (mediaEngine != null && stream1 != null) {
						mediaEngine.generateOffer(stream1.getExtensionId(), false, stream1.isAudio(),
								stream1.isVideo());
					}
				}
			}
		}
	}

	/**
	 * Like subscribeFromPeer but looks the stream up by id. Returns 3 for an unknown stream and 4
	 * for an unknown user. Only the ":media" suffix is stripped.
	 */
	private int subscribe(String streamid) {
		if (_status != 6)
			return 2;

		Stream stream = getStreamByStreamId(streamid);
		if (stream == null) {
			return 3;
		} else {
			String id = stream.getExtensionId();
			if (id.endsWith(":media")) {
				id = id.replace(":media", "");
			}
			RoomUser user = roomUsers.get(id);
			if (user == null) {
				return 4;
			} else {
				JSONObject data = new JSONObject();
				try {
					data.put("streamId", streamid);
					data.put("browser", "chrome-stable");
					data.put("video", stream.isVideo());
					data.put("audio", stream.isAudio());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				XLog.i("subscribe steamId = " + streamid + " ExtensionId = " + stream.getExtensionId(), TAG,
						Thread.currentThread().getStackTrace()[2].getLineNumber());
				signal.sendMessage("subscribe", streamid, data, null);
			}
		}
		return 0;
	}

	private int unsubscribeFromPeer(JSONObject stream) {
		if (_status != 6)
			return 2;

		String streamid = stream.optString("id");
		if (getStreamByStreamId(streamid) == null)
			return 2;
		String id = getStreamByStreamId(streamid).getExtensionId();
		Stream unsubstream = getStreamByStreamId(streamid);
		if (mediaEngine != null) {
			// The engine connection is closed under the full extension id, before any suffix is
			// stripped.
			mediaEngine.closeConnection(id);
		}

		if (id.endsWith(":media")) {
			id = id.replace(":media", "");
		}

		if (id.endsWith(":screen")) {
			id = id.replace(":screen", "");
		}
		if (id.endsWith(":file")) {
			id = id.replace(":file", "");
		}

		RoomUser user = roomUsers.get(id);
		if (user == null) {
			return 0;
		} else {
			// A camera stream whose user is not being watched (watchStatus 0) is not unsubscribed.
			// Media, screen and file streams always are.
			if (user.watchStatus == 0 && !unsubstream.getExtensionId().endsWith(":media")
					&& !unsubstream.getExtensionId().endsWith(":screen")
					&& !unsubstream.getExtensionId().endsWith(":file")) {
				return 2;
			} else {
				String sender = user.peerId + "_webcam";
				HashMap<String, Object> namedParameters = new HashMap<String, Object>();
				namedParameters.put("sender", sender);
				JSONObject objData = new JSONObject(namedParameters);

				XLog.i("unsubscribe streamId = " + streamid + objData.toString(), TAG,
						Thread.currentThread().getStackTrace()[2].getLineNumber());
				signal.sendMessage("unsubscribe", streamid, streamid);

				if (roomManagerObserver != null) {
					if (unsubstream.getExtensionId().endsWith(":media")) {
						if (unsubstream != null) {
							// Share-ended callbacks report state 0 to the observer. Media shares
							// also notify the whiteboard (1018) only when tk_hasWhiteboard is set.
							roomManagerObserver.onShareMediaState(
									getPeerIdBygetExtensionId(unsubstream.getExtensionId()),
									0, unsubstream.attrMap);
							if (tk_hasWhiteboard) {
								TKNotificationCenter.getInstance().postNotificationName(
										1018,
										getPeerIdBygetExtensionId(unsubstream.getExtensionId()),
										0, unsubstream.attrMap);
							}
						}
					} else if (unsubstream.getExtensionId().endsWith(":screen")) {
						if (unsubstream != null) {
							roomManagerObserver.onShareScreenState(
									getPeerIdBygetExtensionId(unsubstream.getExtensionId()),
									0);
						}
					} else if (unsubstream.getExtensionId().endsWith(":file")) {
						if (unsubstream != null) {
							roomManagerObserver.onShareFileState(
									getPeerIdBygetExtensionId(unsubstream.getExtensionId()),
									0);
						}
					}
				}
				user.watchStatus = 0;
			}
		}
		return 0;
	}

	private int unsubscribe(String streamid) {
		if (_status != 6)
			return 2;
		if (getStreamByStreamId(streamid) == null)
			return 2;
		String id = getStreamByStreamId(streamid).getExtensionId();

		Stream unsubstream = getStreamByStreamId(streamid);

		mediaEngine.closeConnection(id);
		if (id.endsWith(":media")) {
			id = id.replace(":media", "");
		}
		if (id.endsWith(":screen")) {
			id = id.replace(":screen", "");
		}
		if (id.endsWith(":file")) {
			id = id.replace(":file", "");
		}

		RoomUser user = roomUsers.get(id);
		if (user == null) {
			return 0;
		} else {
			// Only ":media" streams bypass the unwatched check here.
			if (user.watchStatus == 0 && !unsubstream.getExtensionId().endsWith(":media")) {
				return 2;
			} else {
				String sender = user.peerId + "_webcam";
				XLog.i("unsubscribe streamId = " + streamid, TAG,
						Thread.currentThread().getStackTrace()[2].getLineNumber());
				signal.sendMessage("unsubscribe", streamid, streamid);
				user.watchStatus = 0;
			}
		}
		return 0;
	}

	private void ackUnSubscribe(Object[] args, String streamId) {
		int errorCode = (int) args[0];
		XLog.i("unsubscribe_Ack errorCode = " + errorCode, TAG,
				Thread.currentThread().getStackTrace()[2].getLineNumber());

		if (errorCode != 0) {
			String errorDes = (String) args[1];
			XLog.e("unsubscribe=" + errorDes, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		}
	}

	public void enableOtherAudio(boolean isMute) {
		XLog.i("enableOtherAudio  isMute = " + isMute, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		for (String key : completedStream.keySet()) {
			JSONObject dataRoot = new JSONObject();
			JSONObject dataMsg = new JSONObject();
			JSONObject dataConfig = new JSONObject();
			JSONObject dataMuteStream = new JSONObject();

			// The entry keyed by the user's own peer id is skipped.
			if (key.equals(myself.peerId)) {
				continue;
			}

			// A null entry ends the loop, so streams after it are not updated.
			if (completedStream.get(key) == null) {
				XLog.i("enableOtherAudio completedStream.get(key) = null ", TAG, 0);
				break;
			}

			try {
				dataRoot.put("streamId", completedStream.get(key).getStreamId());
				dataMsg.put("type", "updatestream");
				dataMuteStream.put("video", false);
				// Video mute is always sent as false. Only the audio flag follows the argument,
				// and the local Stream copy is updated to match.
				dataMuteStream.put("audio", isMute);
				dataConfig.put("muteStream", dataMuteStream);
				dataMsg.put("config", dataConfig);
				dataRoot.put("msg", dataMsg);
				completedStream.get(key).setMuteVideo(false);
				completedStream.get(key).setMuteAudio(isMute);
				XLog.i("enableOtherAudio==muteStream video=false audio = " + isMute, TAG, 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			signal.sendMessage("signaling_message", null, dataRoot);
		}
	}
}

package com.velmeren.room;
import android.text.TextUtils;
import com.velmeren.media.TKMediaEngine;
import com.velmeren.media.entity.TKIceCandidate;
import com.velmeren.room.entity.TK_VIDEO_STREAM_TYPE;
import com.velmeren.signaling.RoomListener;
import com.velmeren.utils.AppRTCUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;
import org.tkwebrtc.SessionDescription;
import thirdpatry.elvishew.xlog.XLog;

public class TKRoomManagerImpl implements TKMediaEngine.Observer, NetBroadcastReceiver.NetEvevt,
		RoomListener, TKNotificationCenter.NotificationCenterDelegate {

	private static String TAG = "TKRoomManagerImpl";

	private String roomIp;

	int roomScreenMaxbps;
	int roomVideoMaxbps;
	private String roomId;

	/**
	 * Keyed by peer id.
	 */
	private ConcurrentHashMap<String, RoomUser> roomUsers;

	/**
	 * Keyed by connection id. A stream is put here once its "ready" signaling arrives.
	 */
	private HashMap<String, Stream> completedStream;

	/**
	 * Maps connection id to stream id for streams this client publishes.
	 */
	private HashMap<String, String> publishStreamConnectionToStreamId;

	private HashMap<String, Stream> streamidToConnectionid;

	private boolean roomMsglistok;

	private int publishTime;

	private int publishCount;

	static TK_VIDEO_STREAM_TYPE remoteDefaultVideoStreamType = TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_BIG;

	private List<Object> roomEarlyMegs;

	private TKMediaEngine mediaEngine;

	private TKRoomManagerObserver roomManagerObserver;

	/**
	 * Static, so every instance shares the same local user.
	 */
	private static RoomUser myself = new RoomUser();

	private int audioBitrate;


	//是否关闭有白板功能
	private static boolean tk_hasWhiteboard = true;

	/**
	 * 处理信令通道的 candidate、answer、ready 消息
	 */
	private void onSignalingMessage(final Object [] args)
	{
		JSONObject js = (JSONObject) args[0];

		if (js.has("mess"))
		{
			JSONObject jsmsg = js.optJSONObject("mess");
			if (jsmsg.has("type"))
			{
				if (jsmsg.optString("type").equals("candidate"))
				{
					String strcandidate = jsmsg.optString("candidate");
					JSONObject jscandidate = null;
					try
					{
						jscandidate = new JSONObject(strcandidate);
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					

					String cad = jscandidate.optString("candidate");
					// 忽略 IPv6 和 TCP 候选
					if (Pattern.matches(".+ ([\\da-fA-F]{0,4}:){5,7}[\\da-fA-F]{0,4} .+", cad) || cad.indexOf("TCP") >= 0)
					{

					} else
					{

						if (roomIp != null && !TextUtils.isEmpty(roomIp))
						{
							cad = cad.replaceAll("(\\d+\\.){3}\\d+", roomIp);
						}
						TKIceCandidate ice = new TKIceCandidate(cad, jscandidate.optString("sdpMid"), Integer.parseInt(jscandidate.optString("sdpMLineIndex")));

						String streamId = js.optString("streamId","");
						if (streamId.isEmpty())
						{
							streamId = js.optString("peerId");
						}
						
						XLog.i("onSignalingMessage----candidate streamId = " +streamId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
						
						String connectionId = null;
						// Own published streams are found by stream id among the map's values and
						// resolved back to their connection id. Any other stream id is treated as
						// a subscription and uses that stream's extension id.
						if (publishStreamConnectionToStreamId.containsValue(streamId))
						{
							connectionId = getConnectionIdByStreamId(publishStreamConnectionToStreamId, streamId);
						} else
						{
							Stream stream = getStreamByStreamId(streamId);
							if (stream != null)
							{
								connectionId = stream.getExtensionId();
							}
						}
					
						if (!TextUtils.isEmpty(connectionId))
							mediaEngine.addRemoteIceCandidate(ice,connectionId);
					}
				} 
				else if (jsmsg.optString("type").equals("answer"))
				{
					SessionDescription.Type t = SessionDescription.Type.ANSWER;
					String sdp = jsmsg.optString("sdp");
					String streamId = js.optString("streamId","");
					if (streamId.isEmpty())
					{
						streamId = js.optString("peerId");
					}
					XLog.i("onSignalingMessage----answer streamId = " +streamId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
					
					String connectionId = null;
					if (publishStreamConnectionToStreamId.containsValue(streamId))
					{
						connectionId = getConnectionIdByStreamId(publishStreamConnectionToStreamId, streamId);
					} else
					{
						Stream stream = getStreamByStreamId(streamId);
						if (stream != null)
						{
							connectionId = stream.getExtensionId();
						}
					}
					

					if (!TextUtils.isEmpty(connectionId))
					{
						if (!TextUtils.isEmpty(connectionId))
							sdp = updateBandwidthRestriction(sdp, connectionId.equals(myself.peerId + ":screen") ? roomScreenMaxbps : roomVideoMaxbps);

						if (roomIp != null && !TextUtils.isEmpty(roomIp))
						{
							sdp = sdp.replaceAll("(\\d+\\.){3}\\d+", roomIp);
						}
						if (getChairmanConfigure(91))
						{
							// The opus rtpmap line is replaced by itself plus an fmtp line. A
							// nonzero audioBitrate is taken as kbps, so 64 turns
							// maxaveragebitrate=128000 into 64000.
							String temp = "a=rtpmap:111 opus/48000/2\na=fmtp:111 minptime=10;useinbandfec=1;maxaveragebitrate=128000;maxplaybackrate=48000;stereo=1";
							if (audioBitrate != 0)
							{
								String tempaudio = audioBitrate * 1000 + "";
								temp = temp.replace("128000", tempaudio);
							}
							sdp = sdp.replace("a=rtpmap:111 opus/48000/2", temp);
						}
						XLog.i("onSignalingMessage----answer", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
						if (!TextUtils.isEmpty(connectionId))
							mediaEngine.processAnswer(new SessionDescription(t, sdp),connectionId);
					}
				} 
				else if (jsmsg.optString("type").equals("ready"))
				{
					String streamId = js.optString("streamId");
					if (streamId.isEmpty())
					{
						streamId = js.optString("peerId");
					}
					XLog.i("onSignalingMessage----ready streamId = " +streamId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
					String connectionId = null;
					Stream stream = null;
					if (hasStream(streamidToConnectionid, streamId))
					{
						stream = getStreamByStreamId(streamId);
						if (stream != null)
						{
							connectionId = stream.getExtensionId();
						}
					} else
					{
						connectionId = null;
					}

					if (!TextUtils.isEmpty(connectionId) && stream != null)
					{

						String peerid = connectionId;

						// The user key is the connection id up to its first colon, so "abc:screen"
						// and "abc:cam1:tksmall" both look up user "abc".
						if (peerid.indexOf(":") != -1)
						{
							peerid = peerid.substring(0, peerid.indexOf(":"));
						}
						RoomUser user = roomUsers.get(peerid);
						if (peerid.equals(myself.peerId))
						{
							publishTime = 1;
							publishCount = 0;
						} else
						{
							stream.isConnected = true;
							stream.subTime = 1;
						}

						// From here the connection counts as completed. onSetProperty only reports
						// a remote user as publishing once its extension id is in completedStream.
						completedStream.put(connectionId, stream);
						XLog.i("onSignalingMessage  completedStream.streamid= " + stream + ", connectionid=" + connectionId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
						// If the local publish state is already 0 when the own connection becomes
						// ready, that publish is torn down at once.
						if (connectionId.equals(myself.peerId) && myself.publishState == 0)
						{
							unpublishStream(myself.peerId, "video");
						}
						
						
						if (roomManagerObserver != null)
						{
							if (connectionId.equals(myself.peerId))
							{
								roomManagerObserver.onInfo(1504, "publish secuess connectid = " + connectionId);
							} else
							{
								roomManagerObserver.onInfo(1505, "subscribe secuess connectid = " + connectionId);
							}

							changeUserProperty(myself.peerId, "__all", "udpstate", 1);

							// Suffix order matters: media, screen and file shares are dispatched
							// first, and only the remaining ids are treated as camera streams of a
							// known user.
							if (connectionId.endsWith(":media"))
							{
								roomManagerObserver.onShareMediaState(getPeerIdBygetExtensionId(connectionId), 1, stream.attrMap);
								if (tk_hasWhiteboard)
									TKNotificationCenter.getInstance().postNotificationName(1018, getPeerIdBygetExtensionId(connectionId),  1,  stream.attrMap);
							} else if (connectionId.endsWith(":screen"))
							{
								roomManagerObserver.onShareScreenState(getPeerIdBygetExtensionId(connectionId), 1);
							} else if (connectionId.endsWith(":file"))
							{
								roomManagerObserver.onShareFileState(getPeerIdBygetExtensionId(connectionId), 1);
							} else if (user != null)
							{
								String cameraId ="";
								// With ":tksmall" stripped, the second segment is the camera id:
								// "abc:cam1:tksmall" gives user "abc" and camera "cam1". A plain
								// peer id leaves the camera id empty.
								String tempconnectionId = connectionId.replace(":tksmall", "");
								
								String userpeerid ;
								if (tempconnectionId.indexOf(":") != -1)
								{
									String[] temp = tempconnectionId.split(":");
									userpeerid = temp[0];
									if (temp.length >1) {
										cameraId = temp[1];
									}
									
									if (temp.length > 1)
									{
										cameraId = temp[1];
									} else
									{
										XLog.i("onSignalingMessage -- ready -- tempconnectionId = " + tempconnectionId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
									}
								} else
								{
									userpeerid = user.peerId;
								}

								if ((remoteDefaultVideoStreamType == TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_SMALL && connectionId.endsWith(":tksmall")) ||(connectionId.endsWith(":tksmall")&& user.isSmall(connectionId.replace(":tksmall", ""))))
								{
								
									setRemoteVideoStreamType_i(TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_SMALL,userpeerid,cameraId,false);
								}

							
								// Video state is tracked per camera under
								// "videoPublished:<cameraId>", or under plain "videoPublished"
								// when no camera id is present.
								String vkey = "videoPublished";
								if (!TextUtils.isEmpty(cameraId))
								{
									vkey += ":" + cameraId;
								}
								
								// Status callbacks come only from the main stream, so a small
								// stream never reports twice. Screenshot connections report video
								// but never audio.
								if (!connectionId.endsWith(":tksmall"))
								{
									int audioPublished = (int) user.audioPublished;
									int videoPublished = user.properties.get(vkey) == null ? 0 : (int) user.properties.get(vkey);
									int newaudio = (int) user.audioStatus();
									int newvideo = user.videoStatus(cameraId);
									XLog.i("onSignalingMessage videoPublished = " + videoPublished +"newvideo =" + newvideo + " peerid= " + userpeerid, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

									if (videoPublished != newvideo )
									{
										if (!TextUtils.isEmpty(cameraId))
										{
											roomManagerObserver.onUserVideoStatus(userpeerid,  (int) newvideo, cameraId);
										} else
										{
											roomManagerObserver.onUserVideoStatus( userpeerid,  (int) newvideo);
										}
										user.properties.put(vkey, (int) newvideo);
									}

									if (!connectionId.endsWith(":screenshot") && audioPublished != newaudio)
									{
										roomManagerObserver.onUserAudioStatus( userpeerid,  (int) newaudio);
										user.audioPublished = (int) newaudio;
									}
								}
							}
						}
					}

				}

				else if (jsmsg.optString("type").equals("started"))
				{

				}
			}
		}
	}

	/**
	 * 收到 pubMsg；房间消息列表未就绪时先缓存
	 */
	private void onPubMsg(final Object [] args)
	{
		JSONObject js = (JSONObject) args[0];
		Map<String, Object> tempmap = null;
		try
		{
			tempmap = AppRTCUtils.jsonToMap(js);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Until the room message list is ready, pubMsg payloads are queued in arrival order
		// instead of being dispatched.
		if (!roomMsglistok)
		{
			if (roomEarlyMegs == null)
			{
				roomEarlyMegs = new ArrayList<Object>();
			}

			roomEarlyMegs.add(tempmap);

		} else
		{
			Map<String, Object> map;
			try
			{
				map = AppRTCUtils.jsonToMap(js);
				onRemoteMessage(true, false, map, js);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * 收到 delMsg
	 */
	private void onDelMsg(final Object [] args)
	{
		JSONObject js = (JSONObject) args[0];
		try
		{
			Map<String, Object> map = AppRTCUtils.jsonToMap(js);
			onRemoteMessage(false, false, map, js);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 用户属性变化
	 */
	private void onSetProperty(final Object [] args)
	{

		JSONObject param = (JSONObject) args[0];
		String id = param.optString("id");
		String fromId = param.optString("fromID");

		if (param.has("properties"))
		{
			JSONObject properties = param.optJSONObject("properties");
			XLog.i("onSetProperty peerId = " + id + " fromId = " + fromId + " properties = " + properties.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

			RoomUser user = roomUsers.get(id);
			// For the local user the stored myself object is updated even if roomUsers has no
			// entry for it. A publishstate change is handled before any field is copied.
			if (myself.peerId.equals(id))
			{
				user = myself;
				if (properties.has("publishstate"))
					onChangeMyPublishState(properties.optInt("publishstate"));
			}
			if (user != null)
			{

				if (properties.has("hasaudio"))
				{
					user.hasAudio = properties.optBoolean("hasaudio");
				}

				if (properties.has("hasvideo"))
				{
					user.hasVideo = properties.optBoolean("hasvideo");
				}
				if (properties.has("tk_maincamera"))
				{
					String old = (String) user.properties.get("tk_maincamera");
					String dev = properties.optString("tk_maincamera");
					if (!TextUtils.isEmpty(dev))
					{
						// Audio is stopped on the stream of the old main camera, the new camera is
						// stored, and audio is then started again. This happens only when that
						// stream exists and is not muted.
						Stream stream =  completedStream.get( user.peerId+ ":" +old);
						if (stream != null){
							if (!stream.isMuteAudio())
							unPlayAudio(user.peerId);
						}
						user.properties.put("tk_maincamera", dev);
						if (stream != null ){
							if (!stream.isMuteAudio())
							playAudio(user.peerId);
						}
					}
					// Removed here so the generic copy loop and the map handed to observers no
					// longer carry tk_maincamera.
					properties.remove("tk_maincamera");
				}

				if (properties.has("candraw"))
				{
					user.canDraw = properties.optBoolean("candraw");
				}


				if (properties.has("disableaudio"))
				{
					user.disableaudio = properties.optBoolean("disableaudio",false);
				}

				if (properties.has("disablevideo"))
				{
					user.disablevideo = properties.optBoolean("disablevideo",false);
				}
				
				if (properties.has("tk_enabledualstream"))
				{
					// Any value other than 1 turns dual stream off.
					if (properties.optInt("tk_enabledualstream") == 1) {
						user.enableDualStream = true;
					}else {
						user.enableDualStream = false;
					}
				}



				// After the typed fields, every remaining key is copied unchanged into
				// user.properties.
				Iterator<String> iterator = properties.keys();

				while (iterator.hasNext())
				{
					String key = iterator.next();
					user.properties.put(key, properties.opt(key));
				}

				if (roomManagerObserver != null)
				{
					try
					{
						Map<String, Object> map = AppRTCUtils.jsonToMap(properties);
						if (tk_hasWhiteboard)
							TKNotificationCenter.getInstance().postNotificationName(1008, user, map, fromId, param);

						Iterator<String> iter = properties.keys();
						while (iter.hasNext())
						{
							String key = iter.next();
							// Keys look like "publishstate" or "publishstate:cam1". The camera id
							// is everything after the first colon.
							if (key.startsWith("publishstate"))
							{
								String camearId = "";
								if (key.indexOf(":") != -1)
								{
									if (key.lastIndexOf(":") != key.length())
									{
										camearId = key.substring(key.indexOf(":") + 1);
									}
								}
								int newaudio = user.audioStatus();
								int newvideo = user.videoStatus(camearId);
								String vkey = "videoPublished";
								if (!TextUtils.isEmpty(camearId))
								{
									vkey += ":" + camearId;
								}
								int audioPublished = user.audioPublished;
								int videoPublished =  user.properties.get(vkey)==null? 0 : (int) user.properties.get(vkey);

								String exid = user.peerId;
								if (!TextUtils.isEmpty(camearId))
								{
									exid += ":" + camearId;
								} else
								{
									// Only the camera-less key refreshes user.publishState.
									user.publishState = (int) user.properties.get("publishstate");
								}

								// Remote connections are closed when their publish state drops to
								// none. The local user's own connection is never closed here.
								if (user.getpublishstate(camearId) == RoomUser.PUBLISH_STATE_NONE && mediaEngine != null &&!exid.equals(myself.peerId))
								{
									mediaEngine.closeConnection(exid);
								}

								// When neither audio nor video was reported yet and no connection
								// exists, nothing has changed for observers, so the key is
								// skipped.
								if (audioPublished == 0 && videoPublished == 0)
								{
									if (mediaEngine != null)
									{
										if (mediaEngine.getConnection(exid) == null)
										{
											continue;
										}
									}
								}

								// Turning video on is reported only after the connection exists
								// and is completed. Turning it off is reported at once. Publish
								// state 4 forces a report even when the value is unchanged.
								if ((((mediaEngine != null && mediaEngine.getConnection(exid) != null) && (completedStream.containsKey(exid)) && newvideo == 1) || newvideo == 0) && (videoPublished != newvideo || user.getPublishState() == 4))
								{
									if (!TextUtils.isEmpty(camearId))
									{
										roomManagerObserver.onUserVideoStatus(user.peerId,  (int) newvideo, camearId);
									} else
									{
										roomManagerObserver.onUserVideoStatus( user.peerId,  (int) newvideo);
									}
									user.properties.put(vkey, (int) newvideo);
								}
								if ((((mediaEngine != null && mediaEngine.getConnection(exid) != null) && completedStream.containsKey(exid) && newaudio == 1) || newaudio == 0 || user.getPublishState() == 4) && (audioPublished != newaudio || user.getPublishState() == 4))
								{
									roomManagerObserver.onUserAudioStatus( user.peerId,  (int) newaudio);
									user.audioPublished = (int) newaudio;
								}
							}
						}

						roomManagerObserver.onUserPropertyChanged(user, map, fromId);
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 被踢出房间
	 */
	private void onUserKickOut(final Object [] args)
	{
		//如果是回放就返回
		if(roomId.endsWith(":playback"))
			return;
		// Stays 0 when no payload or reason arrives.
		int  reason = 0;
		if(args != null && args.length>0){
			
			JSONObject js = (JSONObject) args[0];
			
			if(js != null){
				reason = js.optInt("reason");
			}
			
			String jsstr = "";
			if(js != null)
				jsstr = js.toString();
			XLog.i("onParticipantEvicted  = " + jsstr, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
			if (tk_hasWhiteboard)
				TKNotificationCenter.getInstance().postNotificationName(1012,js);
		}
	
		if (roomManagerObserver != null)
		{
			roomManagerObserver.onKickedout( reason);
		}
		
		// Observers hear of the eviction before leaveRoom runs, and leaveRoom is posted to the UI
		// thread.
		RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				leaveRoom();
			}
		});
	}

	/**
	 * 用户加入房间
	 */
	private void onUserJoin(final Object [] args)
	{
		JSONObject data = (JSONObject) args[0];
		String id = data.optString("id");
		XLog.i("participantJoined peerId = " + id, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

		if (data.has("properties"))
		{
			JSONObject properties = data.optJSONObject("properties");
			// An existing entry is reused, so a re-join updates the same RoomUser. Its properties
			// map is replaced as a whole.
			RoomUser user = roomUsers.get(id);
			if (user == null)
			{
				user = new RoomUser();
				user.peerId = id;
			}

			try
			{
				user.properties = AppRTCUtils.jsonToMap1(properties);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

			// Fields missing from properties fall back to "", false or 0.
			user.nickName = properties.optString("nickname");
			user.hasAudio = properties.optBoolean("hasaudio");
			user.hasVideo = properties.optBoolean("hasvideo");
			user.canDraw = properties.optBoolean("candraw");
			user.role = properties.optInt("role");
			user.publishState = properties.optInt("publishstate");

			roomUsers.put(user.peerId, user);

			if (roomManagerObserver != null)
			{
				roomManagerObserver.onUserJoined( user, false);
			}
			if (tk_hasWhiteboard)
				TKNotificationCenter.getInstance().postNotificationName(1006,user,false,data);
		} 
	}
}

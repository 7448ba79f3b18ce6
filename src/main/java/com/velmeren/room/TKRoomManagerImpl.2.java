package com.velmeren.room;
import android.os.Handler;
import android.text.TextUtils;
import com.velmeren.media.TKMediaEngine;
import com.velmeren.signaling.RoomListener;
import com.velmeren.signaling.SignalConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;
import thirdpatry.elvishew.xlog.XLog;

/**
 * TKRoom TK实现类
 */
public class TKRoomManagerImpl implements TKMediaEngine.Observer, NetBroadcastReceiver.NetEvevt, RoomListener,
		TKNotificationCenter.NotificationCenterDelegate {
	private static String TAG = "TKRoomManagerImpl";
	private static String _host;
	//自己
	private static RoomUser myself = new RoomUser();
	public static String recordFilePath = "";
	private static int tk_max_reconnect_count = -1;//maximum reconnect attempts, -1 for unlimited
	private static boolean tk_is_autio_disconnect = false;//Android when you disconnect the network, the Android native will perform disconnection processing
	private static boolean  tk_hasWhiteboard = true;
	private static String selfPeerId = "";

	private TKRoomManagerObserver roomManagerObserver;
	private int _status;//当前房间状态
	private String roomId;
	private String tempRoomId;//Records the original roomID, and finally determines the value of roomID
	private SignalConnection signal;//通信对象
	private int _port;//server port

	//名单
	private ConcurrentHashMap<String, RoomUser> roomUsers;
	private ArrayList<String> serverList = new ArrayList<>();
	private ArrayList<String> backUpServerList = new ArrayList<>();

	private String configRoomUri;
	private int connectTime;
	private int reconnectCount;// Number of reconnections
	private int redirectcount;// Number of redirects
	private long connectEndTime;

	private String routename;//Route Name
	private Object roomFileList;//room file list

	// Number of publish Attempts
	private int publishCount;

	private HashMap<String, Stream> streamidToConnectionid;//subscribed streams by stream id
	private HashMap<String, String> publishStream;
	//Whether all streams are muted
	private boolean isMuteAllStream;

	private int receiveCount;
	private boolean isConnect;
	private boolean isNeedReconnect;// Whether to reconnect
	private boolean isConnected;// socketIO connected successfully
	private boolean isFirstArrive;
	private boolean isDisconnect;


	/**
	 * Starts at 0, so the immediate retries in onNetChange only happen after a -1 has been
	 * reported.
	 */
	int lastNetState;// Flag records the previous network state
	// Connect the service to fail, monitor the network change, try to reconnect the connection
	private int getConfigDelay;
	private Runnable getConfigRunnable;
	Handler getConfigHandler;
	private int checkRoomDelay;
	private Runnable checkRoomRunnable;
	Handler checkRoomHandler;

	private Runnable whereRunnable;
	Handler whereHandler;
	private int whereDelay;

	private int publishTime;

	boolean isTestSpeed;
	int figPort;
	int ckPort;

	Map<String, Object> params;
	String figHost;
	ClassRoomManagerAsyncHandler figOnComplete;

	String ckHost;
	ClassRoomManagerAsyncHandler ckOnComplete;

	interface ClassRoomManagerAsyncHandler {
		void onComplete(int ret, Object message);
	}

	/*****  When there is a change in the network, monitoring network to listen for changes in the network state, and according to the corresponding state to try to reconnect *****/

	@Override
	public void onNetChange(int netMobile) {

		// Only the change from -1 (no network) to any other state triggers this. A delay above
		// zero means a retry for that step is pending, so it is run at once instead of waiting out
		// the delay.
		if (lastNetState == -1 && netMobile > -1) {
			if (whereDelay > 0) {
				whereHandler.removeCallbacks(whereRunnable);
				// The pending callback is removed first so the step does not run twice. The new
				// Runnable is stored so a later removeCallbacks finds it.
				whereHandler.post(whereRunnable = new Runnable() {
					@Override
					public void run() {
						getDefaultService(_host);
					}
				});
			}
			if (checkRoomDelay > 0) {
				checkRoomHandler.removeCallbacks(checkRoomRunnable);
				checkRoomHandler.post(checkRoomRunnable = new Runnable() {
					@Override
					public void run() {
						step1Checkroom(ckHost, ckPort, params, ckOnComplete);
					}
				});
			}

			if (getConfigDelay > 0) {
				getConfigHandler.removeCallbacks(getConfigRunnable);
				getConfigHandler.post(getConfigRunnable = new Runnable() {
					@Override
					public void run() {
						step2GetConfig(figHost, figPort, isTestSpeed, 0, figOnComplete);
					}
				});
			}
		}
		// On loss of network the socket is dropped only when tk_is_autio_disconnect is set.
		// isNeedReconnect is set before disconnect() so it is already true when the disconnect is
		// handled.
		if (netMobile == -1 && signal != null) {

			if (signal.connected()) {
				if (tk_is_autio_disconnect) {
					isNeedReconnect = true;
					signal.disconnect();
				}
			}
		}
		// Recorded after the checks above, so the next call compares against this state.
		lastNetState = netMobile;

	}


	/*****  Network data feedback interface related methods    *****/

	@Override
	public void onRoomResponse(final String name, final Object[] args, final Object userData, final Object userarg) {
		RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				// Stays -1 for an unknown type, so no ack method is called.
				int nIndex = -1;
				switch (name) {
					case "joinRoom":
						ackJoinRoom(args);
						break;
					case "publish":
						String type = (String) userData;
						switch (type) {
							case "video":
								nIndex = 0;
								break;
							case "video:tksmall":
								nIndex = 1;
								break;
							case "media":
								nIndex = 2;
								break;
							case "screen":
								nIndex = 3;
								break;
							default:
								break;
						}
						switch (nIndex) {
							case 0:
								ackPublishVideo(args);
								break;
							case 1:
								ackPublishSmallVideo(args);
								break;
							case 2:
								ackMediaShare(args);
								break;
							case 3:
								ackPublishScreen(args);
								break;
							default:
								break;
						}
						break;
					case "unpublish":
						String untype = (String) userData;
						switch (untype) {
							case "video":
								nIndex = 0;
								break;
							case "video:tksmall":
								nIndex = 1;
								break;
							case "media":
								nIndex = 2;
								break;
							case "screen":
								nIndex = 3;
								break;
							default:
								break;
						}
						switch (nIndex) {
							case 0:
								ackUnpublishVideo(args);
								break;
							case 1:
								ackUnpublishSmallVideo(args);
								break;
							case 2:
								ackMediaStop(args);
								break;
							case 3:
								ackUnPublishScreen(args);
								break;
							default:
								break;
						}
						break;
					case "subscribe":
						String streamid = (String) userData;
						ackSubscribe(args, streamid);
						break;
					case "unsubscribe":
						streamid = (String) userData;
						ackUnSubscribe(args, streamid);
						break;
					case "startRecordStream":
						StreamRecordCallBack callBack = (StreamRecordCallBack) userData;
						ackStartRecordStream(args, callBack);
						break;
					case "stopRecordStream":
						callBack = (StreamRecordCallBack) userData;
						ackStopRecordStream(args, callBack);
						break;
				}
			}
		});
	}

	@Override
	public void onRoomNotification(final String name, final Object[] args) {
		RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				switch (name) {
					case "sendMessage":
						onMessagereceive(args);
						break;
					case "msgList": //message list
						// The message list is forwarded only when a whiteboard is in use.
						if(tk_hasWhiteboard) {
							TKNotificationCenter.getInstance().postNotificationName(1021, args);
						}
						break;
					case "participantJoined":
						onUserJoin(args);
						break;
					case "participantLeft":
						onUserLeft(args);
						break;
					case "pubMsg":
						onPubMsg(args);
						break;
					case "delMsg":
						onDelMsg(args);
						break;
					case "setProperty":
						onSetProperty(args);
						break;
					case "participantEvicted":
						onUserKickOut(args);
						break;
					case "signaling_message_mediaserver":
						onSignalingMessage(args);
						break;
					case "onAddStream":
						onAddStream(args);
						break;
					case "onRemoveStream":
						onRemoveStream(args);
						break;
					case "onUpdateAttributeStream":
						onUpdateAttributeStream(args);
						break;
					case "playback_clearAll":
						onPlayBackClearAll();
						break;
					case "duration":
						onDuration(args);
						break;
					case "playbackEnd":
						onPlayBackEnd();
						break;
					case "playback_updatetime":
						onPlayBackUpdateTime(args);
						break;
					case "reconnect_attempt":
						onReconnectAttempt(args);
						break;
					case "forceReconnect":
						onForceReconnect();
						break;
					case "connect_error":
					// All three error events share a handler that only logs.
					case "connect_timeout":
					case "error":
						onRoomConnectError(args);
						break;
					case "participantPublished":
						onParticipantPublished(args);
						break;
					case "subscribe_failed":
						reSubscribe(args);
						break;
					case "publish_failed":
						rePublish();
						break;
				}
			}
		});
	}

	private void reSubscribe(Object args[]) {
        JSONObject jsonObject = (JSONObject) args[0];
		final String connectionId = jsonObject.optString("streamId");
		// Only streams already in the subscribed map are retried. Other stream ids are ignored.
		if (streamidToConnectionid.containsKey(connectionId)) {
			final Stream stream = streamidToConnectionid.get(connectionId);
			// The stream is unsubscribed now and resubscribed later on a one-shot timer.
			// Cancelling inside run() ends the timer thread.
			Timer t = new Timer();
			unsubscribe(connectionId);
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					subscribe(connectionId);
					// Backoff doubles while below 4. Starting from 1 the delays are 1, 2, 4
					// seconds, then stay at 4. The delay is read before doubling, so each retry
					// uses the previous value.
					if (stream.subTime < 4) {
						stream.subTime = 2 * stream.subTime;
					}
					t.cancel();
				}
			}, stream.subTime * 1000);
			if (roomManagerObserver != null) {
				roomManagerObserver.onError(41, "subscribe failed reconnecting connectid = " + stream.getExtensionId());
			}
		}
	}

	private void rePublish() {
		// -1 means no limit. Otherwise publishing stops being retried once publishCount exceeds
		// the limit.
		if (publishCount > tk_max_reconnect_count && tk_max_reconnect_count != -1) {
			if (roomManagerObserver != null) {
				roomManagerObserver.onInfo(1504, "connectionId = " + myself.peerId);
			}
		} else {
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer thread. Video is always unpublished, but republished only
					// while publishState is above zero. The error report is posted back to the UI
					// thread.
					unpublishStream(myself.peerId, "video");
					if (myself.publishState > 0) {
						publishStream(myself.peerId, "video");
						checkDevice(myself.publishState);
						RunOnUIThread(new Runnable() {
							@Override
							public void run() {
								if (roomManagerObserver != null) {
									roomManagerObserver.onError(31, "connectionId = " + myself.peerId);
								}
							}

						});
					}

					// Same backoff as reSubscribe: 1, 2, 4 seconds, then 4.
					if (publishTime < 4) {
						publishTime = 2 * publishTime;
					}
					t.cancel();
				}
			}, publishTime * 1000);

		}
	}

	//A chat message was received from the signaling server
	private void onMessagereceive(Object args[]) {
		JSONObject js = (JSONObject) args[0];
		final String peerid = js.optString("fromID");
		String message = js.optString("message");
		try {
			// The chat payload is a JSON string nested in "message". If it fails to parse, the
			// message is dropped.
			final JSONObject jsmsg = new JSONObject(message);
			int type = jsmsg.optInt("type");
			String msg = jsmsg.optString("msg");
			String msgtype = jsmsg.optString("msgtype");
			final String nickname = js.optString("nickname");
			final int userrole = js.optInt("role");
			// "ts" is optional. A missing value is passed on as 0.
			long l = 0;
			if (js.has("ts")) {
				l = Long.valueOf(js.opt("ts").toString());
			}
			receiveCount++;
			XLog.i("onMessagereceive" + receiveCount,TAG,Thread.currentThread().getStackTrace()[2].getLineNumber());
			final long ts = l;
			RunOnUIThread(new Runnable() {
				@Override
				public void run() {
					RoomUser user = roomUsers.get(peerid);
					// A sender not in the user list gets a temporary RoomUser built from the
					// message fields. It is not added to roomUsers.
					if (user == null) {
						user = new RoomUser();
						user.peerId = peerid;
						user.nickName = nickname;
						user.role = userrole;
					}
					if (roomManagerObserver != null) {
						roomManagerObserver.onMessageReceived(user, jsmsg, ts);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//Error connecting
	private void onRoomConnectError(Object[] args) {
		XLog.i("Error connecting = " + (args != null ? Arrays.asList(args) : ""),TAG,Thread.currentThread().getStackTrace()[2].getLineNumber());
	}

	private void onReconnectAttempt(Object[] args) {
		// The attempt number is taken as its absolute value before comparing with the limit.
		int reconnectTime = Math.abs((Integer) args[0]);
		XLog.i("reConnectAttempt=" + reconnectTime,TAG,Thread.currentThread().getStackTrace()[2].getLineNumber());
		if (isConnected) {
			// Once a connection has succeeded, reaching the limit stops reconnecting, reports 1502
			// and leaves the room. A limit of -1 never triggers this.
			if (tk_max_reconnect_count != -1 && reconnectTime >= tk_max_reconnect_count) {
				isNeedReconnect = false;
				if (roomManagerObserver != null) {
					roomManagerObserver.onError(1502, "reconnect " + tk_max_reconnect_count + " times fail");
				}
				if (tk_hasWhiteboard) {
					TKNotificationCenter.getInstance().postNotificationName(1011);
				}
				leaveRoom();
			}
		} else if (reconnectTime > 3) {
			// Never connected yet: switch to the next server, then to the backup servers
			if (serverList.size() > 0) {
				configRoomUri = serverList.get(0);
				signal.disconnect();
				step3Connect();
				serverList.remove(0);
				redirectcount++;
				routename = getRouteName(configRoomUri);
			} else if (backUpServerList.size() > 0) {
				configRoomUri = backUpServerList.get(0);
				signal.disconnect();
				step3Connect();
				backUpServerList.remove(0);
				redirectcount++;
				routename = getRouteName(configRoomUri);
			}
		}
	}

	@Override
	public void onRoomConnected() {
		connectEndTime = System.currentTimeMillis();
		// Only a connection that follows a disconnect counts as a reconnection.
		if (isDisconnect) {
			reconnectCount++;
		}
		RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				XLog.i("onRoomConnected",TAG,Thread.currentThread().getStackTrace()[2].getLineNumber());
				isConnect = true;
				isConnected = true;
				// The fallback lists only serve the first connection. isConnected now keeps
				// onReconnectAttempt out of that branch.
				serverList.clear();
				backUpServerList.clear();
				if (connectTime > 0) {
					step2GetFileList(_host, _port, new ClassRoomManagerAsyncHandler() {
						@Override
						public void onComplete(final int ret, Object info) {
							XLog.i("step2GetFileList ret=" + ret,TAG,Thread.currentThread().getStackTrace()[2].getLineNumber());
							// A null file list becomes an empty JSONObject, so notification 1003
							// never carries null.
							if (info != null) {
								roomFileList = info;
							} else {

								roomFileList = new JSONObject();
							}
							if (tk_hasWhiteboard) {
								TKNotificationCenter.getInstance().postNotificationName(1003, roomFileList);
							}
						}
					});
					// Playback mode. peerId is replaced by selfPeerId and roomId becomes
					// tempRoomId + peerId + ":playback", e.g. "r1" and "p2" give "r1p2:playback".
					// This happens before connected().
					if(TextUtils.isEmpty(TKRoomManagerImpl.recordFilePath)) {
						connected();
					}else {
						RunOnUIThread(new Runnable() {
							@Override
							public void run() {
								myself.peerId = selfPeerId;
								roomId = tempRoomId + myself.peerId +":playback";
								connected();
							}
						});
					}
				} else {
					RunOnUIThread(new Runnable() {
						@Override
						public void run() {
							connected();
						}
					});
				}
			}
		});
	}

	/**
	 * Socket和server 断开
	 */
	@Override
	public void onRoomDisconnected(final String err) {
		RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				XLog.i("onRoomDisconnected errmsg = " + err,TAG,Thread.currentThread().getStackTrace()[2].getLineNumber());
				// isDisconnect makes the next onRoomConnected count as a reconnection.
				isDisconnect = true;
				isConnect = false;
				isFirstArrive = false;
				setStatus(8);
			}
		});
	}

	/**
	 * 网络连接丢失
	 */
	@Override
	public void onRoomConnectionLost() {
	}

	/**
	 * 发连接错误
	 */
	@Override
	public void onRoomConnectionError(final Object[] args) {
		onRoomConnectError(args);
	}

	@Override
	public void onRoomReconnectAttempt(final Object[] args) {
		// Reconnect attempts are moved onto the UI thread before handling, like other signaling
		// callbacks.
		RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				onReconnectAttempt(args);
			}
		});
	}

	public boolean isMuteAllStream() {
		return isMuteAllStream;
	}

	public void setMuteAllStream(boolean muteAllStream) {
		isMuteAllStream = muteAllStream;
	}

	//Get the current state of the room
	public int getRoomStatus() {
		return _status;
	}
}

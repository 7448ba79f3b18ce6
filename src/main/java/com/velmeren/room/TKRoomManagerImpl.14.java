package com.velmeren.room;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import com.velmeren.media.TKMediaEngine;
import com.velmeren.signaling.RoomListener;
import com.velmeren.utils.AsyncHttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import thirdpatry.elvishew.xlog.XLog;

public class TKRoomManagerImpl implements TKMediaEngine.Observer, NetBroadcastReceiver.NetEvevt, RoomListener, TKNotificationCenter.NotificationCenterDelegate {

	/**
	 * An error of 0 means success; any other value is passed to onError.
	 */
	interface ClassRoomManagerAsyncHandler {
		void onComplete(int error, Object value);
	}

	/**
	 * _host, myself and roomProperties are static, so they are shared by every instance of this
	 * class.
	 */
	private static String _host;

	private static String TAG = "TKRoomManagerImpl";

	private int _port;

	private int _status;

	private boolean isGetFileListReady;
	private boolean isGetConfigReady;

	private static RoomUser myself = new RoomUser();
	private static JSONObject roomProperties = null;
	public static String recordFilePath = "";

	private static int tk_max_reconnect_count = -1;

	private boolean isLeaveRoom;

	private boolean isCheckRoomBack;

	private boolean isWhereBack;

	private int isAudioOnlyRoom;

	private boolean isFirstConfig;

	private static boolean tk_user_secure_socket = true;

	private static boolean tk_hasWhiteboard = true;
	private static String selfPeerId = "";

	private String roomName;

	private int roomType;

	private String testSpeedData;

	private String defaultServerName;

	private boolean defaultServerRequestIng;

	private String selfIp;

	private Runnable whereRunnable;

	private int whereDelay;

	private TKMediaEngine mediaEngine;

	private TKRoomManagerObserver roomManagerObserver;

	Handler whereHandler;

	/***
	 * 默认服务
	 */
	private void getDefaultService(String host) {
		// Declares the where lookup in flight; both callbacks clear the flag.
		XLog.i("getDefaultService ", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		this.defaultServerRequestIng = true;
		// Port 8080 when tk_user_secure_socket is set, otherwise 81.
		String url = this.getHttpOrHttps() + host + ":" + (tk_user_secure_socket ? 8080 : 81) + "/where.html";
		AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("GET", url, null, new AsyncHttpURLConnection.AsyncHttpEvents() {
			@Override
			public void onHttpError(String errorMessage) {
				XLog.i("getDefaultService errormsg = " + errorMessage, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
				TKRoomManagerImpl.this.defaultServerRequestIng = false;
				if (TKRoomManagerImpl.this.isLeaveRoom) {
					return;
				}
				// With tk_max_reconnect_count at -1 this test never passes, so the where lookup
				// retries without limit. Otherwise it gives up once whereDelay reaches the limit,
				// reports error 11 with "where", and resets whereDelay to 0.
				if (TKRoomManagerImpl.this.whereDelay >= tk_max_reconnect_count && tk_max_reconnect_count != -1) {
					RunOnUIThread(new Runnable() {
						@Override
						public void run() {
							if (TKRoomManagerImpl.this.roomManagerObserver != null) {
								TKRoomManagerImpl.this.roomManagerObserver.onError(11, "where");
							}
							TKRoomManagerImpl.this.whereHandler.removeCallbacks(whereRunnable);
							TKRoomManagerImpl.this.whereDelay = 0;
							return;
						}
					});
				} else {
					// whereDelay is both the retry count and the delay in seconds, so the backoff
					// grows linearly: 1 s, 2 s, 3 s and so on.
					TKRoomManagerImpl.this.whereDelay += 1;
					whereHandler.postDelayed(whereRunnable = new Runnable() {
						@Override
						public void run() {
							// The captured host argument is used here, not the current value of
							// the static _host.
							_host = host;
							// The retry swaps the first host label for "global", so "abc.x.y"
							// becomes "global.x.y". A host with no '.' makes indexOf return -1,
							// and substring then throws.
							if (!_host.substring(0, _host.indexOf(".")).equals("global")) {
								_host = "global" + host.substring(host.indexOf('.'));
							}
							getDefaultService(_host);
						}
					}, TKRoomManagerImpl.this.whereDelay * 1000);
				}
				return;
			}

			@Override
			public void onHttpComplete(String response) {
				XLog.i("getDefaultService success", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
				// whereDelay is reset before the leave check, so a later lookup starts its backoff
				// at 1 s again.
				TKRoomManagerImpl.this.whereDelay = 0;
				if (TKRoomManagerImpl.this.isLeaveRoom) {
					return;
				}

				TKRoomManagerImpl.this.defaultServerRequestIng = false;
				RunOnUIThread(new Runnable() {
					@Override
					public void run() {
						JSONObject response_json;
						try {
							response_json = new JSONObject(response);
							TKRoomManagerImpl.this.defaultServerName = response_json.optString("name");
							if(!TextUtils.isEmpty(TKRoomManagerImpl.this.defaultServerName)) {
								myself.properties.put("servername", defaultServerName);
							}
							TKRoomManagerImpl.this.selfIp = response_json.optString("selfip");
							TKRoomManagerImpl.this.isWhereBack = true;
							if (TKRoomManagerImpl.this.isCheckRoomBack) {
								// The first label of _host is replaced by the server name from the
								// response. The config step runs here only if the room check
								// already came back; otherwise only isWhereBack records this
								// result.
								_host = TKRoomManagerImpl.this.defaultServerName + _host.substring(_host.indexOf("."));
								step2GetConfig(_host, _port, true, 0, new ClassRoomManagerAsyncHandler() {
									@Override
									public void onComplete(int error, Object value) {
										XLog.i("step2GetConfig ret=" + error, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
										if (error == 0 && TKRoomManagerImpl.this._status == 2) {
											// Character 102 of chairmancontrol equal to '1', with
											// no recording path, means connecting waits on the
											// file list. In any other case step3Connect runs at
											// once.
											if (TKRoomManagerImpl.this.getChairmanConfigure(102) && TextUtils.isEmpty(recordFilePath)) {
												if (TKRoomManagerImpl.this.isGetFileListReady && TKRoomManagerImpl.this.isFirstConfig) {
													TKNotificationCenter.getInstance().addObserver(TKRoomManagerImpl.this, 1023);
													TKNotificationCenter.getInstance().postNotificationName(1022);
												}
												// This is set even when the file list is not ready
												// yet.
												TKRoomManagerImpl.this.isGetConfigReady = true;
											} else {
												step3Connect();
											}
										} else {
											RunOnUIThread(new Runnable() {
												@Override
												public void run() {
													if (TKRoomManagerImpl.this.roomManagerObserver != null) {
														TKRoomManagerImpl.this.roomManagerObserver.onError(error, "getconfig");
													}
												}
											});
										}
									}
								});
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

	public void changeDefaultServer(String serverName) {
		this.defaultServerName = serverName;

		// Exactly the services whose name equals serverName are marked default; all others are
		// cleared, and none stay default if nothing matches.
		for (int i = 0; i < services.size(); i++) {
			services.get(i).setDefault(services.get(i).getServiceName().equals(serverName));
		}
	}

	public String getDefaultServerName() {
		return defaultServerName;
	}

	/***
	 * 切换音频房间，房间有视频但是客户端只接受音频
	 */
	public void switchOnlyAudioRoom(boolean isSwitch) {
		// 1 marks audio-only on and 2 marks it off; the int default of 0 means neither call has
		// been made.
		this.isAudioOnlyRoom = isSwitch ? 1 : 2;
		if (this.isAudioOnlyRoom == 1) {
			this.pubMsg("OnlyAudioRoom", "OnlyAudioRoom", "__all", new HashMap(), true, null, null);
		} else {
			this.delMsg("OnlyAudioRoom", "OnlyAudioRoom", "__all", new HashMap<>());
		}
	}

	/**
	 * Drops the last ":"-separated segment, so "a:b:c" gives "a:b". With no ':' in the input,
	 * lastIndexOf returns -1 and substring throws.
	 */
	private String getPeerIdBygetExtensionId(String extensionId) {
		int n = extensionId.lastIndexOf(":");
		String tempPeerId = extensionId.substring(0, n);
		return tempPeerId;

	}

	/***
	 *  回放获取房间信息
	 */
	public void getPlayBackRoomJson(String url) {

		AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("GET", url, null, new AsyncHttpURLConnection.AsyncHttpEvents() {
			@Override
			public void onHttpError(String errorMessage) {
				TKRoomManagerImpl.this.defaultServerRequestIng = false;
				RunOnUIThread(new Runnable() {
					@Override
					public void run() {
						if(TKRoomManagerImpl.this.roomManagerObserver != null && TKRoomManagerImpl.this.roomManagerObserver instanceof TKPlayBackManagerObserver) {
							TKPlayBackManagerObserver _pk = (TKPlayBackManagerObserver) TKRoomManagerImpl.this.roomManagerObserver;
							_pk.onPlayBackRoomJson(1, errorMessage);
							if (TKRoomManagerImpl.tk_hasWhiteboard) {
								TKNotificationCenter.getInstance().postNotificationName(1001, 1, errorMessage);
							}
						}
					}
				});
			}

			@Override
			public void onHttpComplete(String response) {
				TKRoomManagerImpl.this.defaultServerRequestIng = false;
				RunOnUIThread(new Runnable() {
					@Override
					public void run() {
						JSONObject response_json;
						try {
							response_json = new JSONObject(response);
							int code = response_json.optInt("result");
							JSONObject room = response_json.optJSONObject("room");
							if (code == 0) {
								// A success code with no room object is reported as error 1 with
								// "{}".
								if (room == null) {
									if (TKRoomManagerImpl.this.roomManagerObserver != null && TKRoomManagerImpl.this.roomManagerObserver instanceof TKPlayBackManagerObserver) {
										TKPlayBackManagerObserver _pk = (TKPlayBackManagerObserver) roomManagerObserver;
										_pk.onPlayBackRoomJson(1, "{}");
										if (tk_hasWhiteboard) {
											TKNotificationCenter.getInstance().postNotificationName(1001, 1, "{}");
										}
										return;
									}
									return;
								}
								roomProperties = room;
								TKRoomManagerImpl.this.roomName = room.optString("roomname");
								TKRoomManagerImpl.this.roomType = room.optInt("roomtype");
								// The video config is applied only when width, height and frame
								// rate are all non-zero.
								if (room.optInt("videowidth") != 0 && room.optInt("videoheight") != 0 && room.optInt("videoframerate") != 0) {
									TKRoomManagerImpl.this.dealWithVideoConfig(room.optInt("videowidth"), room.optInt("videoheight"), room.optInt("videoframerate"));
								}
							}
							// Only a success code reaches the observer here, and only if it is a
							// TKPlayBackManagerObserver. The 1001 notification mirrors the same
							// callback.
							if (TKRoomManagerImpl.this.roomManagerObserver != null && code == 0 && TKRoomManagerImpl.this.roomManagerObserver instanceof TKPlayBackManagerObserver) {
								TKPlayBackManagerObserver _pk = (TKPlayBackManagerObserver) TKRoomManagerImpl.this.roomManagerObserver;
								_pk.onPlayBackRoomJson(code, response);
								if (tk_hasWhiteboard) {
									TKNotificationCenter.getInstance().postNotificationName(1001, code, response);
								}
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

	/***
	 * 获取房间人数
	 * @param search 关键词
	 */
	public void getRoomUserNum(int[] role, String search) {
		XLog.i("getRoomUserNum ", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		String url = this.getHttpOrHttps() + _host + ":" + _port + "/ClientAPI/getroomusernum";
		JSONObject data = new JSONObject();
		try {
			// roomProperties must already be set before this call.
			String companyId = roomProperties.optString("companyid");
			data.put("companyid", companyId);
			data.put("serial", roomId);
			data.put("search", TextUtils.isEmpty(search) ? "" : search);
			JSONArray rolearr = new JSONArray();
			for (int i = 0; i < role.length; i++) {
				rolearr.put(role[i]);
			}
			data.put("role", rolearr);
			boolean first = true;
			String params = "";
			// Values are joined as key=value with '&' in their JSON text form, so a role array
			// appears as role=[0,2]. Key order follows JSONObject iteration.
			for (Iterator<String> iterator = data.keys(); iterator.hasNext(); ) {
				String key = iterator.next();
				if (first) {
					first = false;
				} else {
					params += "&";
				}
				params += key + "=" + data.get(key);
			}

			AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("POST", url, params, new AsyncHttpURLConnection.AsyncHttpEvents() {
				@Override
				public void onHttpError(String errorMessage) {
					// On failure nothing is reported to the observer; it is only logged.
					XLog.i("getRoomUserNum errormsg = " + errorMessage, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
				}

				@Override
				public void onHttpComplete(String response) {
					XLog.i("getRoomUserNum success", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

					RunOnUIThread(new Runnable() {
						@Override
						public void run() {
							JSONObject jsobj;
							try {
								jsobj = new JSONObject(response);
								int result = jsobj.optInt("result");

								int num = 0;
								// num stays 0 whenever result is non-zero.
								if (result == 0) {
									num = jsobj.optInt("num");
								}
								if (TKRoomManagerImpl.this.roomManagerObserver != null) {
									TKRoomManagerImpl.this.roomManagerObserver.onGetRoomUserNumBack(result, num);
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					});

				}
			});
			httpConnection.send();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/***
	 * 获取房间用户列表
	 * @param order 排序规则
	 */
	public void getRoomUsers(int[] role, int start, int max, String search, HashMap<String, Object> order) {
		XLog.i("getRoomUsers ", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		String url = this.getHttpOrHttps() + _host + ":" + _port + "/ClientAPI/getroomusers";
		JSONObject data = new JSONObject();
		if (roomProperties != null) {
			String companyId = roomProperties.optString("companyid");
			try {
				data.put("companyid", companyId);
				data.put("serial", roomId);
				data.put("start", start);
				data.put("max", max);
				data.put("search", TextUtils.isEmpty(search) ? "" : search);
				JSONArray rolearr = new JSONArray();
				for (int i = 0; i < role.length; i++) {
					rolearr.put(role[i]);
				}
				data.put("role", rolearr);
				JSONArray orderArr = new JSONArray();
				// Each order entry becomes its own single-key object. With no order given, the
				// default is [{"ts":"asc"}].
				if (order != null && order.size() > 0) {
					for (String key : order.keySet()) {
						JSONObject jo = new JSONObject();
						jo.put(key, order.get(key));
						orderArr.put(jo);
					}
				} else {
					JSONObject jo = new JSONObject();
					jo.put("ts", "asc");
					orderArr.put(jo);
				}
				data.put("order", orderArr);
				boolean first = true;
				String params = "";
				for (Iterator<String> iterator = data.keys(); iterator.hasNext(); ) {
					String key = iterator.next();
					if (first) {
						first = false;
					} else {
						params += "&";
					}
					params += key + "=" + data.get(key);
				}
				AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("POST", url, params, new AsyncHttpURLConnection.AsyncHttpEvents() {
					@Override
					public void onHttpError(String errorMessage) {
						XLog.i("getRoomUsers errormsg = " + errorMessage, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
					}

					@Override
					public void onHttpComplete(String response) {
						XLog.i("getRoomUsers success", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

						RunOnUIThread(new Runnable() {
							@Override
							public void run() {
								JSONObject jsobj;
								try {
									jsobj = new JSONObject(response);
									int result = jsobj.optInt("result");

									// The observer is called only when result is 0 and a userlist
									// exists; otherwise the reply is dropped.
									if (result == 0 && jsobj.optJSONArray("userlist") != null) {
										ArrayList<RoomUser> userList = new ArrayList<>();
										for (int i = 0; i < jsobj.optJSONArray("userlist").length(); i++) {
											JSONObject user = jsobj.optJSONArray("userlist").optJSONObject(i);

											RoomUser roomUser = new RoomUser(user);
											XLog.i(user.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
											userList.add(roomUser);
										}
										if (TKRoomManagerImpl.this.roomManagerObserver != null) {
											TKRoomManagerImpl.this.roomManagerObserver.onGetRoomUsersBack(result, userList);
										}
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
						});
					}
				});
				httpConnection.send();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	boolean isStartTestingNetSpeed;

	/***
	 * 开始测试当前网络
	 */
	public void startNetworkTest() {
		// The flag makes repeated calls start only one where lookup.
		if (!isStartTestingNetSpeed) {
			isStartTestingNetSpeed = true;
			String url = this.getHttpOrHttps() + "global.roomhost.example:" + (tk_user_secure_socket ? 8080 : 81) + "/where.html";

			AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("GET", url, null, new AsyncHttpURLConnection.AsyncHttpEvents() {
				@Override
				public void onHttpError(String errorMessage) {
					RunOnUIThread(new Runnable() {
						@Override
						public void run() {
						}
					});
				}

				@Override
				public void onHttpComplete(String response) {
					RunOnUIThread(new Runnable() {
						@Override
						public void run() {
							JSONObject response_json;
							try {
								response_json = new JSONObject(response);
								TKRoomManagerImpl.this.defaultServerName = response_json.optString("name");
								TKRoomManagerImpl.this.selfIp = response_json.optString("selfip");
								final String tempHost = defaultServerName + ".roomhost.example";
								// The Timer is created lazily, because stopNetworkTest cancels and
								// nulls it and a cancelled java.util.Timer cannot schedule again.
								if (testSpeedTimer == null) {
									testSpeedTimer = new Timer();
								}
								// The speed test starts 3000 ms later on the Timer thread; its
								// result is handed to the UI thread.
								testSpeedTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										testSpeed(tempHost);
									}
								}, 3000);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					});
				}
			});
			httpConnection.send();
		}
	}

	private void testSpeed(String sighost) {
		final long startTestTime = System.currentTimeMillis();
		// Port 443 when secure, otherwise 80. The current time in the path gives each request a
		// distinct URL.
		String url = this.getHttpOrHttps() + sighost + ":" + (tk_user_secure_socket ? 443 : 80) + "/speed.php/ts/" + System.currentTimeMillis() + "/data/" + testSpeedData;
		AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("GET", url, null, new AsyncHttpURLConnection.AsyncHttpEvents() {
			@Override
			public void onHttpError(String errorMessage) {
			}

			@Override
			public void onHttpComplete(String response) {
				RunOnUIThread(new Runnable() {
					@Override
					public void run() {
						long finishTestTime = System.currentTimeMillis();
						// The time is counted from before the request is built, up to when the UI
						// runnable runs.
						long time = finishTestTime - startTestTime;
						int delay_level;
						// The levels are <80 ms → 1, <150 → 2, <300 → 3, <500 → 4, else 5; for
						// example, 120 ms gives level 2.
						if (time < 80) {
							delay_level = 1;
						} else if (time < 150) {
							delay_level = 2;
						} else if (time < 300) {
							delay_level = 3;
						} else if (time < 500) {
							delay_level = 4;
						} else {
							delay_level = 5;
						}
						if (roomManagerObserver != null) {
							roomManagerObserver.onNetworkQuality(delay_level, time);
						}
					}
				});
			}
		});
		httpConnection.send();
	}

	public void stopNetworkTest() {
		if (testSpeedTimer != null) {
			testSpeedTimer.cancel();
			testSpeedTimer = null;
		}
	}

	/***
	 * 释放媒体资源
	 */
	public void destroy() {
		XLog.i("TKRoomManagerlpml destroy", TAG, 0);
		selfPeerId = "";
		if (mediaEngine != null) {
			// The media status is set to 3 before the local tracks are stopped and the engine is
			// closed. mediaEngine itself is left assigned.
			this.setMediaStatus(3);
			mediaEngine.stopLocalAudioTrack();
			mediaEngine.stopLocalMedia();
			mediaEngine.close();
		}
	}

	private boolean getChairmanConfigure(int index) {
		boolean configured = false;
		// The result is false when roomProperties is unset, chairmancontrol is empty, or the
		// string is too short. The index is 0-based, so index 102 needs at least 103 characters.
		if (roomProperties != null) {
			String chairMan = roomProperties.optString("chairmancontrol");
			if (!TextUtils.isEmpty(chairMan)) {
				if (chairMan.length() > index) {
					if (chairMan.charAt(index) == '1') {
						configured = true;
					}
				}
			}
		}

		return configured;
	}

	Timer testSpeedTimer;

	private ArrayList<Service> services;

	private String roomId;

	private String getIP(Context context) {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Returns the first non-loopback IPv4 address over all interfaces. It returns
					// null when there is none or when listing the interfaces fails.
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return null;
	}

}

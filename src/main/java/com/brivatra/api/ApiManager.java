/*
 * Talks to the backend over HTTP through one shared AsyncHttpClient and hands every result to the
 * login or main activity through their static Instance fields rather than returning it. logIn
 * posts the credentials and, on an "ok" status, chains into getProfile, which either rejects
 * teacher accounts or builds a UserInfo for the login screen; in updating mode getProfile instead
 * ends by asking the main activity to reload rooms. The room list, feedback and recording calls
 * parse JSON into RoomInfo or FeedbackInfo objects and pass null to the activity on HTTP failure
 * or a JSON error. Cover images are fetched one at a time under the isLoading flag and stored in
 * the main activity's image map, keyed by relative path.
 */
package com.brivatra.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.brivatra.KidoLoginActivity;
import com.brivatra.KidoMainActivity;
import com.brivatra.items.FeedbackInfo;
import com.brivatra.items.RoomInfo;
import com.brivatra.items.UserInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager {

	private static ApiManager mInstance = null;
	/**
	 * Static, so every ApiManager request in the app goes through this one client and its
	 * single-thread pool.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	static {
		// One request at a time: the client's requests share one HttpContext, so two running at
		// once can read each other's released connection and fail ("Connection has been shut down").
		client.setThreadPool(Executors.newSingleThreadExecutor());
	}

	/**
	 * Appended directly to the base URL given to getRecording.
	 */
	String getRecordListURL = "getrecordlist";

	String userBaseURL = "http://api.example/index.php";
	String roomCoverBaseURL = "http://api.example/globaltalk/";

	/**
	 * Set when a cover download starts and cleared in either callback; while it is set, further
	 * cover requests are dropped, not queued.
	 */
	boolean isLoading = false;

	/**
	 * The instance is created on first call, which also turns on redirects for the shared client;
	 * later calls return the same object.
	 */
	public static ApiManager getInstance() {
		if (mInstance == null) {
			mInstance = new ApiManager();
			mInstance.setRedirect();
		}
		return mInstance;
	}

	public void setRedirect(){
		// The three flags enable redirects, relative redirects and circular redirects on the
		// shared client.
		client.setEnableRedirects(true, true, true);
	}

	public void logIn(String username, String password){
		RequestParams params = new RequestParams();
		params.put("option", "com_jbackend");
		params.put("view", "request");
		params.put("action", "post");
		params.put("module", "user");
		params.put("resource", "login");
		params.put("username", username);
		params.put("password", password);

		// Posted, so the credentials travel in the request body and not in the URL.
		client.post(userBaseURL, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jObjLogin) {

				try{
					String status = jObjLogin.getString("status");
					// On "ok" the returned userid feeds getProfile with isUpdating false, so the
					// login screen receives the final result.
					if(status.compareTo("ok") == 0){
						String userid = jObjLogin.getString("userid");
						getProfile(false, userid);
					} else {
						// The server's error_description is shown; if that field is absent, the
						// JSONException path shows the generic message instead.
						String error_desc = jObjLogin.getString("error_description");
						KidoLoginActivity.Instance.logIn(false, null, error_desc);
					}
				} catch(JSONException e) {
					e.printStackTrace();
					KidoLoginActivity.Instance.logIn(false, null, "Login failed");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				KidoLoginActivity.Instance.logIn(false, null, "Login failed");
			}
		});
	}

	public void logout(){
		RequestParams params = new RequestParams();
		params.put("option", "com_jbackend");
		params.put("view", "request");
		params.put("action", "get");
		params.put("module", "user");
		params.put("resource", "logout");

		// Both callbacks are empty, so callers get no confirmation that the session ended.
		client.get(userBaseURL, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jObjLogout) {		

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

			}
		});
	}

	/**
	 * With isUpdating true every outcome ends in KidoMainActivity.getRoomList; with false every
	 * outcome ends in KidoLoginActivity.logIn, failures also logging out first.
	 */
	public void getProfile(final boolean isUpdating, String userid){

		try{
			RequestParams params = new RequestParams();
			params.put("option", "com_globaltalk");
			params.put("task", "api.getProfile");
			params.put("userid", userid);
	 
			client.get(userBaseURL, params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject jObjProfile) {
					try{
						UserInfo userInfo = new UserInfo();
	
						JSONObject jObjGroup = jObjProfile.getJSONObject("groups");
	
						Iterator<String> iter = jObjGroup.keys();
						
						JSONObject jObjOption = jObjProfile.getJSONObject("options");
						// The teacher group id is read before the loop so each group value can be
						// compared against it.
						userInfo.teacher_group_id = jObjOption.getInt("teachergroupid");
						int groupCount = 0;
						// groupCount is the number of groups, kept only if none matches; e.g.
						// groups {a:2, b:5} with teacher id 7 give 2, while a value of 7 ends the
						// method early.
						while (iter.hasNext()) {
							String key = iter.next();
							int groupValue = jObjGroup.getInt(key);
							// Teachers are not allowed to log in here
							if(groupValue == userInfo.teacher_group_id){
								// In updating mode a teacher match skips building the profile and
								// only reloads rooms.
								if(isUpdating){
									KidoMainActivity.Instance.getRoomList();
									return;
								}
								// In login mode the server session is ended before the rejection
								// message is shown.
								logout();
								KidoLoginActivity.Instance.logIn(false, null, "Only students can login");
								return;
							}
							groupCount++;
						}
						
						userInfo.groupCount = groupCount;
						userInfo.groups = jObjGroup;
	
						userInfo.globaltalk_URL = jObjOption.getString("url");
						userInfo.globaltalk_key = jObjOption.getString("key");
						userInfo.globaltalk_domain = jObjOption.getString("domain");
						userInfo.globaltalk_id = jObjOption.getString("userid");
						userInfo.globaltalk_password = jObjOption.getString("userpassword");
	
						userInfo.id = jObjProfile.getInt("id");
						userInfo.name = jObjProfile.getString("name");
						userInfo.groupTitle = jObjProfile.getString("groupTitle");
	
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
						// If either date fails to parse, neither date field is set, but login
						// still proceeds; a failed first parse skips the second.
						try {
							Date registerDate = dateFormat.parse(jObjProfile.getString("registerDate"));
							Date lastvisitDate = dateFormat.parse(jObjProfile.getString("lastvisitDate"));
	
							userInfo.registerDate = registerDate.getTime();
							userInfo.lastvisitDate = lastvisitDate.getTime();
						} catch (ParseException e) {
							e.printStackTrace();
						}
	
						// In updating mode the built UserInfo is discarded; only the room reload
						// is triggered.
						if(isUpdating){
							KidoMainActivity.Instance.getRoomList();
							return;
						}
						KidoLoginActivity.Instance.logIn(true, userInfo, null);
	
					} catch (JSONException e) {
						e.printStackTrace();
						if(isUpdating){
							KidoMainActivity.Instance.getRoomList();
						} else {
							logout();
							KidoLoginActivity.Instance.logIn(false, null, "Login failed");
						}
					}
				}
	
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					if(isUpdating){
						KidoMainActivity.Instance.getRoomList();
					} else {
						logout();
						KidoLoginActivity.Instance.logIn(false, null, "Login failed");
					}
				}
			});
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	public void getFeedbacks(int studentId) {
		RequestParams params = new RequestParams();
		params.put("option", "com_globaltalk");
		params.put("task", "api.getFeedbacks");	
		params.put("userid", studentId);

		client.get(userBaseURL, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jObjList) {

				try{
					JSONArray jFeedbackList = jObjList.getJSONArray("feedbacks");
					ArrayList<FeedbackInfo> feedbackList = new ArrayList<FeedbackInfo>();

					// Every element needs all rating and text fields; one missing field throws
					// JSONException, which drops the whole list and sends null.
					for (int i = 0; i < jFeedbackList.length(); i++) {

						FeedbackInfo feedbackInfo = new FeedbackInfo();
						JSONObject feedback = jFeedbackList.getJSONObject(i);

						feedbackInfo.pronunciationRating = feedback.getInt("pronunciation");
						feedbackInfo.participateRating = feedback.getInt("interaction");
						feedbackInfo.speakingRating = feedback.getInt("speaking");

						feedbackInfo.feedback = feedback.getString("feedback");
						feedbackInfo.serial = feedback.getString("classroom_id");

						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

						try {
							// A bad date leaves this entry's date unset but still keeps the entry.
							Date date = dateFormat.parse(feedback.getString("date"));
							feedbackInfo.date = date.getTime();
						} catch (ParseException e) {
							e.printStackTrace();
						}

						feedbackList.add(feedbackInfo);
					}
					KidoMainActivity.Instance.setFeedbackList(feedbackList);

				} catch(JSONException e) {
					e.printStackTrace();
					KidoMainActivity.Instance.setFeedbackList(null);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				KidoMainActivity.Instance.setFeedbackList(null);
			}
		});
	}

	public void getRoomList(int group) {
		RequestParams params = new RequestParams();
		params.put("option", "com_globaltalk");
		params.put("task", "api.getRoomList");	
		params.put("usergroup", group);

		client.get(userBaseURL, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jObjList) {

				try{
					JSONArray roomJSONArray = jObjList.getJSONArray("results");
					ArrayList<RoomInfo> roomlist = new ArrayList<RoomInfo>();

					for (int i = 0; i < roomJSONArray.length(); i++) {

						RoomInfo roomInfo = new RoomInfo();							
						JSONObject room = roomJSONArray.getJSONObject(i);

						roomInfo.id = room.getString("id");

						roomInfo.name = room.getString("name");
						roomInfo.serial = room.getString("roomserialid");
						roomInfo.teacherName = room.getString("teachername");
						
						// A relative path, later joined to roomCoverBaseURL by
						// downloadLessonCoverImage.
						roomInfo.lessoncoverUrl = room.getString("lessoncover");


						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						try {
							Date durationStart = dateFormat.parse(room.getString("starttime"));
							Date durationEnd = dateFormat.parse(room.getString("endtime"));

							roomInfo.startTime = durationStart.getTime();
							roomInfo.endTime = durationEnd.getTime();
						} catch (ParseException e) {
							e.printStackTrace();
						}

						roomlist.add(roomInfo);
					}

					// The list keeps server order; RoomListAdapter's stored positions index into
					// it.
					KidoMainActivity.Instance.setRoomList(roomlist);

				} catch(JSONException e) {
					e.printStackTrace();
					KidoMainActivity.Instance.setRoomList(null);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				KidoMainActivity.Instance.setRoomList(null);
			}
		});
	}

	public void getRecording(String baseURL, String key, String serial) {	
		// The base must end with a path separator, since the name is appended with no separator,
		// e.g. base + "/" gives base + "/getrecordlist".
		String url = baseURL + getRecordListURL;

		RequestParams params = new RequestParams();
		params.put("key", key);
		params.put("serial", serial);

		client.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jObjList) {

				try{
					int nRet = jObjList.getInt("result");
					// Result 0 means success, and only the first recording is used; an empty list
					// returns with no callback, so the activity is not notified.
					if(nRet == 0){
						JSONArray roomJSONArray = jObjList.getJSONArray("recordlist");
						if(roomJSONArray.length() == 0) {
							return;
						}

						JSONObject room = roomJSONArray.getJSONObject(0);

						// This RoomInfo carries only serial and recordPath, for the activity to
						// match against its rooms.
						RoomInfo roomInfo = new RoomInfo();	

						roomInfo.serial = room.getString("serial");
						roomInfo.recordPath = room.getString("recordpath");

						KidoMainActivity.Instance.updateRecordingURL(roomInfo);
					} else {
						KidoMainActivity.Instance.updateRecordingURL(null);
					}

				} catch(JSONException e) {
					e.printStackTrace();
					KidoMainActivity.Instance.updateRecordingURL(null);
				}              
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// errorResponse may be null; String.valueOf logs "null" instead of throwing.
				Log.w("getRecordList Fail", String.valueOf(errorResponse));
				KidoMainActivity.Instance.updateRecordingURL(null);
			}
		});
	}

	public void downloadLessonCoverImage(final String url) {
		
		// Null or empty paths return before isLoading is touched, so they never block a later
		// download.
		if(url == null)
			return;
		
		if(url.compareTo("") == 0)
			return;
		
		// Only one cover download at a time
		if(isLoading)
			return;
		
		// Set before the request is sent; both callbacks clear it only after updateRoom has run.
		isLoading = true;
		
		client.get(roomCoverBaseURL + url, new BinaryHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {

				// decodeByteArray returns null for bytes that are not an image, so the map can
				// hold null here too.
				Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				KidoMainActivity.Instance.images.put(url, bm);
				
				KidoMainActivity.Instance.updateRoom();
				isLoading = false;
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				// Storing null marks the URL as fetched, so FeedbackListAdapter's containsKey
				// check does not request it again.
				KidoMainActivity.Instance.images.put(url, null);
				
				KidoMainActivity.Instance.updateRoom();
				isLoading = false;
			}
		});
	}
}

/*
 * Implements the Sina Weibo side of WeiboApi. Each request method fills a WeiboParameters set,
 * sends it through a new WeiboHttp with the access token, and then either returns the raw response
 * string or parses the JSON into SinaWeiboUser or SinaWeiboStatus objects. Login runs the SDK's
 * SSO authorization, fetches the user's profile on a worker thread, and hands the resulting
 * WeiboAccount back through a Handler. syncPhotoStatusByCityName chains two calls: it geocodes the
 * city name, then queries nearby photos. Public request methods take the token as Object and cast
 * it to String.
 */
package com.lenovo.weibo.sina;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lenovo.weather.utlis.CustomJson;
import com.lenovo.weibo.WeiboAccount;
import com.lenovo.weibo.WeiboApi;
import com.lenovo.weibo.WeiboConfig;
import com.lenovo.weibo.WeiboException;
import com.lenovo.weibo.WeiboParameters;
import com.lenovo.weibo.data.Geo;
import com.lenovo.weibo.data.WeiboStatus;
import com.lenovo.weibo.data.WeiboUser;
import com.lenovo.weibo.sina.net.WeiboHttp;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SinaWeiboApi extends WeiboApi {

	/**
	 * URI schemes and their query parameter names; the uid and screen_name names are also sent as
	 * request parameters by getUsersShow.
	 */
	public static final String TAGS_SCHEMA = "sinaweibo://show_tags_info";
	public static final String TAGS_PARAM_NAME = "tag_name";
	public static final String USER_SCHEMA = "sinaweibo://show_user_info";
	public static final String USER_PARAM_UID = "uid";
	public static final String USER_PARAM_SCREEN_NAME = "screen_name";

	// HTTP接口地址
	private static final String WEIBO_SERVER = WeiboConfig.getWeiboServer();
	/**
	 * Endpoint URLs are built once, at class load, from the server prefix WeiboConfig supplies.
	 */
	private static final String URL_STATUSES_UPDATE = WEIBO_SERVER + "statuses/update.json"; // 发布一条微博信息
	private static final String URL_STATUSES_UPLOAD = WEIBO_SERVER + "statuses/upload.json"; // 发布一条微博信息并上传图片
	private static final String URL_STATUSES_DESTROY = WEIBO_SERVER + "statuses/destroy.json"; // 根据微博ID删除指定微博
	private static final String URL_STATUSES_REPOST = WEIBO_SERVER + "statuses/repost.json"; // 转发一条微博
	private static final String URL_COMMENTS_CREATE = WEIBO_SERVER + "comments/create.json"; // 评论一条微博
	private static final String URL_STATUSES_USER_TIMELINE = WEIBO_SERVER + "statuses/user_timeline.json"; // 获取用户发布的微博信息列表
	private static final String URL_USERS_SHOW = WEIBO_SERVER + "users/show.json"; // 根据用户id获取用户信息
	private static final String URL_FRIENDSHIPS_FRIENDS = WEIBO_SERVER + "friendships/friends.json"; // 获取用户的关注列表
	private static final String URL_PLACE_NEARBY_PHOTOS = WEIBO_SERVER + "place/nearby/photos.json"; // 按照给定的地理位置参数获取附近的照片内容
	private static final String URL_PLACE_NEARBY_POIS = WEIBO_SERVER + "place/nearby/pois.json"; // 按照给定的地理位置参数获取附近的地点信息
	private static final String URL_LOCATION_GEO_ADDRESS_TO_GEO = WEIBO_SERVER + "location/geo/address_to_geo.json"; // 将地址转换为经纬度信息
	private static final String URL_LOCATION_MOBILE_GETLOCATION = WEIBO_SERVER + "location/mobile/get_location.json"; // 根据移动网络信息获取位置信息

	/**
	 * Passed as the scope argument to WeiboAuth in Login.
	 */
	public static final String SCOPE = null;

	/**
	 * Holds one page of the follow list: the users parsed from the response and the cursor string
	 * to request the next page. It is a non-static inner class, so each instance belongs to an
	 * enclosing SinaWeiboApi.
	 */
	public class SinaWeiboUserFriendshipsResult {
		public String next_cursor;
		public ArrayList<WeiboUser> mWeiboUser;
	}

	@Override
	public int getMaxBlogLen() {
		// newBlog truncates status text to this many UTF-16 chars before posting.
		return 140;
	}

	/**
	 * Looks up a user by uid, or by screen_name only when uid is null; if both are null, no
	 * identifying parameter is sent. Any exception from parsing the response or building
	 * SinaWeiboUser is wrapped in SinaWeiboException, so a normal return is never null.
	 */
	public SinaWeiboUser getUsersShow(Context context, String uid, String screen_name, Object token) throws WeiboException {
		WeiboHttp weiboHttp = new WeiboHttp();
		WeiboParameters weiboParameters = new WeiboParameters();
		if (uid != null) {
			weiboParameters.add(USER_PARAM_UID, uid);
		}else if (screen_name != null) {
			weiboParameters.add(USER_PARAM_SCREEN_NAME, screen_name);
		}

		String jsonString = weiboHttp.get(context, URL_USERS_SHOW, weiboParameters, (String) token);
		SinaWeiboUser weiboUser = null;
		try {
			JSONObject object = new JSONObject(jsonString);
			weiboUser = new SinaWeiboUser(object);
		} catch (Exception e) {
			throw new SinaWeiboException(e);
		}
		return weiboUser;
	}

	@Override
	public Object Login(final Activity activity, final OnLoginListener listener) {
		WeiboAuth weiboAuth = new WeiboAuth(activity, WeiboConfig.getAppKey(), WeiboConfig.getRedirectUrl(), SCOPE);
		SsoHandler ssoHandler = new SsoHandler(activity, weiboAuth);
		ssoHandler.authorize(new WeiboAuthListener() {

			@Override
			public void onWeiboException(com.sina.weibo.sdk.exception.WeiboException e) {
				listener.onLoginError(new SinaWeiboException(e.getLocalizedMessage()));
			}

			@Override
			public void onComplete(Bundle values) {

				final Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
				// An invalid session ends the login here; if the bundle carried a "code" value, it
				// is appended to the error message.
				if (!accessToken.isSessionValid()) {
					String code = values.getString("code");
					String message = "weibosdk_demo_toast_auth_failed";
					if (!TextUtils.isEmpty(code)) {
						message = message + "\nObtained the code: " + code;
					}
					listener.onLoginError(new SinaWeiboException(message));
				} else {
					// The Handler binds to the thread that runs onComplete, so the listener is
					// called on that thread, not on the worker. Message what 0 carries a
					// WeiboAccount, and -1 carries a WeiboException.
					final Handler loginHandler = new Handler() {

						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
							case 0:
								WeiboAccount account = (WeiboAccount) msg.obj;
								listener.onLoginSuccess(account);
								break;
							case -1:
								WeiboException e = (WeiboException) msg.obj;
								listener.onLoginError(e);
								break;
							default:
								break;
							}
						}
					};

					// The profile request runs on a separate thread so the network call does not
					// block the callback thread. Only WeiboException is caught and forwarded as
					// what -1.
					new Thread() {
						public void run() {
							try {
								WeiboUser user = getUsersShow(activity, accessToken.getUid(), null, accessToken.getToken());
								WeiboAccount account = new WeiboAccount(1, user.getmScreenName(), user.getmServerId(), accessToken.getToken(),
										accessToken.getExpiresTime());
								Message msg = loginHandler.obtainMessage(0);
								msg.obj = account;
								loginHandler.sendMessage(msg);
							} catch (WeiboException e) {
								Message msg = loginHandler.obtainMessage(-1);
								msg.obj = e;
								loginHandler.sendMessage(msg);
							}
						};
					}.start();

				}

			}

			@Override
			public void onCancel() {
				listener.onLoginCancel();
			}
		});
		return ssoHandler;
	}

	/**
	 * Geocodes an address and keeps only the first entry of "geos", since the loop breaks after
	 * index 0. A null response or an empty array yields null. A missing "geos" key or a malformed
	 * entry is rethrown as SinaWeiboException.
	 */
	private Geo locationGeoAddressToGeo(Context context, String address, String token) throws WeiboException {
		WeiboHttp weiboHttp = new WeiboHttp();
		WeiboParameters weiboParameters = new WeiboParameters();
		weiboParameters.add("address", address);
		String jsonString = weiboHttp.get(context, URL_LOCATION_GEO_ADDRESS_TO_GEO, weiboParameters, token);
		Geo geo = null;
		if (jsonString != null) {
			try {
				JSONObject object = new JSONObject(jsonString);
				JSONArray geos = object.getJSONArray("geos");
				for (int i = 0; i < geos.length(); i++) {
					JSONObject geoObject = geos.getJSONObject(i);
					float longitude = (float) CustomJson.getDouble("longitude", geoObject);
					float latitude = (float) CustomJson.getDouble("latitude", geoObject);
					geo = new Geo(longitude, latitude);
					break;
				}
			} catch (JSONException e) {
				throw new SinaWeiboException(e);
			}
		}

		return geo;
	}

	@Override
	public ArrayList<WeiboStatus> syncPhotoStatusByCityName(Context context, String city, Object token, Map extras) throws WeiboException {
		ArrayList<WeiboStatus> statuses = null;
		Geo geo = null;
		int count = 0;
		// Retries geocoding only on error 21903. Trace: first failure, count 0 becomes 1; second,
		// 1 becomes 2; the third failure sees count == 2 and rethrows. That caps it at three
		// calls. Any other error type is rethrown at once.
		while (true) {
			try {
				geo = locationGeoAddressToGeo(context, city, (String) token);
			} catch (SinaWeiboException e) {
				switch (e.getExceptionType()) {
				case SinaWeiboException.WEIBO_ERROR_21903:
					// 最多尝试三次
					if (count == 2) {
						throw e;
					}
					count++;
					continue;
				default:
					throw e;
				}
					
			}

			break;
		}

		// A city that cannot be geocoded returns null rather than an empty list.
		if (geo == null) {
			return null;
		}
		WeiboHttp weiboHttp = new WeiboHttp();
		WeiboParameters weiboParameters = new WeiboParameters();
		weiboParameters.add("lat", String.valueOf(geo.getmLatitude()));
		weiboParameters.add("long", String.valueOf(geo.getmLongitude()));
		// Fixed search radius and page size; only the page number can come from the caller, as a
		// String under "page" in extras.
		weiboParameters.add("range", "11132");
		weiboParameters.add("count", "20");
		if (extras != null) {
			String page = (String) extras.get("page");
			if (page != null) {
				weiboParameters.add("page", page);
			}
		}

		String jsonString = weiboHttp.get(context, URL_PLACE_NEARBY_PHOTOS, weiboParameters, (String) token);
		// A null response also returns null. Otherwise the list holds one SinaWeiboStatus per
		// entry of "statuses" and may be empty.
		if (jsonString != null) {
			statuses = new ArrayList<WeiboStatus>();
			try {
				JSONObject object = new JSONObject(jsonString);
				JSONArray photos = object.getJSONArray("statuses");
				for (int i = 0; i < photos.length(); i++) {
					JSONObject photoObject = photos.getJSONObject(i);
					SinaWeiboStatus status = new SinaWeiboStatus(photoObject);
					statuses.add(status);
				}
			} catch (JSONException e) {
				throw new SinaWeiboException(e);
			}
		}
		return statuses;
	}

	@Override
	public String newBlog(Context context, String content, Uri pic, float latitude, float longitude, Object token) throws WeiboException {
		WeiboHttp weiboHttp = new WeiboHttp();
		WeiboParameters weiboParameters = new WeiboParameters();
		String sendContent = content;
		// content must not be null. Example: 150 characters are cut to the first 140.
		if (sendContent.length() > getMaxBlogLen()) {
			sendContent = sendContent.substring(0, getMaxBlogLen());
		}
		weiboParameters.add("status", sendContent);
		// Coordinates are sent only when both are non-zero, so a point lying exactly on the
		// equator or the prime meridian is posted without a location.
		if (0.0f != latitude && 0.0f != longitude) {
			weiboParameters.add("lat", String.valueOf(latitude));
			weiboParameters.add("long", String.valueOf(longitude));
		}
		String url = null;
		// With a picture, the upload endpoint is used and the Uri's string form goes in "pic";
		// otherwise it is a text-only update. The raw response string is returned in both cases.
		if (pic != null) {
			url = URL_STATUSES_UPLOAD;
			// 直接传入图片路径
			weiboParameters.add("pic", pic.toString());
		} else {
			url = URL_STATUSES_UPDATE;
		}

		return weiboHttp.post(context, url, weiboParameters, (String) token);
	}

	@Override
	public String locationMobileGetLocation(Context context, String json, Object token) throws WeiboException {
		WeiboHttp weiboHttp = new WeiboHttp();
		WeiboParameters weiboParameters = new WeiboParameters();
		// The caller's JSON string is forwarded unchanged as the single "json" POST field, and the
		// raw response is returned.
		weiboParameters.add("json", json);
		return weiboHttp.post(context, URL_LOCATION_MOBILE_GETLOCATION, weiboParameters, (String) token);
	}

	@Override
	public String placeNearbyPois(Context context, float latitude, float longitude, String content, int count, int page, Object token) throws WeiboException {
		WeiboHttp weiboHttp = new WeiboHttp();
		WeiboParameters weiboParameters = new WeiboParameters();
		weiboParameters.add("lat", String.valueOf(latitude));
		weiboParameters.add("long", String.valueOf(longitude));
		// 搜索范围，单位是米
		weiboParameters.add("range", "2000");
		if (content != null) {
			// The "q" keyword filter is added only when content is non-null. count and page are
			// always sent as decimal strings.
			weiboParameters.add("q", content);
		}
		weiboParameters.add("count", String.valueOf(count));
		weiboParameters.add("page", String.valueOf(page));
		return weiboHttp.get(context, URL_PLACE_NEARBY_POIS, weiboParameters, (String) token);
	}

	@Override
	public String statusesDestroy(Context context, String id, Object token) throws WeiboException {
		WeiboHttp weiboHttp = new WeiboHttp();
		WeiboParameters weiboParameters = new WeiboParameters();
		// Thin POST wrapper; the caller parses the returned response string.
		weiboParameters.add("id", id);
		return weiboHttp.post(context, URL_STATUSES_DESTROY, weiboParameters, (String) token);
	}

	@Override
	public String commentsCreate(Context context, String id, String comment, Object token) throws WeiboException {
		WeiboParameters weiboParameters = new WeiboParameters();
		// Thin POST wrapper; id and comment are passed through as given.
		weiboParameters.add("id", id);
		weiboParameters.add("comment", comment);
		return new WeiboHttp().post(context, URL_COMMENTS_CREATE, weiboParameters, (String) token);
	}

	@Override
	public String statusesRepost(Context context, String id, String status, int isComment, Object token) throws WeiboException {
		WeiboParameters weiboParameters = new WeiboParameters();
		weiboParameters.add("id", id);
		weiboParameters.add("status", status);
		// isComment is sent as its decimal string, for example 1 becomes "1".
		weiboParameters.add("is_comment", String.valueOf(isComment));
		return new WeiboHttp().post(context, URL_STATUSES_REPOST, weiboParameters, (String) token);
	}

	@Override
	public SinaWeiboUserFriendshipsResult getFriendshipsFriends(Context context, Object token, Map extras) throws WeiboException {
		WeiboParameters parameters = new WeiboParameters();
		Object uid = extras.get("uid");
		if (uid != null) {
			parameters.add("uid", (String) uid);
		}
		Object screenName = extras.get("screen_name");
		if (screenName != null) {
			parameters.add("screen_name", (String) screenName);
		}
		Object count = extras.get("count");
		if (count != null) {
			parameters.add("count", (String) count);
		}
		Object cursor = extras.get("cursor");
		if (cursor != null) {
			parameters.add("cursor", (String) cursor);
		}

		Object trim_status = extras.get("trim_status");
		if (trim_status != null) {
			parameters.add("trim_status", String.valueOf(trim_status));
		}
		
		SinaWeiboUserFriendshipsResult result = null;
		WeiboHttp weiboHttp = new WeiboHttp();

		String jsonString = weiboHttp.get(context, URL_FRIENDSHIPS_FRIENDS, parameters, (String) token);
		// A null or empty response returns null instead of an empty result.
		if (!TextUtils.isEmpty(jsonString)) {
			ArrayList<WeiboUser> weiboUser = new ArrayList<WeiboUser>();
			try {
				// result is filled only after every user has parsed. Any JSONException is
				// rethrown, so a half-built result is never returned.
				result = new SinaWeiboUserFriendshipsResult();
				JSONObject object = new JSONObject(jsonString);
				JSONArray users = object.getJSONArray("users");
				for (int i = 0; i < users.length(); i++) {
					JSONObject userObject = users.getJSONObject(i);
					SinaWeiboUser user = new SinaWeiboUser(userObject);
					weiboUser.add(user);
				}
				// Read through CustomJson rather than getString, so the cursor is taken without
				// the strict lookup used for "users".
				String next_cursor = CustomJson.getString("next_cursor", object);

				result.mWeiboUser = weiboUser;
				result.next_cursor = next_cursor;
			} catch (JSONException e) {
				throw new SinaWeiboException(e);
			}

		}

		return result;
	}

}

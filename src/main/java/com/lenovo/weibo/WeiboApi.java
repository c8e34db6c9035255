package com.lenovo.weibo;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.lenovo.weibo.data.WeiboStatus;
import com.lenovo.weibo.sina.SinaWeiboApi;

import java.util.ArrayList;
import java.util.Map;

/**
 * The calls the screens make on a Weibo service. Account type 1 is Sina; the token is the one
 * stored in the WeiboAccount of that type.
 */
public abstract class WeiboApi {

	public interface OnLoginListener {
		void onLoginSuccess(WeiboAccount account);

		void onLoginError(WeiboException e);

		void onLoginCancel();
	}

	/**
	 * Returns null for an account type without an API.
	 */
	public static WeiboApi getWeiboApiInstance(int accountType) {
		switch (accountType) {
		case 1:
			return new SinaWeiboApi();
		default:
			return null;
		}
	}

	public abstract int getMaxBlogLen();

	/**
	 * Starts the sign-in and returns the object that runs it (for Sina, the SsoHandler that the host
	 * activity's onActivityResult forwards to).
	 */
	public abstract Object Login(Activity activity, OnLoginListener listener);

	public abstract ArrayList<WeiboStatus> syncPhotoStatusByCityName(Context context, String city, Object token, Map extras) throws WeiboException;

	public abstract String newBlog(Context context, String content, Uri pic, float latitude, float longitude, Object token) throws WeiboException;

	public abstract String locationMobileGetLocation(Context context, String json, Object token) throws WeiboException;

	public abstract String placeNearbyPois(Context context, float latitude, float longitude, String content, int count, int page, Object token) throws WeiboException;

	public abstract String statusesDestroy(Context context, String id, Object token) throws WeiboException;

	public abstract String commentsCreate(Context context, String id, String comment, Object token) throws WeiboException;

	/**
	 * Reposts status id with the text; isComment 1 also comments on it.
	 */
	public abstract String statusesRepost(Context context, String id, String status, int isComment, Object token) throws WeiboException;

	public abstract Object getFriendshipsFriends(Context context, Object token, Map extras) throws WeiboException;
}

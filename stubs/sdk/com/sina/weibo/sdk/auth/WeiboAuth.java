/*
 * Stand-in for the Sina Weibo Android SDK's com.sina.weibo.sdk.auth.WeiboAuth (no registry serves
 * that SDK): the app's sign-in settings.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {
	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}
}

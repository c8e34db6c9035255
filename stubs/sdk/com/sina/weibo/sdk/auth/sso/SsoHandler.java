/*
 * Stand-in for the Sina Weibo Android SDK's com.sina.weibo.sdk.auth.sso.SsoHandler (no registry
 * serves that SDK). The real one signs the user in through the Weibo app or a web page; this one
 * signs in the user of the system property "weibo.sdk.uid" (default: the first user of the Weibo
 * server stand-in, stubs/servers/stub/weibo) at once: authorize completes on the main thread with a
 * new token "<uid>.<n>", valid for 30 days.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
	private static final long EXPIRES_IN = 30L * 24 * 3600;
	private static int sTokenCount = 0;

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
	}

	public void authorize(final WeiboAuthListener listener) {
		String uid = System.getProperty("weibo.sdk.uid", "1700000001");
		final Bundle values = new Bundle();
		values.putString("uid", uid);
		values.putString("access_token", uid + "." + (++sTokenCount));
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/**
	 * The real SDK finishes a sign-in through the Weibo app here; this stand-in starts no activity,
	 * so there is nothing to finish.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}

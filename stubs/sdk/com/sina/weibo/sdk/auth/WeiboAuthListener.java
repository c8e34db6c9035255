/*
 * Stand-in for the Sina Weibo Android SDK's com.sina.weibo.sdk.auth.WeiboAuthListener (no registry
 * serves that SDK): the sign-in's callbacks, all on the main thread.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
	/** values holds "access_token", "expires_in" (seconds) and "uid". */
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onCancel();
}

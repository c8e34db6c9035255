package com.lenovo.weibo;

import android.content.Context;

/**
 * An error of a Weibo call. Each service decides how the user is told about it.
 */
public abstract class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(Exception cause) {
		super(cause);
	}

	public WeiboException(String msg) {
		super(msg);
	}

	public abstract void onWeiboException(Context context);
}

/*
 * Stand-in for the Sina Weibo Android SDK's com.sina.weibo.sdk.exception.WeiboException (no
 * registry serves that SDK): the error its sign-in reports.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}

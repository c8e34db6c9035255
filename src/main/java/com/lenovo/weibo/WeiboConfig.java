package com.lenovo.weibo;

/**
 * Fixed settings of the Weibo part. The server address is a setting: the system property
 * "weibo.server", by default the Sina API address.
 */
public class WeiboConfig {
	private static final String APP_KEY = "1000000000";
	private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	private static final String WEIBO_SERVER = "https://api.weibo.com/2/";

	private WeiboConfig() {
	}

	public static String getAppKey() {
		return APP_KEY;
	}

	public static String getRedirectUrl() {
		return REDIRECT_URL;
	}

	public static String getWeiboServer() {
		return System.getProperty("weibo.server", WEIBO_SERVER);
	}

	/** Post length limit, in Java chars. */
	public static int getMaxBlogLen() {
		return 140;
	}

	/** A picture wider or higher than this is resized before it is posted. */
	public static int getMaxImageWidth() {
		return 1280;
	}

	public static int getMaxImageHeight() {
		return 1280;
	}

	/** Bytes a resized picture may take at most. */
	public static int getMaxImageSize() {
		return 1024 * 1024;
	}

	/** Shortest time a GIF frame is shown, in ms. */
	public static int getMinGifDuration() {
		return 100;
	}
}

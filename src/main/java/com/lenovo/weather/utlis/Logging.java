/*
 * Forwards log messages to android.util.Log at verbose, debug, info, warning and error levels,
 * each offered with and without a tag and with and without a Throwable. Every method first checks
 * the DEBUG constant, so setting it to false silences all output. No state is kept between calls.
 */
package com.lenovo.weather.utlis;

import android.text.TextUtils;
import android.util.Log;

/**
 * Log utility
 */
public class Logging {

	/**
	 * Compile-time constant checked by every method; when false, the Log calls are skipped
	 * entirely.
	 */
	public static final boolean DEBUG = true;
	/**
	 * Base tag for all output; a caller's tag is appended after a slash, so tag "City" logs under
	 * "LenovoWeatherApp/City".
	 */
	public static final String LOG_TAG = "LenovoWeatherApp"; 
	
	/**
	 * Private so the class is used only through its static methods.
	 */
	private Logging(){};

	/**
	 * A null or empty tag falls back to the bare LOG_TAG instead of producing a trailing slash.
	 */
	public static void v(String tag, String msg) {
		if (DEBUG) {
			Log.v(TextUtils.isEmpty(tag) ? LOG_TAG : LOG_TAG + "/" + tag, msg);
		}
	}
	
	public static void v(String msg) {
		if (DEBUG) {
			Log.v(LOG_TAG, msg);
		}
	}

	public static void v(String tag, String msg, Throwable t) {
		if (DEBUG) {
			Log.v(TextUtils.isEmpty(tag) ? LOG_TAG : LOG_TAG + "/" + tag, msg, t);
		}
	}
	
	public static void v(String msg, Throwable t) {
		if (DEBUG) {
			Log.v(LOG_TAG, msg, t);
		}
	}

	public static void d(String tag, String msg) {
		if (DEBUG) {
			Log.d(TextUtils.isEmpty(tag) ? LOG_TAG : LOG_TAG + "/" + tag, msg);
		}
	}
	
	public static void d(String msg) {
		if (DEBUG) {
			Log.d(LOG_TAG, msg);
		}
	}

	public static void d(String tag, String msg, Throwable t) {
		if (DEBUG) {
			Log.d(TextUtils.isEmpty(tag) ? LOG_TAG : LOG_TAG + "/" + tag, msg, t);
		}
	}
	
	public static void d(String msg, Throwable t) {
		if (DEBUG) {
			Log.d(LOG_TAG, msg, t);
		}
	}

	public static void i(String tag, String msg) {
		if (DEBUG) {
			Log.i(TextUtils.isEmpty(tag) ? LOG_TAG : LOG_TAG + "/" + tag, msg);
		}
	}
	
	public static void i(String msg) {
		if (DEBUG){
			Log.i(LOG_TAG, msg);
		}
	}
	
	public static void i(String tag, String msg, Throwable t) {
		if (DEBUG) {
			Log.i(TextUtils.isEmpty(tag) ? LOG_TAG : LOG_TAG + "/" + tag, msg, t);
		}
	}
	
	public static void i(String msg, Throwable t) {
		if (DEBUG) {
			Log.i(LOG_TAG, msg, t);
		}
	}

	public static void w(String tag, String msg) {
		if (DEBUG) {
			Log.w(TextUtils.isEmpty(tag) ? LOG_TAG : LOG_TAG + "/" + tag, msg);
		}
	}
	
	public static void w(String msg) {
		if (DEBUG) {
			Log.w(LOG_TAG, msg);
		}
	}

	public static void w(String tag, String msg, Throwable t) {
		if (DEBUG) {
			Log.w(TextUtils.isEmpty(tag) ? LOG_TAG : LOG_TAG + "/" + tag, msg, t);
		}
	}
	
	public static void w(String msg, Throwable t) {
		if (DEBUG) {
			Log.w(LOG_TAG, msg, t);
		}
	}
	
	/**
	 * Logs only the throwable, with no message, under the bare LOG_TAG.
	 */
	public static void w(Throwable t) {
		if (DEBUG) {
			Log.w(LOG_TAG, t);
		}
	}

	public static void e(String tag, String msg) {
		if (DEBUG) {
			Log.e(TextUtils.isEmpty(tag) ? LOG_TAG : LOG_TAG + "/" + tag, msg);
		}
	}
	
	public static void e(String msg) {
		if (DEBUG) {
			Log.e(LOG_TAG, msg);
		}
	}

	public static void e(String tag, String msg, Throwable t) {
		if (DEBUG) {
			Log.e(TextUtils.isEmpty(tag) ? LOG_TAG : LOG_TAG + "/" + tag, msg, t);
		}
	}
	
	public static void e(String msg, Throwable t) {
		if (DEBUG) {
			Log.e(LOG_TAG, msg, t);
		}
	}
	
}

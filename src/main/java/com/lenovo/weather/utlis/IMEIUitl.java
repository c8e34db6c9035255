/*
 * Reads the device identifier from TelephonyManager and substitutes a generated value when it is
 * null or reported as "0", so both methods always return a non-null string.
 */
package com.lenovo.weather.utlis;

import android.Manifest;
import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.lenovo.weather.permissions.RequestPermissionsActivity;

import java.util.Random;

public class IMEIUitl {

	private IMEIUitl() {

	}

	public static String getIMEI(Context ctx) {
		String imeiNo = null;
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			imeiNo = tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A new random long is drawn on each call, so repeated calls get different fallbacks.
		if (imeiNo == null || "0".equals(imeiNo)) {
			Random random = new Random();
			imeiNo = String.valueOf(random.nextLong());
		}
		return imeiNo;
	}

	public static String getFixedIMEI(Context ctx) {
		String imeiNo = null;
		// From API 23 the identifier is read only if READ_PHONE_STATE is granted; otherwise imeiNo
		// stays null and the fallback applies.
		if (CommonUtil.isMVersion()) {
			if (RequestPermissionsActivity.hasPermissionsInWeather(ctx,
					new String[] { Manifest.permission.READ_PHONE_STATE })) {
				try {
					TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
					imeiNo = tm.getDeviceId();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			try {
				TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
				imeiNo = tm.getDeviceId();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (imeiNo == null || "0".equals(imeiNo)) {
			// The fallback is whole seconds since boot, for example 3600 one hour after boot, so
			// it changes over time and restarts at each reboot.
			imeiNo = String.valueOf(SystemClock.elapsedRealtime() / 1000);
		}
		return imeiNo;
	}
}

/*
 * Starts the time-tick service, preferring the one published by the separate weatherserver package
 * when it is installed and falling back to this app's own TimeTickService otherwise.
 */
package com.lenovo.weather.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lenovo.weather.service.TimeTickService;
import com.lenovo.weather.utlis.CommonUtil;

public class TimeTickApi {

	public static final String ACTION_TIME_TICK = "com.lenovo.weather.action.TIME_TICK";
	private static final String PACKAGE_NAME_OF_WEATHERSERVER = "com.lenovo.weatherserver";
	private static final String ACTION_TIME_TICK_SERVICE = PACKAGE_NAME_OF_WEATHERSERVER
			+ ".TimeTickService";

	private TimeTickApi() {

	}

	public static void startTimeTickService(Context context) {
		// The external service is started by action alone; a null ComponentName from startService
		// means none was found, which leads to the local fallback.
		if (CommonUtil.isPackageExist(context, PACKAGE_NAME_OF_WEATHERSERVER)) {
			Intent intent = new Intent();
			intent.setAction(ACTION_TIME_TICK_SERVICE);
			ComponentName cn = context.startService(intent);
			if (cn == null) {// uncommon situation here
				intent = new Intent(context, TimeTickService.class);
				intent.setPackage(context.getPackageName());
				context.startService(intent);
			}
		} else {// startService
			Intent intent = new Intent(context, TimeTickService.class);
			intent.setPackage(context.getPackageName());
			context.startService(intent);
		}
	}

}

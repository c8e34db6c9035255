/*
 * Static helpers for launching an external weather app by city code, drawing a view into a bitmap
 * and saving it as a JPEG on external storage, and querying the package manager and platform
 * version. The methods share no state. loadBitmapFromView's result can be passed to
 * saveBitmapToPic, which returns null whenever the directory, the stream or the compression step
 * fails. The private constructor keeps the class from being instantiated.
 */
package com.lenovo.weather.utlis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

public class CommonUtil {

	private CommonUtil() {

	}

	/**
	 * 切换到天气通天气
	 */
	public static void startSinaWeatherApp(String cityId, Activity activity) {
		// Tries the first action. If startActivity throws, for example because no activity
		// resolves it, the same extras are sent with the second action; a failure there is
		// swallowed, so the caller never sees an exception.
		try {
			Intent intent = new Intent("sina.mobile.tianqitong.SHOW_CITY");
			// NEW_TASK plus CLEAR_TOP opens the target in its own task and drops any activities
			// above an existing instance of it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("sina.mobile.tianqitong.start_mainactivity_from_widget", true);
			intent.putExtra("tqt_code", cityId);
			activity.startActivity(intent);
		} catch (Exception e) {
			try {
				Intent intent = new Intent("sina.mobile.tianqitonghd.SHOW_CITY");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("sina.mobile.tianqitong.start_mainactivity_from_widget", true);
				intent.putExtra("tqt_code", cityId);
				activity.startActivity(intent);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * 保存bitmap为图片
	 * 
	 * @return 保存路径
	 */
	public static String saveBitmapToPic(Bitmap bitmap) {
		// 路径
		String path = Environment.getExternalStorageDirectory() + "/LenovoWeather/ScreenShot/share.jpg";
		File file = new File(path);
		File directory = file.getParentFile();
		// mkdirs runs only when the directory is missing; if it cannot be created, the method
		// returns null before touching the file.
		if (!(directory.exists() || directory.mkdirs())) {
			return null;
		}
		// The file name is fixed, so each save replaces the previous image.
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(file);
			if (null != outStream) {
				// JPEG at quality 90 keeps no alpha channel, so transparent areas of the bitmap
				// are not preserved. compress reports a failed write (e.g. storage full) by
				// returning false.
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream)) {
					path = null;
				}
				outStream.flush();
				outStream.close();
			} else {
				path = null;
			}
		} catch (Exception e) {
			// Any exception, including failing to open the stream, yields null; the stream is
			// closed here because the close on the success path was skipped.
			path = null;
			e.printStackTrace();
			try {
				if (outStream != null) {
					outStream.close();
				}
			} catch (Exception ex) {
			}
		}
		return path;
	}

	/**
	 * view转Bitmap
	 */
	public static Bitmap loadBitmapFromView(View v) {
		if (v == null) {
			return null;
		}
		Bitmap screenshot;
		// The bitmap takes the view's current size; a view not yet laid out reports zero width or
		// height, and createBitmap rejects that.
		screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(screenshot);
		// Shifting by the negative scroll offset draws the scrolled-to region rather than the
		// content origin; with scrollY 200 the drawing moves up 200 px.
		c.translate(-v.getScrollX(), -v.getScrollY());
		v.draw(c);
		return screenshot;
	}

	/**
	 * 是否支持乐天气小部件
	 */
	public static boolean isLenovoWeatherCustomWidgetSupport(Context context) {
		PackageManager pm = context.getPackageManager();
		// True only when the device declares this feature string in its system configuration.
		boolean support = pm.hasSystemFeature("com.lenovo.weather.custom.widget.support");
		Log.d("LenovoWeatherApp", "isLenovoWeatherCustomWidgetSupport,support=" + support);
		return support;
	}

	/**
	 * 判断应用是否安装了
	 */
	public static boolean isPackageExist(Context context, String packagename) {
		PackageManager pm = context.getPackageManager();
		try {
			// Flags 0 requests no extra metadata; an uninstalled package throws
			// NameNotFoundException, which ends in the false return.
			ApplicationInfo info = pm.getApplicationInfo(packagename, 0);
			if (info != null) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;

	}

	public static boolean isMVersion() {
		// API level 23 or newer, where dangerous permissions are granted at runtime.
		return (Build.VERSION.SDK_INT >= 23);
	}
}

/*
 * Builds the RemoteViews for a two-sided home-screen weather and clock widget, and rebuilds it
 * when time, city, forecast or unit broadcasts arrive. The provider callbacks never draw anything
 * themselves; they start UpdateAppWidgetService23. updateAll is the static entry point that
 * assembles a layout for a given animType, filling clock digits, dates, a two-day outlook and a
 * temperature bitmap. The side being shown is kept in default SharedPreferences under
 * PREF_WIDGET_STATUS ("0" for time, "1" for weather), and updateAll reads and rewrites it on every
 * call, so flips alternate. The current temperature is painted offscreen by K7TempView, with digit
 * glyphs masking a weather-specific top image, and is pushed into the widget as a bitmap.
 */
package com.lenovo.lewea.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Time;
import android.text.style.AbsoluteSizeSpan;
import android.widget.RemoteViews;

import com.lenovo.lewea.R;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.TimeTickApi;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.CurrentConditions;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.receiver.CommonReceiver;
import com.lenovo.weather.service.UpdateAppWidgetService;
import com.lenovo.weather.service.UpdateAppWidgetService23;
import com.lenovo.weather.utlis.CommonUtil;
import com.lenovo.weather.utlis.DateUtil;
import com.lenovo.weather.utlis.DensityUtil;
import com.lenovo.weather.utlis.Logging;
import com.lenovo.weather.utlis.WeatherIconUtil;

import java.util.Calendar;
import java.util.Date;

public class WeatherWidget23 extends AppWidgetProvider {
	/**
	 * Preference key that holds the side flag; getWidgetStatus returns the literal string "null"
	 * when it has never been written, and updateAll then seeds the time side.
	 */
	static final String PREF_WIDGET_STATUS = "widget23_status";

	static final String WIDGET_STATUS_TIME = "0";
	static final String WIDGET_STATUS_WEATHER = "1";

	/**
	 * Toggled on every animType 2 update and forced false by animType 3. As a static it lasts only
	 * as long as the process, unlike the side flag, which is persisted.
	 */
	static boolean isOrder = true;

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// Starts the app's tick service when the first instance is added; its TIME_TICK broadcast
		// is one of the actions onReceive turns into a redraw.
		TimeTickApi.startTimeTickService(context);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Redrawing is delegated to the service rather than done here; the appWidgetIds are not
		// passed along.
		Intent service = new Intent(context, UpdateAppWidgetService23.class);
		context.startService(service);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			Logging.v("this is [" + appWidgetId + "] onDelete!");
		}
		// Resets the side to time so the next build starts from the clock face; the flag is a
		// single shared preference, so deleting any one instance resets it for all of them.
		setWidgetStatus(context, WIDGET_STATUS_TIME);
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Any of these system or app broadcasts triggers a full rebuild through the service; every
		// action still reaches the base class, which dispatches the standard widget callbacks.
		if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)
				|| action.equals(Intent.ACTION_TIME_CHANGED)
				|| action.equals("com.lenovo.weather.action.DEF_CITY_CHANGE")
				|| action.equals("com.lenovo.weather.action.FORCAST_UPDATE")
				|| action.equals("com.lenovo.weather.action.TEMPERATURE_UNIT_CHANGE")
				|| action.equals("com.lenovo.weather.action.TIME_TICK")
				|| action.equals(Intent.ACTION_USER_PRESENT)
				|| action.equals("com.lenovo.weather.action.CURRENT_CONDITIONS_UPDATE")) {

			Intent service = new Intent(context, UpdateAppWidgetService23.class);
			context.startService(service);
		}
		super.onReceive(context, intent);
	}

	/**
	 * Builds the whole widget tree for one animType and returns it wrapped in widget_init.
	 * animType 0 selects the widget_maichong layout with its own click targets. 1 redraws the side
	 * recorded in preferences. 2 and 3 flip to the other side and queue a follow-up service
	 * request with a delay extra of 1250; 2 also counts taps. Any other value keeps the
	 * widget23_time layout with no weather background.
	 */
	@SuppressWarnings("deprecation")
	public static RemoteViews updateAll(Context context, int animType) {
		RemoteViews initView = new RemoteViews(context.getPackageName(),
				R.layout.widget_init);

		// A fresh install has no stored side, so it is seeded as time before the comparisons below
		// read it.
		if ("null".equals(getWidgetStatus(context))) {
			setWidgetStatus(context, WIDGET_STATUS_TIME);
		}

		int layoutId = R.layout.widget23_time;
		boolean isLoadBgWeather = false;
		boolean isNumQ = false;
		// isLoadBgWeather adds the weather background view, isClickToClock makes the date area
		// open the clock instead of the weather app, and isNumQ only travels on into updateTheme.
		boolean isClickToClock = true;

		if (animType == 0) {
			layoutId = R.layout.widget_maichong;
			isNumQ = true;
			isClickToClock = false;
		} else if (animType == 1) {
			// keep the current side of the widget
			if ((WIDGET_STATUS_TIME).equals(getWidgetStatus(context))) {
				layoutId = R.layout.widget23_time;
				setWidgetStatus(context, WIDGET_STATUS_TIME);
				isNumQ = true;
			} else {
				layoutId = R.layout.widget23_weather;
				isLoadBgWeather = true;
				isClickToClock = false;
				setWidgetStatus(context, WIDGET_STATUS_WEATHER);
			}
		} else if (animType == 2 || animType == 3) {
			if (animType == 2) {
				// 累加点击次数
				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(context);
				// Tap counter in default preferences; only animType 2 increments it, so animType 3
				// flips are not counted.
				int clickNum = sharedPreferences.getInt("widgetClickNum", 0);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("widgetClickNum", ++clickNum);
				editor.commit();
			}
			// flip to the other side of the widget
			if ((WIDGET_STATUS_TIME).equals(getWidgetStatus(context))) {
				// Flipping reads the stored side and writes the opposite one. From time it shows
				// widget23 and records weather; from weather it shows widget23_revese and records
				// time. Two successive flips therefore return to the starting flag.
				layoutId = R.layout.widget23;
				setWidgetStatus(context, WIDGET_STATUS_WEATHER);
				isNumQ = true;
				isClickToClock = false;
			} else {
				layoutId = R.layout.widget23_revese;
				setWidgetStatus(context, WIDGET_STATUS_TIME);
				isNumQ = true;
				isClickToClock = true;
			}
			isLoadBgWeather = true;
		}

		RemoteViews updateView = new RemoteViews(context.getPackageName(),
				layoutId);

		Forcast forcast = null;
		AddedCity addedCity = null;
		// Default id 3 falls into the cloudy group of getK7WeatherRes. With no default city, or a
		// failed lookup, the widget still gets the cloudy background and top image.
		int weatherId = 3;
		int[] res;
		try {
			addedCity = CityApi.getDefCity(context);
			if (addedCity != null) {
				forcast = WeaherApi.getTodayForcasts(context,
						addedCity.getmCityServerId(),
						addedCity.getmTimeZone());
			}

			if (forcast != null) {
				weatherId = getWeatherId(context, forcast);
			}
		} catch (Exception e) {
			Logging.e("WeatherWidget updateWeatherWidget", e);
		}
		// res[0] is a background layout and res[1] is the drawable later used as the fill of the
		// temperature digits.
		res = getK7WeatherRes(weatherId);

		try {
			addedCity = CityApi.getDefCity(context);
			if (addedCity != null) {
				forcast = WeaherApi.getTodayForcasts(context,
						addedCity.getmCityServerId(),
						addedCity.getmTimeZone());
			}
		} catch (Exception e) {
			Logging.e("WeatherWidget updateWeatherWidget", e);
		}
		// City, condition text and background are set only on the paths that use them: flips,
		// animType 1 on the weather side, and animType 0.
		if (isLoadBgWeather || animType == 0) {
			if (isLoadBgWeather) {

				RemoteViews bgWeatherView = new RemoteViews(
						context.getPackageName(), res[0]);
				// The container is cleared first because addView appends, and without the clear
				// each update would stack another background child.
				updateView.removeAllViews(R.id.fl_bg_weather);
				updateView.addView(R.id.fl_bg_weather, bgWeatherView);
			}
			if (addedCity != null) {
				updateView.setTextViewText(R.id.widgetCityNameText,
						addedCity.getmCityName());
			} else {
				updateView.setTextViewText(R.id.widgetCityNameText,
						context.getString(R.string.city_unset));
			}
			if (forcast != null) {
				String status = getStatus(context, forcast);
				Spannable wordtoSpan = new SpannableString(status);
				// Condition text is sized in pixels converted from dp: 19dp normally, and 11dp
				// once the text exceeds six characters. A seven-character status therefore drops
				// to the small size, and the span covers the whole string.
				int fontSiz = DensityUtil.dip2px(context, 19);

				if (status.length() > 6) {
					fontSiz = DensityUtil.dip2px(context, 11);
				}

				wordtoSpan.setSpan(new AbsoluteSizeSpan(fontSiz), 0,
						status.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				updateView.setCharSequence(R.id.widgetWeatherText, "setText",
						wordtoSpan);

				 // Only the animType 0 layout gets the day's max, min and unit as separate text
				 // views.
				 if (animType == 0) {
				updateView
						.setTextViewText(R.id.temperature_max, WeatherConfig
								.getTemperatureValue(context,
										forcast.getmMaxTemperature()));

				 updateView
						.setTextViewText(R.id.temperature_min, WeatherConfig
								.getTemperatureValue(context,
										forcast.getmMinTemperature()));
				 updateView.setTextViewText(R.id.temperature_unit,
				 WeatherConfig.getTemperatureUnitString(context));
				 }
			} else {
				updateView.setTextViewText(R.id.widgetWeatherText,
						context.getString(R.string.wea_unknow));
			}

			if (animType == 0) {
				// Click wiring for animType 0. hour_layout broadcasts the clock-launch action to
				// CommonReceiver. The date and weather areas open WelcomeActivity, carrying the
				// default city's database and server ids when a city exists.
				ThemeManage themeManage = new ThemeManage(context);
				Intent clockIntent = new Intent(context, CommonReceiver.class);
				clockIntent.setAction("com.lenovo.weather.action.launchDeskclock");
				PendingIntent clockIntentPendingIntent = PendingIntent
						.getBroadcast(context, 0, clockIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
				updateView.setOnClickPendingIntent(
						themeManage.getIdByName("hour_layout"),
						clockIntentPendingIntent);

				Intent tintent = new Intent();
				ComponentName tcom = new ComponentName(
						"com.lenovo.lewea",
						"com.lenovo.weather.activity.WelcomeActivity");
				tintent.setComponent(tcom);
				// With the same request code, FLAG_UPDATE_CURRENT replaces the extras of the
				// existing PendingIntent, so a change of default city reaches the launched
				// activity on the next update.
				if (addedCity != null) {
					tintent.putExtra("cityDbId",
							addedCity.getmId());
					tintent.putExtra("cityServerId",
							addedCity.getmCityServerId());
				}
				tintent.setAction("android.intent.action.MAIN");
				tintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, 0, tintent, PendingIntent.FLAG_UPDATE_CURRENT);
				updateView.setOnClickPendingIntent(
						themeManage.getIdByName("area_date"), pendingIntent);
				updateView.setOnClickPendingIntent(
						themeManage.getIdByName("area_weather"), pendingIntent);
			}

		}

		// updateTheme runs for every animType, so clock digits, dates, the two-day outlook, the
		// temperature bitmap and the flip click target are refreshed whichever layout was chosen.
		updateTheme(context, updateView, isNumQ, isClickToClock, res[1]);

		// 控制是否仍然反转
		if (animType == 2) {
			// On a tap (animType 2), isOrder flips between true and false, and a follow-up request
			// with isAnim 1 and a delay extra of 1250 is sent to the service.
			if (isOrder) {
				isOrder = false;
			} else {
				isOrder = true;
			}
			Intent service = new Intent(context, UpdateAppWidgetService23.class);
			service.putExtra("isAnim", 1);
			service.putExtra("delay", 1250);
			context.startService(service);
		}
		initView.removeAllViews(R.id.widgetInitLayout);
		// The chosen layout becomes the only child of widget_init's container; removing first
		// prevents a copy piling up on every update.
		initView.addView(R.id.widgetInitLayout, updateView);

		// animType 3 sets isOrder false and queues another isAnim 2 request with the same delay
		// extra.
		if (3 == animType) {
			isOrder = false;
			Intent service = new Intent(context, UpdateAppWidgetService23.class);
			service.putExtra("isAnim", 2);
			service.putExtra("delay", 1250);
			context.startService(service);
		}
		return initView;
	}

	/**
	 * Finishing step shared by every layout: fills the clock and weather views, then binds click
	 * targets whose ids ThemeManage resolves by resource name.
	 */
	private static void updateTheme(Context context,
			RemoteViews updateView, boolean isNumQ, boolean isClickToClock,
			int topResId) {

		ThemeManage themeManage = new ThemeManage(context);

		updateTimeWidget(context, themeManage, updateView, isNumQ);
		fillWeatherData(context, themeManage, updateView, topResId);

		// 点击翻转控件
		Intent intent = new Intent();
		// Tapping widget_main sends the service an isAnim 2 request, the same request that
		// animType 3 queues.
		intent.setClass(context, UpdateAppWidgetService23.class);
		intent.putExtra("isAnim", 2);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateView.setOnClickPendingIntent(
				themeManage.getIdByName("widget_main"), pendingIntent);

		// 区域点击事件
		if (isClickToClock) {
			// On the time side the date area opens the desk clock through CommonReceiver;
			// otherwise area_forcast opens WelcomeActivity for the default city.
			Intent i = new Intent(context, CommonReceiver.class);
			i.setAction("com.lenovo.weather.action.launchDeskclock");
			PendingIntent clockIntentPendingIntent = PendingIntent
					.getBroadcast(context, 0, i,
							PendingIntent.FLAG_UPDATE_CURRENT);
			updateView.setOnClickPendingIntent(
					themeManage.getIdByName("area_date"),
					clockIntentPendingIntent);
		} else {
			Intent tintent = new Intent();
			ComponentName tcom = new ComponentName(
					"com.lenovo.lewea",
					"com.lenovo.weather.activity.WelcomeActivity");
			tintent.setComponent(tcom);

			AddedCity addedCity = CityApi.getDefCity(context);
			if (addedCity != null) {
				tintent.putExtra("cityDbId", addedCity.getmId());
				tintent.putExtra("cityServerId",
						addedCity.getmCityServerId());
			}
			tintent.setAction("android.intent.action.MAIN");
			tintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			PendingIntent pendingIntentWea = PendingIntent.getActivity(context,
					0, tintent, PendingIntent.FLAG_UPDATE_CURRENT);
			updateView.setOnClickPendingIntent(
					themeManage.getIdByName("area_forcast"), pendingIntentWea);

		}
	}

	/**
	 * Fills the four clock digit images, the short date, today's weekday and the weekday names of
	 * the next two days from the current moment.
	 */
	private static void updateTimeWidget(Context context,
			ThemeManage themeManage, RemoteViews updateView, boolean isNumQ) {

		//是否为12小时制
		boolean isAmPmMode = !android.text.format.DateFormat
				.is24HourFormat(context);
		int hour = 0;
		int minute = 0;
		int week = 0;

		Time t = new Time();
		t.setToNow();
		minute = t.minute;
		week = t.weekDay;

		Calendar cal=Calendar.getInstance();

		// In 12-hour mode Calendar.HOUR runs from 0 to 11, so 0 is shown as 12. For example, 00:30
		// gives hour 12 and digits 1 and 2, while 24-hour mode shows 0 and 0.
		if (isAmPmMode) {
			hour = cal.get(Calendar.HOUR);
			if (hour == 0) {
				hour = 12;
			}
		} else {
			hour = cal.get(Calendar.HOUR_OF_DAY);
		}

		// The hour and minute are split into tens and units for the digit images; 9:05 gives 0, 9,
		// 0, 5.
		int hour01 = hour / 10;
		int hour02 = hour % 10;
		int minute01 = minute / 10;
		int minute02 = minute % 10;

		// 生成时间图片
		updateView.setImageViewResource(R.id.widgetHour01Image,
				getImageTime(context, hour01));
		updateView.setImageViewResource(R.id.widgetHour02Image,
				getImageTime(context, hour02));
		updateView.setImageViewResource(R.id.widgetMinute01Image,
				getImageTime(context, minute01));
		updateView.setImageViewResource(R.id.widgetMinute02Image,
				getImageTime(context, minute02));

		java.text.DateFormat shortDateFormat = java.text.DateFormat
				.getDateInstance(java.text.DateFormat.SHORT);
		// Date text comes from the default locale's short format, with " ," appended before the
		// weekday view.
		String dt = shortDateFormat.format(new Date());
		// 生成日期
		updateView.setTextViewText(R.id.widgetDateText, dt + " ,");

		// 生成星期
		updateView.setTextViewText(R.id.widgetWeekText,
				getDayofWeek(context, week));

		// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives the
		// 0-to-6 scale that getDayofWeek shares with Time.weekDay. Each add moves cal one more
		// day; a Saturday today yields 0 and 1, Sunday and Monday.
		cal.add(Calendar.DAY_OF_MONTH,+1);
		int day1Week = cal.get(Calendar.DAY_OF_WEEK)-1;
		cal.add(Calendar.DAY_OF_MONTH,+1);
		int day2Week = cal.get(Calendar.DAY_OF_WEEK)-1;
		updateView.setTextViewText(R.id.day1_week,
				getDayofWeek(context, day1Week));
		updateView.setTextViewText(R.id.day2_week,
				getDayofWeek(context, day2Week));

	}

	/**
	 * Maps a digit from 0 to 9 to its k7_num drawable; any other value keeps the k7_num0 default.
	 */
	private static int getImageTime(Context context, int num) {
		int res = R.drawable.k7_num0;
		switch (num) {
		case 0:
			res = R.drawable.k7_num0;
			break;
		case 1:
			res = R.drawable.k7_num1;
			break;
		case 2:
			res = R.drawable.k7_num2;
			break;
		case 3:
			res = R.drawable.k7_num3;
			break;
		case 4:
			res = R.drawable.k7_num4;
			break;
		case 5:
			res = R.drawable.k7_num5;
			break;
		case 6:
			res = R.drawable.k7_num6;
			break;
		case 7:
			res = R.drawable.k7_num7;
			break;
		case 8:
			res = R.drawable.k7_num8;
			break;
		case 9:
			res = R.drawable.k7_num9;
			break;
		}
		return res;
	}

	/**
	 * Loads the default city's forecast for today, the next two days and current conditions,
	 * writes the outlook texts and icons, then renders the temperature with K7TempView into
	 * temp_ss. Any exception, including a temperature string that does not parse as an int, is
	 * logged and ends the method, leaving the remaining views untouched.
	 */
	static void fillWeatherData(Context context, ThemeManage themeManage,
			RemoteViews updateView, int topResId) {

		try {
			AddedCity addedCity = CityApi.getDefCity(context);

			Forcast forcast = null, day1forcast = null, day2forcast = null;
			CurrentConditions currentConditions = null;
			String mCityServerId = null;

			if (addedCity != null) {
				// default city
				int mTimeZone = addedCity.getmTimeZone();
				// The window returned by DateUtil is shifted by 86400 and 172800, one and two days
				// in seconds, to query the forecasts for tomorrow and the day after.
				long startTime = DateUtil.getEpochAfter(mTimeZone);
				long endTime = DateUtil.getEpochBefore(mTimeZone);
				// load today's forecast
				forcast = WeaherApi.getTodayForcasts(context,
						addedCity.getmCityServerId(), addedCity.getmTimeZone());
				mCityServerId = addedCity.getmCityServerId();
				// load the forecasts of the next two days
				day1forcast = WeaherApi.getForcastInfo(context, mCityServerId,
						mTimeZone, startTime + 86400L,
						endTime + 86400L);
				day2forcast = WeaherApi.getForcastInfo(context, mCityServerId,
						mTimeZone, startTime + 172800L,
						endTime + 172800L);

				// load current conditions
				currentConditions = WeaherApi.getCurrentConditions(context,
						mCityServerId);
			}
			if (day1forcast != null) {
				// Outlook text reads min~max followed by a degree sign, with each value converted
				// by WeatherConfig to the chosen unit.
				updateView.setTextViewText(
						R.id.day1_temp,
						WeatherConfig.getTemperatureValue(context,
								day1forcast.getmMinTemperature())
								+ "~"
								+ WeatherConfig.getTemperatureValue(context,
										day1forcast.getmMaxTemperature()) + "°");
				updateView.setImageViewResource(R.id.day1_wea,
						WeatherIconUtil.getK7WeatherIconRes(
								getWeatherId(context, day1forcast)));
			}
			if (day2forcast != null) {
				updateView.setTextViewText(
						R.id.day2_temp,
						WeatherConfig.getTemperatureValue(context,
								day2forcast.getmMinTemperature())
								+ "~"
								+ WeatherConfig.getTemperatureValue(context,
										day2forcast.getmMaxTemperature()) + "°");
				updateView.setImageViewResource(R.id.day2_wea,
						WeatherIconUtil.getK7WeatherIconRes(
								getWeatherId(context, day2forcast)));
			}


			// The displayed temperature starts at 0, becomes today's maximum when a forecast
			// exists, and becomes the current reading when conditions exist, so current conditions
			// take precedence over the forecast.
			int temperature = 0;
			if (forcast != null) {
				temperature = Integer.parseInt(WeatherConfig.getTemperatureValue(
						context, forcast.getmMaxTemperature()));
			}
			if (currentConditions != null) {
				temperature = Integer.parseInt(WeatherConfig.getTemperatureValue(
						context, currentConditions.getmTemperature()));

			}
			// The view measures itself in its constructor, so layout can use the measured size
			// here; the drawing cache is built before the bitmap is taken.
			android.view.View childView = new K7TempView(context,temperature,topResId);
			childView.setDrawingCacheEnabled(true); // 启用绘图缓存
			childView.layout(0, 0, childView.getMeasuredWidth(),
					childView.getMeasuredHeight());
			childView.buildDrawingCache();

			Bitmap bitmap = CommonUtil.loadBitmapFromView(childView);
			updateView.setImageViewBitmap(R.id.temp_ss, bitmap);

		} catch (Exception e) {
			Logging.e("WeatherWidget updateWeatherWidget", e);
		}

	}

	/**
	 * Returns "0" or "1" once set, or the literal string "null" if the key has never been written.
	 */
	private static String getWidgetStatus(Context context) {

		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREF_WIDGET_STATUS, "null");
	}

	/**
	 * Uses commit, which writes synchronously, so a later getWidgetStatus in the same update sees
	 * the new side; the method always returns true.
	 */
	private static boolean setWidgetStatus(Context context, String widgetStatus) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_WIDGET_STATUS, widgetStatus);
		editor.commit();
		return true;
	}

	/**
	 * Maps 0 (Sunday) through 6 (Saturday) to localized names; any value outside that range falls
	 * back to Sunday.
	 */
	private static String getDayofWeek(Context c, int day) {
		String mDayString = "";
		switch (day) {
		case 0:
			mDayString = c.getString(R.string.sunday);
			break;
		case 1:
			mDayString = c.getString(R.string.monday);
			break;
		case 2:
			mDayString = c.getString(R.string.tuesday);
			break;
		case 3:
			mDayString = c.getString(R.string.wednesday);
			break;
		case 4:
			mDayString = c.getString(R.string.thursday);
			break;
		case 5:
			mDayString = c.getString(R.string.friday);
			break;
		case 6:
			mDayString = c.getString(R.string.saturday);
			break;
		default:
			mDayString = c.getString(R.string.sunday);
			break;
		}
		return mDayString;
	}

	/**
	 * Picks the forecast's day or night condition text according to the day window.
	 */
	private static String getStatus(Context context, Forcast forcast) {
		boolean isTimeDay = isDayTime();
		String status = null;
		if (isTimeDay) {
			status = forcast.getmWeatherDay();
		} else {
			status = forcast.getmWeatherNight();
		}
		return status;
	}

	/**
	 * Makes the same day/night choice for the numeric weather id, which drives the backgrounds and
	 * icons.
	 */
	private static int getWeatherId(Context context, Forcast forcast) {
		boolean isTimeDay = isDayTime();
		int wid = 0;
		if (isTimeDay) {
			wid = forcast.getmWeatherIdDay();
		} else {
			wid = forcast.getmWeatherIdNight();
		}
		return wid;
	}

	/**
	 * Day is the app's day window (WeatherIconUtil.isDayTime, 7:00 to 17:59); outside it the night
	 * status and night weather id are used.
	 */
	private static boolean isDayTime() {
		return WeatherIconUtil.isDayTime();
	}

	/**
	 * Builds a drawable name from the glyph set and the absolute digit: type 2 with 7 gives
	 * k7_temp2_7, and -3 with type 1 gives k7_temp1_3. getIdentifier returns 0 when no such
	 * drawable exists.
	 */
	private static int getTempRes(Context context, int num, int type) {

		String numResName = "k7_temp";
		numResName += type + "_";

		if (num < 0) {
			num = -num;
		}

		numResName += num;

		return context.getResources().getIdentifier(
				"com.lenovo.lewea:drawable/" + numResName, null, null);
	}

	/**
	 * Maps a weather id to a pair: a background layout in res[0] and the drawable used behind the
	 * temperature digits in res[1]. Any id not listed keeps the sunny pair.
	 */
	private static int[] getK7WeatherRes(int weatherId) {
		int res[] = { R.layout.widget23_weabg_sunny,
				R.drawable.bg_weather_sunny_top };

		switch (weatherId) {
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 38:
			res[0] = R.layout.widget23_weabg_cloudy;
			res[1] = R.drawable.bg_weather_cloudy_top;
			break;
		case 8:
		case 31:
			res[0] = R.layout.widget23_weabg_overcast;
			res[1] = R.drawable.bg_weather_overcast_top;
			break;

		case 11:
		case 61:
		case 62:
		case 63:
			res[0] = R.layout.widget23_weabg_fog;
			res[1] = R.drawable.bg_weather_fog_top;
			break;
		case 12:
		case 13:
		case 14:
		case 18:
		case 39:
		case 40:
		case 45:
		case 46:
		case 51:
			res[0] = R.layout.widget23_weabg_rainy;
			res[1] = R.drawable.bg_weather_rainy_top;
			break;
		case 15:
		case 16:
		case 17:
		case 41:
		case 42:
			res[0] = R.layout.widget23_weabg_storm;
			res[1] = R.drawable.bg_weather_storm_top;
			break;
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 43:
		case 44:
		case 54:
		case 55:
		case 57:
		case 58:
			res[0] = R.layout.widget23_weabg_snowy;
			res[1] = R.drawable.bg_weather_snowy_top;
			break;
		case 24:
			res[0] = R.layout.widget23_weabg_hail;
			res[1] = R.drawable.bg_weather_hail_top;
			break;
		case 25:
		case 26:
		case 64:
		case 65:
		case 66:
			res[0] = R.layout.widget23_weabg_rainice;
			res[1] = R.drawable.bg_weather_rainice_top;
			break;
		case 29:
			res[0] = R.layout.widget23_weabg_sleet;
			res[1] = R.drawable.bg_weather_sleet_top;
			break;

		case 32:
			res[0] = R.layout.widget23_weabg_wind;
			res[1] = R.drawable.bg_weather_windy_top;
			break;
		case 47:
		case 48:
		case 49:
		case 50:
		case 52:
		case 53:
			res[0] = R.layout.widget23_weabg_heavyrain;
			res[1] = R.drawable.bg_weather_heavyrain_top;
			break;
		case 56:
		case 59:
		case 60:
			res[0] = R.layout.widget23_weabg_blizzard;
			res[1] = R.drawable.bg_weather_blizzard_top;
			break;
		case 67:
		case 68:
		case 69:
		case 70:
			res[0] = R.layout.widget23_weabg_sandstorm;
			res[1] = R.drawable.bg_weather_sandstorm_top;
			break;
		case 71:
		case 72:
			res[0] = R.layout.widget23_weabg_dust;
			res[1] = R.drawable.bg_weather_dust_top;
			break;
		default:
			break;
		}

		return res;
	}

	/**
	 * Offscreen view that draws a temperature of up to three digits, with a minus sign for
	 * negatives and a degree mark, as glyph masks over a weather top image; fillWeatherData lays
	 * it out and turns it into a bitmap.
	 */
	private static class K7TempView extends android.view.View {
		private int mTempNum;
		/**
		 * Size chosen in the constructor from the glyph count; onDraw also uses it as the source
		 * and destination rectangle of the top image.
		 */
		int measureWidth;
		int measureHeight;

		private Bitmap mTempImg1 = null;
		private Bitmap mTempImg2 = null;
		private Bitmap mTempImg3 = null;
		private Bitmap mTempNega = null;
		private Bitmap mDstB;
		int mTopResId;
        Context mContext;

		Bitmap iconDu;

		public K7TempView(Context context, int tempNum, int topResId) {
			super(context);
			mContext = context;
			mTempNum = tempNum;
			mTopResId = topResId;

			// Width grows with the glyph count: 352 for 0 to 9, 418 for -9 to -1, 614 for 10 to
			// 99, 652 for -10 and below, and 654 for 100 and above. Height is always 306.
			if (mTempNum < -9) {
				measureWidth = 652;
				measureHeight = 306;
			} else if (-10 < mTempNum && mTempNum < 0) {
				measureWidth = 418;
				measureHeight = 306;
			} else if (mTempNum > 99) {
				measureWidth = 654;
				measureHeight = 306;
			} else if (mTempNum > 9) {
				measureWidth = 614;
				measureHeight = 306;
			} else {
				measureWidth = 352;
				measureHeight = 306;
			}

			// EXACTLY specs pin getMeasuredWidth and getMeasuredHeight to these numbers, which
			// fillWeatherData passes to layout.
			this.measure(
					MeasureSpec.makeMeasureSpec(measureWidth,
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(measureHeight,
							MeasureSpec.EXACTLY)); // 测量后才能用 getMeasuredWidth/Height 布局
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int temperature = mTempNum;
			int temper1 = 0;
			int temper2 = 0;
			int temper3 = 0;

			int width = 0;
			int height = 0;
			// Java's % and / keep the sign, so -23 gives -3 and -2. getTempRes drops the sign and
			// the minus glyph is drawn separately, producing "-23". Negatives use glyph set 1 with
			// k7_cent1.
			if (temperature < -9) {
				int temp1 = temperature % 10;
				int temp2 = temperature / 10;
				temper1 = temp2;
				temper2 = temp1;

				mTempNega = BitmapFactory.decodeResource(getResources(), R.drawable.k7_negative1);
				mTempImg2 = BitmapFactory.decodeResource(getResources(),
						getTempRes(mContext, temper2, 1));
				mTempImg1 = BitmapFactory.decodeResource(getResources(),
						getTempRes(mContext, temper1, 1));
				iconDu = BitmapFactory.decodeResource(getResources(), R.drawable.k7_cent1);
			} else if (-10 < temperature && temperature < 0) {
				int temp1 = temperature % 10;
				temper1 = temp1;

				mTempNega = BitmapFactory.decodeResource(getResources(), R.drawable.k7_negative1);
				mTempImg2 = BitmapFactory.decodeResource(getResources(),
						getTempRes(mContext, temper1, 1));
				iconDu = BitmapFactory.decodeResource(getResources(), R.drawable.k7_cent1);
			} else if (temperature > 99) {
				int temp1 = temperature / 100;
				int temp2 = (temperature - temp1 * 100) / 10;
				int temp3 = (temperature - temp1 * 100) % 10;
				temper1 = temp1;
				temper2 = temp2;
				temper3 = temp3;

				mTempImg3 = BitmapFactory.decodeResource(getResources(),
						getTempRes(mContext, temper1, 0));
				mTempImg2 = BitmapFactory.decodeResource(getResources(),
					getTempRes(mContext, temper3, 0));
				mTempImg1 = BitmapFactory.decodeResource(getResources(),
					getTempRes(mContext, temper2, 0));
				iconDu = BitmapFactory.decodeResource(getResources(), R.drawable.k7_cent1);
			} else if (temperature > 9) {
				int temp1 = temperature % 10;
				int temp2 = temperature / 10;
				temper1 = temp2;
				temper2 = temp1;

				mTempImg2 = BitmapFactory.decodeResource(getResources(),
						getTempRes(mContext, temper2, 2));
				mTempImg1 = BitmapFactory.decodeResource(getResources(),
						getTempRes(mContext, temper1, 2));
				iconDu = BitmapFactory.decodeResource(getResources(), R.drawable.k7_cent2);
			} else {
				int temp1 = temperature % 10;
				temper1 = temp1;

				mTempImg2 = BitmapFactory.decodeResource(getResources(),
						getTempRes(mContext, temper1, 2));
				iconDu = BitmapFactory.decodeResource(getResources(), R.drawable.k7_cent2);
			}
			// Top image for the weather group, drawn first without a blend mode over the measured
			// rectangle, cropped from its top-left corner.
			mDstB = BitmapFactory.decodeResource(getResources(), mTopResId);

			Paint ptryDraw = new Paint();
			ptryDraw.setFilterBitmap(false);
			canvas.translate(0, 0);

			Rect src = new Rect(0, 0, measureWidth, measureHeight);
			Rect dst = new Rect(0, 0, measureWidth, measureHeight);
			canvas.drawBitmap(mDstB, src, dst, ptryDraw);

			// Every glyph from here on is drawn in DST_IN mode, which keeps the top image inside
			// the glyph's bounds only where the glyph is opaque, so the digits appear filled with
			// the weather picture.
			ptryDraw.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			if (mTempNega != null) {
				canvas.drawBitmap(mTempNega, 0, height, ptryDraw);
				ptryDraw.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.DST_IN));
				// x advances by each glyph's width while height stays 0, so the glyphs sit on the
				// top edge, left to right: minus, hundreds, tens, units, then the degree mark.
				width += mTempNega.getWidth();

			}

			if (mTempImg3 != null) {
				canvas.drawBitmap(mTempImg3, width, height, ptryDraw);
				ptryDraw.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.DST_IN));
				 width += mTempImg3.getWidth();
			}

			if (mTempImg1 != null) {
				canvas.drawBitmap(mTempImg1, width, height, ptryDraw);
				ptryDraw.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.DST_IN));
				width += mTempImg1.getWidth();
			}

			// mTempImg2 and iconDu are assigned on every branch above, so the units glyph and the
			// degree mark are drawn without a null check.
			canvas.drawBitmap(mTempImg2, width, height, ptryDraw);
			ptryDraw.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			width+=mTempImg2.getWidth();
			canvas.drawBitmap(iconDu, width, height, ptryDraw);
			ptryDraw.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

			canvas.restoreToCount(1);
		}

	}

}

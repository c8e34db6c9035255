/*
 * Serves forecast rows for the located city or the preset default city, with four URI paths that
 * choose the city source and whether to return all stored days or today only. query looks up the
 * city through CityApi, reads stored forecasts through WeaherApi and converts them into a
 * MatrixCursor shaped by the projection. When a city is found but nothing is stored, it fetches
 * forecasts from the web through WeaherApi, stores them and runs the same query once more with
 * fetching turned off. The calling thread waits on that fetch. insert, delete and update change
 * nothing.
 */
package com.lenovo.weather.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.Forcast;

import java.util.ArrayList;

public class ForcastWeaProvider extends ContentProvider {

	/**
	 * Paths not registered under this authority match as NO_MATCH and return a null cursor.
	 */
	private static final String AUTHORITY = "com.lenovo.acwea.ForcastWeaProvider";

	private static final int LOCATE = 1;// 如果使用本地定位，则使用本地定位到的城市
	private static final int LOCALTODAY = 2;// 只有当前天的，如果使用本地定位，则使用本地定位到的城市
	private static final int DEF = 3;// 使用预设的默认城市
	private static final int DEFTODAY = 4;// 只有当前天的预设的默认城市

    //查询的字段
	public static final String CUROSR_CITY_ID = "cityId";//城市id

	public static final String CURSOR_CITY_NAME = "cityName";//城市地址
	
	public final static String CURSOR_LANGUAGE = "language";// 语言

	public static final String CURSOR_EPOCH_DATE = "epochDate";
	
	public static final String CURSOR_MAX_TEMPERATURE = "maxTemperature";
	
	public static final String CURSOR_MIN_TEMPERATURE = "minTemperature";
	
	public static final String CURSOR_WEATHER_ID_DAY = "weatherIdDay";
	
	public static final String CURSOR_WEATHER_DAY = "weatherDay";

	public static final String CURSOR_WEATHER_ID_NIGHT = "weatherIdNight";
	
	public static final String CURSOR_WEATHER_NIGHT = "weatherNight";
	
	public final static String[] CURSOR_NULL_COLUMN = { CUROSR_CITY_ID,CURSOR_CITY_NAME,CURSOR_LANGUAGE,CURSOR_EPOCH_DATE,
		CURSOR_MAX_TEMPERATURE,CURSOR_MIN_TEMPERATURE,CURSOR_WEATHER_ID_DAY,CURSOR_WEATHER_DAY,CURSOR_WEATHER_ID_NIGHT,CURSOR_WEATHER_NIGHT};
	
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(AUTHORITY, "locate", LOCATE);
		sUriMatcher.addURI(AUTHORITY, "localToday", LOCALTODAY);
		sUriMatcher.addURI(AUTHORITY, "def", DEF);
		sUriMatcher.addURI(AUTHORITY, "defToday", DEFTODAY);

	}
	
	String language = "en";

    String cityId = "";

    String cityName = "";

	@Override
	public int delete(Uri uri, String arg1, String[] arg2) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The platform entry point always allows one web fetch; the extra boolean on the overload
		// is what stops the retry from fetching again.
		return query(uri,projection,selection,selectionArgs,sortOrder,true);
	}

	/**
	 * Passing false gives a purely local read that returns null when nothing is stored for the
	 * chosen city.
	 */
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, boolean isSyncForcastByWeb) {
		int sUriType = sUriMatcher.match(uri);
		Cursor cursor = null;
		AddedCity cityInfo = null;

		// 根据uri返回不同的cursor
		switch (sUriType) {
		case LOCATE: {
			cityInfo = CityApi.getLocalCity(getContext());
			if (cityInfo != null) {
				cursor = getForcastCursor(cityInfo, projection);
			} else {
				// Without a city there is no server id to fetch for, so null comes back without
				// any network call.
				return null;
			}
			break;
		}
		case LOCALTODAY: {
			cityInfo = CityApi.getLocalCity(getContext());
			if (cityInfo != null) {
				cursor = getTodayForcastCursor(cityInfo, projection);
			} else {
				return null;
			}
			break;
		}
		case DEF: {
			cityInfo = CityApi.getDefCity(getContext());
			if (cityInfo != null) {
				cursor = getForcastCursor(cityInfo, projection);
			} else {
				return null;
			}
			break;
		}
		case DEFTODAY: {
			cityInfo = CityApi.getDefCity(getContext());
			if (cityInfo != null) {
				cursor = getTodayForcastCursor(cityInfo, projection);
			} else {
				return null;
			}
			break;
		}
		// An unmatched URI leaves cityInfo null, so the fetch block is skipped and the null cursor
		// is returned.
		default: {

			break;
		}
		}
		if (cityInfo != null) {// 指定了城市
			// The retry passes false, so recursion is at most one level deep: if the fetch stored
			// nothing, the second call returns null instead of fetching again.
			if (null == cursor && isSyncForcastByWeb) {// 数据库中没有预测数据,直接上网获取。
				// The fetched list is stored first, and the retry then reads it back through the
				// same getForcastCursor or getTodayForcastCursor path, so a today-only URI still
				// yields only today's row.
				ArrayList<Forcast> mForcasts = WeaherApi.syncForcastByWeb(getContext(),cityInfo.getmCityServerId());
				WeaherApi.fillForcastData(getContext(), cityInfo.getmCityServerId(),mForcasts);
				cursor = query(uri, projection, selection, selectionArgs,
						sortOrder, false);
			}
		}

		return cursor;
	}

	/**
	 * Reads every stored forecast for the city; the cityName column of each row comes from the
	 * AddedCity, not from the Forcast.
	 */
	private Cursor getForcastCursor(AddedCity city, String[] projection) {
		ArrayList<Forcast> forcastList = WeaherApi.getForcasts(getContext(),
				city.getmCityServerId());
		return transForcastToCursor(forcastList, city.getmCityName(),
				projection);
	}

	/**
	 * With no forecast for today the list stays empty and the cursor null, so query fetches it
	 * from the web.
	 */
	private Cursor getTodayForcastCursor(AddedCity city, String[] projection) {
		ArrayList<Forcast> forcastList = new ArrayList<Forcast>();
		Forcast forcast = WeaherApi.getTodayForcasts(getContext(),
				city.getmCityServerId(), city.getmTimeZone());
		if (forcast != null)
			forcastList.add(forcast);
		return transForcastToCursor(forcastList, city.getmCityName(),
				projection);
	}

	/**
	 * 转换cursor
	 */
	private Cursor transForcastToCursor(ArrayList<Forcast> forcastList,
			String cityName, String[] projection) {

		// A null or empty list gives null rather than an empty cursor; query treats that null as
		// "no data" and starts the web fetch.
		if (forcastList == null || forcastList.size() == 0)
			return null;

		MatrixCursor cursor = null;

		// 创建一个cursor类型
		if (projection == null) {
			// Reassigning the parameter makes the loops below build rows for all ten default
			// columns in CURSOR_NULL_COLUMN order.
			projection = CURSOR_NULL_COLUMN;
			cursor = new MatrixCursor(projection);
		} else
			cursor = new MatrixCursor(projection);

		// 构建数组的长度
		for (int i = 0; i < forcastList.size(); i++) {
			Forcast forcast = forcastList.get(i);
			// A null element ends conversion early and returns the rows added so far, without the
			// reset to position -1 at the end.
			if (forcast == null)
				return cursor;
			// Each row holds one string per requested column; for example, the projection
			// {"epochDate","weatherDay"} gives {String.valueOf(epochDate),
			// String.valueOf(weatherDay)}.
			String[] forcastString = new String[projection.length];

			for (int k = 0; k < projection.length; k++) {
				if (CUROSR_CITY_ID.equals(projection[k])) {
					forcastString[k] = forcast.getmCityServerId();
				} else if (CURSOR_CITY_NAME.equals(projection[k])) {
					forcastString[k] = cityName;
				} else if (CURSOR_LANGUAGE.equals(projection[k])) {
					forcastString[k] = forcast.getmForcastLanguage();
				} else if (CURSOR_EPOCH_DATE.equals(projection[k])) {
					forcastString[k] = String.valueOf(forcast.getmEpochDate());
				} else if (CURSOR_MAX_TEMPERATURE.equals(projection[k])) {
					forcastString[k] = String.valueOf(forcast
							.getmMaxTemperature());
				} else if (CURSOR_MIN_TEMPERATURE.equals(projection[k])) {
					forcastString[k] = String.valueOf(forcast
							.getmMinTemperature());
				} else if (CURSOR_WEATHER_ID_DAY.equals(projection[k])) {
					forcastString[k] = String.valueOf(forcast
							.getmWeatherIdDay());
				} else if (CURSOR_WEATHER_DAY.equals(projection[k])) {
					forcastString[k] = String.valueOf(forcast.getmWeatherDay());
				} else if (CURSOR_WEATHER_ID_NIGHT.equals(projection[k])) {
					forcastString[k] = String.valueOf(forcast
							.getmWeatherIdNight());
				} else if (CURSOR_WEATHER_NIGHT.equals(projection[k])) {
					forcastString[k] = String.valueOf(forcast
							.getmWeatherNight());
				} else {
					// An unrecognised column name is filled with an empty string so the row width
					// always equals the projection length.
					forcastString[k] = "";
				}
			}
			cursor.addRow(forcastString);
			if (i < forcastList.size() - 1) {
				cursor.moveToNext();
			}
		}
		cursor.moveToPosition(-1);// handed back before the first row

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues arg1, String arg2, String[] arg3) {
		return 0;
	}

}

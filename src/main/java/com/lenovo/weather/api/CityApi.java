/*
 * Wraps the added-city, hot-city and preset-city tables of WeatherProvider behind static calls
 * that query or change them through the ContentResolver. Rows of the added-city table are told
 * apart by two columns: type (1 marks the default city, 2 a non-default visible city, and rows of
 * type 0 are hidden from the visible lists) and isLocation. Each call that adds, replaces or
 * removes a city also keeps AlarmTaskApi's forecast and current-conditions tasks in step and sends
 * the matching BroadcastApi change notices. Weather-source work such as next-update times and web
 * search is passed on to Source.getSourceInstance.
 */
package com.lenovo.weather.api;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.HotCity;
import com.lenovo.weather.data.PresetCity;
import com.lenovo.weather.data.ServerCity;
import com.lenovo.weather.provider.WeatherProvider;
import com.lenovo.weather.source.Source;
import com.lenovo.weather.utlis.LanguageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CityApi {

	public static final String KEY_CITY_DB_ID = "cityDbId";
	public static final String KEY_CITY_SERVER_ID = "cityServerId";

	private CityApi() {
	}

	/**
	 * Get def city
	 * 
	 * @param context
	 * @return city
	 */
	public static AddedCity getDefCity(Context context) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = WeatherProvider.CONTENT_URI_ADDED_CITY;
		String where = "type=1";
		// Returns the first row of type 1, or null when the provider has none or returns no
		// cursor.
		Cursor cursor = resolver.query(uri, null, where, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				return new AddedCity(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Query city from provider by DB ID
	 * 
	 * @param context
	 * @param id
	 *            row id of db
	 * @return city
	 */
	public static AddedCity getCityByDbId(Context context, long id) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(
				WeatherProvider.CONTENT_URI_ADDED_CITY, id);
		// The row id is appended to the URI, so the provider selects the row itself and no where
		// clause is needed.
		Cursor cursor = resolver.query(uri, null, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				return new AddedCity(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Query city from provider by server ID
	 * 
	 * @param context
	 * @param serverId
	 *            server id of city
	 * @return city
	 */
	public static AddedCity getCityByServerId(Context context, String serverId) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = WeatherProvider.CONTENT_URI_ADDED_CITY;
		String where = "serverId= ?";
		// String.valueOf turns a null serverId into the text "null", so a null argument matches
		// only a row whose serverId is that text.
		Cursor cursor = resolver.query(uri, null, where,
				new String[] { String.valueOf(serverId) }, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				return new AddedCity(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * get all visible city ("current location city" and "normal city")
	 * 
	 * @return a list of cities
	 */
	public static ArrayList<AddedCity> getAllVisibleCity(Context context) {
		ArrayList<AddedCity> cityList = new ArrayList<AddedCity>();
		// A null context yields an empty list rather than an exception.
		if (context != null) {
			ContentResolver resolver = context.getContentResolver();
			Uri uri = WeatherProvider.CONTENT_URI_ADDED_CITY;
			// Takes every row whose type is not 0, so the default city (1) and the other visible
			// cities (2) are both returned, in the provider's own order because no sort order is
			// given.
			String selection = "type!=0";
			Cursor cursor = resolver.query(uri, null, selection, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					do {
						AddedCity addCity = new AddedCity(cursor);
						cityList.add(addCity);
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return cityList;
	}

	/**
	 * count all visible city ("current location city" and "normal city")
	 * 
	 * @return number of visible cities
	 */
	public static int getAllVisibleCityCount(Context context) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = WeatherProvider.CONTENT_URI_ADDED_CITY;
		// Only _id is fetched, since the result is just the row count.
		String[] projection = { "_id" };
		String selection = "type!=0";
		Cursor cursor = resolver.query(uri, projection, selection, null, null);
		try {
			return cursor != null ? cursor.getCount() : 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * add normal city
	 * 
	 * @param cityServerId
	 * @param cityName
	 * @param cityNameLanguage
	 *            ,if null then the server language
	 * 
	 * @return row id of db
	 */
	public static long addNormalCity(final Context context,
			final String cityServerId, String cityName,
			String cityNameLanguage, int timeZone) {
		AddedCity addCity = new AddedCity();
		addCity.setmCityName(cityName);
		addCity.setmCityServerId(cityServerId);
		addCity.setmIsLocation(false);
		addCity.setmTimeZone(timeZone);
		// A null language falls back to the server language code from settings.
		if (cityNameLanguage == null) {
			cityNameLanguage = LanguageUtils.getServerLanguageCode(context);
		}
		addCity.setmCityNameLanguage(cityNameLanguage);

		boolean isDefCity = false;
		// The first city added when no default exists becomes the default (type 1); later ones get
		// type 2.
		if (existDefCity(context)) {
			addCity.setmType(2);
		} else {
			isDefCity = true;
			addCity.setmType(1);
		}
		ContentValues cv = addCity.toContentValues();
		ContentResolver resolver = context.getContentResolver();
		Uri uri = WeatherProvider.CONTENT_URI_ADDED_CITY;
		// uri is reused to hold the inserted row's URI, whose last segment is the new row id
		// returned below.
		uri = resolver.insert(uri, cv);

		// The city-change notice always goes out; the default-change notice only when this city
		// became the default.
		BroadcastApi.sendBroadcast(context, BroadcastApi.TYPE_CITY_CHANGE, null);
		if (isDefCity) {
			BroadcastApi.sendBroadcast(context, BroadcastApi.TYPE_DEF_CITY_CHANGE, null);
		}
		// Alarm tasks are set up on a separate thread, so the caller gets the row id before the
		// tasks exist. Both tasks are added only when the city has no forecast task yet, which
		// keeps a second row for the same server id from scheduling duplicates.
		new Thread("AddNormalCity sync AlarmTaskApi") {
			@Override
			public void run() {
				if (!AlarmTaskApi
						.isInForcastTaskTable(context, cityServerId)) {
					AlarmTaskApi.addForcastAlarmTask(context, cityServerId,
							AlarmTaskApi.INIT_NEXT_TIME);
					AlarmTaskApi.addCurrentConditionsAlarmTask(context,
							cityServerId, getNextCurrentConditionsUpdateTime(
									context, cityServerId));
				}
			};
		}.start();
		return ContentUris.parseId(uri);
	}

	/**
	 * replace the def city with a new one
	 * 
	 * @param cityServerId
	 * @param cityName
	 * @param cityNameLanguage
	 * @return row id of db
	 */
	public static long changeDefCity(Context context, String cityServerId,
			String cityName, String cityNameLanguage, int timeZone) {
		// The old default is read first because its server id is needed after its row is gone.
		AddedCity oldDefCity = getDefCity(context);
		ContentResolver resolver = context.getContentResolver();
		Uri uri = WeatherProvider.CONTENT_URI_ADDED_CITY;
		// Removes every type 1 row, not only the one read above.
		resolver.delete(uri, "type=1", null);
		// The old row is deleted before this check, so the check runs with it already gone; the
		// tasks are removed only when AlarmTaskApi allows it.
		if (oldDefCity != null
				&& AlarmTaskApi.isCityTaskCanBeDel(context,
						oldDefCity.getmCityServerId())) {
			AlarmTaskApi.delForcastAlarmTask(context,
					oldDefCity.getmCityServerId());
			AlarmTaskApi.delCurrentConditionsAlarmTask(context,
					oldDefCity.getmCityServerId());
		}
		AddedCity newDefCity = new AddedCity();
		newDefCity.setmCityServerId(cityServerId);
		newDefCity.setmCityName(cityName);
		newDefCity.setmCityNameLanguage(cityNameLanguage);
		newDefCity.setmIsLocation(false);
		newDefCity.setmType(1);
		newDefCity.setmTimeZone(timeZone);
		// Unlike addNormalCity, cityNameLanguage is stored as passed, with no fallback for null.
		uri = resolver.insert(uri, newDefCity.toContentValues());
		if (!AlarmTaskApi
				.isInForcastTaskTable(context, cityServerId)) {
			AlarmTaskApi.addForcastAlarmTask(context, cityServerId, AlarmTaskApi.INIT_NEXT_TIME);
			AlarmTaskApi.addCurrentConditionsAlarmTask(context,
					cityServerId,
					getNextCurrentConditionsUpdateTime(context, cityServerId));
		}
		BroadcastApi.sendBroadcast(context, BroadcastApi.TYPE_CITY_CHANGE, null);
		BroadcastApi.sendBroadcast(context, BroadcastApi.TYPE_DEF_CITY_CHANGE, null);
		return ContentUris.parseId(uri);
	}

	/**
	 * update "current location city" and "normal city"
	 * 
	 * @param cityServerId
	 * @param cityName
	 * @param cityNameLanguage
	 * @return id , city DB ID
	 */
	public static long addUpdateLocationCity(Context context,
			String cityServerId, String cityName, String cityNameLanguage,
			int timeZone) {
		long id;
		if (cityNameLanguage == null) {
			// get from setting
			cityNameLanguage = LanguageUtils.getServerLanguageCode(context);
		}
		ContentResolver resolver = context.getContentResolver();
		Uri uri = WeatherProvider.CONTENT_URI_ADDED_CITY;
		// Two paths: an existing location row is rewritten in place and keeps its row id and type,
		// otherwise a new location row is inserted as in addNormalCity.
		if (existLocationCity(context)) {
			// exist location get old data
			AddedCity olderLocationCity = getLocationCity(context);
			String olderServerCityId = olderLocationCity.getmCityServerId();
			// update new city info
			ContentValues locationCv = new ContentValues();
			locationCv.put("serverId", cityServerId);
			locationCv.put("cityName", cityName);
			locationCv.put("cityNameLanguage", cityNameLanguage);
			locationCv.put("timeZone", timeZone);
			// This update matches every row with isLocation 1, with no type filter, while
			// existLocationCity above only counts rows whose type is not 0.
			String where = "isLocation='1'";
			resolver.update(uri, locationCv, where, null);
			// The tasks for the previous server id are dropped after the row has been rewritten,
			// then tasks for the new id are added if it has no forecast task yet.
			if (olderServerCityId != null
					&& AlarmTaskApi.isCityTaskCanBeDel(context,
							olderServerCityId)) {
				AlarmTaskApi.delForcastAlarmTask(context, olderServerCityId);
				AlarmTaskApi.delCurrentConditionsAlarmTask(context,
						olderServerCityId);
			}
			if (!AlarmTaskApi
					.isInForcastTaskTable(context, cityServerId)) {
				AlarmTaskApi.addForcastAlarmTask(context, cityServerId,
						AlarmTaskApi.INIT_NEXT_TIME);
				AlarmTaskApi.addCurrentConditionsAlarmTask(context,
						cityServerId,
						getNextCurrentConditionsUpdateTime(context, cityServerId));
			}
			// On this path only the default-change notice is sent; the city list keeps the same
			// number of rows.
			BroadcastApi.sendBroadcast(context, BroadcastApi.TYPE_DEF_CITY_CHANGE, null);
			id = olderLocationCity.getmId();
		} else {
			// add location
			AddedCity locationCity = new AddedCity();
			locationCity.setmCityServerId(cityServerId);
			locationCity.setmCityName(cityName);
			locationCity.setmTimeZone(timeZone);
			locationCity.setmCityNameLanguage(cityNameLanguage);
			boolean isDefCity = false;

			// The location city becomes the default only when no default exists yet.
			if (existDefCity(context)) {
				locationCity.setmType(2);
			} else {
				isDefCity = true;
				locationCity.setmType(1);
			}
			locationCity.setmIsLocation(true);
			uri = resolver.insert(uri, locationCity.toContentValues());
			if (!AlarmTaskApi
					.isInForcastTaskTable(context, cityServerId)) {
				AlarmTaskApi.addForcastAlarmTask(context, cityServerId,
						AlarmTaskApi.INIT_NEXT_TIME);
				AlarmTaskApi.addCurrentConditionsAlarmTask(context,
						cityServerId,
						getNextCurrentConditionsUpdateTime(context, cityServerId));
			}
			BroadcastApi.sendBroadcast(context, BroadcastApi.TYPE_CITY_CHANGE,
					null);

			if (isDefCity) {
				BroadcastApi.sendBroadcast(context, BroadcastApi.TYPE_DEF_CITY_CHANGE,
						null);
			}
			// The returned id is the old row's id on the update path and the inserted row's id
			// here.
			id = ContentUris.parseId(uri);
		}
		return id;
	}

	/**
	 * del city
	 * 
	 * @param id
	 */
	public static boolean delCity(Context context, long id) {
		Uri uri = ContentUris.withAppendedId(
				WeatherProvider.CONTENT_URI_ADDED_CITY, id);
		// The URI is built before this check, but nothing is queried on a null context.
		if (context == null) {
			return false;
		}
		ContentResolver resolver = context.getContentResolver();
		// The server id is read before the delete, since the row is needed to find which alarm
		// tasks to drop afterwards.
		Cursor cursor = resolver.query(uri, null, null, null, null);
		String cityServerId = null;
		try {
			if (cursor != null && cursor.moveToFirst()) {
				AddedCity ac = new AddedCity(cursor);
				cityServerId = ac.getmCityServerId();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		resolver.delete(uri, null, null);
		// If the deleted row was the default, the first visible city in provider order is
		// promoted: deleting default A from A, B, C makes B the default. setDefCity sends its own
		// default-change notice, so the branch below only sends it when no city is left.
		if (!existDefCity(context)) {
			ArrayList<AddedCity> citylist = getAllVisibleCity(context);
			if (citylist != null && citylist.size() > 0) {
				AddedCity city = citylist.get(0);
				setDefCity(context, city.getmId());
			} else {
				/**
				 * Here, only send this broadcast when the last city be deleted
				 */
				BroadcastApi.sendBroadcast(context, BroadcastApi.TYPE_DEF_CITY_CHANGE,
						null);
			}
		}
		BroadcastApi
				.sendBroadcast(context, BroadcastApi.TYPE_CITY_CHANGE, null);
		// Tasks are dropped only when the deleted row was found and AlarmTaskApi allows removal
		// for that server id.
		if (cityServerId != null
				&& AlarmTaskApi.isCityTaskCanBeDel(context, cityServerId)) {
			AlarmTaskApi.delForcastAlarmTask(context, cityServerId);
			AlarmTaskApi
					.delCurrentConditionsAlarmTask(context, cityServerId);
		}
		// Returns true whenever context is non-null, whether or not a row with that id existed.
		return true;
	}

	/**
	 * Set def city
	 * 
	 * @param id
	 * @return success
	 */
	public static boolean setDefCity(Context context, long id) {

		ContentResolver resolver = context.getContentResolver();
		Uri uri = WeatherProvider.CONTENT_URI_ADDED_CITY;
		// The current default is demoted to type 2 before the new one is promoted, so at most one
		// row should hold type 1 afterwards.
		if (existDefCity(context)) {
			ContentValues old = new ContentValues();
			old.put("type", 2);
			resolver.update(uri, old, "type='1'", null);
		}
		ContentValues new_ = new ContentValues();
		new_.put("type", 1);
		String where = "_id=?";
		// The update is by _id alone, so it applies to any row with that id, including a type 0
		// row. If no row has the id, no default remains after the demotion above, yet the method
		// still returns true.
		resolver.update(uri, new_, where,
				new String[] { String.valueOf(id) });
		BroadcastApi.sendBroadcast(context, BroadcastApi.TYPE_DEF_CITY_CHANGE, null);
		return true;
	}

	/**
	 * @param cityServerId
	 * @return whether the city is already added as a normal city
	 */
	public static boolean isCityAlreadyAdded(Context context,
			String cityServerId) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = WeatherProvider.CONTENT_URI_ADDED_CITY;
		// Counts visible rows that are not the location city for this server id.
		Cursor cursor = resolver.query(uri, null,
				"type!='0' AND isLocation='0'"
						+ " AND serverId=?",
				new String[] { String.valueOf(cityServerId) }, null);
		int count = cursor != null ? cursor.getCount() : 0;
		if (cursor != null) {
			cursor.close();
		}
		// True only for exactly one match; zero or several matching rows both give false.
		return count == 1;
	}

	/**
	 * Check exist def city
	 * 
	 * @return
	 */
	public static boolean existDefCity(Context context) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = WeatherProvider.CONTENT_URI_ADDED_CITY;
		String where = "type='1'";
		Cursor cursor = resolver.query(uri, null, where, null, null);
		int count = cursor != null ? cursor.getCount() : 0;
		if (cursor != null) {
			cursor.close();
		}
		// Exactly one type 1 row counts as a default; if several rows held type 1 this would
		// return false.
		return count == 1;
	}

	/**
	 * get server id of the location city
	 * 
	 */
	public static String getLocationCityServerId(Context context) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = WeatherProvider.CONTENT_URI_ADDED_CITY;
		// Unlike getLocationCity, this selection has no type filter, so a type 0 row with
		// isLocation 1 can also be read.
		String where = "isLocation='1'";
		Cursor cursor = resolver.query(uri, null, where, null, null);
		String serverId = null;
		try {
			if (cursor != null && cursor.moveToFirst()) {
				AddedCity ac = new AddedCity(cursor);
				serverId = ac.getmCityServerId();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return serverId;
	}

	public static boolean existLocationCity(Context context) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = WeatherProvider.CONTENT_URI_ADDED_CITY;
		String where = "type!='0' AND isLocation='1'";
		Cursor cursor = resolver.query(uri, null, where, null, null);
		int count = cursor != null ? cursor.getCount() : 0;
		if (cursor != null) {
			cursor.close();
		}
		// True only when exactly one visible row has isLocation 1.
		return count == 1;
	}

	/**
	 * next update time of city's forcast weather data
	 * 
	 * @param cityServerId
	 */
	public static long getNextUpdateTime(Context context, String cityServerId) {
		return Source.getSourceInstance(context).getNextUpdateTime(context,
				cityServerId);
	}

	/**
	 * next update time of city's current weather data
	 * 
	 * @param cityServerId
	 * @return nextUpdateTime
	 */
	public static long getNextCurrentConditionsUpdateTime(Context context,
			String cityServerId) {
		return Source.getSourceInstance(context)
				.getNextCurrentConditionsUpdateTime(context, cityServerId);
	}

	public static ArrayList<HotCity> getHotCityList(Context context) {
		ArrayList<HotCity> cityList = new ArrayList<HotCity>();
		ContentResolver resolver = context.getContentResolver();
		Uri uri = WeatherProvider.CONTENT_URI_HOT_CITY;
		// Reads every row of the hot-city table with no filter; an empty table or null cursor
		// gives an empty list.
		Cursor cursor = resolver.query(uri, null, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					HotCity hotCity = new HotCity(cursor);
					cityList.add(hotCity);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cityList;
	}

	public static ArrayList<PresetCity> searchPresetCity(Context context,
			String cityName) {
		ArrayList<PresetCity> cityList = new ArrayList<PresetCity>();
		Uri uri = WeatherProvider.CONTENT_URI_PRESET_CITY;
		ContentResolver resolver = context.getContentResolver();
		// Appending % makes a SQL LIKE prefix match: "Par" becomes "Par%" and finds every name
		// starting with "Par". Any % or _ typed by the user also acts as a wildcard.
		cityName = cityName + "%";
		Cursor cursor = resolver.query(uri, null, "cityName like ?",
				new String[] { cityName }, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					PresetCity city = new PresetCity(cursor);
					cityList.add(city);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cityList;
	}

	public static ArrayList<PresetCity> searchExactPresetCity(Context context,
			String cityName) {
		ArrayList<PresetCity> cityList = new ArrayList<PresetCity>();
		Uri uri = WeatherProvider.CONTENT_URI_PRESET_CITY;
		ContentResolver resolver = context.getContentResolver();
		// Exact name match; several preset rows with the same name are all returned.
		Cursor cursor = resolver.query(uri, null, "cityName=?",
				new String[] { String.valueOf(cityName) }, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					PresetCity city = new PresetCity(cursor);
					cityList.add(city);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cityList;
	}

	/**
	 * search city by web service
	 * 
	 * @param cityName
	 * @return
	 */
	public static ArrayList<ServerCity> searchCityByWeb(Context context,
			String cityName) {
		return Source.getSourceInstance(context).searchCityByWeb(context,
				cityName);
	}

	public static AddedCity getLocationCity(Context context) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = WeatherProvider.CONTENT_URI_ADDED_CITY;
		// Same filter as existLocationCity, so after that returns true this finds the row used by
		// addUpdateLocationCity.
		String where = "type!=0 AND isLocation='1'";
		Cursor cursor = resolver.query(uri, null, where, null, null);
		try {

			if (cursor != null && cursor.moveToFirst()) {
				return new AddedCity(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public static AddedCity getLocalCity(Context context) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = WeatherProvider.CONTENT_URI_ADDED_CITY;
		// Reads the first type 0 row, the kind every visible-city query leaves out.
		String where = "type=0";
		Cursor cursor = resolver.query(uri, null, where, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				return new AddedCity(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public static Map<String, String> getUnLocationCity(Context context) {
		Map<String, String> result = new HashMap<String, String>();
		ContentResolver resolver = context.getContentResolver();
		Uri uri = WeatherProvider.CONTENT_URI_ADDED_CITY;
		// No type filter, so type 0 rows are included as long as they are not the location city.
		String where = "isLocation='0'";
		Cursor cursor = resolver.query(uri, null, where, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					AddedCity addCity = new AddedCity(cursor);
					// Keyed by server id: if two rows share one, the name from the later row in
					// cursor order replaces the earlier.
					result.put(addCity.getmCityServerId(),
							addCity.getmCityName());
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
}

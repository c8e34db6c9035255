/*
 * Static entry points for one city's weather data, keyed by cityServerId. Reads query the forecast
 * and current-conditions URIs of WeatherProvider through the ContentResolver and build objects
 * from the rows. Writes replace a city's rows by deleting and then inserting, and then send a
 * BroadcastApi notice. Network sync and life-index lists are passed on to the object returned by
 * Source.getSourceInstance. The sync methods return the same ArrayList<Forcast> and
 * CurrentConditions types that the fill methods take.
 */
package com.lenovo.weather.api;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.lenovo.weather.data.CurrentConditions;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.provider.WeatherProvider;
import com.lenovo.weather.source.Source;
import com.lenovo.weather.utlis.DateUtil;

import java.util.ArrayList;

public class WeaherApi
{
	
	/**
	 * The private constructor keeps the class from being instantiated, since every member is
	 * static.
	 */
	private WeaherApi(){
		
	}
	
	
	/**
	 * Passes the forecast and offset unchanged to the Source instance for this context and returns
	 * its list as is.
	 */
	public static ArrayList<Source.LifeIndex> genLifeIndexList(Context context, Forcast f, int offset)
	{
		final Source source = Source.getSourceInstance(context);
		return source.genLifeIndexList(context, f, offset);
	}
	
	
	/**
	 * 获得本地一组预报信息
	 * 
	 * @param ctx
	 * @param cityServerId
	 *            String
	 * @return ArrayList<Forcast>
	 */
	public static ArrayList<Forcast> getForcasts(Context ctx, String cityServerId)
	{
		// Created before the query, so the method returns an empty list, never null, when the
		// cursor is null or has no rows.
		ArrayList<Forcast> fList = new ArrayList<Forcast>();

		ContentResolver cr = ctx.getContentResolver();
		Cursor cr_forcast = cr.query(WeatherProvider.CONTENT_URI_FORCAST, null, "cityServerId=?",
				new String[] { cityServerId }, null);
		try {		
		if (cr_forcast != null)
		{
			if (cr_forcast.moveToFirst())
			{
				do
				{
					// Each Forcast is built from the cursor's current row, giving one element per
					// matching row in cursor order.
					Forcast f = new Forcast(cr_forcast);
					fList.add(f);
				}
				while (cr_forcast.moveToNext());
			}
		}
		} finally {
			// The finally block closes the cursor even if a Forcast constructor throws partway
			// through the loop.
			if (cr_forcast != null) {
				cr_forcast.close();
			}
		}

		return fList;
	}

	/**
	 * 拿到本地实况天气
	 * 
	 * @param ctx
	 * @param cityServerId
	 * @return CurrentConditions
	 */
	public static CurrentConditions getCurrentConditions(Context ctx, String cityServerId)
	{
		// Stays null when the cursor is null or the city has no row; only the first matching row
		// is read.
		CurrentConditions cc = null;
		ContentResolver cr_cc = ctx.getContentResolver();
		Cursor cr_condition = cr_cc.query(WeatherProvider.CONTENT_URI_CURRENT_CONDITIONS, null,
				"cityServerId=?", new String[] { cityServerId }, null);
		try {
		if (cr_condition != null)
		{
			if (cr_condition.moveToFirst())
			{
				cc = new CurrentConditions(cr_condition);
			}
		}
		} finally {
			if (cr_condition != null) {
				cr_condition.close();
			}
		}

		return cc;
	}


	/**
	 * 获取本地当天的天气信息
	 * 
	 * @param ctx
	 * @param cityServerId
	 * @return Forcast
	 */
	public static Forcast getTodayForcasts(Context ctx, String cityServerId, int cityTimeZone) // 当天
	{
		// The value from getEpochAfter becomes the lower bound and the value from getEpochBefore
		// the upper bound of the inclusive epochDate range handed to getForcastInfo.
		long cityEpochAfter = DateUtil.getEpochAfter(cityTimeZone);
		long cityEpochBefore = DateUtil.getEpochBefore(cityTimeZone);

		return getForcastInfo(ctx, cityServerId, cityTimeZone, cityEpochAfter, cityEpochBefore);
	}
	
	/**
	 * 获取本地某一天的天气信息
	 * 
	 * @param ctx
	 * @param cityServerId
	 * @return Forcast
	 */
	public static Forcast getForcastInfo(Context ctx, String cityServerId, int cityTimeZone, long timeBegin, long timeEnd)
	{
		Forcast fc = null;

		ContentResolver cr = ctx.getContentResolver();
		// Both bounds are inclusive and are bound as decimal strings; no sort order is passed, so
		// the provider decides which matching row comes first.
		Cursor cr_forcast = cr.query(WeatherProvider.CONTENT_URI_FORCAST, null,
				"cityServerId=? AND epochDate>=? AND epochDate<=?",
				new String[] { cityServerId, String.valueOf(timeBegin), String.valueOf(timeEnd) },
				null);
		try {
		if(cr_forcast != null)
		{
			if(cr_forcast.moveToFirst())
			{
				// Only the first matching row becomes a Forcast; null is returned when no row
				// falls in the range.
				fc = new Forcast(cr_forcast);
			}
		}
		} finally {
			if (cr_forcast != null) {
				cr_forcast.close();
			}
		}

		return fc;
	}


	/**
	 * 保存一组地区的预报信息
	 * 
	 * @param ctx
	 * @param cityServerId
	 * @param fList
	 * @return boolean
	 */
	public synchronized static boolean fillForcastData(Context ctx, String cityServerId,
			ArrayList<Forcast> fList)
	{

		// The method is static synchronized, so it shares the class lock with
		// fillCurrentConditionsData and the two never run at once. A null or empty list returns
		// false before the delete, leaving the stored forecasts untouched.
		if (fList == null || fList.size() == 0)
			return false;
		ContentResolver cr = ctx.getContentResolver();
		// Removing the city's rows first makes the inserts a replacement rather than an addition
		// to the stored set.
		cr.delete(WeatherProvider.CONTENT_URI_FORCAST, "cityServerId=?",
				new String[] { cityServerId });
		for (int i = 0; i < fList.size(); i++)
		{
			Forcast f = fList.get(i);
			cr.insert(WeatherProvider.CONTENT_URI_FORCAST, f.toContentValues());
		}
		// The broadcast is sent only after every insert has been issued, and true is returned
		// without checking the insert results.
		BroadcastApi.sendBroadcast(ctx, BroadcastApi.TYPE_FORCAST_UPDATE, cityServerId);
		return true;
	}
	
	
	/**
	 * 同步下载指定城市的一周天气预报信息
	 * 
	 * @param context
	 * @param cityServerId
	 */
	public static ArrayList<Forcast> syncForcastByWeb(Context context, String cityServerId)
	{
		// Nothing is written to the provider here; storing the result takes a separate
		// fillForcastData call.
		final Source source = Source.getSourceInstance(context);
		return source.syncForcast(context, cityServerId);
	}
	
	/**
	 * 直接同步获取指定城市现在的天气状况
	 *
	 * @param context
	 * @param cityServerId
	 */
	public static CurrentConditions syncCurrentConditionsByWeb(Context context, String cityServerId)
	{
		final Source source = Source.getSourceInstance(context);
		return source.syncCurrentConditions(context, cityServerId);
	}

	/**
	 * 保存本地现在的天气信息
	 * 
	 * @param ctx
	 * @param cityServerId
	 * @param cc
	 * @return boolean
	 */
	public static synchronized boolean fillCurrentConditionsData(Context ctx, String cityServerId,
			CurrentConditions cc)
	{
		// A null value returns false and leaves the stored row alone. The delete is keyed on
		// cityServerId, but the inserted row comes entirely from cc.toContentValues(), so the two
		// only match if cc carries the same city id.
		if (cc != null)
		{
			ContentResolver cr = ctx.getContentResolver();
			cr.delete(WeatherProvider.CONTENT_URI_CURRENT_CONDITIONS,
					"cityServerId=?", new String[] { cityServerId });
			cr.insert(WeatherProvider.CONTENT_URI_CURRENT_CONDITIONS,
					cc.toContentValues());
			BroadcastApi.sendBroadcast(ctx, BroadcastApi.TYPE_CURRENT_CONDITIONS_UPDATE, cityServerId);
			return true;
		}
		return false;
	}


}

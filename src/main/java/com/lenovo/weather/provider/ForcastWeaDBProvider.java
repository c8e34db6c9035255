/*
 * Serves forecast rows for either the located city or the preset default city; of the provider
 * operations, only query does any work. query maps the URI to one of four paths and looks up the
 * city through CityApi. It then reads either all stored forecasts or just today's from WeaherApi
 * and turns them into a MatrixCursor whose columns follow the caller's projection. When a city is
 * found but no forecast rows come back, it asks AlarmTaskApi to schedule a forecast sync for that
 * city and returns null, without fetching anything itself. insert, delete and update change
 * nothing and return null or 0.
 */
package com.lenovo.weather.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.lenovo.weather.api.AlarmTaskApi;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.Forcast;

import java.util.ArrayList;

/**
 * 本地定位天气的提供器
 */

public class ForcastWeaDBProvider extends ContentProvider{
	
	/**
	 * The four URI paths below are registered under this authority; any other path matches as
	 * NO_MATCH (-1) and falls to the default branch of query.
	 */
	private static final String AUTHORITY = "com.lenovo.acwea.ForcastWeaDBProvider";
	
	/**
	 * Together the four codes choose two things: the city source (located or preset default) and
	 * the range (all stored days or today only).
	 */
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
	
	/**
	 * Column set used when the caller passes a null projection; its order fixes the column order
	 * of the returned cursor.
	 */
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

	/**
	 * Returns null in three cases: an unknown URI, no city found, or a city found but no forecast
	 * rows. Only the last one schedules the sync, so a missing city never triggers it.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int sUriType = sUriMatcher.match(uri);
        Cursor cursor = null;
        AddedCity cityInfo=null;
 
        //根据uri返回不同的cursor
        switch (sUriType) {       
            case LOCATE: {
            	cityInfo=CityApi.getLocalCity(getContext());
                if(cityInfo!=null){
            		cursor=getForcastCursor(cityInfo,projection);
            	}else{
            		// cursor is still null here, so this returns null before the sync check at the
            		// end is reached.
            		return cursor;
            	}
                break;
            }
            case LOCALTODAY: {
            	cityInfo=CityApi.getLocalCity(getContext());
                if(cityInfo!=null){
                	cursor=getTodayForcastCursor(cityInfo,projection);
            	}else{
            		return cursor;
            	}
                break;
            }
            case DEF: {
            	cityInfo=CityApi.getDefCity(getContext());
                if(cityInfo!=null){
            		cursor=getForcastCursor(cityInfo,projection);
            	}else{
            		return cursor;
            	}
                break;
            }
            case DEFTODAY:{
            	cityInfo=CityApi.getDefCity(getContext());
                if(cityInfo!=null){
                	cursor=getTodayForcastCursor(cityInfo,projection);
            	}else{
            		return cursor;
            	}
                break;	
            }
            // An unmatched URI leaves cityInfo null, so the method ends at the final return null
            // without touching the sync task.
            default: {

                break;
            }
        }
        if(cityInfo!=null){//指定了城市
        	if(null==cursor){//数据库中没有预测数据,通知看是否需要定时同步城市预测数据的任务.
        		AlarmTaskApi.synCityForcastAlarmTask(getContext(), cityInfo.getmCityServerId());
        	}
        	// The cursor is returned even when null, after the sync request, so the caller gets no
        	// data on this call.
        	return cursor;
        }
        return null;
	}

	
	/**
	 * Reads every stored forecast for the city's server id; the name comes from the AddedCity and
	 * not from each Forcast, so all rows share one city name.
	 */
	private Cursor getForcastCursor(AddedCity city,String[] projection){
		ArrayList<Forcast> forcastList = WeaherApi.getForcasts(getContext(), city.getmCityServerId());
		return transForcastToCursor(forcastList, city.getmCityName(), projection);	
	}
	
	
	/**
	 * With no forecast for today the list stays empty and the cursor null, so query schedules a
	 * sync for it.
	 */
	private Cursor getTodayForcastCursor(AddedCity city, String[] projection) {
	    ArrayList<Forcast> forcastList = new ArrayList<Forcast>();
		// Passes the city's time zone along with its server id to pick the single forecast treated
		// as today.
		Forcast forcast = WeaherApi.getTodayForcasts(getContext(),
				city.getmCityServerId(), city.getmTimeZone());
		if (forcast != null)
			forcastList.add(forcast);
		return transForcastToCursor(forcastList, city.getmCityName(),
				projection);
	}

	
	/**
	 * 把得到的预测数据转换成cursor
	 * @param forcastList 从数据中得到的预测数据
	 * @param cityName 城市名字
	 * @param projection 传递进来查询的字段名字
	 */
	private Cursor transForcastToCursor(ArrayList<Forcast> forcastList,String cityName,String[] projection){

		// A null or empty list gives null instead of an empty cursor; query relies on that null to
		// decide whether to request a sync.
		if(forcastList==null||forcastList.size()==0)
			return null;
		
		MatrixCursor cursor = null;

		// 创建一个cursor类型
		if (projection == null) {
			// Reassigning the parameter keeps the row-building loops below in step with the
			// default column set.
			projection = CURSOR_NULL_COLUMN;
			cursor = new MatrixCursor(projection);
		} else
			cursor = new MatrixCursor(projection);

		// 构造数组的长度
		for (int i = 0; i < forcastList.size(); i++) {
			Forcast forcast = forcastList.get(i);
			// A null element stops the loop and returns the rows added so far; this early return
			// skips the moveToPosition call at the end.
			if (forcast == null)
				return cursor;
			// One string per requested column, in projection order; numbers become text through
			// String.valueOf, so the projection {"maxTemperature","cityName"} yields a row such as
			// {"30", cityName}.
			String[] forcastString = new String[projection.length];

			for (int k = 0; k < projection.length; k++) {
				if(CUROSR_CITY_ID.equals(projection[k])){
					forcastString[k]=forcast.getmCityServerId();
				}else if(CURSOR_CITY_NAME.equals(projection[k])){
					forcastString[k]=cityName;
				}else if(CURSOR_LANGUAGE.equals(projection[k])){
					forcastString[k]=forcast.getmForcastLanguage();
				}else if(CURSOR_EPOCH_DATE.equals(projection[k])){
					forcastString[k]=String.valueOf(forcast.getmEpochDate());
				}else if(CURSOR_MAX_TEMPERATURE.equals(projection[k])){
					forcastString[k]=String.valueOf(forcast.getmMaxTemperature());
				}else if(CURSOR_MIN_TEMPERATURE.equals(projection[k])){
					forcastString[k]=String.valueOf(forcast.getmMinTemperature());
				}else if(CURSOR_WEATHER_ID_DAY.equals(projection[k])){
					forcastString[k]=String.valueOf(forcast.getmWeatherIdDay());
				}else if(CURSOR_WEATHER_DAY.equals(projection[k])){
					forcastString[k]=String.valueOf(forcast.getmWeatherDay());
				}
				else if(CURSOR_WEATHER_ID_NIGHT.equals(projection[k])){
					forcastString[k]=String.valueOf(forcast.getmWeatherIdNight());
				}
				else if(CURSOR_WEATHER_NIGHT.equals(projection[k])){
					forcastString[k]=String.valueOf(forcast.getmWeatherNight());
				}
				else{
					// An unknown column name gets an empty string rather than null, so every row
					// still matches the projection width.
					forcastString[k]="";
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
	public int update(Uri uri, ContentValues arg1, String arg2,
			String[] arg3) {
		return 0;
	}
	
	

}

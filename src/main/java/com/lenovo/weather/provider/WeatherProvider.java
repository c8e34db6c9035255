/*
 * Exposes the app's weather tables in one SQLite database through content URIs. A UriMatcher turns
 * each request URI into a code that names a table and says whether it targets the whole table or
 * one row by numeric id. Insert, query, update and delete each switch on that code, run the
 * matching SQLite call and then notify the ContentResolver so observing cursors can reload. The
 * nested helper builds and migrates the schema by handing each table to its data class. onCreate
 * must run before any of these calls, because it creates the helper they all use; getInstance does
 * this for callers that build the provider themselves.
 */
package com.lenovo.weather.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.lenovo.weather.api.AlarmTaskApi;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.AlarmTask;
import com.lenovo.weather.data.CurrentConditions;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.data.HotCity;
import com.lenovo.weather.data.PresetCity;
import com.lenovo.weather.data.WeatherSettings;

public class WeatherProvider extends ContentProvider {

    private static final String DATABASE_NAME = "WeatherProvider.db";
    /**
     * SQLiteOpenHelper compares this number with the one stored in the database file: a higher
     * value here runs onUpgrade, a lower one runs onDowngrade.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * Stays null until onCreate runs; every CRUD method dereferences it, so a call that comes
     * before onCreate fails.
     */
    private DatabaseHelper mOpenHelper;
    /**
     * Set directly by getInstance, or taken from getContext() in onCreate when nothing was set
     * first; all change notifications go through it.
     */
    private Context mContext;

    /**
     * getType returns this for every collection URI and the item type below for every single-row
     * URI, whichever table the URI names.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lenovo.weather";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lenovo.weather";
    public static final String AUTHORITY = "com.lenovo.weather.provider";

    public static final Uri CONTENT_URI_CITY_LIST = Uri.parse("content://" + AUTHORITY
            + "/CityList");

    public static final Uri CONTENT_URI_ADDED_CITY = Uri.parse("content://" + AUTHORITY
            + "/addedCity");

    public static final Uri CONTENT_URI_FORCAST = Uri.parse("content://" + AUTHORITY
            + "/forcast");

    public static final Uri CONTENT_URI_ALARM_TASK = Uri.parse("content://" + AUTHORITY
            + "/alarmTask");

    public static final Uri CONTENT_URI_PRESET_CITY = Uri.parse("content://" + AUTHORITY
            + "/presetCity");

    public static final Uri CONTENT_URI_HOT_CITY = Uri.parse("content://" + AUTHORITY
            + "/hotCity");

    public static final Uri CONTENT_URI_CURRENT_CONDITIONS = Uri.parse("content://"
            + AUTHORITY + "/currentConditions");

    public static final Uri CONTENT_URI_WEATHER_SETTINGS = Uri.parse("content://"
            + AUTHORITY + "/weatherSettings");

    /**
     * Each table has a pair of codes: the odd one is the whole-table path and the next even one is
     * the same path with a numeric id.
     */
    private static final int ADDED_CITYS = 1;
    private static final int ADDED_CITY_ID = 2;
	
	private static final int FORCASTS = 3;
    private static final int FORCAST_ID = 4;
	
	private static final int ALARM_TASKS = 5;
    private static final int ALARM_TASK_ID = 6;
    
    private static final int PRESET_CITYS = 7;
    private static final int PRESET_CITY_ID = 8;
    
    private static final int HOT_CITYS = 9;
    private static final int HOT_CITY_ID = 10;
    
    private static final int CURRENT_CONDITIONS_S = 11;
    private static final int CURRENT_CONDITIONS_ID = 12;
    
    private static final int WEATHER_SETTINGS = 13;
    private static final int WEATHER_SETTINGS_ID = 14;

    private static final UriMatcher mUriMatcher;

    static {
        // With NO_MATCH as the root code, any path not added below matches as -1 and reaches the
        // default branch of every switch, which throws IllegalArgumentException.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        mUriMatcher.addURI(AUTHORITY, "addedCity", ADDED_CITYS);
        // The "#" wildcard matches only a segment of digits, so a path like addedCity/abc matches
        // nothing and is rejected. Every "_id=" clause built from segment 1 therefore holds a
        // number.
        mUriMatcher.addURI(AUTHORITY, "addedCity/#", ADDED_CITY_ID);
		
		mUriMatcher.addURI(AUTHORITY, "forcast", FORCASTS);
        mUriMatcher.addURI(AUTHORITY, "forcast/#", FORCAST_ID);
		
		mUriMatcher.addURI(AUTHORITY, "alarmTask", ALARM_TASKS);
        mUriMatcher.addURI(AUTHORITY, "alarmTask/#", ALARM_TASK_ID);
        
        mUriMatcher.addURI(AUTHORITY, "presetCity", PRESET_CITYS);
        mUriMatcher.addURI(AUTHORITY, "presetCity/#", PRESET_CITY_ID);
        
        mUriMatcher.addURI(AUTHORITY, "hotCity", HOT_CITYS);
        mUriMatcher.addURI(AUTHORITY, "hotCity/#", HOT_CITY_ID);
        
        mUriMatcher.addURI(AUTHORITY, "currentConditions", CURRENT_CONDITIONS_S);
        mUriMatcher.addURI(AUTHORITY, "currentConditions/#", CURRENT_CONDITIONS_ID);
        
        mUriMatcher.addURI(AUTHORITY, "weatherSettings", WEATHER_SETTINGS);
        mUriMatcher.addURI(AUTHORITY, "weatherSettings/#", WEATHER_SETTINGS_ID);
    }
    
    /**
     * Cached by getInstance, so all later calls share one provider and one database helper.
     */
    private static WeatherProvider sInstance = null; 
    
    /**
     * The first call stores the context before calling onCreate, so onCreate keeps it rather than
     * calling getContext(). That matters because an instance created with new has no context of
     * its own. Later calls return the cached instance and ignore their context argument.
     */
    public static final WeatherProvider getInstance(Context context){
    	if (sInstance == null) {
    	    sInstance = new WeatherProvider();
    	    sInstance.mContext = context;
    	    sInstance.onCreate();
	    }
    	return sInstance;
    }
    
    /**
     * Reads mContext rather than getContext(), so instances built by getInstance can still reach a
     * ContentResolver to send notifications.
     */
    private Context getContextExt() {
    	return mContext;
    }

    /**
     * Delegates the schema to the static createTable and onUpgrade methods of each data class. It
     * keeps the context because the AlarmTask, PresetCity and HotCity setup calls take one, and so
     * does the alarm restart.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	private Context mContext;
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	AddedCity.createTable(db);
			Forcast.createTable(db);
			AlarmTask.createTable(mContext, db);
			PresetCity.createTable(mContext, db);
			HotCity.createTable(mContext, db);
			CurrentConditions.createTable(db);
            AlarmTaskApi.restartAlarmTask(mContext);
            WeatherSettings.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	AddedCity.onUpgrade(db, oldVersion, newVersion);
        	Forcast.onUpgrade(db, oldVersion, newVersion);
        	AlarmTask.onUpgrade(db, oldVersion, newVersion);
        	PresetCity.onUpgrade(mContext, db, oldVersion, newVersion);
        	HotCity.onUpgrade(mContext, db, oldVersion, newVersion);
        	CurrentConditions.onUpgrade(db, oldVersion, newVersion);
        	WeatherSettings.onUpgrade(db, oldVersion, newVersion);
        }
        
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion,
        		int newVersion) {
        	// rebuild the tables from scratch on downgrade
        	db.execSQL("DROP TABLE IF EXISTS AddedCity");
			db.execSQL("DROP TABLE IF EXISTS Forcast");
			db.execSQL("DROP TABLE IF EXISTS AlarmTask");
			db.execSQL("DROP TABLE IF EXISTS PresetCity");
			db.execSQL("DROP TABLE IF EXISTS HotCity");
			db.execSQL("DROP TABLE IF EXISTS CurrentConditions");
			// Goes through the same creation path as a new database, so the alarm restart also
			// runs after a downgrade.
			onCreate(db); 	
        	
        }
    }


	@Override
	public boolean onCreate() {
		if (mContext == null) {
			mContext = getContext();
		}
		mOpenHelper = new DatabaseHelper(mContext);
		return true;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
       int count;
       switch (mUriMatcher.match(uri)) {
           case ADDED_CITYS:
               count = db.delete("AddedCity", selection, selectionArgs);
               break;
           case ADDED_CITY_ID:
               // Segment 0 is the table path and segment 1 is the numeric id the matcher accepted.
               String cityId = uri.getPathSegments().get(1);
               count = db.delete("AddedCity",
                       "_id=" + cityId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                       selectionArgs);
               break;
			   
		   case FORCASTS:
               count = db.delete("Forcast", selection, selectionArgs);
               break;
           case FORCAST_ID:
               String forcastId = uri.getPathSegments().get(1);
               count = db.delete("Forcast",
                       "_id=" + forcastId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                       selectionArgs);
               break;
			   
		   case ALARM_TASKS:
               count = db.delete("AlarmTask", selection, selectionArgs);
               break;
           case ALARM_TASK_ID:
               String alarmTaskId = uri.getPathSegments().get(1);
               count = db.delete("AlarmTask",
                       "_id=" + alarmTaskId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                       selectionArgs);
               break;
			   
		   case PRESET_CITYS:
               count = db.delete("PresetCity", selection, selectionArgs);
               break;
           case PRESET_CITY_ID:
               String presetCityId = uri.getPathSegments().get(1);
               count = db.delete("PresetCity",
                       "_id=" + presetCityId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                       selectionArgs);
               break;
               
           case HOT_CITYS:
               count = db.delete("HotCity", selection, selectionArgs);
               break;
           case HOT_CITY_ID:
               String hotCityId = uri.getPathSegments().get(1);
               count = db.delete("HotCity",
                       "_id=" + hotCityId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                       selectionArgs);
               break;
               
           case CURRENT_CONDITIONS_S:
               count = db.delete("CurrentConditions", selection, selectionArgs);
               break;
           case CURRENT_CONDITIONS_ID:
               String currentConditionsId = uri.getPathSegments().get(1);
               count = db.delete("CurrentConditions",
                       "_id=" + currentConditionsId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                       selectionArgs);
               break;
           case WEATHER_SETTINGS:
               count = db.delete("WeatherSettings", selection, selectionArgs);
               break;
           case WEATHER_SETTINGS_ID:
               String weatherSettingsId = uri.getPathSegments().get(1);
               count = db.delete("WeatherSettings",
                       "_id=" + weatherSettingsId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                       selectionArgs);
               break;

           default:
               throw new IllegalArgumentException("Unknown URI " + uri);
       }
       // Sent whatever the value of count, so observers are told even when nothing matched.
       getContextExt().getContentResolver().notifyChange(uri, null);
       return count;
	}
	
	@Override
	public String getType(Uri uri) {
		String retType = null;
        switch (mUriMatcher.match(uri)) {
            case ADDED_CITYS:
			case FORCASTS:
			case ALARM_TASKS:
			case PRESET_CITYS:
			case HOT_CITYS:
			case CURRENT_CONDITIONS_S:
			case WEATHER_SETTINGS:
                retType = CONTENT_TYPE;
                break;
            case ADDED_CITY_ID:
			case FORCAST_ID:
			case ALARM_TASK_ID:
			case PRESET_CITY_ID:
			case HOT_CITY_ID:
			case CURRENT_CONDITIONS_ID:
			case WEATHER_SETTINGS_ID:
                retType = CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
		
		return retType;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        
        // Unlike query, a writable handle is fetched before the URI is checked, so an unknown URI
        // can still open or create the database before the exception.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		
		Uri retRowUri = null;
		switch (mUriMatcher.match(uri)) {
            case ADDED_CITYS:
			  	{
					long rowId = db.insert("AddedCity", null, values);
	            	// db.insert returns -1 on failure, so only a real row id builds a row URI and
	            	// sends a notification. The notification targets the new row's URI, not the
	            	// collection URI passed in.
	            	if (rowId > 0) {
	            	    retRowUri = ContentUris.withAppendedId(CONTENT_URI_ADDED_CITY, rowId);
	            	    getContextExt().getContentResolver().notifyChange(retRowUri, null);
	            	}
					break;
			  	}
				
			case FORCASTS:
			  	{
					long rowId = db.insert("Forcast", null, values);
	            	if (rowId > 0) {
	            	    retRowUri = ContentUris.withAppendedId(CONTENT_URI_FORCAST, rowId);
	            	    getContextExt().getContentResolver().notifyChange(retRowUri, null);
	            	}
					break;
			  	}
				
			case ALARM_TASKS:
			  	{
					long rowId = db.insert("AlarmTask", null, values);
	            	if (rowId > 0) {
	            	    retRowUri = ContentUris.withAppendedId(CONTENT_URI_ALARM_TASK, rowId);
	            	    getContextExt().getContentResolver().notifyChange(retRowUri, null);
	            	}
					break;
			  	}
				
			case PRESET_CITYS:
			  	{
					long rowId = db.insert("PresetCity", null, values);
	            	if (rowId > 0) {
	            	    retRowUri = ContentUris.withAppendedId(CONTENT_URI_PRESET_CITY, rowId);
	            	    getContextExt().getContentResolver().notifyChange(retRowUri, null);
	            	}
					break;
			  	}
				
			case HOT_CITYS:
			  	{
					long rowId = db.insert("HotCity", null, values);
	            	if (rowId > 0) {
	            	    retRowUri = ContentUris.withAppendedId(CONTENT_URI_HOT_CITY, rowId);
	            	    getContextExt().getContentResolver().notifyChange(retRowUri, null);
	            	}
					break;
			  	}
				
			case CURRENT_CONDITIONS_S:
		  		{
					long rowId = db.insert("CurrentConditions", null, values);
	            	if (rowId > 0) {
	            	    retRowUri = ContentUris.withAppendedId(CONTENT_URI_CURRENT_CONDITIONS, rowId);
	            	    getContextExt().getContentResolver().notifyChange(retRowUri, null);
	            	}
					break;
		  		}
				
				
				// Same as the other cases; only this table's name and base URI differ.
				case WEATHER_SETTINGS:
				{
					long rowId = db.insert("WeatherSettings", null, values);
					if (rowId > 0) {
						retRowUri = ContentUris.withAppendedId(CONTENT_URI_WEATHER_SETTINGS, rowId);
						getContextExt().getContentResolver().notifyChange(retRowUri, null);
					}
					break;
				}
				
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
		
		// Null when the insert failed; callers must check for it before using the URI.
		return retRowUri;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String orderBy;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (mUriMatcher.match(uri)) {
			case ADDED_CITYS:
				qb.setTables("AddedCity");
            	orderBy = "_id ASC";
    			break;
				
			case ADDED_CITY_ID:
				qb.setTables("AddedCity");
            	// Segment 1 has already been checked as digits by the "#" pattern, so the appended
            	// clause compares _id with a number.
            	qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            	orderBy = "_id ASC";
				break;
			
			case FORCASTS:
				qb.setTables("Forcast");
            	orderBy = "_id ASC";
    			break;
				
			case FORCAST_ID:
				qb.setTables("Forcast");
            	qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            	orderBy = "_id ASC";
				break;
			
			case ALARM_TASKS:
				qb.setTables("AlarmTask");
            	orderBy = "_id ASC";
    			break;
				
			case ALARM_TASK_ID:
				qb.setTables("AlarmTask");
            	qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            	orderBy = "_id ASC";
				break;
				
			case PRESET_CITYS:
				qb.setTables("PresetCity");
            	orderBy = "_id ASC";
    			break;
				
			case PRESET_CITY_ID:
				qb.setTables("PresetCity");
            	qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            	orderBy = "_id ASC";
				break;
				
			case HOT_CITYS:
				qb.setTables("HotCity");
            	orderBy = "_id ASC";
    			break;
				
			case HOT_CITY_ID:
				qb.setTables("HotCity");
            	qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            	orderBy = "_id ASC";
				break;
				
			case CURRENT_CONDITIONS_S:
				qb.setTables("CurrentConditions");
            	orderBy = "_id ASC";
    			break;
				
			case CURRENT_CONDITIONS_ID:
				qb.setTables("CurrentConditions");
            	qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            	orderBy = "_id ASC";
				break;
				
			case WEATHER_SETTINGS:
			{
				qb.setTables("WeatherSettings");
				orderBy = "_id ASC";
				break;
			}
			case WEATHER_SETTINGS_ID:
			{
				qb.setTables("WeatherSettings");
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				orderBy = "_id ASC";
				break;
			}
			
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
		// A non-empty sortOrder replaces the default outright; for example, "name DESC" drops the
		// _id ordering, while null or "" keeps "_id ASC".
		if (!TextUtils.isEmpty(sortOrder)) {
            orderBy = sortOrder;
        }
		// A readable handle is enough here; on the first access it may still create or upgrade the
		// database through the helper.
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        // Ties the cursor to the request URI. Cursor notification URIs also watch their
        // descendants, so a cursor on addedCity sees the row-URI notification that insert sends
        // for addedCity/7.
        c.setNotificationUri(getContextExt().getContentResolver(), uri);
		return c;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		 SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (mUriMatcher.match(uri)) {
            case ADDED_CITYS:
                count = db.update("AddedCity", values, selection, selectionArgs);
                break;
            case ADDED_CITY_ID:
                String cityId = uri.getPathSegments().get(1);
                count = db.update("AddedCity", values,
                        "_id=" + cityId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
				
			case FORCASTS:
                count = db.update("Forcast", values, selection, selectionArgs);
                break;
            case FORCAST_ID:
                String forcastId = uri.getPathSegments().get(1);
                count = db.update("Forcast", values,
                        "_id=" + forcastId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
				
			case ALARM_TASKS:
                count = db.update("AlarmTask", values, selection, selectionArgs);
                break;
            case ALARM_TASK_ID:
                String alarmTaskId = uri.getPathSegments().get(1);
                count = db.update("AlarmTask", values,
                        "_id=" + alarmTaskId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
				
			case PRESET_CITYS:
                count = db.update("PresetCity", values, selection, selectionArgs);
                break;
            case PRESET_CITY_ID:
                String presetCityId = uri.getPathSegments().get(1);
                count = db.update("PresetCity", values,
                        "_id=" + presetCityId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
				
			case HOT_CITYS:
                count = db.update("HotCity", values, selection, selectionArgs);
                break;
            case HOT_CITY_ID:
                String hotCityId = uri.getPathSegments().get(1);
                count = db.update("HotCity", values,
                        "_id=" + hotCityId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
				
			case CURRENT_CONDITIONS_S:
                count = db.update("CurrentConditions", values, selection, selectionArgs);
                break;
            case CURRENT_CONDITIONS_ID:
                String currentConditionsId = uri.getPathSegments().get(1);
                count = db.update("CurrentConditions", values,
                        "_id=" + currentConditionsId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
			case WEATHER_SETTINGS:
                count = db.update("WeatherSettings", values, selection, selectionArgs);
                break;
            case WEATHER_SETTINGS_ID:
                String weatherSettingsId = uri.getPathSegments().get(1);
                count = db.update("WeatherSettings", values,
                        "_id=" + weatherSettingsId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Sent for the request URI even when count is 0; an unknown URI throws before any update
        // or notification.
        getContextExt().getContentResolver().notifyChange(uri, null);
        return count;
	}

}

package com.lenovo.weather.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * A city the user has added. type is 1 for the default city, 2 for other visible cities and 0
 * for a hidden local city; isLocation is 1 for the city found by location.
 */
public class AddedCity implements BaseColumns {
    public static final String TABLE_NAME = "AddedCity";
    public static final String SERVER_ID = "serverId";
    public static final String CITY_NAME = "cityName";
    public static final String CITY_NAME_LANGUAGE = "cityNameLanguage";
    public static final String TIME_ZONE = "timeZone";
    public static final String TYPE = "type";
    public static final String IS_LOCATION = "isLocation";
    private static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
            _ID + " INTEGER PRIMARY KEY," +
            SERVER_ID + " TEXT," +
            CITY_NAME + " TEXT," +
            CITY_NAME_LANGUAGE + " TEXT," +
            TIME_ZONE + " INTEGER," +
            TYPE + " INTEGER," +
            IS_LOCATION + " INTEGER" +
            ");";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * The columns are the same in every database version, so the user's cities are kept as they
     * are.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private long mId;
    private String mCityServerId;
    private String mCityName;
    private String mCityNameLanguage;
    private int mTimeZone;
    private int mType;
    private boolean mIsLocation;

    public long getmId() {
        return mId;
    }

    public String getmCityServerId() {
        return mCityServerId;
    }

    public void setmCityServerId(String mCityServerId) {
        this.mCityServerId = mCityServerId;
    }

    public String getmCityName() {
        return mCityName;
    }

    public void setmCityName(String mCityName) {
        this.mCityName = mCityName;
    }

    public String getmCityNameLanguage() {
        return mCityNameLanguage;
    }

    public void setmCityNameLanguage(String mCityNameLanguage) {
        this.mCityNameLanguage = mCityNameLanguage;
    }

    public int getmTimeZone() {
        return mTimeZone;
    }

    public void setmTimeZone(int mTimeZone) {
        this.mTimeZone = mTimeZone;
    }

    public int getmType() {
        return mType;
    }

    public void setmType(int mType) {
        this.mType = mType;
    }

    public boolean ismIsLocation() {
        return mIsLocation;
    }

    public void setmIsLocation(boolean mIsLocation) {
        this.mIsLocation = mIsLocation;
    }

    /**
     * _ID is not included, so inserting these values creates a new row id. isLocation is stored
     * as 1 or 0.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(SERVER_ID, mCityServerId);
        values.put(CITY_NAME, mCityName);
        values.put(CITY_NAME_LANGUAGE, mCityNameLanguage);
        values.put(TIME_ZONE, mTimeZone);
        values.put(TYPE, mType);
        values.put(IS_LOCATION, mIsLocation ? 1 : 0);
        return values;
    }

    private void restore(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndex(_ID));
        mCityServerId = cursor.getString(cursor.getColumnIndex(SERVER_ID));
        mCityName = cursor.getString(cursor.getColumnIndex(CITY_NAME));
        mCityNameLanguage = cursor.getString(cursor.getColumnIndex(CITY_NAME_LANGUAGE));
        mTimeZone = cursor.getInt(cursor.getColumnIndex(TIME_ZONE));
        mType = cursor.getInt(cursor.getColumnIndex(TYPE));
        mIsLocation = cursor.getInt(cursor.getColumnIndex(IS_LOCATION)) == 1;
    }

    public AddedCity(Cursor cursor) {
        restore(cursor);
    }

    public AddedCity() {
    }

}

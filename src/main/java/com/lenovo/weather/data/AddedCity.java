package com.lenovo.weather.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A city the user has added, with the columns of PresetCity. type is 1 for the default city, 2
 * for other visible cities and 0 for a hidden local city; isLocation is 1 for the city found by
 * location.
 */
public class AddedCity extends PresetCity {
    public static final String TABLE_NAME = "AddedCity";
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

    private int mType;
    private boolean mIsLocation;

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
     * The columns of PresetCity, then type and isLocation, stored as 1 or 0.
     */
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put(TYPE, mType);
        values.put(IS_LOCATION, mIsLocation ? 1 : 0);
        return values;
    }

    public AddedCity(Cursor cursor) {
        super(cursor);
        mType = cursor.getInt(cursor.getColumnIndex(TYPE));
        mIsLocation = cursor.getInt(cursor.getColumnIndex(IS_LOCATION)) == 1;
    }

    public AddedCity() {
    }

}

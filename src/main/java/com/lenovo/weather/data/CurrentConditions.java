/*
 * Converts a city's current temperature between a Java object and a row of the CurrentConditions
 * SQLite table. createTable builds the table, toContentValues gives the values for an insert or
 * update, and the Cursor constructor reads a row back through restore.
 */
package com.lenovo.weather.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * The current weather of a city; the table holds one row per city.
 */
public class CurrentConditions implements BaseColumns {
    public static final String TABLE_NAME = "CurrentConditions";
    public static final String CITY_SERVER_ID = "cityServerId";
    public static final String TEMPERATURE = "temperature";
    private static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
            _ID + " INTEGER PRIMARY KEY," +
            CITY_SERVER_ID + " TEXT," +
            TEMPERATURE + " INTEGER" +
            ");";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * The columns are the same in every database version; the row is replaced on the next sync
     * anyway.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private String mCityServerId;
    private int mTemperature;

    public String getmCityServerId() {
        return mCityServerId;
    }

    public void setmCityServerId(String mCityServerId) {
        this.mCityServerId = mCityServerId;
    }

    /**
     * Celsius.
     */
    public int getmTemperature() {
        return mTemperature;
    }

    public void setmTemperature(int mTemperature) {
        this.mTemperature = mTemperature;
    }

    /**
     * _ID is not put, so inserting these values creates a new row id.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(CITY_SERVER_ID, mCityServerId);
        values.put(TEMPERATURE, mTemperature);
        return values;
    }

    /**
     * Columns are looked up by name, so the cursor must be on a row and its projection must
     * include cityServerId and temperature.
     */
    private void restore(Cursor cursor) {
        mCityServerId = cursor.getString(cursor.getColumnIndex(CITY_SERVER_ID));
        mTemperature = cursor.getInt(cursor.getColumnIndex(TEMPERATURE));
    }

    public CurrentConditions(Cursor cursor) {
        restore(cursor);
    }

    /**
     * Until the setters are called, the city id is null and the temperature is 0.
     */
    public CurrentConditions() {
    }

}

package com.lenovo.weather.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * A name/value table served by WeatherProvider. WeatherProvider.onDowngrade does not drop it, so
 * it is created only if it does not exist yet.
 */
public class WeatherSettings implements BaseColumns {
    public static final String TABLE_NAME = "WeatherSettings";
    public static final String NAME = "name";
    public static final String VALUE = "value";
    private static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            _ID + " INTEGER PRIMARY KEY," +
            NAME + " TEXT," +
            VALUE + " TEXT" +
            ");";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Creates the table when the old database has none.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        createTable(db);
    }

    private WeatherSettings() {
    }

}

/*
 * Creates and seeds a SQLite table of preset cities, and maps single rows to and from objects.
 * createTable builds the table and, when the weather source type is 0, fills it from a bundled
 * text asset that readTextFile reads whole. onUpgrade rebuilds the table from schema version 1. A
 * PresetCity instance carries one row, loaded from a Cursor by restore or written out by
 * toContentValues.
 */
package com.lenovo.weather.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.lenovo.weather.WeatherConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class PresetCity implements BaseColumns {
    public static final String TABLE_NAME = "PresetCity";
    public static final String DEFAULT_SORT_ORDER = BaseColumns._ID + " ASC";
    public static final String SERVER_ID = "serverId";
    public static final String CITY_NAME = "cityName";
    public static final String CITY_NAME_LANGUAGE = "cityNameLanguage";
    public static final String TIME_ZONE = "timeZone";
    private static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
            _ID + " INTEGER PRIMARY KEY," +
            SERVER_ID + " TEXT," +
            CITY_NAME + " TEXT," +
            CITY_NAME_LANGUAGE + " TEXT," +
            TIME_ZONE + " INTEGER" +
            ");";
    public static void createTable(Context c, SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
        /* this is a sina city DB.*/
        if (WeatherConfig.getWeatherSourceType(c) == 0) {
            AssetManager am = c.getAssets();
            InputStream is = null;
            try {
                is = am.open("sinaCity.txt");
                // Splitting on newline drops trailing empty strings, so a final newline in the
                // asset adds no row. Every other line must hold at least 8 characters, or
                // substring throws and stops the rest of the load.
                String[] cityLine = readTextFile(is).split("\n");
                for (int i = 0; i < cityLine.length; i++) {
                    // each line: 8-character server id followed by the city name
                    String serverId = cityLine[i].substring(0, 8);
                    // Example: the line "12345678 Foo " gives serverId "12345678" and name "Foo".
                    String name = cityLine[i].substring(8).trim();
                    ContentValues values = new ContentValues();
                    values.put(SERVER_ID, serverId);
                    values.put(CITY_NAME, name);
                    values.put(CITY_NAME_LANGUAGE,"zh-cn");
                    values.put(TIME_ZONE, 8);
                    db.insert(PresetCity.TABLE_NAME, null, values);
                }
            } catch (IOException e) {
                // An IOException from opening the asset is only printed, and any rows already
                // inserted stay in the table.
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole stream into a String in the platform default charset, using a buffer sized
     * from available(). An IOException ends reading silently and returns whatever was collected,
     * and the input stream is closed only when reading finishes without error.
     */
    private static String readTextFile(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[];
        int len;
        try {
            buf = new byte[inputStream.available()];
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();
        }
        catch (IOException e) {
        }
        return outputStream.toString();
    }
    
    public static void onUpgrade(
            Context c, SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 1 drops the table, discarding its rows, and reseeds it
        // through createTable; newVersion is ignored and other old versions are left as they are.
        if (oldVersion == 1) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            createTable(c, db);
        }
    }
    
    public static void addProjectionMap(HashMap<String, String> map) {
        map.put(_ID, _ID);
        map.put(SERVER_ID, SERVER_ID);
        map.put(CITY_NAME, CITY_NAME);
        map.put(CITY_NAME_LANGUAGE, CITY_NAME_LANGUAGE);
        map.put(TIME_ZONE, TIME_ZONE);
    }
    
    private String mCityServerId;
    private String mCityName;
    private String mCityNameLanguage;
    private int mTimeZone;
    private long mId;

    public long getmId() {
        return mId;
    }
    
    public int getmTimeZone() {
        return mTimeZone;
    }

    public void setmTimeZone(int mTimeZone) {
        this.mTimeZone = mTimeZone;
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

    /**
     * _ID is left out, so inserting these values lets the INTEGER PRIMARY KEY assign a new row id.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(SERVER_ID, mCityServerId);
        values.put(CITY_NAME, mCityName);
        values.put(CITY_NAME_LANGUAGE, mCityNameLanguage);
        values.put(TIME_ZONE, mTimeZone);
        return values;
    }
    
    /**
     * The cursor must already be on a row and include all five columns, since each value is read
     * by column name.
     */
    private void restore(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndex(_ID));
        mCityServerId = cursor.getString(cursor.getColumnIndex(SERVER_ID));
        mCityName = cursor.getString(cursor.getColumnIndex(CITY_NAME));
        mCityNameLanguage = cursor.getString(cursor.getColumnIndex(CITY_NAME_LANGUAGE));
        mTimeZone = cursor.getInt(cursor.getColumnIndex(TIME_ZONE));
    }

    public PresetCity(Cursor cursor) {
        restore(cursor);
    }
    
    public PresetCity() {
    }
    
}

package com.lenovo.weather.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lenovo.weather.WeatherConfig;

/**
 * Popular cities offered as a grid when adding a city with the weather source type 0. The columns
 * and members are those of PresetCity.
 */
public class HotCity extends PresetCity {
    public static final String TABLE_NAME = "HotCity";
    private static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
            _ID + " INTEGER PRIMARY KEY," +
            SERVER_ID + " TEXT," +
            CITY_NAME + " TEXT," +
            CITY_NAME_LANGUAGE + " TEXT," +
            TIME_ZONE + " INTEGER" +
            ");";
    /**
     * Server id and name of each hot city, as in the sinaCity.txt asset.
     */
    private static final String[][] SINA_HOT_CITYS = {
            {"CN101010", "北京"}, {"CN101020", "上海"}, {"CN101280", "广州"},
            {"CN101281", "深圳"}, {"CN101030", "天津"}, {"CN101040", "重庆"},
            {"CN101210", "杭州"}, {"CN101190", "南京"}, {"CN101270", "成都"},
            {"CN101200", "武汉"}, {"CN101110", "西安"}, {"CN101320", "香港"},
    };

    /**
     * Creates the table and, only when the weather source type is 0, seeds it with the hot
     * cities, each with language zh-cn and time zone 8 as in PresetCity; for other source types
     * the table stays empty.
     */
    public static void createTable(Context c, SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
        if (WeatherConfig.getWeatherSourceType(c) == WeatherConfig.SOURCE_TYPE_SINA) {
            for (int i = 0; i < SINA_HOT_CITYS.length; i++) {
                ContentValues values = new ContentValues();
                values.put(SERVER_ID, SINA_HOT_CITYS[i][0]);
                values.put(CITY_NAME, SINA_HOT_CITYS[i][1]);
                values.put(CITY_NAME_LANGUAGE, "zh-cn");
                values.put(TIME_ZONE, 8);
                db.insert(TABLE_NAME, null, values);
            }
        }
    }

    /**
     * As PresetCity: only an upgrade from version 1 rebuilds and reseeds the table.
     */
    public static void onUpgrade(
            Context c, SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            createTable(c, db);
        }
    }

    public HotCity(Cursor cursor) {
        super(cursor);
    }
}

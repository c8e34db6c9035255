/*
 * Maps one forecast row between a SQLite table and a plain object. createTable builds the table
 * from the column constants, toContentValues writes each field under its column, and the Cursor
 * constructor reads each field back by column name. The day and night weather texts go through
 * their setters on both paths, so they are never null. The wind power getters that take a Context
 * add a unit chosen by the weather source setting at the time of the call.
 */
package com.lenovo.weather.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.lenovo.lewea.R;
import com.lenovo.weather.WeatherConfig;

/**
 * One day of a city's forecast. epochDate and publishTime are epoch seconds; epochDate lies inside
 * that day in the city's time zone. lifeIndex is a JSON object text that only the weather source
 * writes and reads.
 */
public class Forcast implements BaseColumns {
    /**
     * CREATE_TABLE, toContentValues and restore all use these names. Because onUpgrade changes
     * nothing, a renamed constant would not match the columns of tables already created.
     */
    public static final String TABLE_NAME = "Forcast";
    public static final String CITY_SERVER_ID = "cityServerId";
    public static final String FORCAST_LANGUAGE = "forcastLanguage";
    public static final String EPOCH_DATE = "epochDate";
    public static final String PUBLISH_TIME = "publishTime";
    public static final String MAX_TEMPERATURE = "maxTemperature";
    public static final String MIN_TEMPERATURE = "minTemperature";
    public static final String WEATHER_ID_DAY = "weatherIdDay";
    public static final String WEATHER_DAY = "weatherDay";
    public static final String WEATHER_ID_NIGHT = "weatherIdNight";
    public static final String WEATHER_NIGHT = "weatherNight";
    public static final String WIND_DIRECTION_DAY = "windDirectionDay";
    public static final String WIND_POWER_DAY = "windPowerDay";
    public static final String WIND_DIRECTION_NIGHT = "windDirectionNight";
    public static final String WIND_POWER_NIGHT = "windPowerNight";
    public static final String LINK = "link";
    public static final String LIFE_INDEX = "lifeIndex";
    /**
     * _ID is the INTEGER PRIMARY KEY, so SQLite assigns it whenever an insert leaves it out.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
            _ID + " INTEGER PRIMARY KEY," +
            CITY_SERVER_ID + " TEXT," +
            FORCAST_LANGUAGE + " TEXT," +
            EPOCH_DATE + " INTEGER," +
            PUBLISH_TIME + " INTEGER," +
            MAX_TEMPERATURE + " INTEGER," +
            MIN_TEMPERATURE + " INTEGER," +
            WEATHER_ID_DAY + " INTEGER," +
            WEATHER_DAY + " TEXT," +
            WEATHER_ID_NIGHT + " INTEGER," +
            WEATHER_NIGHT + " TEXT," +
            WIND_DIRECTION_DAY + " TEXT," +
            WIND_POWER_DAY + " TEXT," +
            WIND_DIRECTION_NIGHT + " TEXT," +
            WIND_POWER_NIGHT + " TEXT," +
            LINK + " TEXT," +
            LIFE_INDEX + " TEXT" +
            ");";

    /**
     * Runs a plain CREATE TABLE without IF NOT EXISTS, so it is called only when the table does
     * not exist yet.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * The columns are the same in every database version; the rows are replaced on the next sync
     * anyway.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private String mCityServerId;
    private String mForcastLanguage;
    private long mEpochDate;
    private long mPublishTime;
    private int mMaxTemperature;
    private int mMinTemperature;
    private int mWeatherIdDay;
    /**
     * Starts as "" so that a new object keeps the never-null rule before any setter runs.
     */
    private String mWeatherDay = "";
    private int mWeatherIdNight;
    private String mWeatherNight = "";
    private String mWindDirectionDay;
    private String mWindPowerDay;
    private String mWindDirectionNight;
    private String mWindPowerNight;
    private String mLink;
    private String mLifeIndex;

    public String getmCityServerId() {
        return mCityServerId;
    }

    public void setmCityServerId(String mCityServerId) {
        this.mCityServerId = mCityServerId;
    }

    public String getmForcastLanguage() {
        return mForcastLanguage;
    }

    public void setmForcastLanguage(String mForcastLanguage) {
        this.mForcastLanguage = mForcastLanguage;
    }

    public long getmEpochDate() {
        return mEpochDate;
    }

    public void setmEpochDate(long mEpochDate) {
        this.mEpochDate = mEpochDate;
    }

    public long getmPublishTime() {
        return mPublishTime;
    }

    public void setmPublishTime(long mPublishTime) {
        this.mPublishTime = mPublishTime;
    }

    public int getmMaxTemperature() {
        return mMaxTemperature;
    }

    public void setmMaxTemperature(int mMaxTemperature) {
        this.mMaxTemperature = mMaxTemperature;
    }

    public int getmMinTemperature() {
        return mMinTemperature;
    }

    public void setmMinTemperature(int mMinTemperature) {
        this.mMinTemperature = mMinTemperature;
    }

    public int getmWeatherIdDay() {
        return mWeatherIdDay;
    }

    public void setmWeatherIdDay(int mWeatherIdDay) {
        this.mWeatherIdDay = mWeatherIdDay;
    }

    /**
     * Never null: "" stands for no text.
     */
    public String getmWeatherDay() {
        return mWeatherDay;
    }

    public void setmWeatherDay(String mWeatherDay) {
        // Maps null to "", so neither the getter nor toContentValues sees null in this field.
        this.mWeatherDay = mWeatherDay == null ? "" : mWeatherDay;
    }

    public int getmWeatherIdNight() {
        return mWeatherIdNight;
    }

    public void setmWeatherIdNight(int mWeatherIdNight) {
        this.mWeatherIdNight = mWeatherIdNight;
    }

    /**
     * Never null: "" stands for no text.
     */
    public String getmWeatherNight() {
        return mWeatherNight;
    }

    public void setmWeatherNight(String mWeatherNight) {
        // Maps null to "", as for the day text.
        this.mWeatherNight = mWeatherNight == null ? "" : mWeatherNight;
    }

    public String getmWindDirectionDay() {
        return mWindDirectionDay;
    }

    public void setmWindDirectionDay(String mWindDirectionDay) {
        this.mWindDirectionDay = mWindDirectionDay;
    }

    /**
     * The stored value as the source gave it: a force level (source 0) or a speed in km/h
     * (source 1).
     */
    public String getmWindPowerDay() {
        return mWindPowerDay;
    }

    /**
     * The display text of the day wind power, "" when none is stored.
     */
    public String getmWindPowerDay(Context context) {
        // The raw stored value is formatted with the source setting current at this call, not the
        // one in force when the value was stored.
        return formatWindPower(context, mWindPowerDay);
    }

    public void setmWindPowerDay(String mWindPowerDay) {
        this.mWindPowerDay = mWindPowerDay;
    }

    public String getmWindDirectionNight() {
        return mWindDirectionNight;
    }

    public void setmWindDirectionNight(String mWindDirectionNight) {
        this.mWindDirectionNight = mWindDirectionNight;
    }

    /**
     * The raw stored night value, in the same form as the day value.
     */
    public String getmWindPowerNight() {
        return mWindPowerNight;
    }

    /**
     * The display text of the night wind power, "" when none is stored.
     */
    public String getmWindPowerNight(Context context) {
        return formatWindPower(context, mWindPowerNight);
    }

    public void setmWindPowerNight(String mWindPowerNight) {
        this.mWindPowerNight = mWindPowerNight;
    }

    public String getmLink() {
        return mLink;
    }

    public void setmLink(String mLink) {
        this.mLink = mLink;
    }

    public String getmLifeIndex() {
        return mLifeIndex;
    }

    public void setmLifeIndex(String mLifeIndex) {
        this.mLifeIndex = mLifeIndex;
    }

    /**
     * Source 0 stores a force level ("force %s"), source 1 a speed ("%s km/h").
     */
    private static String formatWindPower(Context context, String power) {
        // Both null and "" give "", so a unit is never shown on its own.
        if (TextUtils.isEmpty(power)) {
            return "";
        }
        // The ACCU source picks the speed string and any other source the level string. The raw
        // value is the single format argument, e.g. "12" is inserted as it is.
        int resId = WeatherConfig.getWeatherSourceType(context) == WeatherConfig.SOURCE_TYPE_ACCU
                ? R.string.windPowerSpeed : R.string.windPowerLevel;
        return context.getString(resId, power);
    }

    /**
     * _ID is not included, so inserting these values creates a new row id.
     */
    public ContentValues toContentValues() {
        // A fresh ContentValues is built on each call, so callers may change it.
        ContentValues values = new ContentValues();
        values.put(CITY_SERVER_ID, mCityServerId);
        values.put(FORCAST_LANGUAGE, mForcastLanguage);
        values.put(EPOCH_DATE, mEpochDate);
        values.put(PUBLISH_TIME, mPublishTime);
        values.put(MAX_TEMPERATURE, mMaxTemperature);
        values.put(MIN_TEMPERATURE, mMinTemperature);
        values.put(WEATHER_ID_DAY, mWeatherIdDay);
        // The weather texts are never null here, because the fields start as "" and the setters
        // map null to "".
        values.put(WEATHER_DAY, mWeatherDay);
        values.put(WEATHER_ID_NIGHT, mWeatherIdNight);
        values.put(WEATHER_NIGHT, mWeatherNight);
        values.put(WIND_DIRECTION_DAY, mWindDirectionDay);
        values.put(WIND_POWER_DAY, mWindPowerDay);
        values.put(WIND_DIRECTION_NIGHT, mWindDirectionNight);
        values.put(WIND_POWER_NIGHT, mWindPowerNight);
        // link and lifeIndex may be null and are then stored as NULL.
        values.put(LINK, mLink);
        values.put(LIFE_INDEX, mLifeIndex);
        return values;
    }

    /**
     * Reads by column name, so column order in the query does not matter, but each column must be
     * in the projection; getColumnIndex returns -1 for a missing one.
     */
    private void restore(Cursor cursor) {
        mCityServerId = cursor.getString(cursor.getColumnIndex(CITY_SERVER_ID));
        mForcastLanguage = cursor.getString(cursor.getColumnIndex(FORCAST_LANGUAGE));
        mEpochDate = cursor.getLong(cursor.getColumnIndex(EPOCH_DATE));
        mPublishTime = cursor.getLong(cursor.getColumnIndex(PUBLISH_TIME));
        mMaxTemperature = cursor.getInt(cursor.getColumnIndex(MAX_TEMPERATURE));
        mMinTemperature = cursor.getInt(cursor.getColumnIndex(MIN_TEMPERATURE));
        mWeatherIdDay = cursor.getInt(cursor.getColumnIndex(WEATHER_ID_DAY));
        // Goes through the setter so that a NULL column becomes "".
        setmWeatherDay(cursor.getString(cursor.getColumnIndex(WEATHER_DAY)));
        mWeatherIdNight = cursor.getInt(cursor.getColumnIndex(WEATHER_ID_NIGHT));
        setmWeatherNight(cursor.getString(cursor.getColumnIndex(WEATHER_NIGHT)));
        mWindDirectionDay = cursor.getString(cursor.getColumnIndex(WIND_DIRECTION_DAY));
        mWindPowerDay = cursor.getString(cursor.getColumnIndex(WIND_POWER_DAY));
        mWindDirectionNight = cursor.getString(cursor.getColumnIndex(WIND_DIRECTION_NIGHT));
        mWindPowerNight = cursor.getString(cursor.getColumnIndex(WIND_POWER_NIGHT));
        mLink = cursor.getString(cursor.getColumnIndex(LINK));
        mLifeIndex = cursor.getString(cursor.getColumnIndex(LIFE_INDEX));
    }

    /**
     * Reads the cursor's current row, so the caller positions the cursor first.
     */
    public Forcast(Cursor cursor) {
        restore(cursor);
    }

    /**
     * An empty forecast to fill before insert: the weather texts are "" and the numeric fields are
     * 0.
     */
    public Forcast() {
    }

}

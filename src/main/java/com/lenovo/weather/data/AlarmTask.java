package com.lenovo.weather.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.api.AlarmTaskApi;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A scheduled task: taskType 0 syncs a city's forecast, 1 shows the weather reminder, 2 syncs a
 * city's current conditions. taskParams is the JSON text of the parameter map, e.g.
 * {"cityServerId":"CN101010"}, and AlarmTaskApi selects rows by that exact text. nextTime is in
 * epoch seconds.
 */
public class AlarmTask implements BaseColumns {
    public static final String TABLE_NAME = "AlarmTask";
    public static final String TASK_TYPE = "taskType";
    public static final String TASK_PARAMS = "taskParams";
    public static final String NEXT_TIME = "nextTime";
    private static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
            _ID + " INTEGER PRIMARY KEY," +
            TASK_TYPE + " INTEGER," +
            TASK_PARAMS + " TEXT," +
            NEXT_TIME + " INTEGER" +
            ");";

    /**
     * Creates the table. When the weather reminder is on (the table is being rebuilt), its
     * task is put back so that the reminder keeps coming.
     */
    public static void createTable(Context c, SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
        if (WeatherConfig.isAlarmOn(c)) {
            AlarmTask task = new AlarmTask();
            task.setmTaskType(1);
            task.setmNextTime(AlarmTaskApi.getNextWeatherNotify(c));
            db.insert(TABLE_NAME, null, task.toContentValues());
        }
    }

    /**
     * The columns are the same in every database version, so the tasks are kept as they are.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private long mId;
    private int mTaskType;
    private Map<String, String> mTaskParam;
    private long mNextTime;

    public long getmId() {
        return mId;
    }

    public int getmTaskType() {
        return mTaskType;
    }

    public void setmTaskType(int mTaskType) {
        this.mTaskType = mTaskType;
    }

    /**
     * Null for a task without parameters.
     */
    public Map<String, String> getmTaskParam() {
        return mTaskParam;
    }

    public void setmTaskParam(Map<String, String> mTaskParam) {
        this.mTaskParam = mTaskParam;
    }

    public long getmNextTime() {
        return mNextTime;
    }

    public void setmNextTime(long mNextTime) {
        this.mNextTime = mNextTime;
    }

    /**
     * _ID is not included, so inserting these values creates a new row id. A null parameter map
     * is stored as NULL.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(TASK_TYPE, mTaskType);
        values.put(TASK_PARAMS, mTaskParam == null ? null : new JSONObject(mTaskParam).toString());
        values.put(NEXT_TIME, mNextTime);
        return values;
    }

    private void restore(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndex(_ID));
        mTaskType = cursor.getInt(cursor.getColumnIndex(TASK_TYPE));
        mNextTime = cursor.getLong(cursor.getColumnIndex(NEXT_TIME));
        mTaskParam = parseTaskParams(cursor.getString(cursor.getColumnIndex(TASK_PARAMS)));
    }

    /**
     * NULL or text that is not a JSON object gives null.
     */
    private static Map<String, String> parseTaskParams(String text) {
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            Map<String, String> map = new HashMap<String, String>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }

    public AlarmTask(Cursor cursor) {
        restore(cursor);
    }

    public AlarmTask() {
    }

}

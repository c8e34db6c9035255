/*
 * Manages rows of the alarm task table behind WeatherProvider.CONTENT_URI_ALARM_TASK, each with a
 * taskType, a nextTime and a taskParams string. Type 0 forecast tasks and type 2 current-condition
 * tasks carry a {"cityServerId":...} JSON string, while type 1 is a weather task with no params.
 * Every add, delete or reschedule method ends by starting AlarmTaskService. Query helpers return
 * the earliest nextTime, all tasks, or the overdue ones. Making a task due at once works by
 * setting nextTime to INIT_NEXT_TIME, which the overdue query's nextTime<=now test selects.
 * Matching a task by city relies on taskParams equalling the exact params text.
 */
package com.lenovo.weather.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.data.AlarmTask;
import com.lenovo.weather.provider.WeatherProvider;
import com.lenovo.weather.service.AlarmTaskService;
import com.lenovo.weather.utlis.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AlarmTaskApi
 * 操作数据库的闹钟任务表，创建闹钟任务，添加到数据库等一系列操作
 * 预报闹钟task: 数据为 {"cityServerId":"10104"}
 * 实况闹钟task: 数据为 {"cityServerId":"10104"}
 * 天气闹钟task: 无参数
 */
public class AlarmTaskApi {

    public static final String ACTION_ALARM_TIME_OUT = "com.lenovo.weather.action.ALARM_TIME_OUT";

    public static final String ACTION_ALARM_WEATHER = "com.lenovo.weather.action.ALARM_WEATHER";

    /**
     * Value written to nextTime to make a task due immediately: 10 is below any current epoch, so
     * the nextTime<=now condition in getOverdueAlarmTasks matches it.
     */
    public static final long INIT_NEXT_TIME = 10;

    /**
     * JSON key under which forecast and current-condition tasks keep their city id inside
     * taskParams.
     */
    public static final String KEY_CITY_SERVER_ID = "cityServerId";

    /**
     * Holds static helpers only and is not meant to be instantiated.
     */
    private AlarmTaskApi() {
    }

    /**
     * 判断城市serverId是否已经从addedCity表中删除(city已经无任何任务可删除)
     * @param context context
     * @param cityServerId cityServerId
     * @return true: 可删除
     */
     public static boolean isCityTaskCanBeDel(Context context, String cityServerId) {
         final ContentResolver contentResolver = context.getContentResolver();
         // Looks the city up in the added-city table; zero matching rows means the city is gone,
         // so its tasks may be removed.
         final Cursor cur = contentResolver.query(WeatherProvider.CONTENT_URI_ADDED_CITY,
                     null,
                     "serverId=?",
                     new String[] {cityServerId},
                     null);
         // A null cursor leaves num at 0, which is reported as deletable.
         int num = 0;
         if (null != cur) {
             num = cur.getCount();
         }

         if (null != cur) {
             cur.close();
         }

         return num == 0;
     }

    /**
     * 根据城市serverId 来获取预报mTaskParam JSONObject string
     * @param cityServerId cityServerId
     * @return JSONObejct string
     */
    public static String genForcastTaskParamsString(String cityServerId) {
        // Builds the exact taskParams text used as a selection argument; for "10104" it yields
        // {"cityServerId":"10104"}. On a JSONException the object stays empty and "{}" is
        // returned.
        JSONObject param = new JSONObject();
        try {
            param.put(KEY_CITY_SERVER_ID, cityServerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param.toString();
    }

    /**
     * 判断含有某cityServerId的预报task是否存在于任务列表中
     * @param context context
     * @param cityServerId cityServerId
     * @return true: 存在
     */
    public static boolean isInForcastTaskTable(Context context, String cityServerId) {
        Uri contentUri = WeatherProvider.CONTENT_URI_ALARM_TASK;
        ContentResolver contentResolver = context.getContentResolver();
        // Compares taskParams as an exact string, so the stored text must match
        // genForcastTaskParamsString output character for character.
        Cursor cur = contentResolver.query(contentUri,
                null,
                "taskType='0' AND " +
                        "taskParams=?",
                new String[] {genForcastTaskParamsString(cityServerId)},
                null);
        int num = 0;
        if (null != cur) {
            num = cur.getCount();
        }

        if (null != cur) {
            cur.close();
        }

        // A null cursor or no matching row gives false.
        return num > 0;
    }

    /**
     * 添加一个预报闹钟task到闹钟表
     * @param context context
     * @param cityServerId 预报城市的id
     * @param nextTime 下次需要执行的时间
     * @return true: add成功
     */
    public static boolean addForcastAlarmTask(Context context, String cityServerId, long nextTime) {
        AlarmTask alarmTask = new AlarmTask();
        // Type 0 marks a forecast task; delForcastAlarmTask, isInForcastTaskTable and the sync
        // methods select on the same value.
        alarmTask.setmTaskType(0);
        alarmTask.setmNextTime(nextTime);
        Map<String, String> taskParam = new HashMap<String, String>();
        taskParam.put(KEY_CITY_SERVER_ID, cityServerId);
        // The map form goes through AlarmTask.toContentValues; later lookups compare the stored
        // text against genForcastTaskParamsString output.
        alarmTask.setmTaskParam(taskParam);

        Uri contentUri = WeatherProvider.CONTENT_URI_ALARM_TASK;
        ContentResolver contentResolver = context.getContentResolver();
        // Each call inserts a new row; isInForcastTaskTable tells whether one already exists for
        // the city.
        contentResolver.insert(contentUri, alarmTask.toContentValues());

        //task添加完毕, 开启闹钟服务
        restartAlarmTask(context);

        return true;
    }

    /**
     * 删除特定城市的预报闹钟任务
     * @param context context
     * @param cityServerId cityServerId
     * @return true: 删除成功
     */
    public static boolean delForcastAlarmTask(Context context, String cityServerId) {
        Uri contentUri = WeatherProvider.CONTENT_URI_ALARM_TASK;
        ContentResolver contentResolver = context.getContentResolver();
        // Removes every type-0 row whose params match the city, however many there are.
        contentResolver.delete(contentUri,
                "taskType='0' AND " +
                "taskParams=?",
                new String[] {genForcastTaskParamsString(cityServerId)});
        //删除task完毕, 开启闹钟服务
        restartAlarmTask(context);
        return true;
    }

    public static boolean addCurrentConditionsAlarmTask(Context context, String cityServerId, long nextTime) {
        AlarmTask alarmTask = new AlarmTask();
        // Type 2 marks a current-conditions task.
        alarmTask.setmTaskType(2);
        alarmTask.setmNextTime(nextTime);
        Map<String, String> taskParam = new HashMap<String, String>();
        taskParam.put(KEY_CITY_SERVER_ID, cityServerId);
        alarmTask.setmTaskParam(taskParam);

        Uri contentUri = WeatherProvider.CONTENT_URI_ALARM_TASK;
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.insert(contentUri, alarmTask.toContentValues());

        // task添加完毕, 开启闹钟服务
        restartAlarmTask(context);

        return true;
    }

    public static boolean delCurrentConditionsAlarmTask(Context context, String cityServerId) {
        Uri contentUri = WeatherProvider.CONTENT_URI_ALARM_TASK;
        ContentResolver contentResolver = context.getContentResolver();
        // Reuses the forecast params string because both task types store only the city id; only
        // taskType tells them apart.
        contentResolver.delete(contentUri,
                "taskType='2' AND " +
                "taskParams=?",
                new String[] {genForcastTaskParamsString(cityServerId)});
        //删除task完毕, 开启闹钟服务
        restartAlarmTask(context);
        return true;
    }

    /**
     * 增加天气闹钟任务
     * @param context context
     * @param nextTime nextTime
     * @return true: 成功
     */
    private static boolean addWeatherAlarmTask(Context context, long nextTime) {
        AlarmTask alarmTask = new AlarmTask();
        // Type 1 takes no params; updateWeatherAlarmTask deletes existing type-1 rows before
        // calling this.
        alarmTask.setmTaskType(1);
        alarmTask.setmNextTime(nextTime);

        Uri contentUri = WeatherProvider.CONTENT_URI_ALARM_TASK;
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.insert(contentUri, alarmTask.toContentValues());

        //task添加完毕, 开启闹钟服务
        restartAlarmTask(context);

        return true;
    }

    /**
     * 更新天气闹钟任务
     * @param context context
     * @param nextTime nextTime
     * @return true: 成功
     */
    public static boolean updateWeatherAlarmTask(Context context, long nextTime) {
        Uri contentUri = WeatherProvider.CONTENT_URI_ALARM_TASK;
        ContentResolver contentResolver = context.getContentResolver();
        // Clears all existing type-1 rows so that, after the insert below, a single weather task
        // remains.
        contentResolver.delete(contentUri,
                "taskType=1",
                null);

        addWeatherAlarmTask(context, nextTime);
        // addWeatherAlarmTask has already started the service, so this sends a second start
        // request.
        restartAlarmTask(context);
        return true;
    }

    /**
     * 删除天气闹钟任务(删除task表所有天气闹钟)
     * @param context context
     * @return true: 成功
     */
    public static boolean delWeatherAlarmTask(Context context) {
        Uri contentUri = WeatherProvider.CONTENT_URI_ALARM_TASK;
        ContentResolver contentResolver = context.getContentResolver();
        // Deletes every type-1 row, whatever its nextTime.
        contentResolver.delete(contentUri,
                "taskType='1'",
                null);

        //删除天气task完毕, 开启闹钟服务
        restartAlarmTask(context);

        return true;
    }

    /**
     * 启动闹钟任务服务
     * @param context context
     * @return true: 成功
     */
    public static boolean restartAlarmTask(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, AlarmTaskService.class);
        // If the service is already running, Android delivers this as another start request rather
        // than creating a second instance.
        context.startService(intent);

        return true;
    }

    /**
     * 当接收到需要更新某个城市预报信息时,立即将这个城市的预报更新任务时间改近,并唤醒任务服务
     * @param context context
     * @param cityServerId 需要更新的城市
     * @return true: 成功
     */
    public static boolean synCityForcastAlarmTask(Context context, String cityServerId) {
        Uri contentUri = WeatherProvider.CONTENT_URI_ALARM_TASK;
        ContentValues contentValues = new ContentValues();
        // Only nextTime is changed, set to INIT_NEXT_TIME so the city's forecast task counts as
        // overdue at once.
        contentValues.put("nextTime", INIT_NEXT_TIME);

        ContentResolver contentResolver = context.getContentResolver();

        // For "10104" this yields {"cityServerId":"10104"}, the form the selection compares with
        // taskParams.
        String paramStr = "{\"cityServerId\":\"" + cityServerId + "\"}";
        contentResolver.update(contentUri,
                contentValues,
                "taskType='0' AND " +
                        "taskParams=?",
                new String[] {paramStr});

        //更新某城市预报闹钟时间完毕, 开启闹钟服务
        Intent intent = new Intent();
        // Same service start as restartAlarmTask.
        intent.setClass(context, AlarmTaskService.class);
        context.startService(intent);

        return true;
    }

    /**
     * 强制设置所有预报闹钟任务为立即执行,并唤醒任务服务
     * @param context context
     * @return true: 成功
     */
    public static boolean forceStartAllForcastAlarmTask(Context context) {
        Uri contentUri = WeatherProvider.CONTENT_URI_ALARM_TASK;
        ContentValues contentValues = new ContentValues();
        contentValues.put("nextTime", INIT_NEXT_TIME);

        ContentResolver contentResolver = context.getContentResolver();

        // Every type-0 row gets nextTime INIT_NEXT_TIME, so all forecast tasks become overdue
        // together.
        contentResolver.update(contentUri,
                contentValues,
                "taskType='0'",
                null);

        //更新所有预报闹钟时间完毕, 开启闹钟服务
        Intent intent = new Intent();
        intent.setClass(context, AlarmTaskService.class);
        context.startService(intent);

        return true;

    }

    /**
     * 强制重算闹钟时间，并唤醒服务
     * @param context context
     * @return true: 成功
     */
    public static boolean forceReCalcAlarmTask(Context context) {
        //带重算标志开启闹钟服务
        Intent intent = new Intent();
        intent.setClass(context, AlarmTaskService.class);
        // The only difference from restartAlarmTask is the KEY_RECALC_TIME extra set to true; no
        // table row is changed here.
        intent.putExtra(AlarmTaskService.KEY_RECALC_TIME, true);
        context.startService(intent);

        return true;
    }

    /**
     * 获取闹钟任务表中对于filterTaskType类型闹钟的最近执行的时间, filterTaskType= "" 获取所有类型的闹钟
     * @param context context
     * @return 最近的执行时间,如果没有闹钟返回-1
     */
    public static long getNextAlarmTaskTime(Context context, String filterTaskType) {
        Uri contentUri = WeatherProvider.CONTENT_URI_ALARM_TASK;
        ContentResolver contentResolver = context.getContentResolver();

        String selection = null;
        String[] selectionArgs = null;
        // An empty filter leaves the selection null, so every task type is read; "0", for example,
        // reads only forecast tasks.
        if (!"".equals(filterTaskType)) {
            selection = "taskType=?";
            selectionArgs = new String[] {filterTaskType};
        }

        Cursor cur = contentResolver.query(contentUri,
            null,
            selection,
            selectionArgs,
            "nextTime ASC");
        // The finally block closes the cursor even after the early return inside the try.
        try {
            if (null != cur) {
                if (cur.moveToFirst()) {
                    AlarmTask task = new AlarmTask(cur);
                    return task.getmNextTime();
                }
            }
        } finally {
            if (null != cur) {
                cur.close();
            }

        }

        // -1 is returned when the cursor is null or has no rows.
        return -1;

    }

    /**
     * Get all alarm task from table.
     * @param context context
     * @param taskType "1" "2" etc. means alarmtask type,"" means just get all alarmtask.
     * @return all alarm tasks in list
     */
    public static ArrayList<AlarmTask> getAllAlarmTasks(Context context, String taskType) {
        ArrayList<AlarmTask> taskList = new ArrayList<AlarmTask>();
        Uri uri = WeatherProvider.CONTENT_URI_ALARM_TASK;
        ContentResolver contentResolver = context.getContentResolver();

        String where = null;
        String[] whereArgs = null;
        // TextUtils.isEmpty treats null and "" alike, and both return every task.
        if (!TextUtils.isEmpty(taskType)) {
            where = "taskType=?";
            whereArgs = new String[] {taskType};
        }

        Cursor cur = contentResolver.query(uri,
            null,
            where,
            whereArgs,
            null);

        try {
            if (null != cur) {
                if (cur.moveToFirst()) {
                    // The do-while reads the row moveToFirst positioned on before advancing; an
                    // empty cursor yields an empty list, not null.
                    do {
                        AlarmTask task = new AlarmTask(cur);
                        taskList.add(task);
                    } while (cur.moveToNext());
                }
            }
        } finally {
            if (null != cur) {
                cur.close();
            }
        }

        return taskList;
    }

    /**
     * Get all overdue(逾期) alarm tasks.
     * @param context context
     * @param taskType "1" "2" etc. means alarmtask type,"" means just get all alarmtask.
     * @return all overdue alarm task in list
     */
    public static ArrayList<AlarmTask> getOverdueAlarmTasks(Context context, String taskType) {
        ArrayList<AlarmTask> taskList = new ArrayList<AlarmTask>();
        Uri contentUri = WeatherProvider.CONTENT_URI_ALARM_TASK;
        ContentResolver contentResolver = context.getContentResolver();

        // A task is overdue when nextTime <= now; a row set to INIT_NEXT_TIME (10), for example,
        // is always selected.
        long epoch = DateUtil.getCurrentEpochDate();
        // The epoch is written into the SQL as a quoted literal; only taskType goes through a
        // selection argument.
        String selection = "nextTime" + "<='" +
                            epoch + "'";
        String[] selectionArgs = null;
        // An empty taskType keeps only the time condition, returning overdue tasks of every type.
        if (!"".equals(taskType)) {
            selection += " AND " + "taskType" + "=?";
            selectionArgs = new String[] {taskType};
        }

        Cursor cur = contentResolver.query(contentUri,
            null,
            selection,
            selectionArgs,
            null);

        try {
            if (null != cur) {
                if (cur.moveToFirst()) {
                    do {
                        AlarmTask task = new AlarmTask(cur);
                        taskList.add(task);
                    } while (cur.moveToNext());
                }
            }
        } finally {

            if (null != cur) {
                cur.close();
            }

        }

        return taskList;
    }

    /**
     * 获取下次弹出天气窗口的秒数
     * @param context context
     * @return epoch秒
     */
    public static long getNextWeatherNotify(Context context) {
        /**
         * 逻辑: 1,根据当前配置的时间,产生一个timePoint
         *       2,如果当前DateUtil.getCurrentEpochDate() >= timePoint, 那么timePoint顺延一天
         *       3,返回epoch时间
         */
        long nowEpoch = DateUtil.getCurrentEpochDate();

        Calendar cal = Calendar.getInstance();
        String date = null;
        long nextWeatherAlarm = 0;
        // Today's date is joined with the configured alarm time, e.g. a time of "07:30" gives that
        // moment today.
        SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd");
        date = sdf0.format(cal.getTime());
        nextWeatherAlarm = DateUtil.getEpochDateFromStr(date + " " + WeatherConfig.
                getAlarmTime(context), "yyyy-MM-dd HH:mm") / 1000;

        // Reaching the time exactly counts as passed. For example, at 08:00 with an alarm time of
        // 07:30 the result is 07:30 tomorrow, while at 07:00 it stays today.
        if (nowEpoch >= nextWeatherAlarm) {
            // Calendar rolls the date over month and year ends, so the last day of a month moves
            // to the 1st of the next.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            date = sdf0.format(cal.getTime());
            nextWeatherAlarm = DateUtil.getEpochDateFromStr(date + " "
                    + WeatherConfig.getAlarmTime(context), "yyyy-MM-dd HH:mm") / 1000;
        }

        return nextWeatherAlarm;

    }

}

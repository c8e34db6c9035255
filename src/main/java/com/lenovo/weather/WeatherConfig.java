/*
 * Keeps the weather app's settings in the default SharedPreferences of the given Context, as
 * static getters and setters over one key each, and derives the weather source from build and
 * system properties, caching it in a static field instead of storing it. Each setter commits
 * synchronously. The setters for auto update, alarm and auto location then drive AlarmTaskApi, and
 * the temperature unit setter sends a broadcast, so those writes have effects beyond the
 * preference. getTemperatureValue and getTemperatureUnitStringForWidget read the stored unit on
 * every call, so a unit change applies at once to later calls.
 */
package com.lenovo.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.lenovo.lewea.R;
import com.lenovo.weather.api.AlarmTaskApi;
import com.lenovo.weather.api.BroadcastApi;
import com.lenovo.weather.utlis.DateUtil;
import com.lenovo.weather.utlis.Logging;
import com.lenovo.weather.utlis.SysProp;

import java.util.Calendar;

/**
 * Cannot be instantiated; all state lives in preferences, apart from mSourceType.
 */
public class WeatherConfig {
    /**
     * Returned by getPhoneImei when nothing has been stored under PREF_PHONE_IMEI.
     */
    public static final long DEFALUT_PHONE_IMEI                = 19881220;
    private static final String PREF_ALARM                     = "PREF_ALARM";
    private static final boolean PREF_ALARM_DEF_VALUE          = false;
    private static final String PREF_ALARM_TIME                = "PREF_ALARM_TIME";
    private static final String PREF_AUTO_LOCATION             = "PREF_AUTO_LOCATION";
    private static final boolean PREF_AUTO_LOCATION_DEF_VALUE  = true;
    private static final String PREF_AUTO_UPDATE               = "PREF_AUTO_UPDATE";
    private static final boolean PREF_AUTO_UPDATE_DEF_VALUE    = true;
    private static final String PREF_LAST_AUTO_LOCATION_TIME   = "PREF_LAST_AUTO_LOCATION_TIME";
    /**
     * The key text differs from the constant name. Changing it would orphan stored update times,
     * and getLastUpdateTime would then report none.
     */
    private static final String PREF_LAST_UPTIME               = "PREF_LAST_UPTIME_LONG";  
    private static final String PREF_PHONE_IMEI                = "PREF_PHONE_IMEI";
    private static final String PREF_TEMPERATURE_TYPE          = "PREF_TEMPERATURE_TYPE";
    /**
     * Values returned by getWeatherSourceType; SOURCE_TYPE_INVALID only marks mSourceType as not
     * yet computed.
     */
    public static final int SOURCE_TYPE_ACCU                   = 1;
    public static final int SOURCE_TYPE_INVALID                = -1;
    public static final int SOURCE_TYPE_SINA                   = 0;
    /**
     * Stored under PREF_TEMPERATURE_TYPE; getTemperatureValue and
     * getTemperatureUnitStringForWidget treat any value other than TEMPERATURE_TYPE_FAHRENHEIT as
     * Celsius.
     */
    public static final int TEMPERATURE_TYPE_CEISIUS           = 1;
    public static final int TEMPERATURE_TYPE_FAHRENHEIT        = 0;
    private static final String PREF_ALARM_MAX_TEMP            = "PREF_ALARM_MAX_TEMP";
    private static final String PREF_ALARM_MIN_TEMP            = "PREF_ALARM_MIN_TEMP";
    /**
     * Process-wide cache of the source type. Once set it is never recomputed, so a property change
     * is seen only after the process restarts.
     */
    private static int mSourceType                             = SOURCE_TYPE_INVALID;

    private WeatherConfig() {
    }

    /**
     * The context argument is not read; the result comes from the cache, or from Build.DISPLAY and
     * two system properties.
     */
    public static int getWeatherSourceType(Context context) {
        int i;
        if (mSourceType != SOURCE_TYPE_INVALID) {
             i = mSourceType;
        } else  {
            // A missing property defaults to the text "null", which never equals "row", so an
            // absent property counts as not row.
            String strRegion = SysProp.get("ro.region.code", "null");
            Logging.d("getWeatherSourceType ro.region.code = " + strRegion);
            String strLenovoRegion = SysProp.get("ro.lenovo.region", "null");
            Logging.d("getWeatherSourceType ro.lenovo.region = " + strLenovoRegion);
            boolean isRowRegion = false;
            // The display id is lowercased and matched by substring, so any build id containing
            // "ROW" in any case qualifies. The two properties must equal "row" exactly.
            String strDisplay = Build.DISPLAY.toLowerCase();
            if ((strDisplay != null && strDisplay.contains("row"))
                    || "row".equals(strRegion) || "row".equals(strLenovoRegion)) {
                isRowRegion = true;
            } else {
                isRowRegion = false;
            }

            // Row devices get SOURCE_TYPE_ACCU; every other device gets SOURCE_TYPE_SINA.
            if (isRowRegion) {
                mSourceType = WeatherConfig.SOURCE_TYPE_ACCU;
            } else {
                mSourceType = WeatherConfig.SOURCE_TYPE_SINA;
            }
            i = mSourceType;
        }
        return i;
    }

    public static boolean isAutoUpdateOn(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(PREF_AUTO_UPDATE, PREF_AUTO_UPDATE_DEF_VALUE);
    }

    public static void setAutoUpdateStatus(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_AUTO_UPDATE, value);
        // commit writes synchronously, so the flag is already stored when the alarm task is
        // restarted.
        editor.commit();

        // Only enabling restarts the alarm task; disabling just stores the flag.
        if (value) {
            AlarmTaskApi.restartAlarmTask(context);
        }
    }

    public static boolean isAlarmOn(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(PREF_ALARM, PREF_ALARM_DEF_VALUE);
    }

    public static void setAlarmStatus(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_ALARM, value);
        editor.commit();

        // Enabling schedules the next notification returned by getNextWeatherNotify; disabling
        // removes the scheduled weather alarm task.
        if (value) {
            AlarmTaskApi.updateWeatherAlarmTask(context, AlarmTaskApi.getNextWeatherNotify(context));
        } else {
            AlarmTaskApi.delWeatherAlarmTask(context);
        }
    }

    /**
     * Stores the text as given. getAlarmTime returns "07:00" until a value is set, so callers
     * should keep that same form.
     */
    public static void setAlarmTime(Context context, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_ALARM_TIME, value);
        editor.commit();
    }

    public static String getAlarmTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(PREF_ALARM_TIME, "07:00");
    }

    public static boolean isAutoLocationOn(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(PREF_AUTO_LOCATION, PREF_AUTO_LOCATION_DEF_VALUE);
    }

    public static void setAutoLocationStatus(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_AUTO_LOCATION, value);
        editor.commit();

        // As with auto update, only enabling restarts the alarm task.
        if (value) {
            AlarmTaskApi.restartAlarmTask(context);
        }
    }

    public static Long getPhoneImei(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(PREF_PHONE_IMEI, DEFALUT_PHONE_IMEI);
    }

    public static void setPhoneImei(Context context, Long imei) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // imei is unboxed here, so passing null throws NullPointerException.
        editor.putLong(PREF_PHONE_IMEI, imei);
        editor.commit();
    }

    /**
     * A stored choice always wins. Only when nothing is stored does the default depend on
     * ro.product.countrycode: Fahrenheit for "us", Celsius for anything else, including "UNKNOWN".
     * The comparison is case-sensitive, so "US" gets Celsius.
     */
    public static int getTemperatureUnitType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String country = SysProp.get("ro.product.countrycode", "UNKNOWN");
        if ("us".equals(country)) {
            return prefs.getInt(PREF_TEMPERATURE_TYPE, TEMPERATURE_TYPE_FAHRENHEIT);
        } else {
            return prefs.getInt(PREF_TEMPERATURE_TYPE, TEMPERATURE_TYPE_CEISIUS);
        }
    }

    public static void setTemperatureUnitType(Context context, int type) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_TEMPERATURE_TYPE, type);
        // The broadcast goes out only after the commit, so reading the unit through
        // getTemperatureUnitType afterwards returns the new value.
        editor.commit();

        // 4: temperature unit changed
        BroadcastApi.sendBroadcast(context, BroadcastApi.TYPE_TEMPERATURE_UNIT_CHANGE, null);
    }

    /**
     * The input is whole degrees Celsius. Fahrenheit uses integer arithmetic that truncates: 21
     * gives 21*9/5 = 37, plus 32 = 69 rather than 69.8.
     */
    public static String getTemperatureValue(Context context, int ceisiusValue) {
        switch (getTemperatureUnitType(context)) {
        case TEMPERATURE_TYPE_FAHRENHEIT:
            ceisiusValue = ceisiusValue * 9 / 5 + 32;
            break;
        default:
            break;
        }
        return context.getResources().getString(R.string.format_for_temprature, ceisiusValue);
    }

    /**
     * Returns the defalut_weather_unit resource whatever unit is stored, unlike
     * getTemperatureUnitStringForWidget.
     */
    public static String getTemperatureUnitString(Context context) {
        return context.getString(R.string.defalut_weather_unit);
    }

    public static String getTemperatureUnitStringForWidget(Context context) {
        String str = null;
        switch (getTemperatureUnitType(context)) {
        case TEMPERATURE_TYPE_FAHRENHEIT:
            str = context.getString(R.string.fahrenheitSign);
            break;
        default:
            str = context.getString(R.string.celsiur);
            break;
        }
        return str;
    }

    public static int getAlarmMaxTemp(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The upper alarm threshold defaults to 40 until a value is set.
        return prefs.getInt(PREF_ALARM_MAX_TEMP, 40);
    }

    public static void setAlarmMaxTemp(Context context, int temp) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_ALARM_MAX_TEMP, temp);
        editor.commit();
    }

    public static int getAlarmMinTemp(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The lower alarm threshold defaults to 0 until a value is set.
        return prefs.getInt(PREF_ALARM_MIN_TEMP, 0);
    }

    public static void setAlarmMinTemp(Context context, int temp) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_ALARM_MIN_TEMP, temp);
        editor.commit();
    }

    /**
     * Returns " " when no time is stored, HH:mm when the stored time falls within today in the
     * device's default time zone, and otherwise a "MM dd" date formatted for the current locale.
     */
    public static String getLastUpdateTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Calendar calendar =Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Today's bounds in local time run from midnight to 23:59:59.999, and both ends are
        // inclusive in the check below.
        long day_begin = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        long day_end = calendar.getTimeInMillis();

        // The stored value must be epoch milliseconds, because it is compared with Calendar
        // millis; 0 means never updated.
        long lastUpdateTime = prefs.getLong(PREF_LAST_UPTIME, 0);
        String final_time_str = " ";

        if (lastUpdateTime != 0) {
            if (lastUpdateTime >= day_begin && lastUpdateTime <= day_end) {
                // DateUtil receives seconds, hence the division by 1000.
                final_time_str = DateUtil.getDateStr(lastUpdateTime / 1000, "HH:mm");
            } else {
                final_time_str = DateUtil.getDateStrByLocal(context.getResources().getConfiguration().locale,
                               lastUpdateTime / 1000, "MM dd", true);
            }
        }

        return final_time_str;
    }

    public static void setLastUpdateTime(Context context, long time) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Expects epoch milliseconds, matching the comparison in getLastUpdateTime.
        editor.putLong(PREF_LAST_UPTIME, time);
        editor.commit();
    }

    public static void setLastAutoLocationTime(Context context, long time) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_LAST_AUTO_LOCATION_TIME, time);
        editor.commit();
    }

    public static long getLastAutoLocationTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no auto location time has been stored.
        return prefs.getLong(PREF_LAST_AUTO_LOCATION_TIME, 0);
    }
}

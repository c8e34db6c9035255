/*
 * Sends app broadcasts for city, forecast, temperature unit, page cache and current-condition
 * changes, chosen by a TYPE_* code. For four of those types it also sends a second
 * ACTION_DATA_UPDATE broadcast in an older format, carrying a "type" code and a "uri" string. The
 * first switch picks the action and, for types tied to a city, puts params as "cityServerId". An
 * unknown code returns false before anything is sent. For forecast updates, the second switch
 * picks the older "type" by comparing params with the default and location cities from CityApi.
 */
package com.lenovo.weather.api;

import android.content.Context;
import android.content.Intent;

import com.lenovo.weather.data.AddedCity;

/**
 * BroadcastApi
 * 发送各种类型广播
 * 1,城市列表变更广播
 * 2,天气更新广播
 */
public class BroadcastApi {
    public static final String ACTION_FORCAST_UPDATE = "com.lenovo.weather.action" +
                                                          ".FORCAST_UPDATE";

    public static final String ACTION_CITY_CHANGE = "com.lenovo.weather.action" +
                                                    ".CITY_CHANGE";

    public static final String ACTION_DEF_CITY_CHANGE = "com.lenovo.weather.action" +
                                                    ".DEF_CITY_CHANGE";

    public static final String ACTION_LOCATION_CITY_CHANGE = "com.lenovo.weather.action" +
                                                    ".LOCATION_CITY_CHANGE";

    public static final String ACTION_TEMPERATURE_UNIT_CHANGE = "com.lenovo.weather.action" +
                                                    ".TEMPERATURE_UNIT_CHANGE";

    public static final String ACTION_WEATHER_INFO_PAGE_VIEW_CACHE_UPDATE = "com.lenovo.weather.action" +
                                                    ".WEATHER_INFO_PAGE_VIEW_CACHE_UPDATE";

    public static final String ACTION_CURRENT_CONDITIONS_UPDATE = "com.lenovo.weather.action" +
                                                    ".CURRENT_CONDITIONS_UPDATE";

    /**
     * 主屏窗口部件更新广播
     */
    public static final String ACTION_DATA_UPDATE = "com.lenovo.acwea" +
                                                    ".dataupdate.action";

    /**
     * Prefix of the "uri" extra in older-format city-change broadcasts; the suffix names which
     * city group changed.
     */
    private static final String DEFCITY_AUTHORITY = "com.lenovo.acwea" +
                                                    ".DefCityProvider";

    /**
     * Values of the older "type" extra: CITY codes go with city changes, WEA codes with forecast
     * updates for a default, usual or location city.
     */
    public static final String ACTION_TYPE_CITY_DEF = "0";

    public static final String ACTION_TYPE_WEA_DEF = "1";

    public static final String ACTION_TYPE_WEA_USUAL = "2";

    public static final String ACTION_TYPE_CITY_USUAL = "3";

    public static final String ACTION_TYPE_CITY_LOCATION = "4";

    public static final String ACTION_TYPE_WEA_LOCATION = "5";

    /**
     * Codes accepted by sendBroadcast; each selects one action string in the first switch.
     */
    public static final int TYPE_FORCAST_UPDATE = 0;

    public static final int TYPE_CITY_CHANGE = 1;

    public static final int TYPE_DEF_CITY_CHANGE = 2;

    public static final int TYPE_LOCATION_CITY_CHANGE = 3;

    public static final int TYPE_TEMPERATURE_UNIT_CHANGE  = 4;

    public static final int TYPE_WEATHER_INFO_PAGE_VIEW_CACHE_UPDATE  = 5;

    public static final int TYPE_CURRENT_CONDITIONS_UPDATE  = 6;

    private BroadcastApi() {

    }

    /**
     * 根据不同类型的枚举发送广播
     * @param context context
     * @param type BroadcastApi.TYPE*
     * @param params extra parameter
     * @return true: 发送成功
     */
    public static boolean sendBroadcast(Context context, int type, String params) {
        Intent intent = new Intent();
        switch (type) {
            case TYPE_FORCAST_UPDATE:{
                intent.setAction(ACTION_FORCAST_UPDATE);
                // For this type params must be non-null, because the second switch calls
                // params.equals on it.
                intent.putExtra("cityServerId", params);
                //params is cityServerId to update
                break;
            }
            case TYPE_CITY_CHANGE: {
                intent.setAction(ACTION_CITY_CHANGE);
                //params no use
                break;
            }
            case TYPE_DEF_CITY_CHANGE: {
                intent.setAction(ACTION_DEF_CITY_CHANGE);
                //params no use
                break;
            }
            case TYPE_LOCATION_CITY_CHANGE: {
                intent.setAction(ACTION_LOCATION_CITY_CHANGE);
                //params no use
                break;
            }
            case TYPE_TEMPERATURE_UNIT_CHANGE: {
                intent.setAction(ACTION_TEMPERATURE_UNIT_CHANGE);
                //params no use
                break;
            }
            case TYPE_WEATHER_INFO_PAGE_VIEW_CACHE_UPDATE: {
                intent.setAction(ACTION_WEATHER_INFO_PAGE_VIEW_CACHE_UPDATE);
                intent.putExtra("cityServerId", params);
                break;
            }
            case TYPE_CURRENT_CONDITIONS_UPDATE: {
                intent.setAction(ACTION_CURRENT_CONDITIONS_UPDATE);
                intent.putExtra("cityServerId", params);
                break;
            }

            default: {
                // Unknown codes send nothing and return false.
                return false;
            }
        }

        // Sent for every known type; the older-format broadcast below follows only for four of
        // them.
        context.sendBroadcast(intent);

        // update the homescreen info for old things.
        Intent oldIntent = new Intent();
        oldIntent.setAction(ACTION_DATA_UPDATE);
        // Only forecast updates and the three city-change types get an older-format broadcast;
        // unit, page-cache and current-condition updates stop after the first broadcast.
        switch (type) {
            case TYPE_FORCAST_UPDATE:{
                AddedCity defCity = CityApi.getDefCity(context);
                // With no default city the id stays "", so a non-empty params value falls through
                // to the location and usual checks.
                String defCityId = "";
                if (null != defCity) {
                    defCityId = defCity.getmCityServerId();
                }

                // The default city is checked first, so a city that is both default and location
                // is reported as "1". An id matching only the location city gives "5", and any
                // other id gives "2".
                if (params.equals(defCityId)) {
                    // this is def city
                    oldIntent.putExtra("type", ACTION_TYPE_WEA_DEF);
                } else if (params.equals(CityApi.getLocationCityServerId(context))) {
                    // this is location city
                    oldIntent.putExtra("type", ACTION_TYPE_WEA_LOCATION);                   
                } else {
                    // this is user city
                    oldIntent.putExtra("type", ACTION_TYPE_WEA_USUAL);
                }
                
                // The uri ends with the updated city id, e.g. ".../cityId/10104" for params
                // "10104".
                oldIntent.putExtra("uri", "content://com.lenovo.acwea" +
                    ".ForcastWeaDBProvider/cityId/"
                    + params);
                context.sendBroadcast(oldIntent);
                break;
            }
            case TYPE_CITY_CHANGE: {
                // Added or removed usual cities are reported with the "3" type code and the
                // usualCity suffix.
                oldIntent.putExtra("type", ACTION_TYPE_CITY_USUAL);
                oldIntent.putExtra("uri", DEFCITY_AUTHORITY + "/usualCity");
                context.sendBroadcast(oldIntent);
                break;
            }
            case TYPE_DEF_CITY_CHANGE: {
                // A default-city change uses type "0" and the defCity suffix.
                oldIntent.putExtra("type", ACTION_TYPE_CITY_DEF);
                oldIntent.putExtra("uri", DEFCITY_AUTHORITY + "/defCity");
                context.sendBroadcast(oldIntent);
                break;
            }
            case TYPE_LOCATION_CITY_CHANGE: {
                // A location-city change uses type "4" and the locationCity suffix.
                oldIntent.putExtra("type", ACTION_TYPE_CITY_LOCATION);
                oldIntent.putExtra("uri", DEFCITY_AUTHORITY + "/locationCity");
                context.sendBroadcast(oldIntent);
                break;
            }

            default: {
                break;
            }
        }

        // true means the first broadcast was sent, whether or not an older-format one followed.
        return true;
    }
}

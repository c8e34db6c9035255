/*
 * Translates integer weather ids into display resources. It returns drawable ids for the main
 * icon, the app and city backgrounds and getWidget32IconRes, drawable names as strings for widget
 * icons and backgrounds, and a small category number for themed widgets. Each mapping is its own
 * switch, so one id can land in different groups from one method to the next: 7 is partly cloudy
 * in getWeatherIconRes but joins overcast in getWidgetIconRes. The top, trend, detail and
 * getK7WeatherIconRes icons have no switch of their own. getFamilyRes runs getWeatherIconRes and
 * then reads the matching ICON_FAMILIES row, so those four follow its grouping. weatherLevel ranks
 * ids for getWorstWeatherId, and isDayTime picks the day or night half of a Forcast from the
 * device clock.
 */
package com.lenovo.weather.utlis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.lenovo.lewea.R;
import com.lenovo.weather.data.Forcast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * All members are static and the private constructor keeps the class from being instantiated, so
 * callers always go through the class name.
 */
public class WeatherIconUtil {

    private WeatherIconUtil() {
    }
    /**
     * These equal the ids that the switches below treat as hot (30), cold (31) and windy (32). The
     * switches use the literal numbers, so changing these constants changes no mapping.
     */
    public static final int tmp_high = 30;
    public static final int tmp_low = 31;
    public static final int winds = 32;
    // Severity level per weather id, used by getWorstWeatherId
    @SuppressLint("UseSparseArrays")
    public static final Map<Integer, Integer> weatherLevel = new HashMap<Integer, Integer>() {
        // The double-brace initializer creates an anonymous subclass of HashMap, which is
        // Serializable, hence the explicit serialVersionUID.
        private static final long serialVersionUID = 3956297917264291643L;

        {
            // Keys cover 0–8, 11–26 and 29–72. Ids 9, 10, 27 and 28, negatives and anything above
            // 72 have no entry, so get returns null and the unboxing in getWorstWeatherId throws
            // NullPointerException for them. Higher values rank worse, and many ids share a level:
            // 12, 13, 14, 39 and 40 are all 22. The map is public and mutable, so a put anywhere
            // changes the ranking for every caller.
            put(0, 0);
            put(1, 1);
            put(2, 1);
            put(3, 2);
            put(4, 5);
            put(5, 6);
            put(6, 6);
            put(7, 7);
            put(8, 8);
            put(11, 13);
            put(12, 22);
            put(13, 22);
            put(14, 22);
            put(15, 24);
            put(16, 24);
            put(17, 24);
            put(18, 20);
            put(19, 37);
            put(20, 37);
            put(21, 37);
            put(22, 35);
            put(23, 35);
            put(24, 27);
            put(25, 25);
            put(26, 26);
            put(29, 32);
            put(30, 4);
            put(31, 9);
            put(32, 10);
            put(33, 1);
            put(34, 1);
            put(35, 5);
            put(36, 5);
            put(37, 6);
            put(38, 6);
            put(39, 22);
            put(40, 22);
            put(41, 24);
            put(42, 24);
            put(43, 37);
            put(44, 35);
            put(45, 18);
            put(46, 20);
            put(47, 23);
            put(48, 29);
            put(49, 30);
            put(50, 31);
            put(51, 19);
            put(52, 21);
            put(53, 28);
            put(54, 33);
            put(55, 35);
            put(56, 38);
            put(57, 34);
            put(58, 36);
            put(59, 39);
            put(60, 40);
            put(61, 13);
            put(62, 14);
            put(63, 14);
            put(64, 26);
            put(65, 26);
            put(66, 27);
            put(67, 16);
            put(68, 11);
            put(69, 12);
            put(70, 17);
            put(71, 3);
            put(72, 3);
        }
    };

    /**
     * Picks the main weather icon with a switch on the id. context is never read, which is why
     * getFamilyRes can pass null. Every case and the default assign res, so the sunny value set
     * first is never what comes back. Ids with no case (0, 9, 10, 27, 28, 72, negatives and
     * anything above 72) get weather_icon_na. The thirteen distinct results are exactly the first
     * column of ICON_FAMILIES, and getFamilyRes relies on that match.
     */
    public static int getWeatherIconRes(Context context, int weatherId) {
        int res = R.drawable.weather_icon_sunny_d;
        switch (weatherId) {
            // (晴)
            case 1:// 晴
            case 2:// 晴
            case 33:
            case 34:
            case 35:
            case 36:
                res = R.drawable.weather_icon_sunny_d;
                break;
            // (少云、晴间多云、多云)
            case 3:// 少云
            case 4:// 晴间多云
            case 5:// 多云
            case 6:// 多云
            case 7:

                res = R.drawable.weather_icon_cloud_d;
                break;
            case 8:// 阴
                res = R.drawable.weather_icon_overcast;
                break;
            // (大雾、雾、霾)
            case 11:// 雾
            case 61:// 雾
            case 62:
            case 63:
                res = R.drawable.weather_icon_fog;
                break;
            // (大雨、暴雨、雷阵雨)
            case 12:
            case 13:
            case 14:
                res = R.drawable.weather_icon_rain;
                break;
            case 15:
            case 16:
            case 17:
            case 18:
                res = R.drawable.weather_icon_rain;
                break;

            // (小雪、中雪、大雪)
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                res = R.drawable.weather_icon_snow;
                break;
            // 24, 25, 26 and 29 here, and 66 further down, all resolve to the ice-rain icon, so
            // getFamilyRes gives them one shared family. 64 and 65 get the separate free-rain
            // icon.
            case 24:
                res = R.drawable.weather_icon_icerain;
                break;
            case 25:
                res = R.drawable.weather_icon_icerain;
                break;
            case 26:
                res = R.drawable.weather_icon_icerain;
                break;
            case 29:
                res = R.drawable.weather_icon_icerain;
                break;
            // (热、冷、大风)
            case 30: // 热
                res = R.drawable.weather_icon_hot;
                break;
            case 31: // 冷
                res = R.drawable.weather_icon_cold;
                break;
            case 32: // 大风
                res = R.drawable.weather_icon_windy;
                break;
            // (多云)
            case 37:// 多云
            case 38:// 多云
                res = R.drawable.weather_icon_cloud_d;
                break;
            // (小雨 大雨 小~中 中~大 阵雨 雷雨)
            case 39:
            case 40:
            case 41:
            case 42:
                res = R.drawable.weather_icon_rain;
                break;
            // (阵雪 小雪)
            case 43:
            case 44:
                res = R.drawable.weather_icon_snow;
                break;
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
                res = R.drawable.weather_icon_rain;
                break;
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
                res = R.drawable.weather_icon_snow;
                break;
            case 64:
            case 65:
                res = R.drawable.weather_icon_free_rain;
                break;
            case 66:
                res = R.drawable.weather_icon_icerain;
                break;
            // 67 to 71 share one icon here, while getWidgetIconRes, getWidget32IconRes and
            // getWidgetBgRes give 71 its own result apart from 67 to 70.
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
                res = R.drawable.weather_icon_jansa;
                break;
            default:
                res = R.drawable.weather_icon_na;
                break;
        }
        return res;
    }

    /**
     * Chooses the app background. isDay picks the 0-suffixed drawable by day and the 1-suffixed
     * one by night, but only for the sunny, cloudy, overcast and plain rain groups. Fog, thunder
     * rain, snow and sand have one drawable for both. Hot (30) and wind (32) count as sunny, and
     * cold (31) counts as snow. getCityBgRes uses identical id groups, so a regrouping here has to
     * be repeated there. context is not read.
     */
    public static int getWeatherBgRes(Context context, int weatherId,
            boolean isDay) {
        int res = R.drawable.appbg_sunny0;
        switch (weatherId) {
            // (晴)
            case 1:// 晴
            case 2:// 晴
            case 30: // 热
            case 33:
            case 34:
            case 32: // 大风
            case 35:
            case 36:
                if (isDay) {
                    res = R.drawable.appbg_sunny0;
                } else {
                    res = R.drawable.appbg_sunny1;
                }
                break;
            // (少云、晴间多云、多云)
            case 3:// 少云
            case 4:// 晴间多云
            case 5:// 多云
            case 6:// 多云
            case 7:
            case 37:
            case 38:
                if (isDay) {
                    res = R.drawable.appbg_cloud0;
                } else {
                    res = R.drawable.appbg_cloud1;
                }
                break;
            case 8:// 阴
                if (isDay) {
                    res = R.drawable.appbg_overcast0;
                } else {
                    res = R.drawable.appbg_overcast1;
                }
                break;
            // (大雾、雾、霾)
            case 11:// 雾
            case 61:// 雾
            case 62:
            case 63:
            case 72: // 霾
                res = R.drawable.appbg_dust;
                break;
            // (大雨、暴雨、雷阵雨)
            case 12:
            case 13:
            case 14:
                if (isDay) {
                    res = R.drawable.appbg_rain0;
                } else {
                    res = R.drawable.appbg_rain1;
                }
                break;
            case 15:
            case 16:
            case 17:
            case 41:
            case 42:
                res = R.drawable.appbg_thundrain;
                break;
            // 18, 24, 25 and 26 use the plain rain backgrounds, although getWeatherIconRes shows
            // the ice-rain icon for 24 to 26.
            case 18:
            case 24:
            case 25:
            case 26:
                if (isDay) {
                    res = R.drawable.appbg_rain0;
                } else {
                    res = R.drawable.appbg_rain1;
                }
                break;
            // (小雪、中雪、大雪)
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 29: // 雨雪天气
            case 31: // 冷
            case 43:
            case 44:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
                res = R.drawable.appbg_snow;
                break;
            // (小雨 大雨 小~中 中~大 阵雨)
            case 39:
            case 40:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 64:
            case 65:
            case 66:
                if (isDay) {
                    res = R.drawable.appbg_rain0;
                } else {
                    res = R.drawable.appbg_rain1;
                }
                break;
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
                res = R.drawable.appbg_sandstorm;
                break;
            // Unknown ids, including 0, 9, 10, 27 and 28, land here and keep appbg_sunny0 whatever
            // isDay is. For example, id 0 at night still returns the daytime sunny background.
            default:
                break;
        }
        return res;
    }

    /**
     * Same id groups and day/night rule as getWeatherBgRes, returning citybg_color_ drawables
     * instead. context is not read.
     */
    public static int getCityBgRes(Context context, int weatherId,
            boolean isDay) {
        int res = R.drawable.citybg_color_sunny0;
        switch (weatherId) {
            // (晴)
            case 1:// 晴
            case 2:// 晴
            case 30: // 热
            case 33:
            case 34:
            case 32: // 大风
            case 35:
            case 36:
                if (isDay) {
                    res = R.drawable.citybg_color_sunny0;
                } else {
                    res = R.drawable.citybg_color_sunny1;
                }
                break;
            // (少云、晴间多云、多云)
            case 3:// 少云
            case 4:// 晴间多云
            case 5:// 多云
            case 6:// 多云
            case 7:
            case 37:
            case 38:
                if (isDay) {
                    res = R.drawable.citybg_color_cloud0;
                } else {
                    res = R.drawable.citybg_color_cloud1;
                }
                break;
            case 8:// 阴
                if (isDay) {
                    res = R.drawable.citybg_color_overcast0;
                } else {
                    res = R.drawable.citybg_color_overcast1;
                }
                break;
            // (大雾、雾、霾)
            case 11:// 雾
            case 61:// 雾
            case 62:
            case 63:
            case 72: // 霾
                res = R.drawable.citybg_color_dust;
                break;
            // (大雨、暴雨、雷阵雨)
            case 12:
            case 13:
            case 14:
                if (isDay) {
                    res = R.drawable.citybg_color_rain0;
                } else {
                    res = R.drawable.citybg_color_rain1;
                }
                break;
            case 15:
            case 16:
            case 17:
            case 41:
            case 42:
                res = R.drawable.citybg_color_thundrain;
                break;
            case 18:
            case 24:
            case 25:
            case 26:
                if (isDay) {
                    res = R.drawable.citybg_color_rain0;
                } else {
                    res = R.drawable.citybg_color_rain1;
                }
                break;
            // (小雪、中雪、大雪)
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 29: // 雨雪天气
            case 31: // 冷
            case 43:
            case 44:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
                res = R.drawable.citybg_color_snow;
                break;
            // (小雨 大雨 小~中 中~大 阵雨)
            case 39:
            case 40:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 64:
            case 65:
            case 66:
                if (isDay) {
                    res = R.drawable.citybg_color_rain0;
                } else {
                    res = R.drawable.citybg_color_rain1;
                }
                break;
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
                res = R.drawable.citybg_color_sandstorm;
                break;
            // As in getWeatherBgRes, unknown ids keep citybg_color_sunny0 for both day and night.
            default:
                break;
        }
        return res;
    }

    /**
     * Returns the name of a widget icon drawable as a String, not a resource id, so the caller has
     * to resolve it by name. The grouping is finer than in getWeatherIconRes: it separates small,
     * middle and big rain and snow, thunder rain, haze and smoke. Ids without a case, such as 0,
     * 9, 10, 27, 28 or 72, get the partly cloudy name rather than an unknown icon.
     */
    public static String getWidgetIconRes(Context context, int weatherId) {
        String which = "lenweather_widget_icon_sunny_cloudy";
        switch (weatherId) {
            // (晴)
            case 1:// 晴
            case 2:// 晴
            case 33: // 晴转晚间多云
            case 34: // 晴转晚间多云
                which = "lenweather_widget_icon_sunny";
                break;
            // 35 and 36 have no break, so they fall through to the 3 and 4 branch and share its
            // partly cloudy icon.
            case 35: // 晴间多云转夜晚间多云
            case 36: // 晴间多云转夜晚间多云
                // (少云、晴间多云、多云)
            case 3:// 少云
            case 4:// 晴间多云
                which = "lenweather_widget_icon_sunny_cloudy";
                break;
            case 37: // 多云转晴
            case 38: // 多云转晴
            case 5:// 多云
            case 6:// 多云
                which = "lenweather_widget_icon_mid_cloud";
                break;
            // The widget icons group 7 with overcast 8, whereas getWeatherIconRes, the app and
            // city backgrounds and getwidgetThemeIconRes treat it as partly cloudy.
            case 7:
            case 8:// 阴
                which = "lenweather_widget_icon_most_cloudy";
                break;
            // (大雾、雾、霾)
            case 11:// 雾
            case 61:
            case 62:
            case 63:
                which = "lenweather_widget_icon_fog";
                break;
            // (大雨、暴雨、雷阵雨)
            case 39: // 大雨转雨
            case 40:
            case 47: // 小到中雨转大雨
            case 48: // 大雨转暴雨
            case 49:
            case 50:
            case 53: // 大雨转雷阵雨
            case 12:
            case 13:
            case 14:
                which = "lenweather_widget_icon_big_rain";
                break;
            case 41:
            case 42:
            case 15:
            case 16:
            case 17:
                which = "lenweather_widget_icon_thunder_rain";
                break;
            // (小雨 中雨 小雨到中雨)
            case 45:// 小雨转雨夹雪
            case 51:
                which = "lenweather_widget_icon_small_rain";
                break;
            case 46:// 中雨转雨夹雪
            case 52:
                which = "lenweather_widget_icon_mid_rain";
                break;
            case 18:// 雨夹雪
                which = "lenweather_widget_icon_mid_rain";
                break;
            // (小雪、中雪、大雪)
            case 19: // 大雪转小雪
            case 43:
            case 20:
            case 21:
                which = "lenweather_widget_icon_big_snow";
                break;
            case 22:
            case 23:
            case 54: // 中雪转小雪
            case 57:
                which = "lenweather_widget_icon_small_snow";
                break;
            case 44: // 大雪转中雪
            case 55:
            case 58:
                which = "lenweather_widget_icon_mid_snow";
                break;
            case 56: // 中雪转大雪
            case 59: // 小雪转大雪
            case 60:
                which = "lenweather_widget_icon_big_snow";
                break;
            case 24:
            case 25:
                which = "lenweather_widget_icon_ice_rain";
                break;
            case 26:
                which = "lenweather_widget_icon_free_rain";
                break;
            case 29:
                which = "lenweather_widget_icon_rain_snow";
                break;
            // (热、冷、大风)
            case 30: // 热
                which = "lenweather_widget_icon_hot";
                break;
            case 31: // 冷
                which = "lenweather_widget_icon_cold";
                break;
            case 32: // 大风
                which = "lenweather_widget_icon_wind";
                break;

            case 64:// 阵雨
            case 65:// 阵雨
                which = "lenweather_widget_icon_free_rain";
                break;
            case 66:// 雨夹雪
                which = "lenweather_widget_icon_ice_rain";
                break;

            case 67:// 强沙尘暴
            case 68:// 扬沙 沙尘暴
            case 69: // 扬沙|浮尘 (白天/夜间)
            case 70: // 浮尘
                which = "lenweather_widget_icon_haze";
                break;
            case 71: // 烟尘
                which = "lenweather_widget_icon_smoke";
                break;

            default:
                which = "lenweather_widget_icon_sunny_cloudy";
                break;
        }
        return which;
    }

    /**
     * Mirrors getWidgetIconRes case for case, returning appwidget32_ drawable ids instead of
     * names. A regrouping in one of the two has to be made in the other to keep them in step.
     */
    public static int getWidget32IconRes(Context context, int weatherId) {
        int which = R.drawable.appwidget32_sunny_cloudy;
        switch (weatherId) {
            // (晴)
            case 1:// 晴
            case 2:// 晴
            case 33: // 晴转晚间多云
            case 34: // 晴转晚间多云
                which = R.drawable.appwidget32_sunny;
                break;
            // As in getWidgetIconRes, 35 and 36 fall through into the 3 and 4 branch.
            case 35: // 晴间多云转夜晚间多云
            case 36: // 晴间多云转夜晚间多云
                // (少云、晴间多云、多云)
            case 3:// 少云
            case 4:// 晴间多云
                which = R.drawable.appwidget32_sunny_cloudy;
                break;
            case 37: // 多云转晴
            case 38: // 多云转晴
            case 5:// 多云
            case 6:// 多云
                which = R.drawable.appwidget32_mid_cloud;
                break;
            case 7:
            case 8:// 阴
                which = R.drawable.appwidget32_most_cloudy;
                break;
            // (大雾、雾、霾)
            case 11:// 雾
            case 61:
            case 62:
            case 63:
                which = R.drawable.appwidget32_fog;
                break;
            // (大雨、暴雨、雷阵雨)
            case 39: // 大雨转雨
            case 40:
            case 47: // 小到中雨转大雨
            case 48: // 大雨转暴雨
            case 49:
            case 50:
            case 53: // 大雨转雷阵雨
            case 12:
            case 13:
            case 14:
                which = R.drawable.appwidget32_big_rain;
                break;
            case 41:
            case 42:
            case 15:
            case 16:
            case 17:
                which = R.drawable.appwidget32_thunder_rain;
                break;
            // (小雨 中雨 小雨到中雨)
            case 45:// 小雨
            case 51:
                which = R.drawable.appwidget32_small_rain;
                break;
            case 46:// 中雨
            case 52:
                which = R.drawable.appwidget32_mid_rain;
                break;
            case 18:// 雨夹雪
                which = R.drawable.appwidget32_mid_rain;
                break;
            // (小雪、中雪、大雪)
            case 19: // 大雪转小雪
            case 43:
            case 20:
            case 21:
                which = R.drawable.appwidget32_big_snow;
                break;
            case 22:
            case 23:
            case 54: // 中雪转小雪
            case 57:
                which = R.drawable.appwidget32_small_snow;
                break;
            case 44: // 大雪转中雪
            case 55:
            case 58:
                which = R.drawable.appwidget32_mid_snow;
                break;
            case 56: // 中雪转大雪
            case 59: // 小雪转大雪
            case 60:
                which = R.drawable.appwidget32_big_snow;
                break;
            case 24:
            case 25:
                which = R.drawable.appwidget32_ice_rain;
                break;
            case 26:
                which = R.drawable.appwidget32_free_rain;
                break;
            case 29:
                which = R.drawable.appwidget32_rain_snow;
                break;
            // (热、冷、大风)
            case 30: // 热
                which = R.drawable.appwidget32_hot;
                break;
            case 31: // 冷
                which = R.drawable.appwidget32_cold;
                break;
            case 32: // 大风
                which = R.drawable.appwidget32_wind;
                break;

            case 64:// 阵雨
            case 65:// 阵雨
                which = R.drawable.appwidget32_free_rain;
                break;
            case 66:// 雨夹雪
                which = R.drawable.appwidget32_ice_rain;
                break;

            case 67:// 强沙尘暴
            case 68:// 扬沙 沙尘暴
            case 69: // 扬沙|浮尘 (白天/夜间)
            case 70: // 浮尘
                which = R.drawable.appwidget32_haze;
                break;
            case 71: // 烟尘
                which = R.drawable.appwidget32_smoke;
                break;

            // Unlisted ids get the partly cloudy drawable, the same fallback as getWidgetIconRes.
            default:
                which = R.drawable.appwidget32_sunny_cloudy;
                break;
        }
        return which;
    }

    /**
     * Returns a widget background drawable name as a String, with coarser groups than the widget
     * icons. All rain, sleet and ice-rain ids share the rain background, and all snow ids, 29
     * included, share snow. Cold (31) uses the cloudy background and hot (30) the sunny one.
     * Unlisted ids, among them 0, 72 and the gaps 9, 10, 27 and 28, get the default name. context
     * is not read.
     */
    public static String getWidgetBgRes(Context context, int weatherId) {
        String which = "lenweather_widget_bg_default";
        switch (weatherId) {
            // (晴)
            case 1:// 晴
            case 2:// 晴
            case 33: // 晴转晚间多云
            case 34: // 晴转晚间多云
            case 30: // 热
                which = "lenweather_widget_bg_sunny";
                break;
            case 32: // 大风
                which = "lenweather_widget_bg_wind";
                break;
            case 35: // 晴间多云转夜晚间多云
            case 36: // 晴间多云转夜晚间多云
            case 3:// 少云
            case 4:// 晴间多云
            case 5:// 多云
            case 6:// 多云
            case 37: // 多云转晴
            case 38: // 多云转晴
            case 7:
            case 8:// 阴
            case 31: // 冷
                which = "lenweather_widget_bg_cloudy";
                break;

            // (雾)
            case 11:// 雾
            case 61:
            case 62:
            case 63:
                which = "lenweather_widget_bg_foggy";
                break;
            // (大雨、暴雨、雷阵雨)
            case 39: // 大雨转雨
            case 40:
            case 47: // 小到中雨转大雨
            case 48: // 大雨转暴雨
            case 49:
            case 50:
            case 53: // 大雨转雷阵雨
            case 12:
            case 13:
            case 14:
            case 18:
            case 24:
            case 25:
            case 26:
            case 64:
            case 65:
            case 66:// 雨夹雪
            case 45:// 小雨转雨夹雪
            case 51:
            case 46:// 中雨转雨夹雪
            case 52:
                which = "lenweather_widget_bg_rain";
                break;
            case 41:
            case 42:
            case 15:
            case 16:
            case 17:
                which = "lenweather_widget_bg_thunder";
                break;
            // (小雪、中雪、大雪)
            case 19: // 大雪转小雪
            case 43:
            case 20:
            case 21:
            case 22:
            case 23:
            case 29:
            case 54: // 中雪转小雪
            case 57:
            case 44: // 大雪转中雪
            case 55:
            case 58:
            case 56: // 中雪转大雪
            case 59: // 小雪转大雪
            case 60:
                which = "lenweather_widget_bg_snow";
                break;

            case 67:// 强沙尘暴
            case 68:// 扬沙 沙尘暴
            case 69: // 扬沙|浮尘 (白天/夜间)
            case 70: // 浮尘
                which = "lenweather_widget_bg_sand";
                break;
            case 71: // 烟尘
                which = "lenweather_widget_bg_smoke";
                break;
            default:
                which = "lenweather_widget_bg_default";
                break;
        }
        return which;
    }

    /**
     * Returns the argument whose weatherLevel is highest, in a single pass that keeps the index of
     * the worst so far. The comparison is strict, so on a tie the earlier id wins: (12, 13) both
     * rank 22 and 12 comes back. Example (5, 41, 19): the levels are 6, 24 and 37, worst moves
     * from index 0 to 1 to 2, and 19 is returned. With no arguments the loop is skipped and
     * weatherId[0] throws ArrayIndexOutOfBoundsException. An id missing from weatherLevel throws
     * NullPointerException on unboxing.
     */
    public static int getWorstWeatherId(int... weatherId) {
        int worst = 0;
        for (int i = 0; i < weatherId.length; i++) {
            // The current maximum is read again from the map on every pass instead of being kept
            // in a local. On the first pass index 0 is compared with itself and nothing changes.
            int maxLevel = weatherLevel.get(weatherId[worst]);
            int level = weatherLevel.get(weatherId[i]);
            if (maxLevel < level) {
                worst = i;
            }
        }

        // The result is the id itself, not its level.
        return weatherId[worst];
    }

    /**
     * True for 12–18, 25–26, 29, 39–42, 45–53 and 64–65. Example: 24, 54 (snow) and 66 return
     * false, 18 and 53 return true.
     */
    public static boolean isInRainsIcon(int code) {
        // These ranges are kept apart from getWeatherIconRes. 25, 26 and 29 count as rain here
        // though that method gives them the ice-rain icon, while 24 and 66, also ice-rain there,
        // do not. 64 and 65 count although they have the free-rain icon.
        return ((code >= 12 && code <= 18) || (code >= 25 && code <= 26)
                || (code == 29) || (code >= 39 && code <= 42)
                || (code >= 45 && code <= 53) || (code >= 64 && code <= 65));
    }

    /**
     * Returns the day or night text of the forecast according to isDayTime. context is not read,
     * and a null forcast throws NullPointerException. Each call reads the clock again, so
     * getStatus and getWeatherId called on either side of an hour boundary can pick different
     * halves.
     */
    public static String getStatus(Context context, Forcast forcast) {
        boolean isDay = isDayTime();
        return isDay ? forcast.getmWeatherDay() : forcast.getmWeatherNight();
    }

    /**
     * Day means HOUR_OF_DAY from 7 through 17 in the default time zone. Both bounds are strict, so
     * 06:59 and 18:00 both count as night. Both reads use the same Calendar instance and therefore
     * the same instant.
     */
    public static boolean isDayTime() {
        Calendar mCalendar = Calendar.getInstance();
        return mCalendar.get(Calendar.HOUR_OF_DAY) < 18
                && mCalendar.get(Calendar.HOUR_OF_DAY) > 6;
    }

    /**
     * Same day or night choice as getStatus, returning the matching weather id, which fits the
     * icon and background methods above.
     */
    public static int getWeatherId(Context context, Forcast forcast) {
        boolean isDay = isDayTime();
        return isDay ? forcast.getmWeatherIdDay() : forcast.getmWeatherIdNight();
    }

    /**
     * Maps a day number to a localized name: -1 is today, 0 is Sunday, and 1 to 6 are Monday to
     * Saturday. Sunday is 0 here while Calendar.DAY_OF_WEEK has Sunday at 1, so a Calendar value
     * has to be shifted before it is passed in.
     */
    public static String getDayofWeek(Context c, int day) {
        String week;
        // Only one week is subtracted, so 7 to 13 wrap to 0 to 6: 9 becomes 2 and gives Tuesday.
        // 14 and above stay out of range and reach the default.
        if (day > 6) {
            day = day - 7;
        }
        switch (day) {
        case -1:
            week = c.getString(R.string.today);
            break;
        case 1:
            week = c.getString(R.string.monday);
            break;
        case 2:
            week = c.getString(R.string.tuesday);
            break;
        case 3:
            week = c.getString(R.string.wednesday);
            break;
        case 4:
            week = c.getString(R.string.thursday);
            break;
        case 5:
            week = c.getString(R.string.friday);
            break;
        case 6:
            week = c.getString(R.string.saturday);
            break;
        case 0:
            week = c.getString(R.string.sunday);
            break;
        // Every other value, including -2 and below, returns Sunday rather than failing.
        default:
            week = c.getString(R.string.sunday);
            break;
        }
        return week;
    }
    
    /**
     * Returns a category number from 0 to 18 rather than a drawable id, so callers need to know
     * this numbering. Every branch, the default included, assigns res, and unlisted ids get 18.
     * The groups differ from the other mappings: 24 and 66 share 14, 25 gets 6 alone, 26 joins 64
     * and 65 at 7, 29 gets 9, and 71 gets 16 apart from 67 to 70 at 15. context is not read.
     */
    public static int getwidgetThemeIconRes(Context context, int weatherId) {
        int res = 0;
        Log.d("WeatherIconUtil", "getwidgetThemeIconRes weatherId: " + weatherId);
        switch (weatherId) {
            // (晴)
            case 1:// 晴
            case 2:// 晴
            case 33: // 晴转晚间多云
            case 34: // 晴转晚间多云
            case 35: // 晴间多云转夜晚间多云
            case 36: // 晴间多云转夜晚间多云
                res = 0; // 0 sunny
                break;
                
            case 30: // 热
                res = 11;
                break;
            case 31: // 冷
                res = 12;
                break;
            case 32: // 大风
                res = 13;
                break;
                
            case 3:// 少云
            case 4:// 晴间多云
            case 5:// 多云
            case 6:// 多云
            case 7:
            case 37: // 多云转晴
            case 38: // 多云转晴
                res = 1; // sunny cloudy
                break;
                
            case 8:// 阴
                res = 2;
                break;
                
            // (雾)
            case 11:// 雾
            case 61:
            case 62:
            case 63:
                res = 10;
                break;
                
            // (大雨、暴雨、雷阵雨)
            case 39: // 大雨转雨
            case 40:
            case 47: // 小到中雨转大雨
            case 48: // 大雨转暴雨
            case 49:
            case 50:
            case 53: // 大雨转雷阵雨
            case 12:
            case 13:
            case 14:
            case 18:
            case 45:// 小雨转雨夹雪
            case 46:// 中雨转雨夹雪
            case 51:
            case 52:
                res = 3; // rain
                break;
                
            case 41:
            case 42:
            case 15:
            case 16:
            case 17:
                res = 4;   // thunder rain
                break;
                
            // 55 sits in the snow group here with 54 to 60, while 18, 45, 46, 51 and 52 count as
            // rain.
            case 43:
            case 44:
            case 19: // 大雪转小雪
            case 20:
            case 21:
            case 22:
            case 23:
            case 54: // 中雪转小雪
            case 57:
            case 55: // 大雪转中雪
            case 58:
            case 56: // 中雪转大雪
            case 59: // 小雪转大雪
            case 60:
                res = 8; // snow
                break;
            
            case 25:
                res = 6;
                break;
            case 26:
            case 64:
            case 65:
                res = 7;
                break;
                
            case 24:
            case 66:
                res = 14;
                break;
            case 29:
                res = 9;
                break;
                
            case 71: // 烟尘
                res = 16;
                break;
            case 67:// 强沙尘暴
            case 68:// 扬沙 沙尘暴
            case 69: // 扬沙|浮尘 (白天/夜间)
            case 70: // 浮尘
                res = 15;
                break;
                
            // Among the icon mappings, only this one has a case for 72; getWeatherIconRes and the
            // widget icon and background methods treat it as unknown, while both background
            // methods and weatherLevel list it.
            case 72: // 雾霾 
                res = 17;
                break;
                
            default:
                res = 18;
                break;
        }
        return res;
    }

    /**
     * One row per icon family of getWeatherIconRes: that icon, then the top, trend, detail and
     * 2x3 widget icons of the same weather.
     */
    private static final int[][] ICON_FAMILIES = {
        {R.drawable.weather_icon_sunny_d, R.drawable.weather_top_sunny, R.drawable.lenweather_trend_icon_sunny, R.drawable.detail_icon_sunny, R.drawable.k7icon_sunny},
        {R.drawable.weather_icon_cloud_d, R.drawable.weather_top_cloudy, R.drawable.lenweather_trend_icon_mid_cloud, R.drawable.detail_icon_cloudy, R.drawable.k7icon_cloudy},
        {R.drawable.weather_icon_overcast, R.drawable.weather_top_overcast, R.drawable.lenweather_trend_icon_overcast, R.drawable.detail_icon_overcast, R.drawable.k7icon_overcast},
        {R.drawable.weather_icon_fog, R.drawable.weather_top_fog, R.drawable.lenweather_trend_icon_fog, R.drawable.detail_icon_fog, R.drawable.k7icon_fog},
        {R.drawable.weather_icon_rain, R.drawable.weather_top_rain, R.drawable.lenweather_trend_icon_rain, R.drawable.detail_icon_rain, R.drawable.k7icon_rainy},
        {R.drawable.weather_icon_snow, R.drawable.weather_top_snow, R.drawable.lenweather_trend_icon_snow, R.drawable.detail_icon_snow, R.drawable.k7icon_sowny},
        {R.drawable.weather_icon_icerain, R.drawable.weather_top_ice_rain, R.drawable.lenweather_trend_icon_ice_rain, R.drawable.detail_icon_ice_rain, R.drawable.k7icon_rainice},
        {R.drawable.weather_icon_hot, R.drawable.weather_top_hot, R.drawable.lenweather_trend_icon_hot, R.drawable.detail_icon_hot, R.drawable.k7icon_hot},
        {R.drawable.weather_icon_cold, R.drawable.weather_top_cold, R.drawable.lenweather_trend_icon_cold, R.drawable.detail_icon_cold, R.drawable.k7icon_cold},
        {R.drawable.weather_icon_windy, R.drawable.weather_top_wind, R.drawable.lenweather_trend_icon_wind, R.drawable.detail_icon_wind, R.drawable.k7icon_windy},
        {R.drawable.weather_icon_free_rain, R.drawable.weather_top_free_rain, R.drawable.lenweather_trend_icon_free_rain, R.drawable.detail_icon_free_rain, R.drawable.k7icon_sleet},
        {R.drawable.weather_icon_jansa, R.drawable.weather_top_smoke, R.drawable.lenweather_trend_icon_smoke, R.drawable.detail_icon_dirty, R.drawable.k7icon_dust},
        {R.drawable.weather_icon_na, R.drawable.weather_top_def, R.drawable.lenweather_trend_icon_na, R.drawable.detail_icon_na, R.drawable.k7icon_haze},
    };

    /**
     * Shared by the four methods below. getWeatherIconRes, called with the null context it never
     * reads, picks the icon, and the first row whose column 0 equals that icon supplies the
     * drawable in the requested column. Example: id 67 gives weather_icon_jansa, which matches the
     * twelfth row, so column 1 yields weather_top_smoke and column 3 detail_icon_dirty. column
     * must be 0 to 4; the callers pass 1 to 4.
     */
    private static int getFamilyRes(int weatherId, int column) {
        int icon = getWeatherIconRes(null, weatherId);
        for (int[] family : ICON_FAMILIES) {
            if (family[0] == icon) {
                return family[column];
            }
        }
        // Reached only when getWeatherIconRes returns an icon that no row holds, so a new icon
        // added there without a row here gets the na family. The na row must stay last for this
        // fallback. Ids that getWeatherIconRes already maps to weather_icon_na, such as 72, match
        // that same last row inside the loop.
        return ICON_FAMILIES[ICON_FAMILIES.length - 1][column];
    }

    /**
     * Top image of the id's family; 72 gives weather_top_def.
     */
    public static int getWeatherTopRes(int weatherId) {
        return getFamilyRes(weatherId, 1);
    }

    /**
     * Trend icon of the id's family; context is not read.
     */
    public static int getTrendIconRes(Context context, int weatherId) {
        return getFamilyRes(weatherId, 2);
    }

    /**
     * Detail icon of the id's family; context is not read. 64 and 65 give detail_icon_free_rain.
     */
    public static int getWeatherDetailIconRes(Context context, int weatherId) {
        return getFamilyRes(weatherId, 3);
    }

    /**
     * Fifth column of the family row: 64 gives k7icon_sleet and 72 gives k7icon_haze.
     */
    public static int getK7WeatherIconRes(int weatherId) {
        return getFamilyRes(weatherId, 4);
    }
}

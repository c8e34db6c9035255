/*
 * Reads weather data for the region's weather source over the network and turns the JSON replies
 * into Forcast, CurrentConditions and ServerCity objects. getSourceInstance keeps one Source per
 * type, and that instance's mType then decides the src query parameter, which wind and life-index
 * fields syncForcast reads, and which label tables genLifeIndexList uses. syncForcast stores each
 * day's raw life-index object as a string in the Forcast, and genLifeIndexList later parses that
 * string back into labelled rows. When Server.get returns null, or a JSON field is missing or of
 * the wrong type, the fetch and search methods return null, so callers must treat null as failure.
 */
package com.lenovo.weather.source;

import android.content.Context;

import com.lenovo.lewea.R;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.data.CurrentConditions;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.data.ServerCity;
import com.lenovo.weather.location.LeBDLocation;
import com.lenovo.weather.location.Location;
import com.lenovo.weather.location.OldLocation;
import com.lenovo.weather.net.Server;
import com.lenovo.weather.utlis.DateUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The weather source of the current region: type 0 (Sina) or type 1 (AccuWeather), see
 * WeatherConfig.getWeatherSourceType. Reads forecasts, current conditions and cities from the
 * weather server (net.Server) and stores nothing; WeaherApi and CityApi store the results.
 */
public class Source {

    /**
     * Slot 0 holds the Sina instance and slot 1 the AccuWeather one; getSourceInstance fills each
     * slot lazily, and its synchronized lock stops two threads from creating the same slot twice.
     */
    private static final Source[] sInstances = new Source[2];

    /** forecast and current-conditions refresh periods, in seconds */
    private static final long FORCAST_PERIOD = 3 * 3600;
    /**
     * One hour; added to the current epoch value in getNextCurrentConditionsUpdateTime.
     */
    private static final long CURRENT_CONDITIONS_PERIOD = 3600;
    /**
     * Sent as the days parameter of the forecast request.
     */
    private static final int FORCAST_DAYS = 7;

    /** Sina life indexes: keys of the server's "sina" object, with their label and icon */
    private static final String[] SINA_KEYS = { "uv", "comfort", "carWash", "clothing", "cold",
            "sport", "umbrella", "sunExposure" };
    /**
     * SINA_KEYS, SINA_STRS and SINA_ICONS are parallel: entry i of each forms one panel row, so
     * the three arrays must keep the same length and order.
     */
    private static final int[] SINA_STRS = { R.string.wea_zxw_sina, R.string.wea_ssd,
            R.string.wea_xcz, R.string.wea_chy, R.string.wea_cold, R.string.wea_sport,
            R.string.wea_umbra, R.string.wea_insol };
    private static final int[] SINA_ICONS = { R.drawable.wea_zxw, R.drawable.wea_ssd,
            R.drawable.wea_xcz, R.drawable.wea_chy, R.drawable.wea_cold, R.drawable.wea_sport,
            R.drawable.wea_umbra, R.drawable.wea_insol };

    /** AccuWeather life indexes: times are epoch seconds, real-feel values Celsius */
    private static final String[] ACCU_KEYS = { "sunRise", "sunSet", "moonRise", "moonSet",
            "realFeelMax", "realFeelMin", "airQuality", "uv" };
    /**
     * Parallel to ACCU_KEYS; genLifeIndexList treats rows 0 to 3 as epoch times and rows 4 and 5
     * as temperatures, so reordering these arrays changes how values are formatted.
     */
    private static final int[] ACCU_STRS = { R.string.sunEpochRise, R.string.sunEpochSet,
            R.string.moonEpochRise, R.string.moonEpochSet, R.string.maxRealFeelTemperature,
            R.string.minRealFeelTemperature, R.string.airQuality, R.string.wea_zxw };
    /**
     * The moon rows reuse the sun icons.
     */
    private static final int[] ACCU_ICONS = { R.drawable.sun_epoch_rise, R.drawable.sun_epoch_set,
            R.drawable.sun_epoch_rise, R.drawable.sun_epoch_set,
            R.drawable.max_real_reel_temperature, R.drawable.min_real_reel_temperature,
            R.drawable.air_quality, R.drawable.wea_zxw };

    /**
     * Set once per instance: 1 for AccuWeather and 0 for Sina, the same as the instance's slot in
     * sInstances.
     */
    private final int mType;

    /**
     * One row of the life-index panel: icon, label and value.
     */
    public static class LifeIndex {
        public int mTypeIconId;
        public int mTypeStrId;
        public String mValue;
    }

    private Source(int type) {
        mType = type;
    }

    public static synchronized Source getSourceInstance(Context context) {
        // Any source type other than AccuWeather maps to slot 0.
        int type = WeatherConfig.getWeatherSourceType(context) == WeatherConfig.SOURCE_TYPE_ACCU ? 1 : 0;
        if (sInstances[type] == null) {
            sInstances[type] = new Source(type);
        }
        return sInstances[type];
    }

    /**
     * A new Location each call: the Baidu client for Sina, the system network provider for Accu.
     */
    public static Location getLocationInstance(Context context) {
        // A fresh object is built on each call because each Location serves a single request.
        if (WeatherConfig.getWeatherSourceType(context) == WeatherConfig.SOURCE_TYPE_ACCU) {
            return new OldLocation(context);
        }
        return new LeBDLocation(context);
    }

    private String getSourceParam() {
        // Value of the src parameter in the city search and nearest-city requests.
        return mType == WeatherConfig.SOURCE_TYPE_ACCU ? "accu" : "sina";
    }

    /**
     * The forecast from today (in the city's time zone) on, or null on failure.
     */
    public ArrayList<Forcast> syncForcast(Context context, String cityServerId) {
        try {
            // The id is URL-encoded so that any reserved characters survive the query string.
            JSONObject json = Server.get("forecast?id=" + URLEncoder.encode(cityServerId, "UTF-8")
                    + "&days=" + FORCAST_DAYS);
            if (json == null) {
                return null;
            }
            ArrayList<Forcast> list = new ArrayList<Forcast>();
            JSONArray days = json.getJSONArray("days");
            for (int i = 0; i < days.length(); i++) {
                JSONObject day = days.getJSONObject(i);
                Forcast f = new Forcast();
                f.setmCityServerId(cityServerId);
                // Language and publish time are read from the top level of the reply and copied
                // into every day.
                f.setmForcastLanguage(json.getString("lang"));
                f.setmPublishTime(json.getLong("publish"));
                f.setmEpochDate(day.getLong("date"));
                f.setmMaxTemperature(day.getInt("max"));
                f.setmMinTemperature(day.getInt("min"));
                f.setmWeatherIdDay(day.getInt("dayId"));
                f.setmWeatherDay(day.getString("dayText"));
                f.setmWeatherIdNight(day.getInt("nightId"));
                f.setmWeatherNight(day.getString("nightText"));
                f.setmWindDirectionDay(day.getString("windDirDay"));
                f.setmWindDirectionNight(day.getString("windDirNight"));
                // Sina gives the Beaufort level, AccuWeather the speed in km/h
                if (mType == WeatherConfig.SOURCE_TYPE_ACCU) {
                    f.setmWindPowerDay(day.getString("windKmhDay"));
                    f.setmWindPowerNight(day.getString("windKmhNight"));
                    // Only AccuWeather days carry a link.
                    f.setmLink(day.getString("link"));
                    // Stored as JSON text; genLifeIndexList parses it back when the panel is
                    // built.
                    f.setmLifeIndex(day.getJSONObject("accu").toString());
                } else {
                    f.setmWindPowerDay(day.getString("windLevelDay"));
                    f.setmWindPowerNight(day.getString("windLevelNight"));
                    f.setmLifeIndex(day.getJSONObject("sina").toString());
                }
                list.add(f);
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    public CurrentConditions syncCurrentConditions(Context context, String cityServerId) {
        try {
            JSONObject json = Server.get("current?id=" + URLEncoder.encode(cityServerId, "UTF-8"));
            if (json == null) {
                return null;
            }
            CurrentConditions cc = new CurrentConditions();
            cc.setmCityServerId(cityServerId);
            // Only the temperature is read from the reply.
            cc.setmTemperature(json.getInt("temperature"));
            return cc;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Cities of this source whose name contains cityName; null when the server fails.
     */
    public ArrayList<ServerCity> searchCityByWeb(Context context, String cityName) {
        try {
            // readCities turns a null server reply into null.
            return readCities(Server.get("cities?src=" + getSourceParam() + "&name="
                    + URLEncoder.encode(cityName, "UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Cities of this source nearest to the point, nearest first; null when the server fails.
     */
    public ArrayList<ServerCity> getLocateInfoByLongLati(Context context, double latitude,
            double longitude) {
        // The coordinates are appended as Java's default double text, e.g. 39.9 and 116.4, with no
        // URL encoding.
        return readCities(Server.get("nearest?src=" + getSourceParam() + "&lat=" + latitude
                + "&lon=" + longitude));
    }

    private ArrayList<ServerCity> readCities(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            ArrayList<ServerCity> list = new ArrayList<ServerCity>();
            // A missing cities array, or any city without one of the five fields, gives null
            // rather than a partial list.
            JSONArray cities = json.getJSONArray("cities");
            for (int i = 0; i < cities.length(); i++) {
                JSONObject c = cities.getJSONObject(i);
                ServerCity city = new ServerCity();
                city.setmCityServerId(c.getString("id"));
                city.setmCityName(c.getString("name"));
                city.setmCityNameLanguage(c.getString("lang"));
                city.setmTimeZone(c.getInt("tz"));
                city.setmCityDescriptor(c.getString("desc"));
                list.add(city);
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    public long getNextUpdateTime(Context context, String cityServerId) {
        // The next forecast refresh is the current epoch value plus three hours; for example, 1000
        // gives 1000 + 10800 = 11800. The Context and city id do not affect the result.
        return DateUtil.getCurrentEpochDate() + FORCAST_PERIOD;
    }

    public long getNextCurrentConditionsUpdateTime(Context context, String cityServerId) {
        return DateUtil.getCurrentEpochDate() + CURRENT_CONDITIONS_PERIOD;
    }

    /**
     * This source's life indexes of the day, from the JSON the forecast sync stored in the Forcast;
     * a value it lacks shows as n/a. Times are shown in the city's time zone.
     */
    public ArrayList<LifeIndex> genLifeIndexList(Context context, Forcast forcast, int timeZone) {
        String[] keys = mType == WeatherConfig.SOURCE_TYPE_ACCU ? ACCU_KEYS : SINA_KEYS;
        int[] strs = mType == WeatherConfig.SOURCE_TYPE_ACCU ? ACCU_STRS : SINA_STRS;
        int[] icons = mType == WeatherConfig.SOURCE_TYPE_ACCU ? ACCU_ICONS : SINA_ICONS;
        JSONObject values;
        try {
            // If the stored text cannot be parsed, an empty object is used instead, so every row
            // shows n/a rather than failing.
            values = new JSONObject(forcast.getmLifeIndex());
        } catch (Exception e) {
            values = new JSONObject();
        }
        ArrayList<LifeIndex> list = new ArrayList<LifeIndex>();
        for (int i = 0; i < keys.length; i++) {
            LifeIndex index = new LifeIndex();
            index.mTypeIconId = icons[i];
            index.mTypeStrId = strs[i];
            if (!values.has(keys[i])) {
                index.mValue = context.getString(R.string.na);
            } else if (mType == WeatherConfig.SOURCE_TYPE_ACCU && i < 4) {
                index.mValue = DateUtil.getDateStr(values.optLong(keys[i]), "HH:mm", timeZone);
            } else if (mType == WeatherConfig.SOURCE_TYPE_ACCU && i < 6) {
                index.mValue = WeatherConfig.getTemperatureValue(context, values.optInt(keys[i]))
                        + WeatherConfig.getTemperatureUnitString(context);
            } else {
                // AccuWeather air quality and UV, and every Sina row, are shown as the server's
                // text.
                index.mValue = values.optString(keys[i]);
            }
            list.add(index);
        }
        return list;
    }

    public int getSourceLogo(Context context) {
        // The drawable follows the same type test as the content description below.
        return mType == WeatherConfig.SOURCE_TYPE_ACCU ? R.drawable.accu_logo : R.drawable.sina_logo;
    }

    public CharSequence getSourceContentDescr(Context context) {
        return context.getString(mType == WeatherConfig.SOURCE_TYPE_ACCU ? R.string.cvaa_logo_accuweather
                : R.string.cvaa_logo_sina);
    }
}

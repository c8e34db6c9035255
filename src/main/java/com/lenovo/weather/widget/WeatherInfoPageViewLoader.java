/*
 * Keeps prepared page data for each visible city in one process-wide LRU cache keyed by the city's
 * server id. Background requests build the data on a five-thread pool, store it and broadcast
 * TYPE_WEATHER_INFO_PAGE_VIEW_CACHE_UPDATE with that id. getBindData reads the cache on the
 * caller's thread. When the entry is missing or from an earlier day, it builds the data there
 * without a broadcast.
 */
package com.lenovo.weather.widget;

import android.content.Context;
import android.support.v4.util.LruCache;

import com.lenovo.weather.api.BroadcastApi;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.utlis.DateUtil;
import com.lenovo.weather.utlis.Logging;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WeatherInfoPageViewLoader {
    private LruCache<String, WeatherInfoPageView.BindData> _cache = null;
    private final Object _lock = new Object();

    private static WeatherInfoPageViewLoader sInstance = null;
    private ExecutorService pool = Executors.newFixedThreadPool(5);

    /**
     * synchronized makes concurrent first calls create a single instance.
     */
    private static synchronized WeatherInfoPageViewLoader getInstance() {
        if (sInstance == null) {
            sInstance = new WeatherInfoPageViewLoader();
        }
        return sInstance;
    }
    private WeatherInfoPageViewLoader(){
        // LruCache counts entries unless sizeOf is overridden, so at most 100 cities are kept and
        // the least recently used one is evicted.
        _cache = new LruCache<String, WeatherInfoPageView.BindData>(100);
    }

    public static void reCreateAllWeatherInfoPageViewCache(final Context context) {
        ArrayList<AddedCity> citys = CityApi.getAllVisibleCity(context);
        for (AddedCity addedCity : citys) {
            getInstance().execute(context, addedCity);
        }
    }
    public static void createOrUpdateWeatherInfoPageViewCache(final Context context, final AddedCity addedCity) {

        getInstance().execute(context, addedCity);
    }

    private void execute(final Context context, final AddedCity addedCity){
        pool.execute(new Runnable() {
            @Override
            public void run() {
                createOrUpdateCache(context, addedCity, true);
            }
        });
    }
    /**
     * The build runs outside the lock, so only the put is serialized; a null city returns null
     * without caching or broadcasting.
     */
    private WeatherInfoPageView.BindData createOrUpdateCache(final Context context, final AddedCity addedCity, boolean needBroadcast) {
        if (addedCity == null) return null;
        WeatherInfoPageView.BindData bindData = WeatherInfoPageView.bindASyncData(context, addedCity);
        synchronized (_lock) {
            _cache.put(addedCity.getmCityServerId(), bindData);
        }
        if(needBroadcast) {
            BroadcastApi.sendBroadcast(context, BroadcastApi.TYPE_WEATHER_INFO_PAGE_VIEW_CACHE_UPDATE, addedCity.getmCityServerId());
        }
        return bindData;
    }

    private WeatherInfoPageView.BindData getBindDataFromCache(final Context context, final AddedCity addedCity){
        synchronized (_lock) {
            WeatherInfoPageView.BindData data = _cache.get(addedCity.getmCityServerId());
            // rebuild cached data that belongs to a previous day
            if(data != null && data.mTodayDateStr != null) {
                // The stored date is compared with today's date in the city's own time zone, so
                // data built before that zone's midnight is rebuilt; the rebuild runs while the
                // lock is held, so other cache reads wait for it.
                if (!data.mTodayDateStr.equals(DateUtil.getDateStr((new Date()).getTime(), "yyyy.MM.dd", addedCity.getmTimeZone()))) {
                    data = createOrUpdateCache(context, addedCity,false);
                }
            }
            return data;
        }
    }

    public static WeatherInfoPageView.BindData getBindData(final Context context, final AddedCity addedCity) {
        WeatherInfoPageViewLoader loader = getInstance();
        WeatherInfoPageView.BindData data = loader.getBindDataFromCache(context, addedCity);
        if(data == null) {
            data = loader.createOrUpdateCache(context, addedCity,false);
            Logging.d("getBindDataFromCache data= null city="+addedCity.getmCityName());
        }
        return data;
    }
}

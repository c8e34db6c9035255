/*
 * Runs web forecast refreshes on a process-wide fixed pool of five threads and ignores a request
 * while the same city id is already queued or running. syncForcast records the id in a set under a
 * lock and submits a task. The task fetches through WeaherApi, stores a non-null result, then
 * removes the id so a later call can sync that city again.
 */
package com.lenovo.weather.provider;

import android.content.Context;

import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.data.Forcast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestWeatherProviderSyncPool {
    private ExecutorService pool;
    private static RequestWeatherProviderSyncPool sInstance = null;
    private final Object _lock = new Object();
    /**
     * City ids with a queued or running task; read and changed only while holding _lock.
     */
    private HashSet<String> mServerCityIds = new HashSet<String>();
    /**
     * 得到实例
     */
    public synchronized static RequestWeatherProviderSyncPool getInstance() {
        if (sInstance == null) {
            sInstance = new RequestWeatherProviderSyncPool();
        }
        return sInstance;
    }
    
    private RequestWeatherProviderSyncPool(){
        pool = Executors.newFixedThreadPool(5);
    }
    
    public  void syncForcast(final String cityServerId,final Context context){
        synchronized (_lock) {
            // A request for an id already in the set returns at once, so overlapping queries for
            // one city cause a single fetch.
            if(mServerCityIds.contains(cityServerId)){
                return;
            }
            mServerCityIds.add(cityServerId);
        }
        
        pool.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<Forcast> results = WeaherApi.syncForcastByWeb(context, cityServerId);
                if(results != null){
                    WeaherApi.fillForcastData(context, cityServerId, results);
                }
                // The id is cleared once the fetch finishes, even when it returned null, so the
                // next request for the city starts a fresh attempt.
                synchronized (_lock) {
                    mServerCityIds.remove(cityServerId);
                }
            }
        });
    }
}

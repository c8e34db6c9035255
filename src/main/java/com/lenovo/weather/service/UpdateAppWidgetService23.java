/*
 * Refreshes the WeatherWidget23 home-screen widgets. Each start request launches a new worker
 * thread. That thread rebuilds the widget's RemoteViews with the requested animation mode, pushes
 * them to every instance of that provider and then stops the service.
 */
package com.lenovo.weather.service;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.lenovo.lewea.widget.WeatherWidget23;

/**
 * run executes on its own thread, so the work in updateAll does not block onStart.
 */
public class UpdateAppWidgetService23 extends Service implements Runnable{
    private static Object sLock = new Object();
    private static boolean isThreadRun = false;
    int isAnim = 1;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        synchronized (sLock) {
            // Defaults to 1 when the extra or the intent (a sticky restart) is absent. The field is
            // shared, so each start overwrites the value a running thread reads.
            isAnim = intent != null ? intent.getIntExtra("isAnim", 1) : 1;
            new Thread(this).start();
        }
    }
    @Override
    public void run() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        ComponentName thisWidget = new ComponentName(this, WeatherWidget23.class);
        int[] ids = manager.getAppWidgetIds(thisWidget);
        // With no widget placed, the rebuild is skipped, but stopSelf still runs.
        if(ids != null && ids.length > 0) {
            try {
                RemoteViews updateView = WeatherWidget23.updateAll(this, isAnim);
                manager.updateAppWidget(thisWidget, updateView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        stopSelf();
    }

}

/*
 * Redraws every WeatherWidget32 instance with the views from WeatherWidget32.updateAll on a fresh
 * worker thread for each start. Each run stops the service when it finishes.
 */
package com.lenovo.weather.service;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.lenovo.lewea.widget.WeatherWidget32;

public class UpdateAppWidgetService32 extends Service implements Runnable{

    private static Object sLock = new Object();

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent,startId);
		
        synchronized(sLock) {
            // The lock only covers starting the thread. Runs from overlapping starts can still
            // execute concurrently.
            new Thread(UpdateAppWidgetService32.this).start();
        }
	}

	public void run() {
		AppWidgetManager mgr = AppWidgetManager.getInstance(this);
	    ComponentName thisWidget = new ComponentName(this, WeatherWidget32.class);
	    int[] widgetIds = mgr.getAppWidgetIds(thisWidget);
	    // Runs on a worker thread. Any update error is logged, and stopSelf is reached either
	    // way.
	    if(widgetIds != null && widgetIds.length > 0) {
	    	try{
	    		RemoteViews rv = WeatherWidget32.updateAll(this);
		    	mgr.updateAppWidget(thisWidget, rv);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    }
		
		// Without a start ID, the first run to finish stops the service even while other runs are
		// still in progress.
		stopSelf();
	}

}

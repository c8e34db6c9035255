/*
 * Re-arms an AlarmManager alarm that starts this service again near each minute boundary. Each
 * start also broadcasts TimeTickApi.ACTION_TIME_TICK and stops the service, so no instance stays
 * alive between ticks. A configuration change while an instance is alive sends one extra tick.
 */
package com.lenovo.weather.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.lenovo.weather.api.TimeTickApi;
import com.lenovo.weather.utlis.Logging;

import java.util.Calendar;

public class TimeTickService extends Service {

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logging.d("TimeTickService onCreate");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        Logging.d("TimeTickService onStart(Intent intent, int startId)");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logging.d("TimeTickService onStartCommand");

        Intent dp_TimeTick = new Intent();
        dp_TimeTick.setClass(this, getClass());
        // The intent and the request code 0 are the same on every run, so this PendingIntent
        // matches the one the previous run scheduled, and the cancel below leaves at most one
        // alarm pending.
        PendingIntent dp_pi = PendingIntent.getService(this, 0, dp_TimeTick, 0);
        AlarmManager dp_am = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        dp_am.cancel(dp_pi);

        // Schedule the next run at the start of the next minute
        Calendar ca = Calendar.getInstance();
        int second = ca.get(Calendar.SECOND);
        // Only whole seconds are counted. At 12:00:45.300 the offset is 15000 ms, so the alarm
        // fires at 12:01:00.300. At second 0 a full 60000 ms is added.
        long dp_second_offset = (60 - second) * 1000;
        long dp_trigger_time = System.currentTimeMillis() + dp_second_offset;

        dp_am.set(AlarmManager.RTC, dp_trigger_time, dp_pi);

        Intent i = new Intent();
        i.setAction(TimeTickApi.ACTION_TIME_TICK);
        sendBroadcast(i);

        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Logging.d("TimeTickService onConfigurationChanged");

        Intent i = new Intent();
        i.setAction(TimeTickApi.ACTION_TIME_TICK);
        sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        Logging.d("TimeTickService onDestroy");
        super.onDestroy();
    }

}

/*
 * Runs due alarm tasks on one worker thread and then arms a single AlarmManager alarm for the next
 * one. onStartCommand picks the task list under the static mLock. Normally it loads overdue tasks.
 * It loads only type 1 tasks when there is no network or auto update is off, and every task when
 * the intent asks only for next times to be recomputed. The worker drains the shared
 * mTaskInfoList, stores each task's new next time through WeatherProvider, arms the alarm for the
 * earliest next time and stops the service. That alarm later broadcasts ACTION_ALARM_TIME_OUT.
 */
package com.lenovo.weather.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.lenovo.lewea.R;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.api.AlarmTaskApi;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.AlarmTask;
import com.lenovo.weather.data.CurrentConditions;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.notify.WeatherNotifyUtil;
import com.lenovo.weather.provider.WeatherProvider;
import com.lenovo.weather.net.HttpHelper;
import com.lenovo.weather.utlis.DateUtil;
import com.lenovo.weather.utlis.Logging;
import com.lenovo.weather.utlis.WeatherIconUtil;

import java.util.ArrayList;
import java.util.Date;

public class AlarmTaskService extends Service {
	/**
	 * Static, so it guards mTaskInfoList between the thread handling start commands and the
	 * worker, and across service instances.
	 */
	private static Object mLock = new Object();
	/**
	 * Tasks the worker has not taken yet; each start command that finds work replaces the whole
	 * list.
	 */
	private ArrayList<AlarmTask> mTaskInfoList = new ArrayList<AlarmTask>();
	private boolean mOnlyNotify = false;
	/**
	 * Intent boolean extra; when true, every task is loaded instead of only overdue ones.
	 */
	public static String KEY_RECALC_TIME = "KEY_RECALC_TIME";
	/**
	 * True when the start intent carries KEY_RECALC_TIME: tasks then only get their next times
	 * recomputed, with no download or notification.
	 */
	private boolean mOnlyReCalcTime = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logging.d("TaskService onStartCommand");
		super.onStartCommand(intent, flags, startId);
		mOnlyNotify = false;
		if(!HttpHelper.netable(this.getApplicationContext())
				|| !WeatherConfig.isAutoUpdateOn(this)){
			// With no network or with auto update off, only notification tasks are picked.
			mOnlyNotify = true;
			Logging.d("TaskService networkInfo invaild or autoupdate is off");
		}
		synchronized(mLock){
			mOnlyReCalcTime = false;
			if(intent != null){
				mOnlyReCalcTime = intent.getBooleanExtra(KEY_RECALC_TIME, false);
				Logging.d("TaskService mOnlyReCalcTime =  " + mOnlyReCalcTime);
				// A recompute request downloads nothing anyway, so it lifts the notify-only
				// restriction.
				if(mOnlyReCalcTime){
					mOnlyNotify=false;
				}
			}
			// Empty unless notify-only; then it names task type 1, the type executeTask handles by
			// notifying.
			String filterTaskType = "";
			if(mOnlyNotify){
				filterTaskType = String.valueOf(1);
			}
			ArrayList<AlarmTask> taskList;
			if(mOnlyReCalcTime){
				taskList = AlarmTaskApi.getAllAlarmTasks(this.getApplicationContext(), null);
			}else{
				taskList = AlarmTaskApi.getOverdueAlarmTasks(this.getApplicationContext(),filterTaskType);
			}
			// When nothing is due, arm the alarm for the next task if there is one (nextTime > 0),
			// then stop without starting a thread, unless a worker still runs (it stops the service).
			if(taskList==null || taskList.size()==0){
				long nextTime = AlarmTaskApi.getNextAlarmTaskTime(this.getApplicationContext(),filterTaskType);
				if(nextTime>0){
					setAlarm(nextTime);
				}			
				if(!mIsThreadRunning){
					stopSelf();
				}
				return Service.START_NOT_STICKY;
			}
			mTaskInfoList.clear();
			mTaskInfoList.addAll(taskList);
			// Only one worker runs at a time. A command arriving while it runs swaps the tasks the
			// worker has not taken yet and starts no new thread.
			if(false == mIsThreadRunning){
				mIsThreadRunning = true;
				if(mTaskInfoList.size()>0){
					// The thread copies both flags when it is built, so tasks swapped in by later
					// commands run under the flags of the command that started it.
					new AlarmTaskThread(mOnlyNotify,mOnlyReCalcTime).start();
				}
			}
			return Service.START_NOT_STICKY;
		}
	}

	private void setAlarm(long nextTime){
		Intent intent = new Intent();
		intent.setAction(AlarmTaskApi.ACTION_ALARM_TIME_OUT);
		PendingIntent sender = PendingIntent.getBroadcast(this.getApplicationContext(), 0, intent, 0);
		AlarmManager am = (AlarmManager) this.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// nextTime is in seconds and RTC takes milliseconds, hence the ×1000. Each call uses the
		// same action and request code 0, so the new alarm replaces any earlier one. RTC does not
		// wake a sleeping device.
		am.set(AlarmManager.RTC, nextTime*1000, sender);
		Logging.d("TaskService setAlarm time = " + new Date(nextTime*1000).toLocaleString());
	}
	
	/**
	 * Set to true under mLock by onStartCommand, and back to false by the worker after its last
	 * task, just before it stops the service.
	 */
	private static boolean mIsThreadRunning = false;
	class AlarmTaskThread extends Thread{
		private boolean mOnlyNotify = false;
		private boolean mOnlyReCalcTime = false;
		
		public AlarmTaskThread(boolean onlyNotify,boolean onlyReCalcTime){
			mOnlyNotify = onlyNotify;
			mOnlyReCalcTime = onlyReCalcTime;
		}
		
		@Override
		public void run() {	
			while(true){
				AlarmTask alarmTask;
				// Taken under the lock that a start command holds while it swaps the list.
				synchronized(mLock){
					// The check and the removal share the lock, so a list swap in progress cannot
					// hand the same task out twice.
					if(mTaskInfoList.isEmpty()){
						break;
					}
					alarmTask = mTaskInfoList.remove(0);
				}
				executeTask(alarmTask);
			}
			
			String filterTaskType = "";
			if(mOnlyNotify){
				filterTaskType = String.valueOf(1);
			}
			// Uses the thread's own notify flag, so a notify-only run arms the alarm only for the
			// next type 1 task.
			long nextTime = AlarmTaskApi.getNextAlarmTaskTime(AlarmTaskService.this.getApplicationContext(),filterTaskType);
			if(nextTime>0){
				setAlarm(nextTime);
			}
			mIsThreadRunning = false;
			// stopSelf() without a start id ends the service however many commands were delivered.
			AlarmTaskService.this.stopSelf();
		}
		
		private void executeTask(AlarmTask alarmTask){	
			int taskType = alarmTask.getmTaskType();
			switch(taskType){
			case 0: {
				// Type 0 downloads both the forecast and the current conditions for the city named
				// in the task's parameters, unless it is only recomputing.
				String cityServerId = alarmTask.getmTaskParam().get(AlarmTaskApi.KEY_CITY_SERVER_ID);
				if(!mOnlyReCalcTime){
					ArrayList<Forcast> forcastList = WeaherApi.syncForcastByWeb(AlarmTaskService.this.getApplicationContext(), cityServerId);	
					
					Logging.d("TaskService executeTask cityServerId = " + cityServerId);
					
					Logging.d("TaskService executeTask forcastList = " + forcastList);
					
					// A null or empty forecast leaves the stored data as it is. The next time
					// below is still advanced, so a failed download is retried only at the next
					// scheduled time.
					if(forcastList != null && forcastList.size() > 0){

						Logging.d("TaskService executeTask forcastList.size() = " + forcastList.size());
				
						WeaherApi.fillForcastData(AlarmTaskService.this.getApplicationContext(), cityServerId, forcastList);
					}
					CurrentConditions currentConditions = WeaherApi.syncCurrentConditionsByWeb(AlarmTaskService.this.getApplicationContext(), cityServerId);		
					if(currentConditions != null){
						WeaherApi.fillCurrentConditionsData(AlarmTaskService.this.getApplicationContext(), cityServerId, currentConditions);

					}
				}
				// The new next time goes to the in-memory task and to the provider row keyed by
				// the task id; only the row outlasts the service.
				long nextTime = CityApi.getNextUpdateTime(AlarmTaskService.this.getApplicationContext(), cityServerId);
				alarmTask.setmNextTime(nextTime);
				ContentValues contentValues = new ContentValues();
				contentValues.put("nextTime", nextTime);
				Uri uri = ContentUris.withAppendedId(WeatherProvider.CONTENT_URI_ALARM_TASK, alarmTask.getmId());
				ContentResolver contentResolver = AlarmTaskService.this.getApplicationContext().getContentResolver();
				contentResolver.update(uri, contentValues, null, null);
				break;
			}
			case 1:
				if(!mOnlyReCalcTime){
					long nowEpoch = DateUtil.getCurrentEpochDate();
					long nextEpoch = alarmTask.getmNextTime();
					// Notifies only within 60 of the stored next time. For example, next time 1000
					// notifies for now 1000 to 1059; a task run at 1060 sends nothing but is still
					// rescheduled.
					if(nowEpoch>=nextEpoch && nowEpoch< nextEpoch+60){
						startNotify(AlarmTaskService.this.getApplicationContext());
					}
				}
				// Unlike types 0 and 2, this next time is written only to the provider row, not to
				// the in-memory task.
				long nextWeatherAlarm = AlarmTaskApi.getNextWeatherNotify(AlarmTaskService.this.getApplicationContext());
				ContentValues cv = new ContentValues();
				cv.put("nextTime", nextWeatherAlarm);
				Uri uria = ContentUris.withAppendedId(WeatherProvider.CONTENT_URI_ALARM_TASK, alarmTask.getmId());
				AlarmTaskService.this.getApplicationContext().getContentResolver().update(uria, cv, null, null);
				break;
			// Type 2 follows the same flow as type 0 but fetches only current conditions and uses
			// its own next-update time.
			case 2:{
				String cityServerId = alarmTask.getmTaskParam().get(AlarmTaskApi.KEY_CITY_SERVER_ID);
				if(!mOnlyReCalcTime){
					CurrentConditions currentConditions = WeaherApi.syncCurrentConditionsByWeb(AlarmTaskService.this.getApplicationContext(), cityServerId);			

					Logging.d("TaskService executeTask cityServerId = " + cityServerId);
									
					Logging.d("TaskService executeTask currentConditions = " + currentConditions);
									
					if(currentConditions != null){
						WeaherApi.fillCurrentConditionsData(AlarmTaskService.this.getApplicationContext(), cityServerId, currentConditions);
		
					}
				}
				long nextTime = CityApi.getNextCurrentConditionsUpdateTime(AlarmTaskService.this.getApplicationContext(), cityServerId);
				alarmTask.setmNextTime(nextTime);
				ContentValues contentValues = new ContentValues();
				contentValues.put("nextTime", nextTime);
				Uri uri = ContentUris.withAppendedId(WeatherProvider.CONTENT_URI_ALARM_TASK, alarmTask.getmId());
				ContentResolver contentResolver = AlarmTaskService.this.getApplicationContext().getContentResolver();
				contentResolver.update(uri, contentValues, null, null);
				break;
			}
			// Other task types are neither run nor given a new next time.
			default:
				break;
			}
		}
	
	}
	
	/**
	 * Picks a tip from today's forecast for the default city, using the worst of the day and night
	 * weather ids. A rain text comes first, then wind, low or high temperature. Otherwise the
	 * general remind_text is used, built from the day status, or from the day and night statuses
	 * joined by weather_to when they differ. Nothing is sent when there is no default city, no
	 * forecast, or an empty text.
	 */
	private void startNotify(Context context){
		AddedCity city = CityApi.getDefCity(context);
		if(city != null){
			Forcast forcast = WeaherApi.getTodayForcasts(context, city.getmCityServerId(), city.getmTimeZone());
			if(forcast != null){
				int weatherId = WeatherIconUtil.getWorstWeatherId(forcast.getmWeatherIdDay(), forcast.getmWeatherIdNight());//worst weather
				String tipStr = "";
				if(WeatherIconUtil.isInRainsIcon(weatherId)){
					tipStr = context.getString(R.string.remind_rain_text);
				}
				if("".equals(tipStr)){
					if(WeatherIconUtil.winds == weatherId){
						tipStr = context.getString(R.string.remind_wind_text);
					}else if(WeatherIconUtil.tmp_low == weatherId){
						tipStr = context.getString(R.string.remind_tmp_low_text);
					}else if(WeatherIconUtil.tmp_high == weatherId){
						tipStr = context.getString(R.string.remind_tmp_high_text);
					}else{
						String status = forcast.getmWeatherDay();
						String statusNight = forcast.getmWeatherNight();
						if(!status.equals(statusNight)){
							status = status + context.getString(R.string.weather_to) + statusNight;
						}
						String sRemindFormat1 = context.getResources().getString(R.string.remind_text);
						tipStr = String.format(sRemindFormat1, status);
					}
				}
				if(!TextUtils.isEmpty(tipStr)){
					WeatherNotifyUtil.sendNotificationMessage(1, tipStr, context);
				}
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Not bindable; the service is used only through start commands.
		return null;
	}
}

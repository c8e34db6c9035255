/*
 * Routes system and app broadcasts to the weather app's background work. Boot, alarm timeouts,
 * connectivity, screen-on and time changes re-arm the alarm task schedule through AlarmTaskApi.
 * The time tick and screen-on branches start AutoLocationService, and unlocking starts
 * UpdateAppWidgetService. Two launcher actions open a calendar or clock app by trying a fixed
 * chain of targets, catching each failure so the next can be tried. A device number persisted in
 * WeatherConfig picks the minute of each hour on which the tick branch relocates, and
 * AutoLocationService writes the last-location time that the screen-on branch reads.
 */
package com.lenovo.weather.receiver;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;

import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.api.AlarmTaskApi;
import com.lenovo.weather.api.BroadcastApi;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.TimeTickApi;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.global.Constant;
import com.lenovo.weather.service.AutoLocationService;
import com.lenovo.weather.service.UpdateAppWidgetService;
import com.lenovo.weather.net.HttpHelper;
import com.lenovo.weather.utlis.DateUtil;
import com.lenovo.weather.utlis.IMEIUitl;
import com.lenovo.weather.utlis.Logging;

import java.util.Date;

public class CommonReceiver extends BroadcastReceiver{
	/**
	 * Action string of the system's show-alarms screen, used as the third fallback when opening a
	 * clock app.
	 */
	public static String ACTION_SHOW_ALARMS = "android.intent.action.SHOW_ALARMS";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// getAction() may be null; every comparison below puts the constant first, so a null
		// action matches no branch and the method does nothing.
		String action = intent.getAction();
		
		Logging.d("CommonReceiver action=" + action);
		
		if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
			// Alarms registered with AlarmManager do not survive a reboot, so the task alarm is
			// armed again here and the tick service restarted.
			AlarmTaskApi.restartAlarmTask(context);
			TimeTickApi.startTimeTickService(context);
		}else if(AlarmTaskApi.ACTION_ALARM_TIME_OUT.equals(action)){
			// AlarmTaskService.setAlarm schedules a broadcast with this action, so restarting the
			// tasks here keeps the schedule going from one alarm to the next.
			AlarmTaskApi.restartAlarmTask(context);
		}else if(Intent.ACTION_TIME_CHANGED.equals(action)
				|| Intent.ACTION_TIMEZONE_CHANGED.equals(action)){
			// Re-stores the on status only when it is already on, so an alarm the user turned off
			// stays off.
			if(WeatherConfig.isAlarmOn(context)){
				WeatherConfig.setAlarmStatus(context, true);
			}
			// A wall-clock or zone change shifts when the stored next times fall, so the tasks are
			// recalculated rather than just restarted.
			AlarmTaskApi.forceReCalcAlarmTask(context);
			TimeTickApi.startTimeTickService(context);
		}else if(Intent.ACTION_LOCALE_CHANGED.equals(action)){
			
			// Country and language are only logged; they play no part in which branch runs.
			String countryStr = context.getResources().getConfiguration().locale.getCountry();
			
			String languageStr = context.getResources().getConfiguration().locale.getLanguage();
			
			Logging.d("CommonReceiver countryStr=" + countryStr);
			
			Logging.d("CommonReceiver languageStr=" + languageStr);
			
			// Only the ACCU source restarts every forecast alarm task on a locale change; any
			// other source type does nothing here.
			switch(WeatherConfig.getWeatherSourceType(context)){
			case WeatherConfig.SOURCE_TYPE_ACCU:
				AlarmTaskApi.forceStartAllForcastAlarmTask(context);
				break;
			default:
				break;
			}
		}
		else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
			// Acts only when HttpHelper reports a usable network, so losing the connection
			// triggers no run.
			if(HttpHelper.netable(context)){
				AlarmTaskApi.restartAlarmTask(context);
			}
		}else if(Constant.RECEIVER_ACTION_LAUNCH_CALENDAR.equals(action) || 
				Constant.ACTION_SHOW_CALENDAR.equals(action)){
        	// Tries five explicit calendar components in order. startActivity throws when a
        	// component is not installed, and each catch moves on to the next one. If all five
        	// fail, the last catch swallows the error and nothing opens.
        	try{
        		Intent intent_calendar = new Intent();
        		intent_calendar.setComponent(new ComponentName("com.lenovo.calendar", "com.lenovo.calendar.AllInOneActivity"));
        		intent_calendar.setAction(Intent.ACTION_MAIN);
        		intent_calendar.addCategory(Intent.CATEGORY_LAUNCHER);
        		// NEW_TASK is needed to start an activity from a receiver's context, which is not
        		// an activity.
        		intent_calendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        		context.startActivity(intent_calendar);
        	}
        	catch(Exception e){
        		try{
	        		Intent intent_calendar = new Intent();
	        		intent_calendar.setComponent(new ComponentName("com.lenovo.app.Calendar", "com.lenovo.app.Calendar.MonthActivityNew"));
	        		intent_calendar.setAction(Intent.ACTION_MAIN);
	        		intent_calendar.addCategory(Intent.CATEGORY_LAUNCHER);
	        		intent_calendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	        		context.startActivity(intent_calendar);
        		}catch(Exception e1){		        		
	        		try{
			        	Intent intent_calendar = new Intent();
			        	intent_calendar.setComponent(new ComponentName("com.android.calendar", "com.android.calendar.LaunchActivity"));
			        	intent_calendar.setAction(Intent.ACTION_MAIN);
			        	intent_calendar.addCategory(Intent.CATEGORY_LAUNCHER);
			        	intent_calendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			        	context.startActivity(intent_calendar);
	        		}catch(Exception e2){
	        			try{
	        				Intent intent_calendar = new Intent();
	        				intent_calendar.setComponent(new ComponentName("com.lenovo.calendar_row", "com.lenovo.calendar_row.SplashActivity"));
	        				intent_calendar.setAction(Intent.ACTION_MAIN);
	        				intent_calendar.addCategory(Intent.CATEGORY_LAUNCHER);
	        				intent_calendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	        				context.startActivity(intent_calendar);
	        			}catch(Exception e3){
	        			 	try{
		        	        	Intent intent_calendar = new Intent();
		        	        	intent_calendar.setComponent(new ComponentName("com.google.android.calendar","com.android.calendar.AllInOneActivity"));
		        	        	intent_calendar.setAction(Intent.ACTION_MAIN);
		        	        	intent_calendar.addCategory(Intent.CATEGORY_LAUNCHER);
		        	        	intent_calendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		        	        	context.startActivity(intent_calendar);	
		        	        	}catch(Exception e4){
		        	        	
		        	        }
	        	        }	
	        		}	        
        		}      
        	}
		}else if(Constant.RECEIVER_ACTION_LAUNCH_DESKCLOCK.equals(action)){
			// Same fallback chain as the calendar: two explicit clock components, then the
			// implicit show-alarms action, then AlarmClock.ACTION_SET_ALARM. A failure at every
			// step is ignored.
			try{
	        		Intent intent_deskclock = new Intent();
	        		intent_deskclock.setComponent(new ComponentName("com.lenovo.deskclock", "com.lenovo.clock.Clock"));
	        		intent_deskclock.setAction(Intent.ACTION_MAIN);
	        		intent_deskclock.addCategory(Intent.CATEGORY_LAUNCHER);
	        		intent_deskclock.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	        		context.startActivity(intent_deskclock);
	        	}
	        	catch(Exception e){
	        		try{
		        		Intent intent_deskclock = new Intent();
		        		intent_deskclock.setComponent(new ComponentName("com.android.deskclock","com.android.deskclock.DeskClock"));
		        		intent_deskclock.setAction(Intent.ACTION_MAIN);
		        		intent_deskclock.addCategory(Intent.CATEGORY_LAUNCHER);
		        		intent_deskclock.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		        		context.startActivity(intent_deskclock);
	        		}catch(Exception e1){
	        			try{
		        			Intent intent_deskclock =  new Intent();
		        			intent_deskclock.setAction(ACTION_SHOW_ALARMS);
		        			intent_deskclock.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		        			context.startActivity(intent_deskclock);
	        			}catch(Exception e2){
	        				try{
		        				Intent intent_deskclock =  new Intent();
		        				intent_deskclock.setAction(AlarmClock.ACTION_SET_ALARM);
		        				intent_deskclock.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 
		        				context.startActivity(intent_deskclock);
	        				}catch(Exception e3){}
	        			}
	        		}	        		
	        	}
		}else if(TimeTickApi.ACTION_TIME_TICK.equals(action)){
			String currentStr = DateUtil.getCurrentDate();
			// The device number comes from IMEIUitl when it parses as a long; otherwise seconds
			// since boot are used instead.
			long imei = 0;
			try{
				imei = Long.parseLong(IMEIUitl.getFixedIMEI(context));
			}catch (Exception e){
				imei = (SystemClock.elapsedRealtime()/1000);
				Logging.v("imei=" + imei);
			}
			long imeiNo = WeatherConfig.getPhoneImei(context);
			// A number is persisted only while the stored value is still the default, so the
			// minute slot stays fixed across later ticks and reboots, even when the
			// seconds-since-boot value was used.
			if(imeiNo==WeatherConfig.DEFALUT_PHONE_IMEI){
				WeatherConfig.setPhoneImei(context, imei);
				imeiNo = imei;
			}
			Logging.v("imeiNo=" + imeiNo);
			// Picks this device's minute in the hour, e.g. 123456789 % 60 = 9, which gives
			// "09:00". Single digits get a leading zero so the string keeps a two-digit mm:ss
			// shape.
			long minuteSlot = imeiNo%60;
			String locationTime = null;
			if(minuteSlot>=10){
				locationTime = String.valueOf(minuteSlot) + ":00";
			}else{
				locationTime = "0"+String.valueOf(minuteSlot) + ":00";
			}
			Logging.v("locationTime=" + locationTime);
			// Compares the date string from index 14 onward. When that part holds minutes and
			// seconds, the match happens on one tick per hour, e.g. at xx:09:00.
			if(locationTime.equals(currentStr.substring(14))){
				if(WeatherConfig.isAutoLocationOn(context)){
					AddedCity cityObj = CityApi.getLocationCity(context);
					// Relocation runs only when a location city already exists; with none, the
					// tick does nothing.
					if(cityObj != null){
						Intent intent1=new Intent();
						intent1.setClass(context, AutoLocationService.class);
						context.startService(intent1);
					}
				}
				if(currentStr.endsWith("00:00:00")){

				}
			}	
		}else if(BroadcastApi.ACTION_TEMPERATURE_UNIT_CHANGE.equals(action)){

		}else if(Intent.ACTION_USER_PRESENT.equals(action)){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			
			// widgetClickNum is 0 when it was never stored, which takes the first branch.
			int clickNum = sp.getInt("widgetClickNum", 0);
			
			// For 3 or fewer stored clicks the widget service gets isAnim = 3; from 4 on it is
			// started with no extra.
			if(clickNum <= 3){
				Intent intent3=new Intent(context, UpdateAppWidgetService.class);
				intent3.putExtra("isAnim", 3);
				context.startService(intent3);
			}else{
				Intent intent2=new Intent(context, UpdateAppWidgetService.class);
				context.startService(intent2);
			}
			
			TimeTickApi.startTimeTickService(context);	
		}else if(Intent.ACTION_SCREEN_ON.equals(action)){
			// The hourly gate reads the time AutoLocationService stores when a request starts, so
			// a request that found no city still counts.
			if(WeatherConfig.isAutoLocationOn(context)){
				AddedCity cityObj = CityApi.getLocationCity(context);
				if(cityObj != null){
					long currentTime = new Date().getTime();
					long lastLocationTime = WeatherConfig.getLastAutoLocationTime(context);
					// relocate at most once per hour
					if(currentTime-lastLocationTime>=AlarmManager.INTERVAL_HOUR){
						Intent intent1=new Intent();
						intent1.setClass(context, AutoLocationService.class);
						context.startService(intent1);
					}
				}
			}
			
			// Screen-on re-runs the task schedule whatever the location outcome.
			AlarmTaskApi.restartAlarmTask(context);
		}
	}
	
}

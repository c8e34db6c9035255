/*
 * Finds the device's position once and saves the matching city as the location city. A start
 * command asks Source's location instance for updates and stamps the last auto-location time,
 * which the receiver's screen-on branch uses to relocate at most once per hour. The first fix
 * cancels the request and passes the coordinates to CityInfoThread. That thread resolves them to
 * cities off the main thread, saves the first match through CityApi and stops the service. A
 * failed fix stops the service at once.
 */
package com.lenovo.weather.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.data.ServerCity;
import com.lenovo.weather.location.HabitLocationListener;
import com.lenovo.weather.location.Location;
import com.lenovo.weather.source.Source;
import com.lenovo.weather.utlis.Logging;

import java.util.ArrayList;
import java.util.Date;

public class AutoLocationService extends Service{
	Context mContext;
	Location mLocation;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this.getApplicationContext();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	
		Logging.d("AutoLocationService onStartCommand");
		mLocation = Source.getLocationInstance(mContext);
		mLocation.requestLocationUpdates(mLocationListener);
		// Stamped when the request starts, not when a city is found.
		WeatherConfig.setLastAutoLocationTime(mContext, new Date().getTime());
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	private HabitLocationListener mLocationListener = new HabitLocationListener(){
		@Override
		public void onLocationChanged(double latitude, double longitude) {
			Logging.d("AutoLocationService onLocationChanged latitude=" + latitude);
			Logging.d("AutoLocationService onLocationChanged longitude=" + longitude);
			CityInfoThread thread = new CityInfoThread(latitude, longitude);
			thread.start();
			// Cancelling after the first fix means only that fix is looked up.
			mLocation.cancleRequest();
		}

		@Override
		public void onLocationFail() {
			Logging.d("AutoLocationService onLocationFail");
			mLocation.cancleRequest();
			AutoLocationService.this.stopSelf();
		}
	};
	
	
	class CityInfoThread extends Thread{
		private double latitude;
		private double longitude;
		
		public CityInfoThread(double latitude, double longitude){
			this.latitude = latitude;
			this.longitude = longitude;
		}
		
		@Override
		public void run() {
			super.run();
			ArrayList<ServerCity> cityList = Source.getSourceInstance(mContext).getLocateInfoByLongLati(mContext, this.latitude, longitude);
			
			Logging.d("AutoLocationService cityList =" + cityList);
			
			if(cityList != null && cityList.size() > 0){
				// Only the first returned city is kept; a null or empty result leaves the location
				// city unchanged.
				ServerCity cityInfo = cityList.get(0);

				Logging.d("AutoLocationService cityInfo.cityname =" + cityInfo.getmCityName());
				
				CityApi.addUpdateLocationCity(mContext, cityInfo.getmCityServerId(), cityInfo.getmCityName(), 
						cityInfo.getmCityNameLanguage(), 
						cityInfo.getmTimeZone());
			}
			// The service stops whether or not a city was found.
			AutoLocationService.this.stopSelf();
		}
		
	}

}

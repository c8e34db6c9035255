/*
 * Launches the screens for adding or replacing a city, picking the target activity from the
 * configured weather source. Each launch uses startActivityForResult with the caller's request
 * code. Adding is refused with a toast once the visible city count reaches the limit.
 */
package com.lenovo.weather.utlis;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.lenovo.lewea.R;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.activity.CityListActivity;
import com.lenovo.weather.activity.OnlineSearchActivity;
import com.lenovo.weather.api.CityApi;

/**
 * 进入到添加城市和更换城市的Activity或者Fragemnt
 */
public abstract class StartAvtUtil {
	/**
	 * Limit on visible cities: the check rejects any count above 8, so with 9 already shown, a new
	 * add only shows the city_num_full toast.
	 */
	public static final int MAX_CITY_NUM = 9;

	/**
	 * Always opens CityListActivity, whatever the weather source; the result goes to the
	 * activity's onActivityResult.
	 */
	public static void startAddCityActivity(Activity activity, int requestCode) {
		int cityNum = CityApi.getAllVisibleCityCount(activity);
		if (cityNum > MAX_CITY_NUM - 1) {
			Toast.makeText(activity, R.string.city_num_full, Toast.LENGTH_SHORT)
					.show();
		} else {
			Intent intent = new Intent();
			intent.setClass(activity, CityListActivity.class);
			activity.startActivityForResult(intent, requestCode);
		}
	}

	public static void startAddCityActivity(Fragment fragment, int requestCode) {
		int cityNum = CityApi.getAllVisibleCityCount(fragment.getActivity());
		if (cityNum > MAX_CITY_NUM - 1) {
			Toast.makeText(fragment.getActivity(), R.string.city_num_full,
					Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent();
			int weatherType = WeatherConfig
					.getWeatherSourceType(fragment.getActivity());
			// An unrecognized source type returns without starting anything and without any
			// message.
			switch (weatherType) {
			case WeatherConfig.SOURCE_TYPE_SINA:
				intent.setClass(fragment.getActivity(), CityListActivity.class);
				break;
			case WeatherConfig.SOURCE_TYPE_ACCU:

				intent.setClass(fragment.getActivity(),
						OnlineSearchActivity.class);
				break;
			default:
				return;
			}
			// Started from the fragment so the result is delivered to the fragment's
			// onActivityResult.
			fragment.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * Unlike the add methods, this does not check the city count. Both source types get cityDbId
	 * and the KEY_IS_CHANGE_CITY flag set to true, while any other type returns without launching.
	 */
	public static void startReplaceCityActivity(Activity activity,
			long cityDbid, int requestCode) {
		Intent intent = new Intent();
		intent.putExtra("cityDbId", cityDbid);
		int weatherType = WeatherConfig.getWeatherSourceType(activity);
		switch (weatherType) {
		case WeatherConfig.SOURCE_TYPE_SINA:
			intent.putExtra("KEY_IS_CHANGE_CITY", true);
			intent.setClass(activity, CityListActivity.class);
			break;
		case WeatherConfig.SOURCE_TYPE_ACCU:
			intent.putExtra("KEY_IS_CHANGE_CITY", true);
			intent.setClass(activity, OnlineSearchActivity.class);
			break;
		default:
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}
}

/*
 * Shows one weather detail screen for a record id. actionShow packs the id into an Intent extra,
 * and onCreate reads it back, using 0 if the extra is absent. initContent then places a
 * WeatherDetailFragment built from that id into the content container with a fade.
 */
package com.lenovo.weather.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.lenovo.lewea.R;

public class WeatherDetailActivity extends FragmentActivity {

    private static final String EXTRA_ID = "EXTRA_ID";

    private long mId;

    private WeatherDetailFragment mWeatherDetailFragment;

    /**
     * Must be called from a running activity; the id under EXTRA_ID is the only data the new
     * screen receives.
     */
    public static void actionShow(Activity activity, long id) {
        Intent intent = new Intent(activity, WeatherDetailActivity.class);
        intent.putExtra(EXTRA_ID, id);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.weather_detail_activity);
        mId = getIntent().getLongExtra(EXTRA_ID, 0);
        initContent();
    }

    private void initContent() {
        mWeatherDetailFragment = WeatherDetailFragment.newInstance(mId);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace rather than add, so the container ends up holding just this fragment.
        ft.replace(R.id.content, mWeatherDetailFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }
}

/*
 * Hosts CityListFragment in an activity without a title and routes the back key to it. The press
 * is recorded on key down and acted on at key up, where the fragment's answer decides whether the
 * activity finishes. The fragment also reports list scrolling through OnListViewScrollListener,
 * and each report swaps the background drawable.
 */
package com.lenovo.weather.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.lenovo.lewea.R;
import com.lenovo.weather.utlis.Logging;

public class CityListActivity extends FragmentActivity implements CityListFragment.OnListViewScrollListener {

    public static final String KEY_ID             = "KEY_ID";

    public static final String KEY_IS_CHANGE_CITY = "KEY_IS_CHANGE_CITY";

    // fragment
    private CityListFragment  mCityListFragment;

    // UI
    // background view
    private View              mCityavtBg;
    /**
     * Set on back key down and cleared on key up, so a back key up is handled only when its
     * matching down reached this activity.
     */
    private boolean             mIsOnBackKeyDown    = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.city_list_activity);
        mCityavtBg = findViewById(R.id.city_avt_bg);
        initContent(); // initialize the fragments
    }

    // initialize the content
    private void initContent() {
        mCityListFragment = CityListFragment.newInstance();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, mCityListFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isKeyDown = true;
        switch (keyCode) {
            // Consumed here without calling super, so the default back handling does not run on
            // key down.
            case KeyEvent.KEYCODE_BACK:
                Logging.d("onKeyDown KEYCODE_BACK");
                mIsOnBackKeyDown = true;
                break;
            default:
                isKeyDown = super.onKeyDown(keyCode, event);
                break;
        }
        return isKeyDown;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isKeyUp = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A back key up without a recorded down is consumed without any action.
                if (mIsOnBackKeyDown) {
                    mIsOnBackKeyDown = false;
                    // If onKeycodeBack returns false, the activity finishes; if it returns true,
                    // the key up goes to the default handling.
                    if (!mCityListFragment.onKeycodeBack()) {
                        finish();
                    } else {
                        isKeyUp = super.onKeyUp(keyCode, event);
                    }
                } else {
                    // Do not pass the key up on to super.onKeyUp(keyCode, event)
                }
                break;
            default:
                isKeyUp = super.onKeyUp(keyCode, event);
                break;
        }

        return isKeyUp;
    }

    @Override
    public void onListViewScroll(int resId) {
        // resId is a drawable resource supplied by the fragment as its list scrolls.
        mCityavtBg.setBackgroundResource(resId);
    }
}

/*
 * Hosts the portrait weather screen, which stacks a city list panel and a city detail panel in one
 * layout and cross-fades between them. On create it counts the visible cities: with none it opens
 * the add-city screen and closes, with one it shows the detail directly, and with more it shows
 * the list. mCurScreenState, mCityCount and mCurrentDetailId are shared by the back key, list
 * clicks and the landscape hand-off in onResume. A bottom settings panel slides in and out under
 * the menu key, with mAnimType blocking overlapping runs. Share popups shrink the root view behind
 * a fading backdrop.
 */
package com.lenovo.weather.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.lenovo.lewea.R;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.utlis.StartAvtUtil;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.utlis.Logging;
import com.lenovo.weather.widget.SharePopupWindow;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.util.ArrayList;

public class WeatherInfoAvt extends FragmentActivity implements View.OnClickListener,
        WeatherInfoListFragment.OnCityItemClickListener, SharePopupWindow.OnSharePopupWindowShowDismissListener {

	/**
	 * Tells which panel is in front; the back key and list clicks both branch on it.
	 */
	private static final int STATE_LIST = 0;
	private static final int STATE_DETAIL = 1;
	/**
	 * Non-zero while the settings panel is animating; showHideSettingMenu ignores calls until
	 * mAnimationListener resets it to AINM_TYPE_INVAILD.
	 */
	private int mAnimType = AINM_TYPE_INVAILD;
	private static final int AINM_TYPE_INVAILD = 0;
	private static final int AINM_TYPE_SETTING_APPEARING = 1;
	private static final int AINM_TYPE_SETTING_DISAPPEARING = 2;
	private int mCurScreenState = STATE_LIST;
	/**
	 * Visible city count as last read from CityApi, refreshed by MyReceiver; a count above 1 makes
	 * back from the detail return to the list instead of finishing.
	 */
	private int mCityCount = 0;

	private WeatherDetailFragment mWeatherDetailFragment;
	private WeatherInfoListFragment mWeatherInfoListFragment;
	/**
	 * Set on back key-down so that onKeyUp only acts on a press that began in this activity.
	 */
	private boolean mIsOnBackKeyDown = false;
	private View mListView;
	private View mDetailView;

	/* 下面是menu设置的本体 **/
	private View mSettingLayout;
	private View mSettingPanel;
	private View mSettingDump;

	/* 所有面板放在这里 **/
	private View mRootView;
	private View mContentView;
	private View mMasterBg;
	/**
	 * Id of the city shown in the detail panel, passed on to the landscape activity; it is 0 until
	 * a city is chosen.
	 */
	private long mCurrentDetailId = 0;

	private Animation.AnimationListener mWeatherDetailFragmentLayoutAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null keeps the framework from restoring old fragments, because initContent adds
		// fresh ones to R.id.list and R.id.detail every time.
		super.onCreate(null);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			// 横屏时在onResume中跳转到WeatherInfoPadAvt
		} else {
			setContentView(R.layout.weather_info_activity);
			mSettingLayout = findViewById(R.id.setting_panel_layout);
			mSettingPanel = findViewById(R.id.setting_panel);
			mSettingPanel.setOnClickListener(this);
			mSettingDump = findViewById(R.id.setting_dump);
			mSettingDump.setOnClickListener(this);
			mListView = findViewById(R.id.list);
			mDetailView = findViewById(R.id.detail);

			mRootView = findViewById(R.id.root);
			mContentView = findViewById(R.id.content);
			mMasterBg = findViewById(R.id.master_bg);

			initContent();
			// The receiver is only created in portrait, which is why onDestroy checks it for null.
			mMyReceiver = new MyReceiver(this);
	        mMyReceiver.registerAction();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This runs after onRestoreInstanceState, so a restored detail state and id are what get
		// sent to the landscape activity; the list state sends no id.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			Intent intent = new Intent(this, WeatherInfoPadAvt.class);
			if (mCurScreenState == STATE_DETAIL) {
				intent.putExtra("currentDetailId", mCurrentDetailId);
			}
			startActivity(intent);
			finish();
		}
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onRestoreInstanceState.
        outState.putInt("mCurScreenState", mCurScreenState);
        outState.putLong("mCurrentDetailId", mCurrentDetailId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // In portrait initContent has already set the state of what it shows.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mCurScreenState = savedInstanceState.getInt("mCurScreenState");
            mCurrentDetailId = savedInstanceState.getLong("mCurrentDetailId");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	 public void onDestroy() {
	     super.onDestroy();
	     if (mMyReceiver != null) {
	             unregisterReceiver(mMyReceiver);
	     }
	 }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results returning from a share authorization go to the detail fragment's SSO handler so
		// the login can complete. With no detail fragment or no handler, the result is dropped.
		if(null != mWeatherDetailFragment) {
			SsoHandler handler = mWeatherDetailFragment.getmSsoHandler();
			if (null != handler) {
				handler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
	}

	private void initContent() {

		mCityCount = CityApi.getAllVisibleCityCount(WeatherInfoAvt.this);
		// A count of zero or less leaves nothing to show, so the add-city screen is opened with 0
		// and this activity closes.
		if (mCityCount <= 0) {
			StartAvtUtil.startAddCityActivity(WeatherInfoAvt.this, 0);
			finish();
		} else if (mCityCount == 1) {
			mCurScreenState = STATE_DETAIL;
			// Relies on the visible list having at least one entry, as the count just reported.
			ArrayList<AddedCity> citys = CityApi.getAllVisibleCity(WeatherInfoAvt.this);
			mDetailView.setVisibility(View.VISIBLE);
			initWeatherDetailFragment(citys.get(0).getmId());
		} else {
			mCurScreenState = STATE_LIST;
			initWeatherInfoListFragment();

			mWeatherInfoListFragment.startAppearAnim();
		}
	}

	private void initWeatherInfoListFragment() {
		mWeatherInfoListFragment = WeatherInfoListFragment.newInstance();
		mWeatherInfoListFragment.setOnCityItemClickListener(this);
		mWeatherInfoListFragment.setOnSharePopupWindowShowDismissListener(this);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Uses add, not replace, because the list and detail live in separate containers and both
		// stay attached; switchScreen only fades and hides their views.
		ft.add(R.id.list, mWeatherInfoListFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	private void initWeatherDetailFragment(long id) {
		mWeatherDetailFragment = WeatherDetailFragment.newInstance(id);
		mWeatherDetailFragment.setOnSharePopupWindowShowDismissListener(this);
		mCurrentDetailId = id;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.detail, mWeatherDetailFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	@Override
	public void onCityItemClickPre(long id) {
		if (mWeatherDetailFragment == null) {
			initWeatherDetailFragment(id);
		} else {
			mWeatherDetailFragment.reInitView(id);
		}
	}

	@Override
	public void onCityItemClick(long id) {
		// Ignored once the detail is in front, so repeated taps don't restart the fade.
		if (mCurScreenState == STATE_LIST) {
			switchScreen(id);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the dimmed area outside the panel only closes the menu; tapping the panel also
		// opens SettingActivity.
		case R.id.setting_dump:
			showHideSettingMenu();
			break;

		case R.id.setting_panel:
			showHideSettingMenu();
			Intent intent = new Intent();
			intent.setClass(WeatherInfoAvt.this, SettingActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyUsed = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Logging.d("onKeyDown KEYCODE_BACK");
			// Back is consumed here; the real handling waits for key-up.
			mIsOnBackKeyDown = true;
			break;

		default:
			isKeyUsed = super.onKeyDown(keyCode, event);
			break;
		}
		return isKeyUsed;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isKeyUsed = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			showHideSettingMenu();
			break;

		case KeyEvent.KEYCODE_BACK:
			// Back closes the settings panel first. Otherwise it leaves the detail for the list
			// when several cities exist, or finishes. For example, with mCityCount 3 in the
			// detail, back shows the list; with 1 it finishes.
			if (mIsOnBackKeyDown) {
				mIsOnBackKeyDown = false;
				if (mSettingPanel.getVisibility() == View.VISIBLE) {
					showHideSettingMenu();
				} else if (mCurScreenState == STATE_DETAIL) {
					if (mCityCount > 1) {
						// The id is not used when leaving the detail state.
						switchScreen(0);
					} else {
						finish();
					}
				} else {
					finish();
				}
			}
			break;

		default:
			isKeyUsed = super.onKeyUp(keyCode, event);
			break;
		}
		return isKeyUsed;
	}

    private void switchScreen(long id) {
        // Detail to list: the list fades in and the detail fades out over 300 ms. The detail is
        // set INVISIBLE at the end so it no longer covers the list.
        if (mCurScreenState == STATE_DETAIL) {
            mCurScreenState = STATE_LIST;
            if (mWeatherInfoListFragment == null) {
                initWeatherInfoListFragment();
            }

            Animation outAnimation = new AlphaAnimation(1f, 0f);
            outAnimation.setDuration(300);
            outAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mDetailView.setVisibility(View.INVISIBLE);
                }
            });

            Animation inAnimation = new AlphaAnimation(0f, 1f);
            inAnimation.setDuration(300);
            mListView.startAnimation(inAnimation);
            mDetailView.startAnimation(outAnimation);
        } else {
            // List to detail: the detail view is made visible before its fade-in, while the list
            // fades out but keeps its visibility.
            if (mWeatherDetailFragment == null) {
                initWeatherDetailFragment(id);
            }
            mCurrentDetailId = id;
            mCurScreenState = STATE_DETAIL;
            mDetailView.setVisibility(View.VISIBLE);

            Animation inAnimation = new AlphaAnimation(0f, 1f);
            inAnimation.setDuration(300);

            Animation outAnimation =  new AlphaAnimation(1f, 0f);
            outAnimation.setDuration(300);
            mListView.startAnimation(outAnimation);
            mDetailView.startAnimation(inAnimation);
            // Needs mWeatherDetailFragment, which is created above if it is missing.
            mWeatherDetailFragment.startOptionAnimation();
        }
    }  

	private void showHideSettingMenu() {
		if (mAnimType != AINM_TYPE_INVAILD) {
			return;
		}

		// 如果setting菜单是隐藏状态
		if (mSettingPanel.getVisibility() == View.INVISIBLE) {
			mAnimType = AINM_TYPE_SETTING_APPEARING;
			Animation inAnimation = AnimationUtils.loadAnimation(WeatherInfoAvt.this, R.anim.in_from_bottom);
			// Only the panel animation carries the listener, so its end alone clears mAnimType.
			inAnimation.setAnimationListener(mAnimationListener);

			Animation inAlphaAnimation = AnimationUtils.loadAnimation(WeatherInfoAvt.this, R.anim.in_alpha);

			mSettingDump.setClickable(true);
			mSettingPanel.setVisibility(View.VISIBLE);
			mSettingLayout.setVisibility(View.VISIBLE);

			mSettingPanel.startAnimation(inAnimation);
			mSettingLayout.startAnimation(inAlphaAnimation);

			// The content is pushed up by the panel's measured height over 500 ms and held there
			// by fill-after. For example, a 200 px panel moves the content from 0 to -200; the
			// hide branch runs from -200 back to 0 without fill.
			int moveDistence = mSettingPanel.getHeight();
			Animation moveTran = new TranslateAnimation(0, 0, 0, -moveDistence);
			moveTran.setDuration(500);
			// With absolute pixel values, the sizes passed to initialize don't change the result.
			moveTran.initialize(-1, -1, -1, -1);
			moveTran.setFillAfter(true);
			mContentView.startAnimation(moveTran);
		} else {
			mAnimType = AINM_TYPE_SETTING_DISAPPEARING;
			Animation outAlphaAnimation = AnimationUtils.loadAnimation(WeatherInfoAvt.this, R.anim.out_alpha);
			Animation outAnimation = AnimationUtils.loadAnimation(WeatherInfoAvt.this, R.anim.out_to_bottom);
			outAnimation.setAnimationListener(mAnimationListener);
			// The dump stops taking clicks as soon as hiding starts; the views become INVISIBLE
			// only when the out animation ends.
			mSettingDump.setClickable(false);
			mSettingPanel.startAnimation(outAnimation);
			mSettingLayout.startAnimation(outAlphaAnimation);

			int moveDistence = mSettingPanel.getHeight();
			Animation moveTran = new TranslateAnimation(0, 0, -moveDistence, 0);
			moveTran.setDuration(500);
			moveTran.initialize(-1, -1, -1, -1);
			moveTran.setFillAfter(false);
			mContentView.startAnimation(moveTran);
		}

	}

	private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			// do nothing
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// do nothing
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Only a hide needs cleanup at the end, since after a show the views are already
			// visible.
			switch (mAnimType) {

			case AINM_TYPE_SETTING_DISAPPEARING:
				mSettingPanel.setVisibility(View.INVISIBLE);
				mSettingLayout.setVisibility(View.INVISIBLE);
				break;

			default:
				// do nothing
				break;
			}
			mAnimType = AINM_TYPE_INVAILD;
		}
	};

	// 点击分享时的动画
	@Override
	public void onSharePopupWindowShow() {
		// Two scales run in one set: 1.0 to 0.92 over 500 ms, then from 500 ms a further 0.95/0.92
		// over 600 ms. The root therefore ends at 0.92 × 0.95/0.92 = 0.95 of its size, held there
		// by fill-after.
		AnimationSet animationSet = new AnimationSet(true);

		Animation rootAnim = new ScaleAnimation(1.0f, 0.92f, 1.0f, 0.92f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rootAnim.setDuration(500);
		rootAnim.setFillAfter(true);
		rootAnim.initialize(-1, -1, -1, -1);
		animationSet.addAnimation(rootAnim);

		rootAnim = new ScaleAnimation(1.0f, 0.95f / 0.92f, 1.0f, 0.95f / 0.92f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rootAnim.setStartOffset(500);
		rootAnim.setDuration(600);
		rootAnim.setFillAfter(true);
		rootAnim.initialize(-1, -1, -1, -1);
		animationSet.setFillAfter(true);
		animationSet.addAnimation(rootAnim);

		mRootView.startAnimation(animationSet);

		// The backdrop fades in over 600 ms and stays visible until the dismiss animation hides
		// it.
		mMasterBg.setVisibility(View.VISIBLE);
		Animation rootAlpha = new AlphaAnimation(0f, 1f);
		rootAlpha.setDuration(600);
		rootAlpha.setFillAfter(false);
		rootAlpha.initialize(-1, -1, -1, -1);
		mMasterBg.startAnimation(rootAlpha);
	}

	// 关闭分享窗口时的动画
	@Override
	public void onSharePopupWindowDismiss() {
		// Starts at 0.95, the scale the show animation left the root at, and returns to full size
		// without holding.
		Animation rootAnim = new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rootAnim.setDuration(500);
		rootAnim.setFillAfter(false);
		rootAnim.initialize(-1, -1, -1, -1);
		mRootView.startAnimation(rootAnim);

		Animation rootAlpha = new AlphaAnimation(1f, 0f);
		rootAlpha.setDuration(500);
		rootAlpha.setFillAfter(false);
		rootAlpha.initialize(-1, -1, -1, -1);
		rootAlpha.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Set to GONE after the fade so the backdrop stops drawing over the content.
				mMasterBg.setVisibility(View.GONE);
			}
		});
		mMasterBg.startAnimation(rootAlpha);
	}

	private MyReceiver mMyReceiver;
	 /**
	  * Keeps mCityCount current when cities change while this screen is open; it does not rebuild
	  * the list or the detail.
	  */
	 class MyReceiver extends BroadcastReceiver {
	 
	    Context context = null;
	 
	    public MyReceiver(Context context) {
	            this.context = context;
	    }
	 
	    /**
	     * Registers on the activity context, which the unregisterReceiver call in onDestroy must
	     * balance.
	     */
	    public void registerAction() {
	            IntentFilter filter = new IntentFilter();
	            filter.addAction("com.lenovo.weather.action.CITY_CHANGE");
	            context.registerReceiver(this, filter);
	    }
	 
	    @Override
	    public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if ("com.lenovo.weather.action.CITY_CHANGE".equals(action)) {
	                    mCityCount = CityApi.getAllVisibleCityCount(WeatherInfoAvt.this);
	            }
	}
	 }

}

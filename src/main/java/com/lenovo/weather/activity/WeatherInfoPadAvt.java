/*
 * Shows a landscape tablet screen with a city list fragment beside a weather detail fragment. In
 * portrait, onCreate returns early and onResume starts WeatherInfoAvt and finishes. In landscape,
 * the activity reads an optional city id from the intent. With no visible cities it opens the
 * add-city screen; otherwise it adds the detail fragment and then the list fragment, and registers
 * a receiver that refreshes the city count. List clicks are sent to the detail fragment, and the
 * back key, menu key and settings views toggle a bottom settings panel whose animations are
 * serialized through mAnimType.
 */
package com.lenovo.weather.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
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

public class WeatherInfoPadAvt extends FragmentActivity implements View.OnClickListener,
        SharePopupWindow.OnSharePopupWindowShowDismissListener, WeatherInfoPadListFragment.OnCityItemClickListener {

    /**
     * Values for mCurScreenState; onKeyUp treats STATE_DETAIL as the case where back may switch
     * screens instead of finishing.
     */
    private static final int STATE_LIST = 0;

    private static final int STATE_DETAIL = 1;

    /**
     * 动画类型-无效
     */
    private static final int AINM_TYPE_INVAILD = 0;
    /**
     * 涨开动画类型
     */
    private static final int AINM_TYPE_SETTING_APPEARING = 1;
    /**
     * 消失动画类型
     */
    private static final int AINM_TYPE_SETTING_DISAPPEARING = 2;

    /**
     * 设置按钮弹出面板
     */
    private View mSettingPanel;
    /**
     * 编辑线下背景
     */
    private View mSettingLayout;
    /**
     * 设置菜单消失面板
     */
    private View mSettingDump;
    /**
     * 动画类型
     */
    private int mAnimType = AINM_TYPE_INVAILD;

    private int mCurScreenState = STATE_LIST;

    /**
     * Number of visible cities, read in initContent and refreshed by MyReceiver on each
     * city-change broadcast.
     */
    private int mCityCount = 0;

    private View mRootView;

    private View mContentView;

    private View mListView;

    private View mDetailView;

    private View mMasterBg;

    /**
     * Set on back key down and cleared on key up, so a back key-up with no matching key-down in
     * this activity does nothing.
     */
    private boolean mIsOnBackKeyDown = false;

    /**
     * City id from the "currentDetailId" extra; 0 means none was given and the default city is
     * shown instead.
     */
    long mDetailShowId = 0;

    private WeatherInfoPadListFragment mWeatherInfoListFragment;

    private WeatherDetailFragment mWeatherDetailFragment;
    
    private MyReceiver mMyReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState stops the fragment manager from restoring
        // earlier fragments, so the adds in initContent do not stack on restored copies.
        super.onCreate(null);
        // In portrait the layout is never inflated and the receiver is never registered; onResume
        // then replaces this screen with WeatherInfoAvt.
        if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            return;
        }
        setContentView(R.layout.weather_info_pad_activity);

        /** 初始化设置菜单 **/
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

        // The extra is read only when present, so a missing key leaves mDetailShowId at 0.
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("currentDetailId")) {
            mDetailShowId = getIntent().getLongExtra("currentDetailId", 0l);
        }
        // initContent may already call finish(); the receiver is still registered afterwards and
        // is unregistered in onDestroy.
        initContent();
        mMyReceiver=new MyReceiver(this);
        mMyReceiver.registerAction();
    }
    @Override
    protected void onResume() {
        super.onResume();
        int newOrientation = getResources().getConfiguration().orientation;
        // Checked on every resume, so rotating to portrait while this screen is shown hands off to
        // WeatherInfoAvt and closes this one.
        if (newOrientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏时切换到 WeatherInfoAvt
            Intent intent=new Intent(this,WeatherInfoAvt.class);
            startActivity(intent);
            finish();
        }
        
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // mMyReceiver stays null when onCreate returned early in portrait, and unregistering a
        // receiver that was never registered would throw.
        if (mMyReceiver!=null) {
            unregisterReceiver(mMyReceiver);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result back to the detail fragment's Weibo SSO handler so a pending share
        // authorization can complete.
        if (mWeatherDetailFragment != null) {
            SsoHandler ssoHandler = mWeatherDetailFragment.getmSsoHandler();
            if (ssoHandler != null) {
                ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }
    }

    private void initContent() {
        mCityCount = CityApi.getAllVisibleCityCount(this);
        // With zero or fewer visible cities there is nothing to show, so the add-city screen is
        // opened and this one closes.
        if (mCityCount <= 0) {
            StartAvtUtil.startAddCityActivity(this, 0);
            finish();
        } else {
            AddedCity defCity = CityApi.getDefCity(this);
            // For example, with no extra, mDetailShowId is 0 and the detail fragment opens on the
            // default city's id.
            if (mDetailShowId == 0) {
                initWeatherDetailFragment(defCity.getmId());
            } else {
                initWeatherDetailFragment(mDetailShowId);
            }
            // The list is built after the detail fragment and receives the same mDetailShowId,
            // which may be 0. It gets this activity as its click listener.
            initWeatherInfoListFragment();
            mWeatherInfoListFragment.setOnCityItemClickListener(this);
        }
    }

    private void initWeatherInfoListFragment() {
        // Adds the list fragment into the R.id.list container with a fade transition.
        mWeatherInfoListFragment = WeatherInfoPadListFragment.newInstance(mDetailShowId);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.list, mWeatherInfoListFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    private void initWeatherDetailFragment(long id) {
        // The activity registers itself so the detail fragment's share popup can trigger the root
        // scale and backdrop animations below.
        mWeatherDetailFragment = WeatherDetailFragment.newInstance(id);
        mWeatherDetailFragment.setOnSharePopupWindowShowDismissListener(this);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.detail, mWeatherDetailFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    @Override
    public void onCityItemClickPre(long id) {
        // Reuses the existing detail fragment by reinitializing it for the new city, and creates
        // one only if none exists.
        if (mWeatherDetailFragment == null) {
            initWeatherDetailFragment(id);
        } else {
            mWeatherDetailFragment.reInitView(id);
        }
    }

    @Override
    public void onCityItemClick(long id) {
        // The city id is not used here; the switch is delegated to the detail fragment's option
        // animation.
        switchScreen(id);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            // Tapping the dimmed area only closes the settings panel.
            case R.id.setting_dump:
                showHideSettingMenu();
                break;
            // Tapping the panel closes it and opens SettingActivity.
            case R.id.setting_panel:
                showHideSettingMenu();
                Intent intent = new Intent();
                intent.setClass(this, SettingActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Logging.d("onKeyDown KEYCODE_BACK");
                // Consumes the back key-down so the work happens on key-up.
                mIsOnBackKeyDown = true;
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mIsOnBackKeyDown) {
                    mIsOnBackKeyDown = false;
                    // An open settings panel takes priority: back only closes it.
                    if (mSettingPanel.getVisibility() == View.VISIBLE) {
                        showHideSettingMenu();
                        break;
                    }
                    if (mCurScreenState == STATE_DETAIL) {
                        // In detail state with more than one city, back returns through
                        // switchScreen; with one city there is nothing to go back to, so the
                        // activity finishes.
                        if (mCityCount > 1) {
                            switchScreen(0);
                        } else {
                            finish();
                        }
                    } else {
                        finish();
                    }
                }

                break;
            // The menu key toggles the settings panel open or closed.
            case KeyEvent.KEYCODE_MENU:
                showHideSettingMenu();
                break;
            default:
                return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    /** 动画监听类 **/
    private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Only the disappearing animation needs cleanup; the panel and its backdrop become
            // INVISIBLE once they have slid out.
            switch (mAnimType) {
                case AINM_TYPE_SETTING_APPEARING:
                    break;
                case AINM_TYPE_SETTING_DISAPPEARING:
                    mSettingPanel.setVisibility(View.INVISIBLE);
                    mSettingLayout.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
            /** 无效类型 **/
            mAnimType = AINM_TYPE_INVAILD;
        }
    };

    private void switchScreen(long id) {
        mWeatherDetailFragment.startOptionAnimation();
    }

    private void showHideSettingMenu() {
        // Ignores toggles while a panel animation is running; mAnimType returns to
        // AINM_TYPE_INVAILD in onAnimationEnd.
        if (mAnimType != AINM_TYPE_INVAILD)
            return;

        // INVISIBLE is the panel's hidden state, which is also what the animation listener sets,
        // so any other visibility is treated as open.
        if (mSettingPanel.getVisibility() == View.INVISIBLE) {
            /** 显示设置面板 **/
            mAnimType = AINM_TYPE_SETTING_APPEARING;
            Animation appearAnimation = AnimationUtils.loadAnimation(this, R.anim.in_from_bottom);
            appearAnimation.setAnimationListener(mAnimationListener);
            Animation alphaInAnim = AnimationUtils.loadAnimation(this, R.anim.in_alpha);
            // The dimmed area becomes tappable only while the panel is shown.
            mSettingDump.setClickable(true);
            mSettingPanel.setVisibility(View.VISIBLE);
            mSettingLayout.setVisibility(View.VISIBLE);
            mSettingPanel.startAnimation(appearAnimation);
            mSettingLayout.startAnimation(alphaInAnim);
            // The content slides up by the panel's pixel height. For a 200 px panel it moves from
            // 0 to -200 over 500 ms, and fillAfter keeps it there.
            int height = mSettingPanel.getHeight();
            // 根据算出的底边距离,位移content_view,达到视差的目的
            TranslateAnimation moveAnim = new TranslateAnimation(0, 0, 0, -height);

            moveAnim.setDuration(500);
            moveAnim.initialize(-1, -1, -1, -1);// initialize will need width and height before start animation,else will ignore the transformation
            moveAnim.setFillAfter(true);// this action will let the animation finaly not go to start
            mContentView.startAnimation(moveAnim);

        } else {
            // 隐藏设置面板
            mAnimType = AINM_TYPE_SETTING_DISAPPEARING;
            Animation alphaOutAnim = AnimationUtils.loadAnimation(this, R.anim.out_alpha);
            Animation disappearAnimation = AnimationUtils.loadAnimation(this, R.anim.out_to_bottom);
            disappearAnimation.setAnimationListener(mAnimationListener);
            // Stops taps on the dimmed area from re-triggering while the panel is closing.
            mSettingDump.setClickable(false);
            mSettingPanel.startAnimation(disappearAnimation);
            mSettingLayout.startAnimation(alphaOutAnim);

            int height = mSettingPanel.getHeight();
            // 根据算出的底边距离,位移content_view,达到视差的目的
            TranslateAnimation moveAnim = new TranslateAnimation(0, 0, -height, 0);

            moveAnim.setDuration(500);
            moveAnim.initialize(-1, -1, -1, -1);// initialize will need width and height before start animation,else will ignore the transformation
            moveAnim.setFillAfter(false);
            mContentView.startAnimation(moveAnim);
        }
    }

    @Override
    public void onSharePopupWindowShow() {
        // Two-stage shrink about the center. The first stage scales 1.0 to 0.92 over 500 ms. The
        // second starts at 500 ms and multiplies by 0.95/0.92, about 1.033, over 600 ms. The root
        // settles at 0.95, which the set's fillAfter holds.
        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation sa = new ScaleAnimation(1.0f, 0.92f, 1.0f, 0.92f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setDuration(500);
        sa.setFillAfter(true);
        sa.initialize(-1, -1, -1, -1);// initialize will need width and height before start animation,else will ignore the transformation
        animationSet.addAnimation(sa);

        sa = new ScaleAnimation(1.0f, 0.95f / 0.92f, 1.0f, 0.95f / 0.92f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setStartOffset(500);
        sa.setDuration(600);
        sa.setFillAfter(true);
        sa.initialize(-1, -1, -1, -1);// initialize will need width and height before start animation,else will ignore the transformation
        animationSet.setFillAfter(true);
        animationSet.addAnimation(sa);
        mRootView.startAnimation(animationSet);

        // The backdrop is made visible before fading in from 0 to 1 over 600 ms.
        mMasterBg.setVisibility(View.VISIBLE);
        Animation alphaAnim = new AlphaAnimation(0, 1);
        alphaAnim.setDuration(600);
        alphaAnim.setFillAfter(false);
        alphaAnim.initialize(-1, -1, -1, -1);
        mMasterBg.startAnimation(alphaAnim);
    }

    @Override
    public void onSharePopupWindowDismiss() {
        // Starts at 0.95, the scale that onSharePopupWindowShow leaves the root at, and returns it
        // to full size.
        ScaleAnimation sa = new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setDuration(500);
        sa.setFillAfter(false);
        sa.initialize(-1, -1, -1, -1);// initialize will need width and height before start animation,else will ignore the transformation
        mRootView.startAnimation(sa);
        Animation alphaAnim = new AlphaAnimation(1, 0);
        alphaAnim.setDuration(500);
        alphaAnim.setFillAfter(false);
        alphaAnim.initialize(-1, -1, -1, -1);
        // The backdrop is set to GONE only after its fade-out ends, so it stays visible while
        // fading.
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMasterBg.setVisibility(View.GONE);
            }
        });
        mMasterBg.startAnimation(alphaAnim);

    }
    /** 消息广播接收  **/
    class MyReceiver extends BroadcastReceiver {
        Context context;
        public MyReceiver(Context context) {
            this.context=context;
        }
        public void registerAction() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lenovo.weather.action.CITY_CHANGE");
            // Registers on the activity passed in the constructor; onDestroy unregisters it from
            // the same activity.
            context.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lenovo.weather.action.CITY_CHANGE".equals(action)) {
                // 城市有变化时更新可见城市数量
                mCityCount = CityApi.getAllVisibleCityCount(WeatherInfoPadAvt.this);
            }
        }
    };
    
}

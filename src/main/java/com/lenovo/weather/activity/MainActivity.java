/*
 * Shows one page per visible city in a horizontally scrolling layout, with a row of page-indicator
 * dots and a two-layer background that cross-fades between neighbouring cities as the user
 * scrolls. initCityView rebuilds the pages, dots and background from CityApi whenever
 * mBCityListChange is set, which happens at creation and on city-change broadcasts; otherwise
 * onResume only scrolls back to mCurGuidePageIndex. Scroll progress arrives through mHandler and
 * page changes through setcurrentPoint, both indexing mSubViewInfos, mAllCityList and
 * mLlPageIndicator by the same page position, so the three are kept in the same order. Text and
 * screenshot sharing go through the options menu and Intent.ACTION_SEND.
 */
package com.lenovo.weather.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lenovo.lewea.R;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.permissions.RequestPermissionsActivity;
import com.lenovo.weather.source.Source;
import com.lenovo.weather.utlis.CommonUtil;
import com.lenovo.weather.utlis.CustomToast;
import com.lenovo.weather.utlis.Logging;
import com.lenovo.weather.utlis.StartAvtUtil;
import com.lenovo.weather.widget.MainWeatherInfoView;
import com.lenovo.weather.widget.ScrollLayout;
import com.lenovo.weather.widget.SharePopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Acts as click listener for the header buttons and share views, receives update status from each
 * city page, and relays share-popup show and dismiss events to an optional second listener.
 */
public class MainActivity extends Activity implements View.OnClickListener, MainWeatherInfoView.OnUpdateStatusChangeListener, SharePopupWindow.OnSharePopupWindowShowDismissListener {

    private MyReceiver mMyReceiver;
    private static final int ITEM_TEXT_SHARE = 0;
    private static final int ITEM_SCREEN_SHARE = 1;
    /**
     * One entry per page, in the same order as mAllCityList and the scroll layout's children; a
     * position in this list is the page index used everywhere else.
     */
    private ArrayList<SubViewInfo> mSubViewInfos = new ArrayList<SubViewInfo>();
    /**
     * Page index of the city marked as the location city, or -1 when none; if several are marked,
     * the last one wins because initCityView overwrites it in order.
     */
    private int mLocCityIndex = -1;
    private ScrollLayout mScrollLayout;
    private LinearLayout mLlPageIndicator;
    /**
     * While true, onResume and onDestroy both skip their work.
     */
    private boolean mIsGotoOtherActivity = false;
    public static final int CODE_CITY_LIST = 0;
    public static final String KEY_IS_FROM_WIDGET = "KEY_IS_FROM_WIDGET";
    public static final String KEY_IS_CITY_NAME_CLICK = "KEY_IS_CITY_NAME_CLICK";
    /**
     * Set when the city list may differ from what is shown; onResume rebuilds the pages only while
     * it is true, and initCityView clears it.
     */
    private boolean mBCityListChange;
    private ArrayList<AddedCity> mAllCityList;
    private ImageButton mIvLogo;
    /**
     * Front background layer holding the current page's drawable; its alpha drops while scrolling
     * and returns to 255 when scrolling settles or the page changes.
     */
    private ImageView mIvWeatherBg2;
    /**
     * Back background layer: receives the neighbouring page's drawable during a scroll and shows
     * through as mIvWeatherBg2 becomes transparent.
     */
    private FrameLayout mIvWeatherBg1;
    /**
     * Index of the page currently shown; kept across instance-state restore and reset to 0 when it
     * no longer fits a rebuilt list.
     */
    private int mCurGuidePageIndex = 0;
    /**
     * True until the first onResume finishes; decides whether an empty city list opens the
     * add-city screen or closes the activity.
     */
    private boolean mBFistLaunchActivity;
    private static final int AINM_TYPE_SETTING_APPEARING = 1;
    private static final int AINM_TYPE_COMMON_APPEARING = 2;
    private static final int AINM_TYPE_INVAILD = 0;
    /**
     * Which panel transition is running; read and reset by mAnimationListener when the animation
     * ends.
     */
    private int mAnimType = AINM_TYPE_INVAILD;
    private View mSettingLayout, mSettingPanel, mSettingDump, mCommonLayout;
    private View mTextShareView, mPicShareView;
    /**
     * While true, the share items in the options menu do nothing.
     */
    private boolean mIsSharePopupWindowShowing = false;
    private SharePopupWindow.OnSharePopupWindowShowDismissListener mOnSharePopupWindowShowDismissListener;
    private static final int MAX_ALPHA_VALUE = 0xff;

    /**
     * Hides whichever layout the finished transition has just covered: the common layout after the
     * settings appear, or the settings panel and layout after the common layout appears. Because
     * mAnimType is reset afterwards, a later animation with no type set hides nothing.
     */
    private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            switch (mAnimType) {
            case AINM_TYPE_SETTING_APPEARING:
                mCommonLayout.setVisibility(View.GONE);
                break;
            case AINM_TYPE_COMMON_APPEARING:
                mSettingPanel.setVisibility(View.GONE);
                mSettingLayout.setVisibility(View.GONE);
                break;
            default:
                break;
            }
            mAnimType = AINM_TYPE_INVAILD;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When CommonUtil.isMVersion() holds and the permission activity reports it has started,
        // onCreate returns early, leaving views and receiver unset; onDestroy allows for this by
        // checking mMyReceiver for null.
        if (CommonUtil.isMVersion() && RequestPermissionsActivity.startPermissionActivity(this)) {
            Logging.v("lenovo weather has no permissions");
            return;
        }
        
        setContentView(R.layout.main_activity);
        mScrollLayout = (ScrollLayout) findViewById(R.id.scrollLayout);

        // Page changes reported by the scroll layout move the indicator dot, the current index and
        // the background through setcurrentPoint.
        mScrollLayout.setOnViewChangeListener(new ScrollLayout.OnViewChangeListener() {

            @Override
            public void OnViewChange(int view) {
                setcurrentPoint(view);
            }
        });

        ((ImageButton) findViewById(R.id.btn_addCity)).setBackgroundResource(R.drawable.btn_bg_top);
        ((ImageButton) findViewById(R.id.btn_addCity)).setImageResource(R.drawable.icon_add_city_normal);
        // mHandler handles the scroll layout's messages: 0 cross-fades the background from the
        // current scroll offset, and 1 restores full opacity.
        mScrollLayout.setHandler(mHandler);
        mLlPageIndicator = (LinearLayout) findViewById(R.id.llPageIndicator);
        // Forces the first onResume to build the city pages.
        mBCityListChange = true;
        mBFistLaunchActivity = true;
        mTextShareView = findViewById(R.id.text_share);
        mTextShareView.setOnClickListener(this);
        mPicShareView = findViewById(R.id.screen_share);
        mPicShareView.setOnClickListener(this);
        mIvWeatherBg1 = (FrameLayout) findViewById(R.id.ivWeatherBg1);
        mIvWeatherBg2 = (ImageView) findViewById(R.id.ivWeatherBg2);
        // Registered here and unregistered in onDestroy, so the receiver marks the list stale even
        // while other screens are in front.
        mMyReceiver = new MyReceiver(this);
        mMyReceiver.registerAction();
        mIvLogo = (ImageButton) findViewById(R.id.ivLogo);
        mIvLogo.setBackgroundResource(R.drawable.btn_bg_top);
        mIvLogo.setOnClickListener(this);
        // Logo and description come from the configured Source; the switch below may replace the
        // image for the two listed source types, leaving the Source image for any other type.
        mIvLogo.setImageResource(Source.getSourceInstance(this).getSourceLogo(this));
        mIvLogo.setContentDescription(Source.getSourceInstance(this).getSourceContentDescr(this));
        mSettingLayout = findViewById(R.id.setting_layout);
        mSettingPanel = findViewById(R.id.setting_panel);
        mSettingPanel.setOnClickListener(this);
        mSettingDump = findViewById(R.id.setting_dump);
        mSettingDump.setOnClickListener(this);
        mCommonLayout = findViewById(R.id.common_layout);
        final View btnAddCity = findViewById(R.id.btn_addCity);
        btnAddCity.setOnClickListener(this);
        btnAddCity.setContentDescription(getString(R.string.cvaa_main_addcity_btn));
        findViewById(R.id.btn_setting).setOnClickListener(this);
        // weather source type: 0 = Sina, 1 = AccuWeather
        switch (WeatherConfig.getWeatherSourceType(this)) {
        case WeatherConfig.SOURCE_TYPE_SINA:
            mIvLogo.setImageResource(R.drawable.logo_sina);
            break;

        case WeatherConfig.SOURCE_TYPE_ACCU:
            mIvLogo.setImageResource(R.drawable.logo_accu);
            break;
        }
        // mCurGuidePageIndex is still 0 here because onRestoreInstanceState runs after onCreate;
        // the restored index is applied in onResume.
        mScrollLayout.setToScreen(mCurGuidePageIndex);
        // A translucent status bar lets the weather background draw behind it on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /*
    * (non-Javadoc)
    * 
    * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
    */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onRestoreInstanceState.
        outState.putInt("currentIndex", mCurGuidePageIndex);
        outState.putBoolean("mBFistLaunchActivity", mBFistLaunchActivity);

    }

    /*
    * (non-Javadoc)
    * 
    * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
    */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key gives 0, the first page; initCityView also clamps an index that is past
        // the end of a shorter list.
        mCurGuidePageIndex = savedInstanceState.getInt("currentIndex");
        mBFistLaunchActivity = savedInstanceState.getBoolean("mBFistLaunchActivity", true);
    }

    @Override
    public void onResume() {

        super.onResume();
        if (!mIsGotoOtherActivity) {

            // A stale list rebuilds everything; otherwise the pages are kept and only the scroll
            // position is restored.
            if (true == mBCityListChange) {
                initCityView();
            } else {
                mScrollLayout.setToScreen(mCurGuidePageIndex);
                // The 300 ms delay lets the scroll settle before the city name is announced for
                // accessibility; the bounds check covers a list that has shrunk.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mCurGuidePageIndex < mAllCityList.size()){

                        CustomToast.sendAccessibility(MainActivity.this, mAllCityList.get(mCurGuidePageIndex).getmCityName());
                        }
                    }
                }, 300);
            }
            // From here on, an empty city list closes the activity instead of opening the add-city
            // screen.
            mBFistLaunchActivity = false;
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (!mIsGotoOtherActivity) {
            if (mMyReceiver != null) {
                unregisterReceiver(mMyReceiver);
            }
            CustomToast.dissmissAllCustomToast(this);
        }
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case 0: {
                // cross-fade the background towards the neighbouring page while scrolling
                int pageLeft;
                // Drops queued scroll updates so only the latest offset is drawn.
                mHandler.removeMessages(0);
                if (mSubViewInfos.size() > 1) {
                    int scrollX = mScrollLayout.getScrollX();
                    // Left edge of the current page in scroll coordinates; for example, width 1080
                    // and page 2 give 2160.
                    pageLeft = mScrollLayout.getLayoutWidth() * mCurGuidePageIndex;
                    // Scrolling left of the current page blends towards the previous city; at or
                    // before the very start there is nothing to blend with.
                    if (scrollX < pageLeft) {
                        if (scrollX <= 0) {
                            break;
                        }
                        // Fraction of a page already scrolled, scaled to 0..255. Example: width
                        // 1080, pageLeft 2160, scrollX 1890 gives (270 * 255) / 1080 = 63, so
                        // ivWeatherBg2 is drawn at 192 over the neighbour's background.
                        int alpha = ((pageLeft - scrollX) * MAX_ALPHA_VALUE) / mScrollLayout.getLayoutWidth();
                        mIvWeatherBg1.setBackgroundResource(mSubViewInfos.get(mCurGuidePageIndex - 1).subView.getBackGroundDrawableId());
                        mIvWeatherBg2.setAlpha(MAX_ALPHA_VALUE - alpha);
                        // Announces the neighbouring city's name on each scroll message in this
                        // direction.
                        CustomToast.sendAccessibility(MainActivity.this, (mAllCityList.get(mCurGuidePageIndex - 1).getmCityName()));

                    } else {
                        // Scrolling right blends towards the next city only when one exists; on
                        // the last page nothing changes.
                        if (mCurGuidePageIndex + 1 < mSubViewInfos.size()) {
                            // Example: width 1080, pageLeft 1080 and scrollX 1350 give (270 * 255)
                            // / 1080 = 63, so the front layer is drawn at 192.
                            int alpha = ((scrollX - pageLeft) * MAX_ALPHA_VALUE) / mScrollLayout.getLayoutWidth();

                            mIvWeatherBg1.setBackgroundResource(mSubViewInfos.get(mCurGuidePageIndex + 1).subView.getBackGroundDrawableId());
                            mIvWeatherBg2.setAlpha(MAX_ALPHA_VALUE - alpha);
                            CustomToast.sendAccessibility(MainActivity.this, mAllCityList.get(mCurGuidePageIndex + 1).getmCityName());
                        }
                    }
                }
                break;
            }

            // Returns the front layer to full opacity, hiding the neighbour's background again.
            case 1:
                // With a single page the background never fades, so there is nothing to restore.
                if (mSubViewInfos.size() > 1) {
                    mIvWeatherBg2.setAlpha(MAX_ALPHA_VALUE);
                }
                break;

            default:
                break;
            }
        }

    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The item ids match the constants that onOptionsItemSelected switches on.
        menu.add(Menu.NONE, ITEM_TEXT_SHARE, Menu.NONE, getResources().getString(R.string.textShare));
        menu.add(Menu.NONE, ITEM_SCREEN_SHARE, Menu.NONE, getResources().getString(R.string.picShare));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = null;
        switch (item.getItemId()) {
        case ITEM_TEXT_SHARE:
            // Share items are ignored while the share popup is showing.
            if (!mIsSharePopupWindowShowing) {
                // Shares the current page's text; an empty text shows a not-available toast
                // instead.
                String shareStr = mSubViewInfos.get(mCurGuidePageIndex).subView.getShareStr();
                if (!TextUtils.isEmpty(shareStr)) {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareStr);
                    startActivity(intent);
                } else {
                    CustomToast.show(this, R.string.na);
                }
            }
            break;
        case ITEM_SCREEN_SHARE:
            if (!mIsSharePopupWindowShowing) {
                // Screenshot file path, or null when saving it failed.
                String path = takeScreenShot();
                if (!TextUtils.isEmpty(path)) {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpg");
                    // File URI to the single fixed share.jpg, which the next screenshot
                    // overwrites.
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                    startActivity(intent);
                } else {
                    CustomToast.show(this, R.string.screenshot_fail);
                }
            }
            break;

        default:
            break;
        }
        return true;
    }

    /**
     * Rebuilds every page, the indicator dots and the background from the visible cities. Clearing
     * mBCityListChange first means a broadcast that arrives after this call marks the new list
     * stale again. With no cities, the first launch opens the add-city screen for a result and
     * later launches close the activity.
     */
    private void initCityView() {

        mLocCityIndex = -1;
        mBCityListChange = false;
        mScrollLayout.removeAllViews();
        mSubViewInfos.clear();
        mLlPageIndicator.removeAllViews();
        mAllCityList = CityApi.getAllVisibleCity(this);
        if (mAllCityList != null && mAllCityList.size() > 0) {

            // move the first city of type 1 to the front of the list
            for (int i = 0; i < mAllCityList.size(); i++) {
                AddedCity cityInfo = mAllCityList.get(i);
                if (cityInfo.getmType() == 1) {
                    // Removing and then inserting at 0 keeps the other cities in their relative
                    // order; the break stops the loop from revisiting the moved city.
                    mAllCityList.remove(i);
                    mAllCityList.add(0, cityInfo);
                    break;
                }
            }
            for (int i = 0; i < mAllCityList.size(); i++) {
                AddedCity cityItem = mAllCityList.get(i);
                if (cityItem.ismIsLocation()) {
                    mLocCityIndex = i;
                }
                 // Each view gets its page index i, which it passes back through
                 // OnUpdateStatusChange.
                 MainWeatherInfoView subView = new MainWeatherInfoView(this, cityItem, i);
                subView.setOnUpdateStatusChangeListener(this);
                mScrollLayout.addView(subView);
                mSubViewInfos.add(new SubViewInfo(subView, i));
            }
            // A saved index beyond a shorter list falls back to the first page.
            if (mCurGuidePageIndex >= mSubViewInfos.size()) {
                mCurGuidePageIndex = 0;
            }
            if (mSubViewInfos.size() > 0) {
                mIvWeatherBg2.setImageResource(mSubViewInfos.get(mCurGuidePageIndex).subView.getBackGroundDrawableId());
                mIvWeatherBg2.setAlpha(MAX_ALPHA_VALUE);
                if (mCurGuidePageIndex == mLocCityIndex) {
                }
            }
            // Dots are built only for two or more pages; with one page mLlPageIndicator stays
            // empty, so setcurrentPoint rejects every position.
            if (mSubViewInfos.size() > 1) {
                for (int i = 0; i < mSubViewInfos.size(); i++) {
                    ImageView view = (ImageView) getLayoutInflater().inflate(R.layout.page_indicator, null);
                    AddedCity cityItem = mAllCityList.get(i);
                    if (cityItem.ismIsLocation()) {
                        view.setImageResource(R.drawable.page_indicator_locate_bg);
                    } else {
                        view.setImageResource(R.drawable.page_indicator_bg);
                    }
                    // The current page's dot is the only disabled one; setcurrentPoint moves that
                    // state when the page changes.
                    if (i == mCurGuidePageIndex) {
                        view.setEnabled(false);
                    } else {
                        view.setEnabled(true);
                    }
                    mLlPageIndicator.addView(view);
                }
            }

            mScrollLayout.setToScreen(mCurGuidePageIndex);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    CustomToast.sendAccessibility(MainActivity.this, mAllCityList.get(mCurGuidePageIndex).getmCityName());

                }
            }, 300);
        } else {
            if (mBFistLaunchActivity) {
                StartAvtUtil.startAddCityActivity(this, CODE_CITY_LIST);
            } else {
                finish();
            }

        }
    }

    @Override
    public void onClick(View v) {

        Intent intent;
        switch (v.getId()) {
        // The logo opens the current page's web link, except for SOURCE_TYPE_SINA or when the link
        // is empty.
        case R.id.ivLogo: {
            if (WeatherConfig.getWeatherSourceType(this) != WeatherConfig.SOURCE_TYPE_SINA) {
                String linkStr = mSubViewInfos.get(mCurGuidePageIndex).subView.getLinkStr0();
                if (!TextUtils.isEmpty(linkStr)) {
                    WebWeatherActivity.actionShow(this, linkStr);
                }
            }
            break;
        }
        case R.id.btn_addCity:
            intent = new Intent();
            intent.setClass(this, CityListActivity.class);
            // Started for a result so that onActivityResult can scroll to the city chosen there.
            startActivityForResult(intent, CODE_CITY_LIST);
            break;
        case R.id.btn_setting: {
            intent = new Intent();
            intent.setClass(this, SettingActivity.class);
            startActivity(intent);
            break;
        }
        default:
            break;
        }
    }

    @Override
    public void OnUpdateStatusChange(int cityIndex, int status, boolean isUpdateSuccess) {

        // Only updates to the visible page touch the shared background; other pages refresh
        // themselves.
        if (cityIndex == mCurGuidePageIndex) {
            switch (status) {
            case MainWeatherInfoView.MSG_UPDATE_VIEW:
                mIvWeatherBg2.setImageResource(mSubViewInfos.get(mCurGuidePageIndex).subView.getBackGroundDrawableId());

                break;

            default:
                break;
            }
        }
    }

    /**
     * Captures the window and writes it as JPEG; the bitmap is recycled once saved, and the
     * returned path is null when saving fails.
     */
    private String takeScreenShot() {

        Bitmap b = screenShot();
        String filePath = saveBitmapToPic(b);
        b.recycle();
        return filePath;
    }

    private Bitmap screenShot() {

        View v = this.getWindow().getDecorView();
        Display d = getWindowManager().getDefaultDisplay();
        // Lays out the decor view at the display size so the drawing cache covers the whole
        // screen.
        v.layout(0, 0, d.getWidth(), d.getHeight());
        v.setDrawingCacheEnabled(true);
        // Copies the cache into a bitmap that takeScreenShot can recycle on its own.
        return Bitmap.createBitmap(v.getDrawingCache());
    }

    /**
     * Writes b at JPEG quality 90 to one fixed file under external storage. Returns that path, or
     * null if the folder can't be created, compression reports failure or the write throws.
     */
    private String saveBitmapToPic(Bitmap b) {

        String path = null;
        String fileName = Environment.getExternalStorageDirectory() + "/LenovoWeather/ScreenShot/" + "share" + ".jpg";
        File file = new File(fileName);
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            if (!parentFile.mkdirs()) {
                return null;
            }
        }
        // Any earlier screenshot is removed before the new one is written.
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            if (null != fos) {
                boolean compressed = b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();
                // compress reports a failed write (e.g. storage full) by returning false.
                path = compressed ? fileName : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            path = null;
            // Closes the stream after a failure; an error while closing is ignored.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
            }
        }
        return path;
    }

    /**
     * Moves the selected dot and the background to a new page. Positions outside the dot row, or
     * equal to the current page, are ignored, so this only acts when there are at least two pages.
     */
    private void setcurrentPoint(int position) {

        if (position < 0 || position > mLlPageIndicator.getChildCount() - 1 || mCurGuidePageIndex == position) {
            return;
        }
        // Cancels pending cross-fade messages computed for the old page index.
        mHandler.removeMessages(0);
        if (position == mLocCityIndex) {

        }
        if (mSubViewInfos.get(position).subView.isUpdating()) {
        }
        // Must run before mCurGuidePageIndex changes, since it re-enables the old page's dot.
        mLlPageIndicator.getChildAt(mCurGuidePageIndex).setEnabled(true);
        ImageView imageView = (ImageView) mLlPageIndicator.getChildAt(position);
        imageView.setEnabled(false);
        mCurGuidePageIndex = position;
        // The front layer takes the new page's drawable at full opacity, ending any half-finished
        // fade.
        mIvWeatherBg2.setImageResource(mSubViewInfos.get(mCurGuidePageIndex).subView.getBackGroundDrawableId());
        mIvWeatherBg2.setAlpha(MAX_ALPHA_VALUE);
    }

    /**
     * Pairs a page view with its index in the city list.
     */
    public class SubViewInfo {

        public SubViewInfo(MainWeatherInfoView subView, int cityIndex) {

            this.subView = subView;
            this.cityIndex = cityIndex;
        }

        public int cityIndex;
        public MainWeatherInfoView subView;
    }

    /*
    * (non-Javadoc)
    * 
    * @see android.app.Activity#onActivityResult(int, int,
    * android.content.Intent)
    */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Running onResume first rebuilds a changed city list before the returned id is looked up
        // in mAllCityList.
        onResume();
        switch (requestCode) {
        case CODE_CITY_LIST: {
            if (RESULT_OK == resultCode) {
                // City id returned by the list screen; with no match, pos stays 0, the first page.
                long id = data.getLongExtra("_id", 0);
                int pos = 0;
                for (int i = 0; i < mAllCityList.size(); i++) {
                    if (id == mAllCityList.get(i).getmId()) {
                        pos = i;
                        break;
                    }
                }
                mScrollLayout.setToScreen(pos);
                final int pos1 = pos;
                // pos1 is a final copy so the delayed announcement can read it.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        CustomToast.sendAccessibility(MainActivity.this, mAllCityList.get(pos1).getmCityName());

                    }
                }, 300);
            } else {
                // If the list screen is cancelled while no city is shown, the activity closes.
                if (mAllCityList == null || mAllCityList.size() == 0) {
                    finish();
                }
            }
            break;
        }
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Listens for city, forecast, location, unit and time broadcasts. City-list changes only set
     * mBCityListChange and leave the rebuild to the next onResume; data, unit and time changes
     * refresh the existing page views at once.
     */
    class MyReceiver extends BroadcastReceiver {

        Context context = null;

        public MyReceiver(Context context) {

            this.context = context;
        }

        public void registerAction() {

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lenovo.weather.action.CITY_CHANGE");
            intentFilter.addAction("com.lenovo.weather.action.DEF_CITY_CHANGE");
            intentFilter.addAction("com.lenovo.weather.action.FORCAST_UPDATE");
            intentFilter.addAction("com.lenovo.weather.action.LOCATION_CITY_CHANGE");
            intentFilter.addAction("com.lenovo.weather.action.TEMPERATURE_UNIT_CHANGE");
            intentFilter.addAction("com.lenovo.weather.action.CURRENT_CONDITIONS_UPDATE");
            intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
            context.registerReceiver(this, intentFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.lenovo.weather.action.CITY_CHANGE".equals(action) || "com.lenovo.weather.action.DEF_CITY_CHANGE".equals(action)) {
                mBCityListChange = true;
            } else if ("com.lenovo.weather.action.FORCAST_UPDATE".equals(action) || "com.lenovo.weather.action.CURRENT_CONDITIONS_UPDATE".equals(action)) {
                // Each page whose server city id matches is refreshed, and the background too when
                // that page is the current one.
                String serverCityId = intent.getStringExtra("cityServerId");
                for (int i = 0; i < mAllCityList.size(); i++) {
                    AddedCity cityItem = mAllCityList.get(i);
                    if (cityItem.getmCityServerId().equals(serverCityId)) {

                        mSubViewInfos.get(i).subView.updateView();
                        if (i == mCurGuidePageIndex) {
                            mIvWeatherBg2.setImageResource(mSubViewInfos.get(mCurGuidePageIndex).subView.getBackGroundDrawableId());
                        }
                    }
                }
            } else if ("com.lenovo.weather.action.LOCATION_CITY_CHANGE".equals(action)) {
                mBCityListChange = true;
            } else if ("com.lenovo.weather.action.TEMPERATURE_UNIT_CHANGE".equals(action) || Intent.ACTION_TIME_CHANGED.equals(action)) {
                // Bounded by the city list size while indexing mSubViewInfos, which initCityView
                // fills to the same length.
                for (int i = 0; i < mAllCityList.size(); i++) {
                    mSubViewInfos.get(i).subView.updateView();
                }
            }
        }
    }

    @Override
    public void onSharePopupWindowShow() {

        // Marks the popup as showing, which blocks the menu share items, then forwards the event
        // to the optional listener.
        mIsSharePopupWindowShowing = true;
        if (mOnSharePopupWindowShowDismissListener != null) {
            mOnSharePopupWindowShowDismissListener.onSharePopupWindowShow();
        }
    }

    @Override
    public void onSharePopupWindowDismiss() {

        mIsSharePopupWindowShowing = false;
        if (mOnSharePopupWindowShowDismissListener != null) {
            mOnSharePopupWindowShowDismissListener.onSharePopupWindowDismiss();
        }
    }

    /**
     * Only one forwarding listener is held; setting another replaces it, and null stops
     * forwarding.
     */
    public void setOnSharePopupWindowShowDismissListener(SharePopupWindow.OnSharePopupWindowShowDismissListener listener) {

        mOnSharePopupWindowShowDismissListener = listener;
    }

}

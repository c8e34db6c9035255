/*
 * Shows one city's weather page: the header, today's status and temperature, a five-day trend
 * chart, and buttons for more detail, sharing, screenshots and refresh. The displayed data is a
 * BindData snapshot. bindASyncData builds one from stored forecasts, and updateView pushes it into
 * the inflated child views. A refresh runs ForceUpdateThread off the UI thread, and its progress
 * reaches the UI through mHandler messages, which also notify the optional status listener. A
 * broadcast receiver, registered while the view is attached, rebinds the page when the cache for
 * this city's server id changes. In lock mode only the city name is shown and no data is loaded.
 */
package com.lenovo.weather.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.activity.WebWeatherActivity;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.chart.LineView;
import com.lenovo.weather.chart.WeatherChartInfo;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.CurrentConditions;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.utlis.CommonUtil;
import com.lenovo.weather.utlis.CustomToast;
import com.lenovo.weather.utlis.DateUtil;
import com.lenovo.weather.utlis.DensityUtil;
import com.lenovo.weather.utlis.Logging;
import com.lenovo.weather.utlis.WeatherIconUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for every page button and as the share popup listener, so it can
 * track whether a popup is already open.
 */
public class WeatherInfoPageView extends FrameLayout implements View.OnClickListener,
        SharePopupWindow.OnSharePopupWindowShowDismissListener {

    /**
     * These codes serve twice: as Handler message `what` values and as the status argument passed
     * to OnUpdateStatusChangeListener.
     */
    public static final int MSG_REFRESHING = 1;
    public static final int MSG_REFRESHED = 2;
    public static final int MSG_INIT_SUCCESS = 3;

    protected AddedCity mCity;
    /**
     * Position of this page among the pages. It is echoed back in every status callback so the
     * listener can tell which page changed.
     */
    protected int mCityIndex;
    protected Activity mActivity;

    private View mMainView;

    private LayoutInflater mInflater;
    private ViewGroup mFlChart;
    private LineView mLineView;

    TextView weather_page_city;
    TextView weather_page_weather;
    TextView temperature_txt;
    TextView trend_day1;
    TextView trend_day2;
    TextView trend_day3;
    TextView trend_day4;
    TextView trend_day5;
    ImageView city_def;
    ImageView city_locate;
    ImageView remind_temp;
    ImageView remind_umbre;
    ImageView weather_top_bg;

    private ImageView mIvLogo;

    TextView weather_day;

    private View mBtnRefresh;
    private View mBtnScreenshots;
    private View mBtnShare;
    private View mPbRefresh;
    private View mIvRefresh;

    /**
     * Keeps the refresh button from starting a second thread while one runs. The click sets it,
     * MSG_REFRESHING sets it again, and MSG_REFRESHED or MSG_INIT_SUCCESS clears it.
     */
    private boolean mIsUpdating = false;

    /**
     * Starts as an empty BindData, so a click before any bind sees a null share string and null
     * links and does nothing or shows a toast.
     */
    private BindData mBindData = new BindData();
    private OnUpdateStatusChangeListener mOnUpdateStatusChangeListener;
    private SharePopupWindow.OnSharePopupWindowShowDismissListener mOnSharePopupWindowShowDismissListener;
    private View mSetDefault;
    /**
     * Set and cleared by the popup's show and dismiss callbacks. While true, the share and
     * screenshot buttons do nothing, so only one popup is open at a time.
     */
    private boolean mIsSharePopupWindowShowing = false;
    /**
     * Set from the isLock argument of updateViewSync and cleared whenever updateView binds data.
     */
    private boolean mIsLock = false;


    /**
     * Status is MSG_REFRESHING, sent with isSuccess true, or MSG_REFRESHED, sent with the outcome
     * of the fetch.
     */
    public static interface OnUpdateStatusChangeListener {
        /**
         * 更新状态变化回调
         */
        public void OnUpdateStatusChange(int cityIndex, int status, boolean isSuccess);
    }

    /**
     * The three framework constructors leave mActivity, mCity and the child views unset. reInit
     * must run before updateViewSync, onClick or forceUpdate use them.
     */
    public WeatherInfoPageView(Context context) {
        super(context);
    }

    public WeatherInfoPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WeatherInfoPageView(Context context, AttributeSet attrs) {
        super(context, attrs); 
    }

    /**
     * Builds a ready page in unlocked mode, which loads and binds this city's data at once.
     */
    public WeatherInfoPageView(Activity activity,AddedCity addCity,
                               int cityIndex) {
        super(activity);

        init(activity, addCity, cityIndex, false);
    }

    public void setOnUpdateStatusChangeListener(
                                                OnUpdateStatusChangeListener onUpdateStatusChangeListener) {
        mOnUpdateStatusChangeListener = onUpdateStatusChangeListener;
    }

    public void setOnSharePopupWindowShowDismissListener(
                                                         SharePopupWindow.OnSharePopupWindowShowDismissListener onSharePopupWindowShowDismissListener) {
        mOnSharePopupWindowShowDismissListener = onSharePopupWindowShowDismissListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and unregistered on detach, so cache-update broadcasts reach only
        // pages that are on screen.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lenovo.weather.action.WEATHER_INFO_PAGE_VIEW_CACHE_UPDATE");
        getContext().registerReceiver(mIntentReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mIntentReceiver != null) {
            getContext().unregisterReceiver(mIntentReceiver);
        }
    }

    /**
     * Rebinds this view to another city or index without inflating again. Passing isLock true
     * shows only the city name.
     */
    public void reInit(Activity activity,AddedCity addCity, int cityIndex, boolean isLock) {
        init(activity, addCity, cityIndex, isLock);
    }

    private void init(Activity activity, AddedCity addCity, int cityIndex, boolean isLock) {
        mActivity = activity;
        mCity = addCity;
        mCityIndex = cityIndex;

        initView(isLock);
    }

    public boolean isLock() {
        return mIsLock;
    }

    private void initView(boolean isLock) {
        // Inflating only once lets reInit reuse the same child views. Everything after this block
        // is per-city state and is reset on every call.
        if (mMainView == null) {
            mInflater = (LayoutInflater) mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Attaching to this FrameLayout makes the inflated tree the page's content. mMainView
            // is the root returned by inflate.
            mMainView = mInflater.inflate(R.layout.weather_info, this, true);
            mFlChart = (ViewGroup) mMainView.findViewById(R.id.flChart);
            weather_page_city = (TextView) mMainView
                    .findViewById(R.id.weather_page_city);
            // Shadow of 3dp blur, no horizontal offset, and 2dp downward offset. The other text
            // views use the same blur with a 1dp offset.
            weather_page_city.setShadowLayer(
                    DensityUtil.dip2px(mActivity, 3), 0,
                    DensityUtil.dip2px(mActivity, 2),
                    mActivity.getResources().getColor(
                            R.color.weather_info_page_text_shadow));

            weather_page_weather = (TextView) mMainView
                    .findViewById(R.id.weather_page_weather);
            weather_page_weather.setShadowLayer(
                    DensityUtil.dip2px(mActivity, 3), 0,
                    DensityUtil.dip2px(mActivity, 1),
                    mActivity.getResources().getColor(
                            R.color.weather_info_page_text_shadow));

            temperature_txt = (TextView) mMainView
                    .findViewById(R.id.temperature_txt);
            temperature_txt.setShadowLayer(
                    DensityUtil.dip2px(mActivity, 3), 0,
                    DensityUtil.dip2px(mActivity, 1),
                    mActivity.getResources().getColor(
                            R.color.weather_info_page_text_shadow));
            trend_day1 = (TextView) mMainView.findViewById(R.id.trend_day1);
            trend_day2 = (TextView) mMainView.findViewById(R.id.trend_day2);
            trend_day3 = (TextView) mMainView.findViewById(R.id.trend_day3);
            trend_day4 = (TextView) mMainView.findViewById(R.id.trend_day4);
            trend_day5 = (TextView) mMainView.findViewById(R.id.trend_day5);
            city_def = (ImageView) mMainView.findViewById(R.id.city_def);
            city_locate = (ImageView) mMainView.findViewById(R.id.city_locate);
            remind_temp = (ImageView) mMainView.findViewById(R.id.remind_temp);
            remind_umbre = (ImageView) mMainView
                    .findViewById(R.id.remind_umbre);
            weather_top_bg = (ImageView) mMainView
                    .findViewById(R.id.weather_top_bg);

            weather_day = (TextView) mMainView.findViewById(R.id.weather_day);
            weather_day.setShadowLayer(
                    DensityUtil.dip2px(mActivity, 3), 0,
                    DensityUtil.dip2px(mActivity, 1),
                    mActivity.getResources().getColor(
                            R.color.weather_info_page_text_shadow));
            mIvLogo = (ImageView) mMainView.findViewById(R.id.ivLogo);

            // The logo follows the configured weather source: the ACCU type gets its own image and
            // every other type falls back to the second logo.
            switch (WeatherConfig.getWeatherSourceType(mActivity)) {
                case WeatherConfig.SOURCE_TYPE_ACCU:
                    mIvLogo.setImageResource(R.drawable.accu_logo_trend);
                    break;
                default:
                    mIvLogo.setImageResource(R.drawable.sina_logo_trend);
                    break;
            }

            View btnMore = mMainView.findViewById(R.id.btn_more);
            btnMore.setOnClickListener(this);

            mBtnShare = mMainView.findViewById(R.id.btn_share);
            mBtnShare.setOnClickListener(this);

            mBtnScreenshots = mMainView.findViewById(R.id.btn_screenshots);
            mBtnScreenshots.setOnClickListener(this);

            mBtnRefresh = mMainView.findViewById(R.id.btn_refresh);
            mBtnRefresh.setOnClickListener(this);

            mIvRefresh = mMainView.findViewById(R.id.ivRefresh);
            mPbRefresh = mMainView.findViewById(R.id.pbRefresh);
            mSetDefault = mMainView.findViewById(R.id.ivSetDefault);

        }

        // Resets the refresh indicator to its idle state, so a reused view never keeps a spinner
        // from a previous city.
        mIvRefresh.setVisibility(View.VISIBLE);
        mPbRefresh.setVisibility(View.GONE);

        // The default-city marker shows only when getmType() is 1. The set-default button below
        // uses the opposite test, so exactly one of the two is visible.
        if (1 == mCity.getmType()) {
            city_def.setVisibility(View.VISIBLE);
        } else {
            city_def.setVisibility(View.GONE);
        }
        // The location marker needs both a type other than 0 and the location flag.
        if (mCity.getmType() != 0 && mCity.ismIsLocation()) {
            city_locate.setVisibility(View.VISIBLE);
        } else {
            city_locate.setVisibility(View.GONE);
        }
        if (1 == mCity.getmType()) {
            mSetDefault.setVisibility(View.GONE);
        } else {
            mSetDefault.setVisibility(View.VISIBLE);
        }

        // Reminder icons start hidden; updateView shows them again when the bound temperatures or
        // weather ids call for it.
        remind_temp.setVisibility(View.GONE);
        remind_umbre.setVisibility(View.GONE);

        // Binds with switchedCards true, so stale cached data triggers a refresh when the page is
        // first shown.
        updateViewSync(true, isLock);
    }

    @Override
    public void onSharePopupWindowShow() {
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_more:
                // With the ACCU source, the first day's detail link opens in WebWeatherActivity.
                // Any other source passes the city server id to a CommonUtil helper.
                switch (WeatherConfig.getWeatherSourceType(mActivity)) {
                    case WeatherConfig.SOURCE_TYPE_ACCU:
                        // 加载第一日天气详情页
                        if (!TextUtils.isEmpty(mBindData.mLinkList[0])) {
                            WebWeatherActivity.actionShow(mActivity, mBindData.mLinkList[0]);
                        }
                        break;
                    default:
                        // 启动新浪天气客户端
                        CommonUtil.startSinaWeatherApp(mCity.getmCityServerId(), mActivity);
                        break;
                }
                break;
            case R.id.ivSetDefault:
                // Marks this city as the default through CityApi, keyed by the city's database id.
                CityApi.setDefCity(getContext(), mCity.getmId());
                break;
            case R.id.btn_share:
                // The share text is the multi-line summary built by bindASyncData: the city name,
                // then one "date status" line per day found.
                if (!mIsSharePopupWindowShowing) {
                    String shareStr = mBindData.mShareStr;
                    if (!TextUtils.isEmpty(shareStr)) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareStr);

                        // Passes this view as the popup listener, so the popup flips
                        // mIsSharePopupWindowShowing on show and on dismiss.
                        PopupWindow popupWindow = SharePopupWindow
                                .newSharePopupWindow(mActivity, shareIntent, R.string.textShare, this);
                        if (popupWindow != null) {
                            popupWindow.showAtLocation(mBtnShare, Gravity.BOTTOM, 0, 0);
                        }
                    } else {
                        // An empty share text means no forecast for the five days was bound.
                        CustomToast.show(mActivity, R.string.na);
                    }
                }
                break;
            case R.id.btn_screenshots:
                if (!mIsSharePopupWindowShowing) {
                    // A null or empty path means no bitmap was captured or it could not be saved,
                    // and only a failure toast follows.
                    String path = takeScreenShot();
                    if (!TextUtils.isEmpty(path)) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("image/jpg");
                        shareIntent.putExtra(Intent.EXTRA_STREAM,
                                Uri.fromFile((new File(path))));

                        PopupWindow popupWindow = SharePopupWindow.newSharePopupWindow(
                                mActivity, shareIntent, R.string.picShare,
                                this);
                        if (popupWindow != null) {
                            popupWindow.showAtLocation(mBtnScreenshots, Gravity.BOTTOM, 0, 0);
                        }
                    } else {
                        CustomToast.show(mActivity, R.string.screenshot_fail);
                    }
                }
                break;
            case R.id.btn_refresh:
                // The flag is set before the thread starts, so a quick second tap is ignored even
                // before MSG_REFRESHING arrives.
                if (!mIsUpdating) {
                    mIsUpdating = true;
                    forceUpdate();
                }
                break;
        }
    }

    private String takeScreenShot() {
        // Captures the page, writes it through CommonUtil.saveBitmapToPic, and recycles the bitmap
        // once it is saved. Returns the saved path, or null when no bitmap was captured.
        Bitmap bitmap = screenShot();
        String picPath = null;

        if (bitmap != null) {
            picPath = CommonUtil.saveBitmapToPic(bitmap);
            bitmap.recycle();
        }

        return picPath;
    }

    private Bitmap screenShot() {
        // createBitmap copies the drawing cache, so the copy can be recycled after saving without
        // touching the view's own cache.
        setDrawingCacheEnabled(true);
        return Bitmap.createBitmap(getDrawingCache());
    }

    public void forceUpdate() {
        // Starts a new fetch thread on every call with no guard of its own. The refresh button
        // guards through mIsUpdating, and updateView calls it directly for stale data.
        ForceUpdateThread thread = new ForceUpdateThread(
                mCity.getmCityServerId());
        thread.start();
    }

    /**
     * Fetches this city's forecast and current conditions from the web on a worker thread. It
     * reports to the UI only through mHandler messages.
     */
    public class ForceUpdateThread extends Thread {
        private String mCityServerId;

        public ForceUpdateThread(String cityServerId) {
            mCityServerId = cityServerId;
        }

        @Override
        public void run() {
            // Sent first, so the spinner shows and listeners hear of the update before the network
            // calls block.
            Message msg = mHandler.obtainMessage(MSG_REFRESHING);
            mHandler.sendMessage(msg);
            boolean isSuccess = false;
            ArrayList<Forcast> forcastList = WeaherApi
                    .syncForcastByWeb(mActivity, mCityServerId);

            Logging.d("MainWeatherInfoView ForceUpdateThread cityServerId = "
                    + mCityServerId);
            Logging.d("MainWeatherInfoView ForceUpdateThread forcastList = "
                    + forcastList);

            // Success depends only on getting a non-empty forecast list. That list is stored
            // through fillForcastData under the server id captured when the thread was created.
            if (null != forcastList && forcastList.size() > 0) {
                Logging.d("MainWeatherInfoView ForceUpdateThread forcastList.size() = "
                        + forcastList.size());
                WeaherApi.fillForcastData(mActivity, mCityServerId,
                        forcastList);
                isSuccess = true;
            }
            // Current conditions are stored when returned, but a null result does not change
            // isSuccess.
            CurrentConditions currentConditions = WeaherApi
                    .syncCurrentConditionsByWeb(mActivity, mCityServerId);
            if (currentConditions != null) {
                WeaherApi.fillCurrentConditionsData(mActivity, mCityServerId,
                        currentConditions);
            }
            // Rebuilds the cached page data for mCity after both stores, so the cache reflects
            // whatever was fetched.
            WeatherInfoPageViewLoader.createOrUpdateWeatherInfoPageViewCache(mActivity, mCity);

            // The Boolean outcome travels in msg.obj, and the handler unboxes it for the toast and
            // the listener.
            msg = mHandler.obtainMessage(MSG_REFRESHED,
                    Boolean.valueOf(isSuccess));
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Snapshot of everything updateView needs. Arrays of five hold one entry per day slot, from
     * today at index 0 to the fifth day at index 4.
     */
    public static class BindData {
        /**
         * Stays true unless a forecast falls in the fifth-day window. When true, updateView with
         * switchedCards starts a refresh.
         */
        boolean mIsOlderData = true;
        /**
         * Day labels in MM.dd form for the five trend columns. A slot with no matching forecast
         * stays null.
         */
        String[] mDate = new String[5];
        String mTodayDateStr;
        String mTodayStatus;
        String mTodayTemp;
        int mTodayMaxTemperature;
        int mTodayMinTemperature;
        int mTodayWeatherIdDay;
        int mTodayWeatherIdNight;
        String mLastUpdate;
        List<WeatherChartInfo> mWeatherInfoList = new ArrayList<WeatherChartInfo>();
        Drawable mTopBgDrawable;
        String mShareStr;
        /**
         * Per-day detail links. Only index 0 is opened, by the btn_more handler.
         */
        String[] mLinkList = new String[5];
    }

    /**
     * 异步加载的数据结构体。
     */
    public static BindData bindASyncData(Context context, AddedCity addedCity) {
        // Builds the snapshot from stored forecasts for the city's server id. It walks at most the
        // first five entries and files each one into a day slot by its epoch date and the city's
        // time zone. If no forecasts are stored, it returns defaults: null share text and links,
        // an empty chart list, and mLastUpdate of one space.
        BindData bindData = new BindData();
        // 加载数据
        bindData.mLinkList[0] = null;
        bindData.mLinkList[1] = null;
        bindData.mLinkList[2] = null;
        bindData.mLinkList[3] = null;
        bindData.mLinkList[4] = null;
        bindData.mShareStr = null;
        bindData.mLastUpdate = " ";
        bindData.mWeatherInfoList.clear();
        ArrayList<Forcast> forcastList = WeaherApi.getForcasts(context, addedCity.getmCityServerId());
        if (forcastList != null && forcastList.size() > 0) {
            int timeZone = addedCity.getmTimeZone();
            // Today's bounds come from DateUtil for the city's time zone. Each later day is the
            // same window shifted by 24 * 3600, so the epochs are in seconds.
            long todayBegin = DateUtil.getEpochAfter(timeZone);
            long todayEnd = DateUtil.getEpochBefore(timeZone);
            // Example: with todayBegin 1000 and todayEnd 87399, tomorrow is 87400 to 173799 and
            // the fifth day starts at 1000 + 4 * 86400 = 346600.
            long tomorrowBegin = todayBegin + 24 * 3600;
            long tomorrowEnd = todayEnd + 24 * 3600;
            long threeDayBegin = todayBegin + 24 * 3600 * 2;
            long threeDayEnd = todayEnd + 24 * 3600 * 2;
            long fourDayBegin = todayBegin + 24 * 3600 * 3;
            long fourDayEnd = todayEnd + 24 * 3600 * 3;
            long fiveDayBegin = todayBegin + 24 * 3600 * 4;
            long fiveDayEnd = todayEnd + 24 * 3600 * 4;
            // Only five entries are examined. If the list starts a day before today, its fifth
            // entry lands on the fourth day and mIsOlderData stays true.
            for (int index = 0; index < forcastList.size() && index < 5; index++) {
                Forcast forcast = forcastList.get(index);
                long forcastDate = forcast.getmEpochDate();
                String weatherDay = forcast.getmWeatherDay();
                String weatherNight = forcast.getmWeatherNight();

                String weatherStatus = weatherDay;
                // When day and night differ, the status reads day, then a connector string chosen
                // by source type, then night. Identical values are shown once.
                if (!weatherStatus.equals(weatherNight)) {
                    switch (WeatherConfig.getWeatherSourceType(context)) {
                        case WeatherConfig.SOURCE_TYPE_ACCU:
                            weatherStatus += context
                                    .getString(R.string.weather_to) + weatherNight;
                            break;
                        default:
                            weatherStatus += context
                                    .getString(R.string.weather_to_sina) + weatherNight;
                            break;
                    }
                }

                // The update time comes from the first entry's publish time. It is shown as HH:mm
                // if that time is today in the city's zone, otherwise as MM-dd.
                if (index == 0) {
                    long updateTime = forcast.getmPublishTime();
                    String dateStr;
                    if (DateUtil.isToday(updateTime, timeZone)) {
                        dateStr = DateUtil.getDateStr(updateTime,
                                "HH:mm");
                    } else {
                        dateStr = DateUtil.getDateStr(updateTime,
                                "MM-dd");
                    }
                    bindData.mLastUpdate = context.getString(R.string.update_at,
                            dateStr);
                }
                String date = DateUtil.getDateStr(forcastDate, "MM-dd", timeZone);
                // Chart column for this entry, from 1 to 5. It stays 0 when the date falls outside
                // all five windows, and then no chart point is added.
                int i = 0;
                // The share text header with the city name is written at the first entry of the
                // five days; each day branch appends one "date status" line.
                if (bindData.mShareStr == null && forcastDate >= todayBegin
                        && forcastDate <= fiveDayEnd) {
                    bindData.mShareStr = addedCity.getmCityName() + "\n";
                }
                // Only the today slot fills the header fields: date, temperatures, weather ids,
                // status, the "max to min unit" text, and the top background.
                if (forcastDate >= todayBegin && forcastDate <= todayEnd) {
                    bindData.mShareStr += date + " ";
                    bindData.mShareStr += weatherStatus + "\n";

                    bindData.mDate[0] = DateUtil.getDateStr(forcastDate, "MM.dd",
                            timeZone);
                    bindData.mTodayMaxTemperature = forcast
                            .getmMaxTemperature();
                    bindData.mTodayMinTemperature = forcast
                            .getmMinTemperature();
                    bindData.mTodayWeatherIdDay = forcast.getmWeatherIdDay();
                    bindData.mTodayWeatherIdNight = forcast
                            .getmWeatherIdNight();
                    bindData.mTodayDateStr = DateUtil.getDateStr(forcastDate,
                            "yyyy.MM.dd", timeZone);
                    bindData.mTodayStatus = weatherStatus;
                    bindData.mTodayTemp = WeatherConfig
                            .getTemperatureValue(
                                    context,
                                    forcast.getmMaxTemperature())
                            + context.getResources().getString(R.string.to)
                            + WeatherConfig
                                    .getTemperatureValue(
                                            context,
                                            forcast.getmMinTemperature())
                            + WeatherConfig
                                    .getTemperatureUnitString(context);
                    bindData.mLinkList[0] = forcast.getmLink();
                    i = 1;
                    // The background uses the worse of the day and night weather ids, so a rainy
                    // night outweighs a clear day.
                    int newWeatherId = WeatherIconUtil.getWorstWeatherId(
                            forcast.getmWeatherIdDay(),
                            forcast.getmWeatherIdNight());
                    bindData.mTopBgDrawable = context.getResources().getDrawable(
                            WeatherIconUtil.getWeatherTopRes(newWeatherId));
                } else if (forcastDate >= tomorrowBegin
                        && forcastDate <= tomorrowEnd) {
                    bindData.mShareStr += date + " ";
                    bindData.mShareStr += weatherStatus + "\n";

                    bindData.mDate[1] = DateUtil.getDateStr(forcastDate, "MM.dd",
                            timeZone);
                    i = 2;
                    bindData.mLinkList[1] = forcast.getmLink();
                } else if (forcastDate >= threeDayBegin
                        && forcastDate <= threeDayEnd) {
                    bindData.mShareStr += date + " ";
                    bindData.mShareStr += weatherStatus + "\n";

                    bindData.mDate[2] = DateUtil.getDateStr(forcastDate, "MM.dd",
                            timeZone);
                    i = 3;
                    bindData.mLinkList[2] = forcast.getmLink();
                } else if (forcastDate >= fourDayBegin
                        && forcastDate <= fourDayEnd) {
                    bindData.mShareStr += date + " ";
                    bindData.mShareStr += weatherStatus + "\n";

                    bindData.mDate[3] = DateUtil.getDateStr(forcastDate, "MM.dd",
                            timeZone);
                    i = 4;
                    bindData.mLinkList[3] = forcast.getmLink();
                } else if (forcastDate >= fiveDayBegin
                        && forcastDate <= fiveDayEnd) {
                    bindData.mShareStr += date + " ";
                    bindData.mShareStr += weatherStatus + "\n";

                    bindData.mDate[4] = DateUtil.getDateStr(forcastDate, "MM.dd",
                            timeZone);
                    // Reaching the fifth day marks the data as current.
                    bindData.mIsOlderData = false;
                    i = 5;
                    bindData.mLinkList[4] = forcast.getmLink();

                }

                // Each matched entry adds one chart point carrying its column index, min and max
                // temperatures, and trend icons for day and night.
                if (i != 0) {
                    WeatherChartInfo weatherChartInfo = new WeatherChartInfo();
                    weatherChartInfo.setDay(DateUtil.getDateStr(forcastDate,
                            "MM.dd", timeZone));
                    weatherChartInfo.setIndex(i);
                    weatherChartInfo.setTempMin(context,
                            forcast.getmMinTemperature());
                    weatherChartInfo.setTempMax(context,
                            forcast.getmMaxTemperature());
                    weatherChartInfo.setWeatherIconResIdDay(context,
                            WeatherIconUtil.getTrendIconRes(context,
                                    forcast.getmWeatherIdDay()));
                    weatherChartInfo.setWeatherIconResIdNight(context,
                            WeatherIconUtil.getTrendIconRes(context,
                                    forcast.getmWeatherIdNight()));
                    bindData.mWeatherInfoList.add(weatherChartInfo);
                }
            }
        }

        return bindData;
    }

    public void updateView(BindData bindData, boolean switchedCards) {
        // Binding real data always clears lock mode.
        mIsLock = false;

        if (bindData != null) {
            mBindData = bindData;

            // The chart view is created once and added to the chart container. Later binds only
            // hand it the new list.
            if (mLineView == null) {
                mLineView = new LineView(mActivity, bindData.mWeatherInfoList);
                mFlChart.removeAllViews();
                mFlChart.addView(mLineView, new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
            } else {
                mLineView.setWeatherChartInfo(bindData.mWeatherInfoList);
            }

            weather_page_weather.setText(bindData.mTodayStatus);
            temperature_txt.setText(bindData.mTodayTemp);
            weather_day.setText(bindData.mTodayDateStr);
            trend_day1.setText(bindData.mDate[0]);
            // The hot reminder is checked first. If the max reaches the configured high alarm and
            // the min also reaches the low alarm, only the hot icon shows.
            if (bindData.mTodayMaxTemperature >= WeatherConfig
                    .getAlarmMaxTemp(getContext())) {
                remind_temp.setVisibility(View.VISIBLE);
                remind_temp.setImageResource(R.drawable.icon_remind_hot);
            } else if (bindData.mTodayMinTemperature <= WeatherConfig
                    .getAlarmMinTemp(getContext())) {
                remind_temp.setVisibility(View.VISIBLE);
                remind_temp.setImageResource(R.drawable.icon_remind_cold);
            } else {
                remind_temp.setVisibility(View.GONE);
            }
            // The umbrella shows if either today's day or night weather id counts as rain.
            if (WeatherIconUtil.isInRainsIcon(bindData.mTodayWeatherIdDay)
                    || WeatherIconUtil
                            .isInRainsIcon(bindData.mTodayWeatherIdNight)) {
                remind_umbre.setVisibility(View.VISIBLE);
            } else {
                remind_umbre.setVisibility(View.GONE);
            }

            // A null background, such as when no today forecast was found, keeps the previous
            // background.
            if (bindData.mTopBgDrawable != null) {
                weather_top_bg.setBackgroundDrawable(bindData.mTopBgDrawable);
            }
            trend_day2.setText(bindData.mDate[1]);
            trend_day3.setText(bindData.mDate[2]);
            trend_day4.setText(bindData.mDate[3]);
            trend_day5.setText(bindData.mDate[4]);

            // Only card switches trigger the refresh. The broadcast path passes false, so a cache
            // update does not start another fetch.
            if (bindData.mIsOlderData && switchedCards) {
                forceUpdate();
            }
        }
    }

    public void updateViewSync(boolean switchedCards, boolean isLock) {
        // The lock state is recorded before the early exit, so isLock() reports it even though no
        // data is bound.
        mIsLock = isLock;

        // The city name is set in both modes, so a locked page still shows which city it is.
        weather_page_city.setText(mCity.getmCityName());

        // If isLock, do NOT load data.
        if (!isLock) {
            // The loader supplies the BindData for this city, and updateView binds it and clears
            // the lock.
            updateView(WeatherInfoPageViewLoader.getBindData(getContext(), mCity), switchedCards);
        }
    }

    /**
     * Rebinds when the cache-update broadcast names this page's city. A page whose mCity is still
     * null ignores the broadcast.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mCity != null) {
                String action = intent.getAction();
                if ("com.lenovo.weather.action.WEATHER_INFO_PAGE_VIEW_CACHE_UPDATE"
                        .equals(action)) {
                    String serverCityId = intent.getStringExtra("cityServerId");
                    // Rebinds unlocked with switchedCards false, so fresh cache data is shown
                    // without starting another refresh.
                    if (serverCityId.equals(mCity.getmCityServerId())) {
                        updateViewSync(false, false);
                    }
                }
            }
        }
    };

    /**
     * Built with the no-argument Handler, so messages run on the looper of the thread that built
     * the view, where the child views are changed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESHING:
                    mIsUpdating = true;
                    if (mOnUpdateStatusChangeListener != null) {
                        mOnUpdateStatusChangeListener.OnUpdateStatusChange(mCityIndex,
                                MSG_REFRESHING, true);
                    }
                    
                    // INVISIBLE rather than GONE keeps the icon's space, so the progress bar
                    // replaces it without shifting the layout.
                    mIvRefresh.setVisibility(View.INVISIBLE);
                    mPbRefresh.setVisibility(View.VISIBLE);
                    break;
                case MSG_REFRESHED:
                    mIsUpdating = false;
                    mIvRefresh.setVisibility(View.VISIBLE);
                    mPbRefresh.setVisibility(View.GONE);
                    // The toast names the city and reports success or failure. The listener then
                    // receives the same outcome.
                    boolean isSuccess = (Boolean) msg.obj;
                    if (isSuccess) {
                        CustomToast.show(mActivity, mActivity.getResources().getString(
                                        R.string.toast_refresh_success, mCity.getmCityName()));
                    } else {
                        CustomToast.show(mActivity, mActivity.getResources().getString(
                                        R.string.toast_refresh_failure, mCity.getmCityName()));
                    }
                    if (mOnUpdateStatusChangeListener != null) {
                        mOnUpdateStatusChangeListener.OnUpdateStatusChange(mCityIndex,
                                MSG_REFRESHED, isSuccess);
                    }
                    break;
                // Clears the updating flag and reports to the listener with the MSG_REFRESHED
                // status code, carrying the Boolean from msg.obj.
                case MSG_INIT_SUCCESS:
                    mIsUpdating = false;
                    boolean success = (Boolean) msg.obj;
                    if (mOnUpdateStatusChangeListener != null) {
                        mOnUpdateStatusChangeListener.OnUpdateStatusChange(mCityIndex,
                                MSG_REFRESHED, success);
                    }
                    break;
            }
        }
    };
}

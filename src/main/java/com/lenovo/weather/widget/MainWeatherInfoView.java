/*
 * Shows one city's weather in a pull-to-refresh scroll view: today's status and temperature, five
 * dated day slots, a temperature chart, wind and life indexes. Loading always runs on worker
 * threads that post messages to mHandler, and the handler changes the views and state.
 * updateView() reads forecasts through WeaherApi.getForcasts and posts MSG_UPDATE_VIEW, which
 * fills the screen through updateView(List). forceUpdate() syncs forecasts and current conditions
 * from the web, stores them, then posts MSG_REFRESHED, which on success runs updateView() again.
 * The fields for share text, links, last-update text and chart data are rebuilt on each non-empty
 * load.
 */
package com.lenovo.weather.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.activity.WebWeatherActivity;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.chart.CubicLineView;
import com.lenovo.weather.chart.WeatherChartInfo;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.CurrentConditions;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.net.HttpHelper;
import com.lenovo.weather.source.Source;
import com.lenovo.weather.utlis.CustomToast;
import com.lenovo.weather.utlis.DateUtil;
import com.lenovo.weather.utlis.LanguageUtils;
import com.lenovo.weather.utlis.Logging;
import com.lenovo.weather.utlis.SmplToast;
import com.lenovo.weather.utlis.WeatherIconUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Pull-to-refresh page for one added city: today's conditions, up to five forecast days, a
 * temperature chart, wind and life indexes. It loads stored data when built and fetches from the
 * web when pulled, or when the stored forecast no longer reaches four days ahead.
 */
public class MainWeatherInfoView extends RefreshScrollView implements
        View.OnClickListener {

    private LayoutInflater mInflater;

    private CubicLineView mLineView;

    /**
     * Forecast area below the header; its bottom padding follows the pull distance so the content
     * moves with the gesture.
     */
    private View mForcastInfo;
    private Activity mActivity;
    private TextView mTvCityName;
    private ImageView mMainStatusImg;
    private TextView mMainTempTodayText;
    private ViewGroup mViewZSDetail;
    private String mShareStr;
    /**
     * Stays the sunny background until a load contains an entry inside today's window.
     */
    private int mBackGroundDrawableId = R.drawable.appbg_sunny0;
    private TextView mWindValue;
    private LinearLayout mMainStatus;
    private TextView mMainStatusText;
    /**
     * True from MSG_REFRESHING until MSG_REFRESHED or MSG_INIT_SUCCESS is handled; it is only read
     * through isUpdating().
     */
    private boolean mIsUpdating = false;
    /**
     * Null until the first non-empty load; the handler uses null to tell that a load is the first
     * one.
     */
    private String mLastUpdate;
    private AddedCity mAddedCity;
    private final int mCityIndex;
    RelativeLayout mWeatherDetailMore;
    /**
     * Set true on each non-empty load and set back to false only when an entry falls inside the
     * day-4 window.
     */
    private boolean mIsOlderData = false;

    /**
     * Forecast links by day slot: index 0 is today and indexes 1 to 4 are the following days,
     * matching the day1 to day4 click targets.
     */
    private String[] mLinkList = new String[5];

    /**
     * data for the chart view
     */
    List<WeatherChartInfo> mWeatherInfoList = new ArrayList<WeatherChartInfo>();

    private OnUpdateStatusChangeListener mOnUpdateStatusChangeListener;

    public interface OnUpdateStatusChangeListener {
        /**
         * status is the message code that caused the call (MSG_REFRESHED or MSG_UPDATE_VIEW in
         * this class), and success is its result.
         */
        void OnUpdateStatusChange(int cityIndex, int status, boolean success);
    }

    public void setOnUpdateStatusChangeListener(
            OnUpdateStatusChangeListener onUpdateStatusChangeListener) {
        mOnUpdateStatusChangeListener = onUpdateStatusChangeListener;
    }

    /**
     * Message codes for mHandler; worker threads send them, and they are also passed on as status
     * values to the listener.
     */
    public static final int MSG_REFRESHING = 1;
    public static final int MSG_REFRESHED = 2;
    public static final int MSG_INIT_SUCCESS = 3;

    public static final int MSG_UPDATE_VIEW = 4;

    /**
     * Created with no Looper argument, so messages run on the looper of the thread that builds the
     * view, where the worker results may touch views.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case MSG_REFRESHING:
                mIsUpdating = true;
                break;
            case MSG_REFRESHED:
                mIsUpdating = false;
                // The worker always packs a Boolean into obj for this code, so the unboxing cast
                // holds for messages from ForceUpdateThread.
                boolean isSuccess = (Boolean) msg.obj;
                if (isSuccess) {
                    // On success this reloads the stored data that the worker has just written,
                    // through a new background read.
                    updateView();
                    SmplToast.show(
                            mActivity,
                            String.format(
                                    getResources().getString(
                                            R.string.toast_refresh_success),
                                    mAddedCity.getmCityName()));
                } else {
                    SmplToast.show(
                            mActivity,
                            String.format(
                                    getResources().getString(
                                            R.string.toast_refresh_failure),
                                    mAddedCity.getmCityName()));
                }
                // Closes the pull header for both outcomes; without it the header would stay in
                // its refreshing state.
                onRefreshComplete();
                break;
            case MSG_INIT_SUCCESS:
                mIsUpdating = false;
                boolean succ = (Boolean) msg.obj;
                if (mOnUpdateStatusChangeListener != null) {
                    mOnUpdateStatusChangeListener.OnUpdateStatusChange(
                            mCityIndex, MSG_REFRESHED, succ);
                }
                break;
            case MSG_UPDATE_VIEW:
                @SuppressWarnings("unchecked")
                ArrayList<Forcast> forcastList = (ArrayList<Forcast>) msg.obj;
                // The first stored forecast loaded (mLastUpdate still null) that no longer
                // reaches four days ahead is refreshed from the web once.
                boolean firstLoad = mLastUpdate == null;
                updateView(forcastList);
                // updateView(List) sets mLastUpdate on any non-empty list, so the reload after a
                // successful web refresh is not a first load and cannot start another fetch.
                if (firstLoad && mIsOlderData) {
                    forceUpdate();
                }
                if (mOnUpdateStatusChangeListener != null) {
                    mOnUpdateStatusChangeListener.OnUpdateStatusChange(
                            mCityIndex, MSG_UPDATE_VIEW, true);
                }
                break;
            default:
                break;
            }
        };
    };

    /**
     * The fields are assigned before initView because initView ends by starting a load that reads
     * mAddedCity and mActivity.
     */
    public MainWeatherInfoView(Activity activity, AttributeSet attrs,
            AddedCity addCity, int cityIndex) {
        super(activity, attrs);
        mAddedCity = addCity;
        mActivity = activity;
        mCityIndex = cityIndex;
        initView();
    }

    public MainWeatherInfoView(Activity activity, AddedCity addCity,
            int cityIndex) {
        this(activity, null, addCity, cityIndex);
    }

    /**
     * Builds the view tree, wires the gestures and clicks, and then starts the first data load;
     * the steps that look up views must run after addChild.
     */
    private void initView() {
        mInflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setFillViewport(true);
        setonRefreshListener(new OnRefreshListener() {
            public void onRefresh() {
                // With no network the header is closed at once, because no MSG_REFRESHED will
                // arrive to close it.
                if (!HttpHelper.netable(mActivity)) {
                    CustomToast.show(mActivity, R.string.netErrorMsg);
                    onRefreshComplete();
                } else {
                    forceUpdate();
                }
            }
        });

        setOnPullMoveListener(new OnPullMoveListener() {

            @Override
            public void onTouchEventDo() {

            }

            @Override
            public void onRefreshing(int headContentHeight) {
                // The header height is taken off the bottom padding so the content keeps its place
                // while the refresh runs; onRefreshDone resets it.
                mForcastInfo.setPadding(0, 0, 0, -headContentHeight);
            }

            @Override
            public void onRefreshDone() {
                mForcastInfo.setPadding(0, 0, 0, 0);
            }

            @Override
            public void onReleaseToRefresh(int tempY, int startY, int RATIO) {
                // The drag in pixels is divided by RATIO. For example tempY 400, startY 100 and
                // RATIO 3 give padding 100, so the bottom padding becomes -100.
                int padding = (tempY - startY) / RATIO;
                mForcastInfo.setPadding(0, 0, 0, -padding);
            }

            @Override
            public void onPullToRefresh(int tempY, int startY, int RATIO) {
                int padding = (tempY - startY) / RATIO;
                mForcastInfo.setPadding(0, 0, 0, -padding);
            }
        });
        // The content is inflated without a parent and handed to addChild, so the findViewById
        // calls below find its views only after that call.
        ViewGroup contentLayout = (ViewGroup) mInflater.inflate(
                R.layout.main_weather_info_view_content, null);
        addChild(contentLayout);

        mForcastInfo = findViewById(R.id.forcast_info);
        mForcastInfo.setBackgroundResource(R.color.area_cubicline_below);
        mMainTempTodayText = (TextView) findViewById(R.id.mainTempTodayText);
        TextView mainTempCel = (TextView) findViewById(R.id.mainTempCel);
        // The thin sans-serif face is set on both the number and the unit so they match.
        Typeface tf = Typeface.create("sans-serif-thin", Typeface.NORMAL);
        mMainTempTodayText.setTypeface(tf);
        mainTempCel.setTypeface(tf);
        mTvCityName = (TextView) findViewById(R.id.mainCityNameText);
        mMainStatus = (LinearLayout) findViewById(R.id.mainStatus);
        mMainStatusImg = (ImageView) findViewById(R.id.mainStatusImg);
        mMainStatusText = (TextView) findViewById(R.id.mainStatusText);
        mWeatherDetailMore = (RelativeLayout) findViewById(R.id.weather_detail_more);
        // Tapping the detail panel brings back the status row and sends an accessibility
        // announcement, so the toggle can be heard as well as seen.
        mWeatherDetailMore.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mMainStatus.setVisibility(VISIBLE);
                mWeatherDetailMore.setVisibility(INVISIBLE);
                CustomToast.sendAccessibility(mActivity, mActivity
                        .getString(R.string.cvaa_close_det));
            }
        });

        mMainStatus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The toggle works only after a load has shown today's status text, so an empty
                // page cannot be switched to the detail panel.
                if (mMainStatusText.getVisibility() == VISIBLE) {
                    mMainStatus.setVisibility(INVISIBLE);
                    mWeatherDetailMore.setVisibility(VISIBLE);
                    CustomToast.sendAccessibility(mActivity, mActivity
                            .getString(R.string.cvaa_show_det));
                }
            }
        });
        mViewZSDetail = (ViewGroup) findViewById(R.id.rl_zs);
        // The chart gets the same mWeatherInfoList object that updateView(List) clears and
        // refills; it is passed again at the end of each load.
        mLineView = (CubicLineView) findViewById(R.id.lineView);
        if (mLineView == null)
            mLineView = new CubicLineView(mActivity, mWeatherInfoList);
        else
            mLineView.setWeatherChartInfo(mWeatherInfoList);

        mWindValue = (TextView) findViewById(R.id.wind_value);
        // Only slots 1 to 4 open links on click; today's link is read through getLinkStr0.
        for (int dayId : new int[] { R.id.day1, R.id.day2, R.id.day3, R.id.day4 })
            findViewById(dayId).setOnClickListener(this);
        WeatherConfig.getWeatherSourceType(mActivity);

        // Starts the first load; its MSG_UPDATE_VIEW may go on to start a web refresh when the
        // stored data is old.
        updateView();
    }

    @Override
    public void onClick(View v) {

        // Each day id maps to the link index of the same number; a null or empty link does
        // nothing, for example before any load or when that day had no entry.
        switch (v.getId()) {
        case R.id.day1:
            if (!TextUtils.isEmpty(mLinkList[1]))
                WebWeatherActivity.actionShow(mActivity, mLinkList[1]);
            break;
        case R.id.day2:
            if (!TextUtils.isEmpty(mLinkList[2]))
                WebWeatherActivity.actionShow(mActivity, mLinkList[2]);
            break;
        case R.id.day3:

            if (!TextUtils.isEmpty(mLinkList[3]))
                WebWeatherActivity.actionShow(mActivity, mLinkList[3]);
            break;
        case R.id.day4:

            if (!TextUtils.isEmpty(mLinkList[4]))
                WebWeatherActivity.actionShow(mActivity, mLinkList[4]);
            break;

        default:
            break;
        }
    }

    /**
     * get the background drawable id for today's weather
     * 
     * @return
     */
    public int getBackGroundDrawableId() {
        // Holds the value from the most recent load that contained a today entry.
        return mBackGroundDrawableId;
    }

    public String getAddCityId() {
        return mAddedCity.getmCityServerId();
    }

    public String getLinkStr0() {
        return mLinkList[0];
    }

    /**
     * Each call starts its own thread. The list it reads, which may be null or empty, goes to
     * updateView(List) through MSG_UPDATE_VIEW on the handler's thread.
     */
    public void updateView() {
        Thread t = new Thread("MainWeatherInfoViewUpdateView") {
            public void run() {
                ArrayList<Forcast> forcastList = WeaherApi.getForcasts(
                        mActivity, mAddedCity.getmCityServerId());
                Message msg = mHandler.obtainMessage(MSG_UPDATE_VIEW);
                msg.obj = forcastList;
                mHandler.sendMessage(msg);
            }
        };
        t.start();
    }

    /**
     * Puts the not-available icon on the main status and on all five day icons.
     */
    private void updateViewNoForcast() {

        mMainStatusImg.setImageResource(R.drawable.weather_icon_na);
        ImageView dayIcon = (ImageView) findViewById(R.id.day0img);
        dayIcon.setImageResource(R.drawable.weather_icon_na);
        dayIcon = (ImageView) findViewById(R.id.day1img);
        dayIcon.setImageResource(R.drawable.weather_icon_na);
        dayIcon = (ImageView) findViewById(R.id.day2img);
        dayIcon.setImageResource(R.drawable.weather_icon_na);
        dayIcon = (ImageView) findViewById(R.id.day3img);
        dayIcon.setImageResource(R.drawable.weather_icon_na);
        dayIcon = (ImageView) findViewById(R.id.day4img);
        dayIcon.setImageResource(R.drawable.weather_icon_na);
    }

    /**
     * Fills every slot from one forecast list. Date labels are always set; the rest runs only for
     * a non-empty list. Each of the first five entries goes to the day window that holds its
     * epoch, and it updates that slot's labels, links, share text and chart point.
     */
    @SuppressLint("NewApi")
    private void updateView(ArrayList<Forcast> forcastList) {
        int timeZone = mAddedCity.getmTimeZone();
        Locale locale = mActivity.getResources().getConfiguration().locale;
        String skeleton = "MM dd";
        mTvCityName.setText(mAddedCity.getmCityName());

        // The zone id is built from the city's hour offset: 8 gives "GMT+8", -5 gives "GMT-5" and
        // 0 gives "GMT+0".
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(String.format("GMT%+d", timeZone)));
        TextView day0Date = (TextView) findViewById(R.id.day0date);
        // Date and weekday labels come from the device clock in the city's time zone and are set
        // before the data check, so they appear even without a forecast. Milliseconds are divided
        // by 1000 because the epoch here is in seconds.
        day0Date.setText(DateUtil.getDateStrByLocal(locale, (cal.getTime()
                .getTime()) / 1000, skeleton, timeZone, true));

        // set date and week
        TextView day0Week = (TextView) findViewById(R.id.day0week);
        // Calendar weekdays run from 1 (Sunday) to 7, so subtracting one gives 0 to 6 for
        // DateUtil.getDayofWeek.
        day0Week.setText(DateUtil.getDayofWeek(mActivity,
                cal.get(Calendar.DAY_OF_WEEK) - 1));

        // The calendar is moved one day at a time, so each slot gets the next date, and month or
        // year rollover is handled by Calendar.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        TextView day1Date = (TextView) findViewById(R.id.day1date);
        day1Date.setText(DateUtil.getDateStrByLocal(locale, (cal.getTime()
                .getTime()) / 1000, skeleton, timeZone, true));

        TextView day1Week = (TextView) findViewById(R.id.day1week);
        day1Week.setText(DateUtil.getDayofWeek(mActivity,
                cal.get(Calendar.DAY_OF_WEEK) - 1));

        cal.add(Calendar.DAY_OF_MONTH, 1);
        TextView day2Date = (TextView) findViewById(R.id.day2date);
        day2Date.setText(DateUtil.getDateStrByLocal(locale, (cal.getTime()
                .getTime()) / 1000, skeleton, timeZone, true));

        TextView day2Week = (TextView) findViewById(R.id.day2week);
        day2Week.setText(DateUtil.getDayofWeek(mActivity,
                cal.get(Calendar.DAY_OF_WEEK) - 1));

        cal.add(Calendar.DAY_OF_MONTH, 1);
        TextView day3Date = (TextView) findViewById(R.id.day3date);
        day3Date.setText(DateUtil.getDateStrByLocal(locale, (cal.getTime()
                .getTime()) / 1000, skeleton, timeZone, true));

        TextView day3Week = (TextView) findViewById(R.id.day3week);
        day3Week.setText(DateUtil.getDayofWeek(mActivity,
                cal.get(Calendar.DAY_OF_WEEK) - 1));

        cal.add(Calendar.DAY_OF_MONTH, 1);
        TextView day4Date = (TextView) findViewById(R.id.day4date);
        day4Date.setText(DateUtil.getDateStrByLocal(locale, (cal.getTime()
                .getTime()) / 1000, skeleton, timeZone, true));

        TextView day4Week = (TextView) findViewById(R.id.day4week);
        day4Week.setText(DateUtil.getDayofWeek(mActivity,
                cal.get(Calendar.DAY_OF_WEEK) - 1));

        Logging.d("MainWeatherInfoView updateView forcastList=" + forcastList);

        // On an empty or null list, the links, share text, icons, mLastUpdate and mIsOlderData
        // keep their earlier values, and the temperature text is set to 34sp.
        if (forcastList == null || forcastList.size() <= 0) {
            mMainTempTodayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
            return;
        }
        Logging.d("MainWeatherInfoView updateView forcastList.size()="
                + forcastList.size());

        // Stays true unless the loop below finds a day-4 entry; the handler reads it to decide on
        // a web refresh.
        mIsOlderData = true;

        // Links are cleared first, so a day with no entry in this list has no link left over from
        // an earlier load.
        mLinkList[0] = null;
        mLinkList[1] = null;
        mLinkList[2] = null;
        mLinkList[3] = null;
        mLinkList[4] = null;

        mShareStr = null;
        // Placeholder marking the load as done; it is overwritten when the first entry sets the
        // update text below.
        mLastUpdate = " ";

        mWeatherInfoList.clear();

        // Today's window comes from DateUtil in the city's zone. Each later window is shifted by
        // 86400 seconds per day, so day 2 spans todayBegin+172800 to todayEnd+172800.
        long todayBegin = DateUtil.getEpochAfter(timeZone);
        long todayEnd = DateUtil.getEpochBefore(timeZone);
        long day1Begin = todayBegin + 86400;
        long day1End = todayEnd + 86400;
        long day2Begin = todayBegin + 86400 + 86400;
        long day2End = todayEnd + 86400 + 86400;
        long day3Begin = todayBegin + 86400 + 86400 + 86400;
        long day3End = todayEnd + 86400 + 86400 + 86400;
        long day4Begin = todayBegin + 86400 + 86400 + 86400 + 86400;
        long day4End = todayEnd + 86400 + 86400 + 86400 + 86400;
        String unit = WeatherConfig.getTemperatureUnitString(mActivity);
        TextUtils.getLayoutDirectionFromLocale(locale);
        // Gives max and min as "25°C/18°C" with unit "°C"; for Arabic locales the slash goes
        // before the unit instead.
        String unitWithSep = unit + "/";
        if (locale.getLanguage().contains("ar")) {
            unitWithSep = "/" + unit;
        }

        // at most five days are shown
        for (int i = 0; i < forcastList.size() && i < 5; ++i) {
            // Only the first five list entries are looked at, so an entry at position five or
            // later is never shown, even if it falls in a window.
            Forcast forcast = forcastList.get(i);
            long time = forcast.getmEpochDate();
            int weatherIdDay = forcast.getmWeatherIdDay();
            int weatherIdNight = forcast.getmWeatherIdNight();
            // The icon starts from the day weather id alone; the two branches below may replace
            // it.
            int weatherId = WeatherIconUtil.getWorstWeatherId(weatherIdDay);
            String status = forcast.getmWeatherDay();
            String statusNight = forcast.getmWeatherNight();

            boolean supportNight = false;
            // When day and night text differ, the icon id is worked out from both ids. Only the
            // Sina source joins the two texts with the "to" string.
            if (!status.equals(statusNight)) {
                if (supportNight
                        || WeatherConfig.getWeatherSourceType(mActivity) == WeatherConfig.SOURCE_TYPE_SINA) {
                    status = status
                            + mActivity.getString(R.string.weather_to)
                            + statusNight;
                }
                weatherId = WeatherIconUtil.getWorstWeatherId(weatherIdDay,
                        weatherIdNight);
            }
            // For the Accu source at night, the night text and night id replace what was chosen
            // above.
            if (WeatherConfig.getWeatherSourceType(mActivity) == WeatherConfig.SOURCE_TYPE_ACCU
                    && !WeatherIconUtil.isDayTime()) {
                status = statusNight;
                weatherId = WeatherIconUtil.getWorstWeatherId(weatherIdNight);
            }

            // The first entry always sets the update time, even when its epoch falls outside all
            // five windows.
            if (i == 0) {
                String timeStr;
                long updateTime = forcast.getmPublishTime();

                // The time alone is shown for a publish time in the city's today; older times show
                // the month and day.
                if (DateUtil.isToday(updateTime, timeZone)) {
                    timeStr = DateUtil.getDateStr(updateTime, "HH:mm");
                } else {
                    timeStr = DateUtil
                            .getDateStrByLocal(locale, updateTime, skeleton,
                                    true);
                }
                setLastUpdateTime(timeStr);
                mLastUpdate = mActivity.getString(R.string.update_at, timeStr);
            }

            // The share text starts with the city name at the first entry of the five days, so
            // it stays null until one is seen. Each day then appends one line.
            if (mShareStr == null && time >= todayBegin && time <= day4End) {
                mShareStr = mAddedCity.getmCityName() + "\n";
            }
            // The windows are tried in order and at most one branch runs per entry. If two entries
            // fall in the same window, the later one overwrites the labels and both are added to
            // the chart.
            if (time >= todayBegin && time <= todayEnd) {
                mShareStr += DateUtil.getDateStrByLocal(locale, time, skeleton,
                        timeZone, true) + " ";
                mShareStr += status + "\n";

                mBackGroundDrawableId = WeatherIconUtil.getWeatherBgRes(
                        mActivity, weatherId, true);
                mMainStatusText.setText(status);

                mMainStatusText.setVisibility(View.VISIBLE);

                // Current conditions are read again for today's entry. Without them, the large
                // 106dip size is not applied and the text is set to 34sp.
                CurrentConditions currentConditions = WeaherApi
                        .getCurrentConditions(mActivity,
                                mAddedCity.getmCityServerId());
                if (currentConditions != null) {
                    String tempString = WeatherConfig.getTemperatureValue(
                            mActivity, currentConditions.getmTemperature());
                    mMainTempTodayText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                            106);
                    mMainTempTodayText.setText(tempString);
                    TextView mainTempCel = (TextView) findViewById(R.id.mainTempCel);
                    mainTempCel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 96);
                    mainTempCel.setVisibility(View.VISIBLE);
                } else
                    mMainTempTodayText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            34);

                mMainStatusImg.setImageResource(WeatherIconUtil
                        .getWeatherIconRes(mActivity, weatherId));
                ImageView day0Icon = ((ImageView) findViewById(R.id.day0img));
                day0Icon.setImageResource(WeatherIconUtil.getWeatherIconRes(
                        mActivity, weatherId));
                day0Icon.setContentDescription(status);
                final String StatusTx = status;
                day0Icon.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SmplToast.show(mActivity, StatusTx);
                    }
                });

                TextView day0temp = (TextView) findViewById(R.id.day0temp);
                String maxTemperature = WeatherConfig.getTemperatureValue(
                        mActivity, forcast.getmMaxTemperature());
                String minTemperature = WeatherConfig.getTemperatureValue(
                        mActivity, forcast.getmMinTemperature());
                day0temp.setText(maxTemperature + unitWithSep + minTemperature
                        + unit);

                // Chart indexes run 1 to 5 from today to day 4, matching the slot order.
                addCityWeatherInfoList(forcast, 1);

                // Wind and life indexes come only from today's entry.
                updateIndexView(forcast, timeZone);

                // Today's link, read through getLinkStr0.
                mLinkList[0] = forcast.getmLink();
            } else if (time >= day1Begin && time <= day1End) {
                mShareStr += DateUtil.getDateStrByLocal(locale, time, skeleton,
                        timeZone, true) + " ";
                mShareStr += status + "\n";
                TextView day1temp = (TextView) findViewById(R.id.day1temp);
                ImageView day1Icon = ((ImageView) findViewById(R.id.day1img));

                day1Icon.setContentDescription(status);
                String maxTemperature = WeatherConfig.getTemperatureValue(
                        mActivity, forcast.getmMaxTemperature());
                String minTemperature = WeatherConfig.getTemperatureValue(
                        mActivity, forcast.getmMinTemperature());
                day1temp.setText(maxTemperature + unitWithSep + minTemperature
                        + unit);

                day1Icon.setImageResource(WeatherIconUtil.getWeatherIconRes(
                        mActivity, weatherId));
                final String StatusTx = status;
                day1Icon.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SmplToast.show(mActivity, StatusTx);
                    }
                });
                // Day 1 slot: same steps as today, without the main status, temperature or
                // indexes.
                addCityWeatherInfoList(forcast, 2);
                mLinkList[1] = forcast.getmLink();
            } else if (time >= day2Begin && time <= day2End) {
                mShareStr += DateUtil.getDateStrByLocal(locale, time, skeleton,
                        timeZone, true) + " ";
                mShareStr += status + "\n";

                TextView day2temp = (TextView) findViewById(R.id.day2temp);
                ImageView day2Icon = ((ImageView) findViewById(R.id.day2img));
                String maxTemperature = WeatherConfig.getTemperatureValue(
                        mActivity, forcast.getmMaxTemperature());
                String minTemperature = WeatherConfig.getTemperatureValue(
                        mActivity, forcast.getmMinTemperature());
                day2temp.setText(maxTemperature + unitWithSep + minTemperature
                        + unit);
                day2Icon.setImageResource(WeatherIconUtil.getWeatherIconRes(
                        mActivity, weatherId));
                day2Icon.setContentDescription(status);
                final String StatusTx = status;
                day2Icon.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SmplToast.show(mActivity, StatusTx);
                    }
                });

                addCityWeatherInfoList(forcast, 3);

                mLinkList[2] = forcast.getmLink();
            } else if (time >= day3Begin && time <= day3End) {
                mShareStr += DateUtil.getDateStrByLocal(locale, time, skeleton,
                        timeZone, true) + " ";
                mShareStr += status + "\n";

                TextView day3temp = (TextView) findViewById(R.id.day3temp);
                ImageView day3Icon = ((ImageView) findViewById(R.id.day3img));
                String maxTemperature = WeatherConfig.getTemperatureValue(
                        mActivity, forcast.getmMaxTemperature());
                String minTemperature = WeatherConfig.getTemperatureValue(
                        mActivity, forcast.getmMinTemperature());
                day3temp.setText(maxTemperature + unitWithSep + minTemperature
                        + unit);
                day3Icon.setImageResource(WeatherIconUtil.getWeatherIconRes(
                        mActivity, weatherId));
                day3Icon.setContentDescription(status);
                final String StatusTx = status;
                day3Icon.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SmplToast.show(mActivity, StatusTx);
                    }
                });

                addCityWeatherInfoList(forcast, 4);

                mLinkList[3] = forcast.getmLink();
            } else if (time >= day4Begin && time <= day4End) {
                mShareStr += DateUtil.getDateStrByLocal(locale, time, skeleton,
                        timeZone, true) + " ";
                mShareStr += status + "\n";

                TextView day4temp = (TextView) findViewById(R.id.day4temp);
                ImageView day4Icon = ((ImageView) findViewById(R.id.day4img));

                day4Icon.setContentDescription(status);

                String maxTemperature = WeatherConfig.getTemperatureValue(
                        mActivity, forcast.getmMaxTemperature());
                String minTemperature = WeatherConfig.getTemperatureValue(
                        mActivity, forcast.getmMinTemperature());
                day4temp.setText(maxTemperature + unitWithSep + minTemperature
                        + unit);
                day4Icon.setImageResource(WeatherIconUtil.getWeatherIconRes(
                        mActivity, weatherId));
                final String StatusTx = status;
                day4Icon.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SmplToast.show(mActivity, StatusTx);
                    }
                });
                // A day-4 entry means the data reaches far enough, so the handler will not start a
                // web refresh.
                mIsOlderData = false;
                mLinkList[4] = forcast.getmLink();
                addCityWeatherInfoList(forcast, 5);
            }
        }

        // The chart gets the rebuilt list even when no entry matched a window, in which case the
        // list is empty.
        mLineView.setWeatherChartInfo(mWeatherInfoList);
        if (TextUtils.isEmpty(mLinkList[0])) {
        }
    }

    /**
     * Fills the wind text and the life index rows from one forecast; a null forecast changes
     * nothing. Where isRightReadLanguage is true the colon follows the value, otherwise it comes
     * before it.
     */
    private void updateIndexView(Forcast forcast, int timeZone) {
        if (forcast != null) {
            ArrayList<Source.LifeIndex> lifeIndexList = WeaherApi.genLifeIndexList(
                    mActivity, forcast, timeZone);
            boolean isRightLanguage = LanguageUtils.isRightReadLanguage(mActivity);

            String windValue;
            // With no day wind direction the value shows only the not-available string.
            if (TextUtils.isEmpty(forcast.getmWindDirectionDay())) {
                // no day wind, so the night wind is not checked
                if(isRightLanguage){
                    windValue = mActivity.getString(R.string.na) + " :";
                }else{
                    windValue = ": " + mActivity.getString(R.string.na);
                }
            } else if(isRightLanguage){
                // One wind value is shown when the directions match or the powers match. Otherwise
                // both are joined: day "N" power "3" and night "S" power "4" give "N 3", the "to"
                // string, then "S 4".
                if(forcast.getmWindDirectionDay().equals(forcast.getmWindDirectionNight()) || 
                        forcast.getmWindPowerDay(mActivity).equals(forcast.getmWindPowerNight(mActivity))){
                    windValue = forcast.getmWindDirectionDay() + " " + forcast.getmWindPowerDay(mActivity);
                }else{
                    windValue = forcast.getmWindDirectionDay() + " "
                            + forcast.getmWindPowerDay(mActivity)
                            + mActivity.getString(R.string.weather_to)
                            + forcast.getmWindDirectionNight() + " "
                            + forcast.getmWindPowerNight(mActivity);
                }
            }else{
                if(forcast.getmWindDirectionDay().equals(forcast.getmWindDirectionNight()) || 
                        forcast.getmWindPowerDay(mActivity).equals(forcast.getmWindPowerNight(mActivity))){
                    windValue =  ": " + forcast.getmWindDirectionDay() + " " 
                            + forcast.getmWindPowerDay(mActivity) ;
                }else{
                    windValue = ": " + forcast.getmWindDirectionDay() + " "
                            + forcast.getmWindPowerDay(mActivity)
                            + mActivity.getString(R.string.weather_to)
                            + forcast.getmWindDirectionNight() + " "
                            + forcast.getmWindPowerNight(mActivity);
                }   

            }
            mWindValue.setText(windValue);
            // Old rows are removed first so repeated loads do not stack index rows.
            mViewZSDetail.removeAllViews();
            int i = 0;
            // Each row holds up to two indexes, so i moves one or two steps. For example five
            // indexes make three rows, and the last row's second slot is left as inflated.
            while (i < lifeIndexList.size()) {
                Source.LifeIndex lifeIndex = lifeIndexList.get(i);
                View view = mInflater.inflate(R.layout.life_index_layout, null);
                ImageView indexIcon1 = (ImageView) view
                        .findViewById(R.id.indexIcon1);
                TextView indexType1 = (TextView) view
                        .findViewById(R.id.indexType1);
                TextView indexValue1 = (TextView) view
                        .findViewById(R.id.indexValue1);

                ImageView indexIcon2 = (ImageView) view
                        .findViewById(R.id.indexIcon2);
                TextView indexType2 = (TextView) view
                        .findViewById(R.id.indexType2);
                TextView indexValue2 = (TextView) view
                        .findViewById(R.id.indexValue2);

                indexIcon1.setImageResource(lifeIndex.mTypeIconId);
                indexType1.setText(lifeIndex.mTypeStrId);
                if(isRightLanguage){
                    indexValue1.setText(lifeIndex.mValue + " :");
                }else{
                    indexValue1.setText(": " + lifeIndex.mValue);
                }

                // The first slot is filled even when its type string id is zero; only the second
                // slot is checked.
                ++i;

                // A hidden second index is still used up, so it is not shown in the next row.
                if (i < lifeIndexList.size()) {
                    View index2View = view.findViewById(R.id.index2);
                    lifeIndex = lifeIndexList.get(i);
                    if (lifeIndex.mTypeStrId == 0) {
                        // index without a type string is hidden
                        index2View.setVisibility(View.GONE);
                    } else {
                        index2View.setVisibility(View.VISIBLE);
                        indexIcon2.setImageResource(lifeIndex.mTypeIconId);
                        indexType2.setText(lifeIndex.mTypeStrId);
                        if(isRightLanguage)
                            indexValue2.setText(lifeIndex.mValue + " :");
                        else
                            indexValue2.setText(": " + lifeIndex.mValue);
                    }
                    ++i;
                }

                // The row is added after both slots are set up.
                mViewZSDetail.addView(view);
            }
        }
    }

    public String getShareStr() {
        // Null until a load contains an entry for one of the five days.
        return mShareStr;
    }

    public String getCityName() {
        return mAddedCity.getmCityName();
    }

    public String getCityServerId() {
        return mAddedCity.getmCityServerId();
    }

    /**
     * Lets callers see whether a web refresh is running.
     */
    public boolean isUpdating() {
        return mIsUpdating;
    }

    /**
     * Null before the first non-empty load, afterwards the update-at text built from the first
     * entry's publish time.
     */
    public String getLastUpdate() {
        return mLastUpdate;
    }

    /**
     * Each call starts a separate thread for the city id read at that moment; the outcome comes
     * back only through MSG_REFRESHED.
     */
    public void forceUpdate() {
        ForceUpdateThread thread = new ForceUpdateThread(
                mAddedCity.getmCityServerId());
        thread.start();
    }

    /**
     * Web refresh for one city. It tells the handler it has started, syncs and stores forecasts
     * and current conditions, then reports one combined success flag.
     */
    public class ForceUpdateThread extends Thread {

        private String mCityServerId;

        public ForceUpdateThread(String cityServerId) {
            mCityServerId = cityServerId;
        }

        /**
         * MSG_REFRESHING is sent first so isUpdating() is true while the network calls run.
         */
        public void run() {
            Message msg = mHandler.obtainMessage(MSG_REFRESHING);
            mHandler.sendMessage(msg);

            boolean isSuccess = false;

            // Forecasts are stored only when the web returns a non-empty list; otherwise the
            // stored ones stay as they were.
            ArrayList<Forcast> forcastList = WeaherApi.syncForcastByWeb(
                    mActivity, mCityServerId);
            Logging.d("MainWeatherInfoView ForceUpdateThread cityServerId = "
                    + mCityServerId);
            Logging.d("MainWeatherInfoView ForceUpdateThread forcastList = "
                    + forcastList);
            if (forcastList != null && forcastList.size() > 0) {
                Logging.d("MainWeatherInfoView ForceUpdateThread forcastList.size() = "
                        + forcastList.size());
                WeaherApi.fillForcastData(mActivity, mCityServerId, forcastList);
                isSuccess = true;
            }

            // Success needs both parts. A failed conditions sync gives false even after forecasts
            // were stored, so the user sees the failure toast and no reload.
            CurrentConditions currentConditions = WeaherApi
                    .syncCurrentConditionsByWeb(mActivity, mCityServerId);
            if (currentConditions != null) {
                WeaherApi.fillCurrentConditionsData(mActivity, mCityServerId,
                        currentConditions);
            } else {
                isSuccess = false;
            }

            // The flag is boxed as a Boolean, which the MSG_REFRESHED case casts back.
            msg = mHandler.obtainMessage(MSG_REFRESHED,
                    Boolean.valueOf(isSuccess));
            mHandler.sendMessage(msg);
        }
    }

    /**
     * adds one day of the forecast to the chart data
     * 
     * @param forcast
     */

    private void addCityWeatherInfoList(Forcast forcast, int index) {
        // Builds one chart point with a month-day label in the city's time zone, the slot index
        // and the min and max temperatures, then appends it to the list passed to the chart.
        long time = forcast.getmEpochDate();
        int timeZone = mAddedCity.getmTimeZone();
        WeatherChartInfo info = new WeatherChartInfo();
        info.setDay(DateUtil.getDateStrByLocal(mActivity.getResources()
                .getConfiguration().locale, time, "MM dd", timeZone, true));
        info.setIndex(index);
        info.setTempMin(mActivity, forcast.getmMinTemperature());
        info.setTempMax(mActivity, forcast.getmMaxTemperature());

        mWeatherInfoList.add(info);
    }
}

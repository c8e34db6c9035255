/*
 * Shows the weather for one saved city: a header with today's status, temperature, date and
 * reminder icons, a five-day trend chart, four forecast cards, rows of life indexes and a child
 * fragment with live photos. onCreateView resolves the city from the database id in the arguments,
 * wires the views, registers a broadcast receiver and calls updateView, which rebuilds the page
 * from the stored forecasts. A refresh runs through RefreshTask, which syncs forecasts and current
 * conditions from the web off the main thread and calls updateView when the forecasts arrive; the
 * receiver also calls updateView when the unit, the forecast or the location city changes. The
 * pull-to-refresh callbacks stretch the header image. The share and screenshot buttons build
 * ACTION_SEND intents in a popup, and the popup's show and dismiss events are forwarded to an
 * outer listener.
 */
package com.lenovo.weather.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.utlis.StartAvtUtil;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.chart.LineView;
import com.lenovo.weather.chart.WeatherChartInfo;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.CurrentConditions;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.net.HttpHelper;
import com.lenovo.weather.source.Source;
import com.lenovo.weather.utlis.CommonUtil;
import com.lenovo.weather.utlis.CustomToast;
import com.lenovo.weather.utlis.DateUtil;
import com.lenovo.weather.utlis.DensityUtil;
import com.lenovo.weather.utlis.LanguageUtils;
import com.lenovo.weather.utlis.Logging;
import com.lenovo.weather.utlis.WeatherIconUtil;
import com.lenovo.weather.widget.RefreshScrollView;
import com.lenovo.weather.widget.ScrollLayout;
import com.lenovo.weather.widget.SharePopupWindow;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 天气详情页面
 *
 */
public class WeatherDetailFragment extends Fragment implements View.OnClickListener,
        RefreshScrollView.OnPullMoveListener, SharePopupWindow.OnSharePopupWindowShowDismissListener {

    /**
     * 城市数据库ID 参数
     */
    private static final String EXTRA_ID = "EXTRA_ID";
    /**
     * 参数 不缩放
     */
    public static final double NO_ZOOM = 1.f;
    /**
     * 参数 放大两倍
     */
    public static final double ZOOM_X2 = 2.f;

    /**
     * 下拉刷新,刷新成功标志
     */
    private static final int REFRESH_SUCCESS = 0;
    /**
     * 下拉刷新,刷新失败标志
     */
    private static final int REFRESH_FAILURE = 1;
    /**
     * 请求码,添加城市
     */
    private static final int REQUSET_CODE_ADD_CITY = 0;

    /**
     * 天气刷新任务类
     */
    RefreshTask mRefreshTask;
    /**
     * 自定义控件 可下拉刷新的滚动视图
     */
    RefreshScrollView mMainScroll;
    /**
     * 天气详情页面根布局
     */
    private ViewGroup mLlRoot;
    /**
     * 天气详情页面,默认城市提示
     */
    private View mRemindDefCity;
    /**
     * 天气详情页面,定位城市提示
     */
    private View mRemindLocate;
    /**
     * 天气详情页面顶部,下雨提醒
     */
    private View mRemindUmbre;
    /**
     * 天气详情页面顶部,高温/低温提醒
     */
    private ImageView mRemindTemp;
    /**
     * 天气详情页面顶部,区,城市名称
     */
    private TextView mTvCityName;
    /**
     * 天气详情页面顶部,天气详情
     */
    private TextView mTvStatus;
    /**
     * 天气详情页面顶部,日期
     */
    private TextView mTvDate;
    /**
     * 天气详情页面顶部,Logo
     */
    private ImageView mIvLogo;
    /**
     * 天气详情页面顶部,图片背景
     */
    private ImageView mHeadBg;

    /**
     * Label beside the wind value; onCreateView picks its text by the weather source type.
     */
    private TextView mPowerLabel;

    /**
     * 按钮视图,查看更多天气
     */
    private View mViewMore;
    /**
     * 天气详情页面顶部,温度
     */
    private TextView mTvTemp;

    /**
     * 天气详情页面顶部,图表
     */
    private ViewGroup mFlChart;
    /**
     * 天气详情页面顶部,图表
     */
    private LineView mLineView;

    /**
     * 天气详情页面顶部,图表,第1天
     */
    private TextView mTrendDay1;
    /**
     * 天气详情页面顶部,图表,第2天
     */
    private TextView mTrendDay2;
    /**
     * 天气详情页面顶部,图表,第3天
     */
    private TextView mTrendDay3;
    /**
     * 天气详情页面顶部,图表,第4天
     */
    private TextView mTrendDay4;
    /**
     * 天气详情页面顶部,图表,第5天
     */
    private TextView mTrendDay5;

    /**
     * 天气详情页面顶部,指数
     */
    private ViewGroup mViewZSDetail;

    /**
     * 天气详情页面顶部,风向
     */
    private TextView mWindValue;

    /**
     * 分享菜单按钮
     */
    private View mBtnShare;
    /**
     * 截图分享菜单按钮
     */
    private View mBtnScreenshots;
    /**
     * 刷新菜单按钮
     */
    private View mBtnRefresh;
    /**
     * 刷新顶部图标,"刷新"
     */
    private View mIvRefresh;
    /**
     * 刷新顶部进度条,"刷新"
     */
    private View mPbRefresh;

    /**
     * 当前的城市数据实体
     */
    private AddedCity mAddedCity;

    /**
     * 城市数据库ID
     */
    private long mId;

    /**
     * 上一次天气数据更新时间
     */
    private String mLastUpdate;

    /**
     * 天气图片上方的空白部分布局
     */
    private View mHeadTop;
    /**
     * 天气图片的高度最大值
     */
    int mHeadDrawableMaxHeight = -1;
    /**
     * 天气图片的高度当前值
     */
    int mHeadImageHeight = -1;

    /**
     * 天气详情页面,未来四天的预报天气详情布局
     */
    private ViewGroup mDetail01, mDetail02, mDetail03, mDetail04;

    /**
     * 可左右切换的更多内容布局(第二屏为实景照片)
     */
    private ScrollLayout mScrollLayout;

    /**
     * Container that hosts the live photo child fragment; its height is set when the ScrollLayout
     * switches to its second screen.
     */
    private FrameLayout mLivePhotos;

    /**
     * 根布局动画的监听器
     */
    private Animation.AnimationListener mLayoutAnimationListener;

    /**
     * 分享时候需要用的天气数据
     */
    private String mShareStr;

    /**
     * 天气数据图表数据源
     */
    List<WeatherChartInfo> mWeatherInfoList = new ArrayList<>();

    /**
     * 是否在刷新天气数据中
     */
    private boolean mIsUpdating = false;
    /**
     * 是否为旧的天气数据(缺少第5天的预报)
     */
    private boolean mIsOlderData = false;

    /**
     * 跳转到原始天气页面的链接
     */
    private String[] mLinkList = new String[5];

    /**
     * 监听城市变化,天气数据更新的广播接收器
     */
    private MyReceiver mMyReceiver;
    /**
     * 天气背景图片的初始高度
     */
    private int startHeight = 0;
    /**
     * 是否在显示分享窗口
     */
    private boolean mIsSharePopupWindowShowing = false;

    /**
     * 当前添加的照片片段
     */
    private WeatherLivePhotoFragment mWeatherLivePhotoFragment;

    /**
     * Outer listener that receives the popup show and dismiss events forwarded by this fragment;
     * it may be null, and the callbacks check for that.
     */
    private SharePopupWindow.OnSharePopupWindowShowDismissListener mOnSharePopupWindowShowDismissListener;

    /**
     * 创建城市天气详情页面
     *
     * @param id 城市数据库ID
     * @return 返回城市天气详情页面
     */
    public static WeatherDetailFragment newInstance(long id) {
        // The id goes into the arguments Bundle, which the framework keeps when it recreates the
        // fragment, so onCreate can read the id back.
        WeatherDetailFragment f = new WeatherDetailFragment();
        Bundle args = new Bundle();
        args.putLong(EXTRA_ID, id);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mId keeps its default of 0 and the city lookup in onCreateView works
        // with that value.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mId = bundle.getLong(EXTRA_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View root = inflater.inflate(
                R.layout.weather_detail_fragment, container, false);

        mMainScroll = (RefreshScrollView) root.findViewById(R.id.main_scroll);
        // The scrollable content is inflated on its own and handed to RefreshScrollView.addChild,
        // so it needs no parent when inflated.
        LinearLayout contentLayout = (LinearLayout) inflater.inflate(R.layout.weather_detail_fragment_content, null);
        mMainScroll.addChild(contentLayout);
        mMainScroll.setOnPullMoveListener(this);
        // With no network, no task will finish the refresh, so onRefreshComplete is called right
        // away to reset the pull header after the error toast.
        mMainScroll.setonRefreshListener(new RefreshScrollView.OnRefreshListener() {
            public void onRefresh() {
                if (HttpHelper.netable(getActivity())) {
                    forceUpdate();
                } else {
                    CustomToast.show(getActivity(), R.string.netErrorMsg);
                    mMainScroll.onRefreshComplete();
                }
            }
        });
        mLlRoot = (ViewGroup) root.findViewById(R.id.detailContentroot);
        mLlRoot.setDrawingCacheEnabled(true);
        // setLayoutAnimationListener may be called before this view exists; the stored listener is
        // applied here once the root exists.
        if (mLayoutAnimationListener != null) {
            mLlRoot.setLayoutAnimationListener(mLayoutAnimationListener);
        }
        mRemindUmbre = root.findViewById(R.id.remind_umbre);
        mRemindTemp = (ImageView) root.findViewById(R.id.remind_temp);
        mRemindLocate = root.findViewById(R.id.city_locate);
        mRemindDefCity = root.findViewById(R.id.city_def);
        mTvCityName = (TextView) root.findViewById(R.id.tvCityName);
        mTvStatus = (TextView) root.findViewById(R.id.tvStatus);
        mTvDate = (TextView) root.findViewById(R.id.tvDate);
        mIvLogo = (ImageView) root.findViewById(R.id.ivLogo);
        mHeadBg = (ImageView) root.findViewById(R.id.headBg);
        mHeadBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mPowerLabel = ((TextView) root.findViewById(R.id.power_label));
        // The ACCU source gets its own logo and wind-power label, and every other source value
        // falls to the default branch.
        switch (WeatherConfig.getWeatherSourceType(getActivity())) {
            case WeatherConfig.SOURCE_TYPE_ACCU:
                mIvLogo.setImageResource(R.drawable.accu_logo_trend);
                mPowerLabel.setText(R.string.windPower);
                break;
            default:
                mIvLogo.setImageResource(R.drawable.sina_logo_trend);
                mPowerLabel.setText(R.string.windPowerSina);
                break;
        }
        mViewMore = root.findViewById(R.id.btn_more);
        mViewMore.setOnClickListener(this);

        mTvTemp = (TextView) root.findViewById(R.id.tvTemp);
        mFlChart = (ViewGroup) root.findViewById(R.id.flChart);
        mLineView = (LineView) root.findViewById(R.id.lineView);
        mTrendDay1 = (TextView) root.findViewById(R.id.trend_day1);
        mTrendDay2 = (TextView) root.findViewById(R.id.trend_day2);
        mTrendDay3 = (TextView) root.findViewById(R.id.trend_day3);
        mTrendDay4 = (TextView) root.findViewById(R.id.trend_day4);
        mTrendDay5 = (TextView) root.findViewById(R.id.trend_day5);
        mViewZSDetail = (ViewGroup) root.findViewById(R.id.llzs);
        mWindValue = (TextView) root.findViewById(R.id.wind_value);
        mBtnShare = root.findViewById(R.id.btn_share);
        mBtnShare.setOnClickListener(this);
        mBtnScreenshots = root.findViewById(R.id.btn_screenshots);
        mBtnScreenshots.setOnClickListener(this);
        mBtnRefresh = root.findViewById(R.id.btn_refresh);
        mBtnRefresh.setOnClickListener(this);

        mIvRefresh = root.findViewById(R.id.ivRefresh);
        mPbRefresh = root.findViewById(R.id.pbRefresh);

        root.findViewById(R.id.addCity).setOnClickListener(this);
        mHeadTop = root.findViewById(R.id.head_top);

        mDetail01 = (ViewGroup) root.findViewById(R.id.detail_1);
        mDetail02 = (ViewGroup) root.findViewById(R.id.detail_2);
        mDetail03 = (ViewGroup) root.findViewById(R.id.detail_3);
        mDetail04 = (ViewGroup) root.findViewById(R.id.detail_4);

        mScrollLayout = (ScrollLayout) root.findViewById(R.id.slMore);

        // Screen 0 gives touch interception back to the main scroll view. Screen 1 takes it away,
        // so the photo page gets the gestures. It then scrolls the main view back to at most the
        // height of head_top and sizes mLivePhotos from its top edge to the bottom of the display.
        mScrollLayout.setOnViewChangeListener(new ScrollLayout.OnViewChangeListener() {
            public void OnViewChange(int view) {
                if (view == 0) {
                    mMainScroll.setCanInterceptTouch(true);
                } else if (view == 1) {
                    mMainScroll.setCanInterceptTouch(false);
                    int[] location = new int[2];
                    mScrollLayout.getLocationOnScreen(location);
                    int headTopHeiht = mHeadTop.getHeight();
                    int scrollY = mMainScroll.getScrollY();
                    int y = location[1];
                    // The screen position was read before scrollTo, so y is moved down by the
                    // distance scrolled back. Example: location 800, scrollY 300, head_top 200
                    // gives scrollTo 200 and y = 800 + 300 - 200 = 900; on a 1920-pixel display
                    // the photos get a height of 1020.
                    if (scrollY > headTopHeiht) {
                        mMainScroll.scrollTo(0, headTopHeiht);
                        y = location[1] + scrollY - headTopHeiht;
                    }

                    WindowManager wm = (WindowManager) getActivity().getSystemService(
                            Context.WINDOW_SERVICE);
                    int height = wm.getDefaultDisplay().getHeight() - y;
                    ViewGroup.LayoutParams params = mLivePhotos.getLayoutParams();
                    params.height = height;
                    mLivePhotos.setLayoutParams(params);
                    mWeatherLivePhotoFragment.showPhotos();
                }

            }
        });
        // For the ACCU source the ScrollLayout's touch interception is turned off; other sources
        // keep its default.
        switch (WeatherConfig.getWeatherSourceType(getActivity())) {

            case WeatherConfig.SOURCE_TYPE_ACCU:
                mScrollLayout.setCanInterceptTouch(false);
                break;
            default:
                break;
        }

        // The listener above reads mLivePhotos only when the screen changes, and by then this
        // assignment has run.
        mLivePhotos = (FrameLayout) root.findViewById(R.id.livePhotos);

        // Each card starts hidden with its own icon background, and updateView shows only the
        // cards for days it finds.
        initDetail(mDetail01, R.drawable.detail_icon_bg_01);
        initDetail(mDetail02, R.drawable.detail_icon_bg_02);
        initDetail(mDetail03, R.drawable.detail_icon_bg_03);
        initDetail(mDetail04, R.drawable.detail_icon_bg_04);

        // Fallback order is the city with this id, then the default city, then the first visible
        // city; get(0) needs at least one visible city, and an empty list throws.
        mAddedCity = CityApi.getCityByDbId(getActivity(), mId);
        //当前城市为空时取默认城市,没有默认城市则直接取城市列表首城市
        if (mAddedCity == null) {
            mAddedCity = CityApi.getDefCity(getActivity());
            if (mAddedCity == null) {
                mAddedCity = CityApi.getAllVisibleCity(getActivity()).get(0);
            }
        }

        // Shadow sizes are converted from dp to pixels; temperature and city name get a 2dp
        // vertical offset, status and date a 1dp offset.
        float radius = DensityUtil.dip2px(getActivity(), 3);
        float dx = 0;
        float dy2 = DensityUtil.dip2px(getActivity(), 2);
        float dy = DensityUtil.dip2px(getActivity(), 1);
        int color = getActivity().getResources().getColor(R.color.weather_info_page_text_shadow);

        mTvTemp.setShadowLayer(radius, dx, dy2, color);
        mTvCityName.setShadowLayer(radius, dx, dy2, color);
        mTvStatus.setShadowLayer(radius, dx, dy, color);
        mTvDate.setShadowLayer(radius, dx, dy, color);

        // Registered with the activity here and unregistered in onDestroyView, so each view
        // creation is paired with one removal.
        mMyReceiver = new MyReceiver(getActivity());
        mMyReceiver.registerAction();

        // The photo fragment needs mAddedCity's name, and updateView calls setWeatherStatus on it,
        // so it is created after the city lookup and before updateView.
        initLivePhotoFragment();
        updateView();
        return root;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each time the page resumes, the option animation of the scroll layout is replayed for
        // non-ACCU sources.
        startOptionAnimation();
    }

    public void startOptionAnimation() {
        // The null check covers calls made before onCreateView has built the layout.
        if (mScrollLayout != null) {
            switch (WeatherConfig.getWeatherSourceType(getActivity())) {
                case WeatherConfig.SOURCE_TYPE_ACCU:
                    break;
                default:
                    mScrollLayout.startOptionAnimation();
                    break;
            }
        }

    }

    private void initLivePhotoFragment() {
        // The city name is passed at creation; reInitView later updates it through setCityName on
        // this same instance.
        mWeatherLivePhotoFragment = WeatherLivePhotoFragment.newInstance(mAddedCity.getmCityName(), this);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.livePhotos, mWeatherLivePhotoFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    public void setLayoutAnimationListener(final Animation.AnimationListener listener) {
        // The listener is stored so that onCreateView can apply it when the view is built later.
        this.mLayoutAnimationListener = listener;
        if (mLlRoot != null) {
            mLlRoot.setLayoutAnimationListener(mLayoutAnimationListener);
        }
    }

    public void reInitView(long id) {
        // Switches this page to another city without recreating it. Unlike onCreateView there is
        // no fallback here, so the id must match a stored city.
        mId = id;
        mAddedCity = CityApi.getCityByDbId(getActivity(), mId);
        mWeatherLivePhotoFragment.setCityName(mAddedCity.getmCityName());
        updateView();
        mMainScroll.scrollTo(0, 0);
        // Screen 1 is the photo page, so photos for the new city are loaded at once when that page
        // is showing.
        if (mScrollLayout.getCurScreen() == 1) {
            mWeatherLivePhotoFragment.showPhotos();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUSET_CODE_ADD_CITY
                && Activity.RESULT_OK == resultCode) {
            // Only positive ids are accepted; -1 is the value when the "_id" extra is missing.
            long id = data.getLongExtra("_id", -1);
            if (id > 0) {
                reInitView(id);
            }
        } else if (requestCode == WeatherLivePhotoFragment.REQUEST_CODE_TAKE_PICTURE && mWeatherLivePhotoFragment != null) {
            // Camera results belong to the live photo child fragment and are handed to it
            // directly.
            mWeatherLivePhotoFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView.
        if (mMyReceiver != null) {
            getActivity().unregisterReceiver(mMyReceiver);
        }
        if (mRefreshTask != null) {
            // cancel(true) keeps a running refresh from reaching onPostExecute, which would touch
            // views of the destroyed layout.
            mRefreshTask.cancel(true);
            mRefreshTask = null;
        }
    }

    public void startAppearAnim() {
        if (mLlRoot != null) {
            // Replays the root's layout animation; events go to the listener from
            // setLayoutAnimationListener.
            mLlRoot.scheduleLayoutAnimation();
        }
    }

    private void updateView() {
        // Resets the city header and badges, hides the reminders and the four cards so nothing
        // from the last data stays, then loads stored forecasts; an exception is logged and the
        // reset state stays.
        mTvCityName.setText(mAddedCity.getmCityName());

        // Type 1 shows the default-city badge; the location badge needs a non-zero type and a
        // location city.
        if (1 == mAddedCity.getmType()) {
            mRemindDefCity.setVisibility(View.VISIBLE);
        } else {
            mRemindDefCity.setVisibility(View.GONE);
        }

        if (0 != mAddedCity.getmType()
                && mAddedCity.ismIsLocation()) {
            mRemindLocate.setVisibility(View.VISIBLE);
        } else {
            mRemindLocate.setVisibility(View.GONE);
        }

        mRemindUmbre.setVisibility(View.GONE);
        mRemindTemp.setVisibility(View.GONE);

        mDetail01.setVisibility(View.GONE);
        mDetail02.setVisibility(View.GONE);
        mDetail03.setVisibility(View.GONE);
        mDetail04.setVisibility(View.GONE);

        try {
            ArrayList<Forcast> forcastList = WeaherApi.getForcasts(getActivity(), mAddedCity.getmCityServerId());
            updateView(forcastList);
        } catch (Exception e) {
            Logging.e("WeatherDetailFragment updateView Exception", e);
        }
    }

    /**
     * Resets all per-city state, then walks at most the first five forecasts and places each by
     * its epoch date in the city's time zone: today fills the header, the next four days fill
     * cards 1 to 4 and trend labels 2 to 5, and dates outside these windows are skipped.
     */
    private void updateView(ArrayList<Forcast> forcastList) {
        Logging.d("WeatherDetailFragment updateView forcastList=" + forcastList);
        // Set back to false only when a forecast for the fourth day after today is found.
        mIsOlderData = true;
        mLinkList[0] = null;
        mLinkList[1] = null;
        mLinkList[2] = null;
        mLinkList[3] = null;
        mLinkList[4] = null;
        mShareStr = null;
        mLastUpdate = " ";
        mWeatherInfoList.clear();
        clearDateText();
        if (forcastList != null && forcastList.size() > 0) {
            mFlChart.setVisibility(View.VISIBLE);
            Logging.d("WeatherDetailFragment updateView forcastList.size()=" + forcastList.size());
            int timeZone = mAddedCity.getmTimeZone();
            for (int i = 0; i < forcastList.size() && i < 5; i++) {
                Forcast forcast = forcastList.get(i);
                long time = forcast.getmEpochDate();
                int weatherIdDay = forcast.getmWeatherIdDay();
                int weatherIdNight = forcast.getmWeatherIdNight();
                // The worse of the day and night ids picks the header background, the card icon
                // and the rain check.
                int weatherId = WeatherIconUtil.getWorstWeatherId(weatherIdDay, weatherIdNight);
                String status = forcast.getmWeatherDay();
                String statusNight = forcast.getmWeatherNight();
                // When day and night differ, the status reads day, joiner, night, and the joiner
                // string depends on the source; for example a sunny day and a rainy night give the
                // sunny text, the joiner and the rain text.
                if (!status.equals(statusNight)) {
                    switch (WeatherConfig.getWeatherSourceType(getActivity())) {
                        case WeatherConfig.SOURCE_TYPE_ACCU:
                            status += getString(R.string.weather_to) + statusNight;
                            break;
                        default:
                            status += getString(R.string.weather_to_sina) + statusNight;
                            break;
                    }
                }
                // Built as max, slash, min and the unit string, with both values converted by
                // WeatherConfig for the current unit.
                String tempString = WeatherConfig.getTemperatureValue(getActivity(), forcast.getmMaxTemperature()) + "/"
                        + WeatherConfig.getTemperatureValue(getActivity(), forcast.getmMinTemperature())
                        + WeatherConfig.getTemperatureUnitString(getActivity());

                // Only the first entry's publish time is used; it shows as HH:mm when it falls on
                // today in the city's zone, otherwise as MM-dd.
                if (i == 0) {
                    long updateTime = forcast.getmPublishTime();
                    String timeStr;
                    if (DateUtil.isToday(updateTime, timeZone)) {
                        timeStr = DateUtil.getDateStr(updateTime, "HH:mm");
                    } else {
                        timeStr = DateUtil.getDateStr(updateTime, "MM-dd");
                    }
                    mMainScroll.setLastUpdateTime(timeStr);
                    mLastUpdate = getString(R.string.update_at, timeStr);
                }
                // The day 3 and day 4 windows are today's bounds shifted by 3 and 4 times 86400
                // seconds; with a todayBegin of T, day 3 starts at T + 259200.
                long todayBegin = DateUtil.getEpochAfter(timeZone);
                long todayEnd = DateUtil.getEpochBefore(timeZone);
                long day3Begin = todayBegin + 86400L * 3;
                long day3End = todayEnd + 86400L * 3;
                long day4Begin = todayBegin + 86400L * 4;
                long day4End = todayEnd + 86400L * 4;

                // The share text starts with the city name at the first entry of the five days.
                // Each day branch then appends one line.
                if (mShareStr == null && time >= todayBegin && time <= day4End) {
                    mShareStr = mAddedCity.getmCityName() + "\n";
                }
                // Today's entry fills the header, the reminders, the first trend label, link slot
                // 0 and the life indexes.
                if (DateUtil.isToday(time, timeZone)) {
                    mShareStr += DateUtil.getDateStr(time, "MM-dd", timeZone) + " ";
                    mShareStr += status + "\n";

                    mTvStatus.setText(status);

                    mTvDate.setText(DateUtil.getDateStr(getActivity(), time, timeZone));
                    mTvTemp.setText(tempString);

                    // The hot reminder wins over the cold one; both compare the raw temperatures
                    // with the alarm thresholds from WeatherConfig.
                    if (forcast.getmMaxTemperature() >= WeatherConfig.getAlarmMaxTemp(getActivity())) {
                        mRemindTemp.setVisibility(View.VISIBLE);
                        mRemindTemp.setImageResource(R.drawable.icon_remind_hot);
                    } else if (forcast.getmMinTemperature() <= WeatherConfig.getAlarmMinTemp(getActivity())) {
                        mRemindTemp.setVisibility(View.VISIBLE);
                        mRemindTemp.setImageResource(R.drawable.icon_remind_cold);
                    } else {
                        mRemindTemp.setVisibility(View.GONE);
                    }

                    if (WeatherIconUtil.isInRainsIcon(weatherId)) {
                        mRemindUmbre.setVisibility(View.VISIBLE);
                    } else {
                        mRemindUmbre.setVisibility(View.GONE);
                    }

                    mHeadBg.setImageResource(WeatherIconUtil.getWeatherTopRes(weatherId));

                    mTrendDay1.setText(DateUtil.getDateStr(time, "MM.dd", timeZone));
                    mLinkList[0] = forcast.getmLink();

                    // The index gives the chart position, 1 for today up to 5 for the fourth day
                    // after.
                    addCityWeatherInfoList(forcast, 1);
                    // Wind and life indexes come only from today's forecast.
                    updateIndexView(forcast, timeZone);
                } else if (DateUtil.isTomorrow(time, timeZone)) {
                    mDetail01.setVisibility(View.VISIBLE);
                    mShareStr += DateUtil.getDateStr(time, "MM-dd", timeZone) + " ";
                    mShareStr += status + "\n";
                    mTrendDay2.setText(DateUtil.getDateStr(time, "MM.dd", timeZone));
                    mLinkList[1] = forcast.getmLink();
                    updateDetailView(mDetail01, weatherId,
                            DateUtil.getDateStr(time, "MM.dd E", timeZone),
                            status, tempString, mLinkList[1]);

                    addCityWeatherInfoList(forcast, 2);
                } else if (DateUtil.isTheDayAfterTomorrow(time, timeZone)) {
                    mDetail02.setVisibility(View.VISIBLE);
                    mShareStr += DateUtil.getDateStr(time, "MM-dd", timeZone) + " ";
                    mShareStr += status + "\n";
                    mTrendDay3.setText(DateUtil.getDateStr(time, "MM.dd", timeZone));
                    mLinkList[2] = forcast.getmLink();
                    updateDetailView(mDetail02, weatherId,
                            DateUtil.getDateStr(time, "MM.dd E", timeZone),
                            status, tempString, mLinkList[2]);

                    addCityWeatherInfoList(forcast, 3);
                } else if (time >= day3Begin && time <= day3End) {
                    mDetail03.setVisibility(View.VISIBLE);
                    mShareStr += DateUtil.getDateStr(time, "MM-dd", timeZone) + " ";
                    mShareStr += status + "\n";
                    mTrendDay4.setText(DateUtil.getDateStr(time, "MM.dd", timeZone));
                    mLinkList[3] = forcast.getmLink();
                    updateDetailView(mDetail03, weatherId,
                            DateUtil.getDateStr(time, "MM.dd E", timeZone),
                            status, tempString, mLinkList[3]);

                    addCityWeatherInfoList(forcast, 4);
                } else if (time >= day4Begin && time <= day4End) {
                    mDetail04.setVisibility(View.VISIBLE);
                    mShareStr += DateUtil.getDateStr(time, "MM-dd", timeZone) + " ";
                    mShareStr += status + "\n";
                    mTrendDay5.setText(DateUtil.getDateStr(time, "MM.dd", timeZone));
                    mLinkList[4] = forcast.getmLink();
                    updateDetailView(mDetail04, weatherId,
                            DateUtil.getDateStr(time, "MM.dd E", timeZone),
                            status, tempString, mLinkList[4]);

                    addCityWeatherInfoList(forcast, 5);
                    mIsOlderData = false;
                }
            }
            // The layout normally supplies mLineView; when it is null a new chart replaces
            // whatever mFlChart holds, otherwise the existing chart gets the rebuilt list.
            if (null == mLineView) {
                mLineView = new LineView(getActivity(), mWeatherInfoList);
                mFlChart.removeAllViews();
                mFlChart.addView(mLineView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            } else {
                mLineView.setWeatherChartInfo(mWeatherInfoList);
            }
            // The share text also serves as the weather status of the photo page, and it stays
            // null when no entry fell into the five-day window.
            mWeatherLivePhotoFragment.setWeatherStatus(mShareStr);
        } else {
            // With no forecasts, the header text is blanked with spaces, the chart is hidden, wind
            // shows n/a and the index rows are removed; the caller has already hidden the cards
            // and reminders.
            mTvStatus.setText(" ");
            mTvDate.setText(" ");
            mTvTemp.setText(" ");
            mFlChart.setVisibility(View.GONE);

            // In right-to-left languages the colon goes after the value, otherwise before it.
            boolean isRightRead = LanguageUtils.isRightReadLanguage(getActivity());
            if (isRightRead) {
                mWindValue.setText(getActivity().getString(R.string.na) + " :");
            } else {
                mWindValue.setText(": " + getActivity().getString(R.string.na));
            }
            mViewZSDetail.removeAllViews();
        }
    }

    /**
     * Blanks all five trend labels so that days missing from new data do not keep the last dates.
     */
    void clearDateText() {
        mTrendDay1.setText("");
        mTrendDay2.setText("");
        mTrendDay3.setText("");
        mTrendDay4.setText("");
        mTrendDay5.setText("");
    }

    /**
     * 天气数据图表数据源添加数据
     *
     * @param forcast 某天数据
     * @param index   对应该天的索引
     */
    private void addCityWeatherInfoList(Forcast forcast, int index) {
        // Adds one chart point per call, in forecast order, with the date as MM-dd in the city's
        // zone and separate icons for day and night.
        long time = forcast.getmEpochDate();
        int timeZone = mAddedCity.getmTimeZone();
        WeatherChartInfo info = new WeatherChartInfo();
        info.setDay(DateUtil.getDateStr(time, "MM-dd", timeZone));
        info.setIndex(index);
        info.setTempMin(getActivity(), forcast.getmMinTemperature());
        info.setTempMax(getActivity(), forcast.getmMaxTemperature());
        info.setWeatherIconResIdDay(getActivity(),
                WeatherIconUtil.getTrendIconRes(getActivity(), forcast
                        .getmWeatherIdDay()));
        info.setWeatherIconResIdNight(getActivity(),
                WeatherIconUtil.getTrendIconRes(getActivity(), forcast
                        .getmWeatherIdNight()));
        mWeatherInfoList.add(info);
    }

    /**
     * 更新指数视图
     *
     * @param forcast  原始某天天气数据
     * @param timeZone 对应城市的时区
     */
    private void updateIndexView(Forcast forcast, int timeZone) {
        // The life indexes are built from today's forecast and the city's time zone.
        ArrayList<Source.LifeIndex> lifeIndexList = WeaherApi.genLifeIndexList(getActivity(), forcast, timeZone);

        String windValue;
        // An empty day direction gives n/a. Otherwise the text is the day direction and power,
        // plus the joiner and the night values when either differs; for example north 3 by day and
        // south 3 by night give ": north 3", the joiner and "south 3".
        if (TextUtils.isEmpty(forcast.getmWindDirectionDay())) {
            windValue = ": " + getActivity().getString(R.string.na);
        } else {
            windValue = ": " + forcast.getmWindDirectionDay() + " " + forcast.getmWindPowerDay();
            if (!forcast.getmWindDirectionDay().equals(forcast.getmWindDirectionNight())
                    || !forcast.getmWindPowerDay().equals(forcast.getmWindPowerNight())) {
                switch (WeatherConfig.getWeatherSourceType(getActivity())) {
                    case WeatherConfig.SOURCE_TYPE_ACCU:
                        windValue += getActivity().getString(R.string.weather_to)
                                + forcast.getmWindDirectionNight() + " " + forcast.getmWindPowerNight();
                        break;
                    default:
                        windValue += getActivity().getString(R.string.weather_to_sina)
                                + forcast.getmWindDirectionNight() + " " + forcast.getmWindPowerNight();
                        break;

                }
            }
        }
        mWindValue.setText(windValue);

        // Clears rows from an earlier call before new ones are added.
        mViewZSDetail.removeAllViews();

        // 每行显示两个指数
        for (int i = 0; i < lifeIndexList.size(); i++) {
            Source.LifeIndex lifeIndex = lifeIndexList.get(i);
            View view = getActivity().getLayoutInflater().inflate(R.layout.life_index_layout, null);
            ImageView indexTypeIcon1 = (ImageView) view.findViewById(R.id.indexIcon1);
            TextView indexType1 = (TextView) view.findViewById(R.id.indexType1);
            TextView indexValue1 = (TextView) view.findViewById(R.id.indexValue1);

            ImageView indexTypeIcon2 = (ImageView) view.findViewById(R.id.indexIcon2);
            TextView indexType2 = (TextView) view.findViewById(R.id.indexType2);
            TextView indexValue2 = (TextView) view.findViewById(R.id.indexValue2);

            indexTypeIcon1.setImageResource(lifeIndex.mTypeIconId);
            indexType1.setText(lifeIndex.mTypeStrId);
            boolean isRightRead = LanguageUtils.isRightReadLanguage(getActivity());
            if (isRightRead) {
                indexValue1.setText(lifeIndex.mValue + " :");
            } else {
                indexValue1.setText(": " + lifeIndex.mValue);
            }

            // The loop moves i forward inside its body, so each pass uses two entries. Five
            // indexes give rows (0,1), (2,3) and (4); in the last row i becomes 5, the second slot
            // is not filled, and the outer i++ ends the loop at 6.
            i += 1;
            if (i < lifeIndexList.size()) {
                View index2View = view.findViewById(R.id.index2);
                lifeIndex = lifeIndexList.get(i);
                // A second entry whose string id is 0 hides its slot.
                if (lifeIndex.mTypeStrId == 0) {
                    index2View.setVisibility(View.GONE);
                } else {
                    index2View.setVisibility(View.VISIBLE);
                    indexTypeIcon2.setImageResource(lifeIndex.mTypeIconId);
                    indexType2.setText(lifeIndex.mTypeStrId);
                    if (isRightRead) {
                        indexValue2.setText(lifeIndex.mValue + " :");
                    } else {
                        indexValue2.setText(": " + lifeIndex.mValue);
                    }
                }
            }

            mViewZSDetail.addView(view);
        }
    }

    /**
     * 设置 预报天气详情布局
     *
     * @param detailView 视图
     * @param iconBg     背景圖片
     */
    private void initDetail(ViewGroup detailView, int iconBg) {
        // Cards stay hidden until updateView finds a forecast for their day.
        detailView.setVisibility(View.GONE);
        View ivIcon = detailView.findViewById(R.id.ivIcon);
        ivIcon.setBackgroundResource(iconBg);
    }

    /**
     * 更新 预报天气详情布局
     *
     * @param detailView 视图
     * @param weatherId  天气ID
     * @param date       日期
     * @param status     实况天气
     * @param temp       温度
     * @param link       链接
     */
    private void updateDetailView(ViewGroup detailView, int weatherId,
                                  String date, String status, String temp, String link) {
        ImageView ivIcon = (ImageView) detailView.findViewById(R.id.ivIcon);
        TextView tvStatus = (TextView) detailView.findViewById(R.id.tvStatus);
        TextView tvTemp = (TextView) detailView.findViewById(R.id.tvTemp);
        TextView tvDate = (TextView) detailView.findViewById(R.id.tvDate);

        // The icon comes from the worst weather id that updateView passes in.
        ivIcon.setImageResource(WeatherIconUtil.getWeatherDetailIconRes(getActivity(), weatherId));
        tvStatus.setText(status);
        tvTemp.setText(temp);
        tvDate.setText(date);
        // Only a card with a non-empty link gets the link as its tag and this fragment as its
        // click listener, and onClick reads that tag back.
        if (!TextUtils.isEmpty(link)) {
            detailView.setTag(link);
            detailView.setClickable(true);
            detailView.setOnClickListener(this);
        }
    }

    public void setOnSharePopupWindowShowDismissListener(SharePopupWindow.OnSharePopupWindowShowDismissListener listener) {
        this.mOnSharePopupWindowShowDismissListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id for every view this fragment registered as its click listener.
        switch (v.getId()) {
            case R.id.addCity:
                // The result comes back to onActivityResult under REQUSET_CODE_ADD_CITY.
                StartAvtUtil.startAddCityActivity(this, REQUSET_CODE_ADD_CITY);
                break;
            case R.id.btn_more:
            	// For ACCU the more button opens today's link, when there is one, in
            	// WebWeatherActivity; other sources open an external weather app with the city's
            	// server id.
            	switch(WeatherConfig.getWeatherSourceType(getActivity())){
            		case WeatherConfig.SOURCE_TYPE_ACCU:
            			if (!TextUtils.isEmpty(mLinkList[0])) {
                            WebWeatherActivity.actionShow(getActivity(), mLinkList[0]);
                        }
                        break;
            		default:
            			CommonUtil.startSinaWeatherApp(mAddedCity.getmCityServerId(), getActivity());
            	}
            	
                break;
            case R.id.detail_1:
            case R.id.detail_2:
            case R.id.detail_3:
            case R.id.detail_4:
                // The tag was set in updateDetailView, and only cards that had a link got this
                // listener.
                String link = (String) v.getTag();
                WebWeatherActivity.actionShow(getActivity(), link);
                break;
            case R.id.btn_share:
                // The flag is set and cleared through this fragment's popup callbacks, which stops
                // a second popup from opening over an open one.
                if (!mIsSharePopupWindowShowing) {
                    String shareStr = mShareStr;
                    // Without a forecast for the five days there is no share text, and only an
                    // n/a toast is shown.
                    if (TextUtils.isEmpty(shareStr)) {
                        CustomToast.show(getActivity(), R.string.na);
                    } else {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareStr);

                        PopupWindow popupWindow = SharePopupWindow.newSharePopupWindow(getActivity(), shareIntent, R.string.textShare, this);
                        if (popupWindow != null) {
                            popupWindow.showAtLocation(mBtnShare, Gravity.BOTTOM, 0, 0);
                        }
                    }
                }
                break;
            case R.id.btn_screenshots:
                if (!mIsSharePopupWindowShowing) {
                    // A null or empty path from takeScreenShot means saving failed, and a toast is
                    // shown instead of the popup.
                    String path = takeScreenShot();
                    if (TextUtils.isEmpty(path)) {
                        CustomToast.show(getActivity(), R.string.screenshot_fail);
                    } else {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/jpg");

                        // The saved screenshot is shared as a file Uri with the image/jpg type.
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));

                        PopupWindow popupWindow = SharePopupWindow.newSharePopupWindow(getActivity(), shareIntent, R.string.picShare, this);
                        if (popupWindow != null) {
                            popupWindow.showAtLocation(mBtnScreenshots, Gravity.BOTTOM, 0, 0);
                        }
                    }
                }
                break;
            case R.id.btn_refresh:
                // The button does nothing while a refresh is running; pull-to-refresh calls
                // forceUpdate directly without this check.
                if (!mIsUpdating) {
                    forceUpdate();
                }
                break;
            default:
                break;
        }
    }

    private void forceUpdate() {
        // An AsyncTask runs at most once, so any running task is cancelled and a new instance is
        // started.
        if (mRefreshTask != null) {
            mRefreshTask.cancel(true);
            mRefreshTask = null;
        }
        mRefreshTask = new RefreshTask();
        mRefreshTask.execute();
    }

    /**
     * 分享图片截图
     *
     * @return 生成的截图文件路径
     */
    private String takeScreenShot() {
        // The bitmap is recycled once saved, so only the returned path stays usable.
        Bitmap bitmap = screenShot();
        String path;
        if (bitmap == null) {
            path = null;
        } else {
            path = CommonUtil.saveBitmapToPic(bitmap);
            bitmap.recycle();
        }
        return path;
    }

    /**
     * 屏幕截图
     *
     * @return 生成的截图
     */
    private Bitmap screenShot() {
        // Renders the root into an RGB_565 bitmap of its current size; the root must be laid out,
        // because createBitmap rejects a zero width or height.
        Bitmap screenshot = Bitmap.createBitmap(mLlRoot.getWidth(), mLlRoot.getHeight(), Bitmap.Config.RGB_565);
        if (screenshot != null) {
            Canvas canvas = new Canvas(screenshot);
            mLlRoot.draw(canvas);
        }
        return screenshot;
    }

    @Override
    public void onTouchEventDo() {
        // The header's natural height is recorded on the first touch and serves as the base for
        // stretching.
        if (startHeight == 0) {
            startHeight = mHeadBg.getHeight();
        }
    }

    @Override
    public void onPullToRefresh(int tempY, int startY, int RATIO) {
        // Grows the header by the pull distance divided by RATIO in integer math; for example a
        // startHeight of 600 with a 300-pixel pull and RATIO 3 gives 700.
        mHeadBg.getLayoutParams().height = startHeight + (tempY - startY)
                / RATIO;
        mHeadBg.requestLayout();
    }

    @Override
    public void onReleaseToRefresh(int tempY, int startY, int RATIO) {
        // Same stretch as during the pull, so the height does not jump when the pull passes the
        // release point.
        mHeadBg.getLayoutParams().height = startHeight + (tempY - startY)
                / RATIO;
        mHeadBg.requestLayout();
    }

    @Override
    public void onRefreshing(int headContentHeight) {
        // While refreshing, the header keeps its base height plus the height of the refresh header
        // content.
        mHeadBg.getLayoutParams().height = startHeight + headContentHeight;
        mHeadBg.requestLayout();
    }

    @Override
    public void onRefreshDone() {
        // The height is measured here too in case no touch callback ran first; then the header
        // goes back to its base height.
        if (startHeight == 0) {
            startHeight = mHeadBg.getHeight();
        }
        mHeadBg.getLayoutParams().height = startHeight;
        mHeadBg.requestLayout();
    }

    @Override
    public void onSharePopupWindowShow() {
        // The flag blocks further share popups until the dismiss callback clears it.
        mIsSharePopupWindowShowing = true;
        if (null != mOnSharePopupWindowShowDismissListener) {
            mOnSharePopupWindowShowDismissListener.onSharePopupWindowShow();
        }
    }

    @Override
    public void onSharePopupWindowDismiss() {
        // Clearing the flag lets the share and screenshot buttons open a popup again.
        mIsSharePopupWindowShowing = false;
        if (null != mOnSharePopupWindowShowDismissListener) {
            mOnSharePopupWindowShowDismissListener.onSharePopupWindowDismiss();
        }
    }

    /**
     * 监听温度单位变化,定位城市变化,天气数据更新的广播接收器
     */
    class MyReceiver extends BroadcastReceiver {

        /**
         * Activity context used for registration; onDestroyView unregisters through getActivity().
         */
        Context context;

        public MyReceiver(Context context) {
            this.context = context;
        }

        /**
         * Subscribes to the unit change, forecast update and location city change actions.
         */
        public void registerAction() {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.lenovo.weather.action.TEMPERATURE_UNIT_CHANGE");
            filter.addAction("com.lenovo.weather.action.FORCAST_UPDATE");
            filter.addAction("com.lenovo.weather.action.LOCATION_CITY_CHANGE");

            this.context.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lenovo.weather.action.TEMPERATURE_UNIT_CHANGE".equals(action)) {
                updateView();
            } else if ("com.lenovo.weather.action.FORCAST_UPDATE".equals(action)) {
                // The broadcast must carry the "cityServerId" extra; a null value would fail on
                // equals.
                String cityServerId = intent.getStringExtra("cityServerId");
                if (cityServerId.equals(mAddedCity.getmCityServerId())) {
                    updateView();
                }
            } else if ("com.lenovo.weather.action.LOCATION_CITY_CHANGE".equals(action)) {
                if (mAddedCity.ismIsLocation()) {
                    mAddedCity = CityApi.getLocationCity(context);
                    updateView();
                }
            }
        }
    }

    /**
     * 天气刷新任务类
     */
    class RefreshTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            int result = REFRESH_SUCCESS;
            String cityServerId = mAddedCity.getmCityServerId();
            ArrayList<Forcast> forcastList = WeaherApi.syncForcastByWeb(getActivity(), cityServerId);
            if (forcastList == null) {
                result = REFRESH_FAILURE;
            } else {
                WeaherApi.fillForcastData(getActivity(), cityServerId, forcastList);
            }

            CurrentConditions currentConditions = WeaherApi.syncCurrentConditionsByWeb(getActivity(), cityServerId);
            if(currentConditions != null){
                WeaherApi.fillCurrentConditionsData(getActivity(), cityServerId, currentConditions);
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mIsUpdating = true;
            mIvRefresh.setVisibility(View.INVISIBLE);
            mPbRefresh.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Integer result) {
            mMainScroll.onRefreshComplete();
            if (REFRESH_FAILURE == result) {
                CustomToast.show(getActivity(), R.string.refresh_failure);
            } else {
                CustomToast.show(getActivity(), R.string.refresh_success);
                updateView();
            }
            mIsUpdating = false;
            mIvRefresh.setVisibility(View.VISIBLE);
            mPbRefresh.setVisibility(View.GONE);
        }
    }

    /**
     * Delegates to the photo fragment and returns null when that fragment has not been created.
     */
    public SsoHandler getmSsoHandler() {
        return (mWeatherLivePhotoFragment != null) ? mWeatherLivePhotoFragment.getmSsoHandler() : null;

    }



}

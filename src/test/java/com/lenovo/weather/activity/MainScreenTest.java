/*
 * Drives MainActivity under Robolectric and checks its city pages, indicator dots, pull refresh,
 * page panels, share menu and the redraws that follow data changes. Each test first seeds cities
 * and weather through CityApi and WeaherApi. It then calls start(), so the pages are built from
 * that stored data. The helpers find views by id (pages, page, dot, text, shown), feed synthetic
 * MotionEvents (touch, drag, pull) and read the newest CustomToast popup. waitLoaded polls through
 * TestEnv.waitFor because a page finishes loading after the call that triggers it returns.
 */
package com.lenovo.weather.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.testing.TestEnv;
import com.lenovo.weather.utlis.CustomToast;
import com.lenovo.weather.utlis.DateUtil;
import com.lenovo.weather.widget.MainWeatherInfoView;
import com.lenovo.weather.widget.ScrollLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity: pages, pull refresh, page content, logo, share menu, broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Application returned by TestEnv.setUp; it serves as the Context for every CityApi and
     * WeaherApi call the tests make before or beside the activity.
     */
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the source-type-0 environment; the
        // source-1 test switches later with TestEnv.setSourceType(1).
        mApp = TestEnv.setUp(0);
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so views are attached
     * and measured before a test reads a width or dispatches touches.
     */
    private static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    private static ScrollLayout pages(MainActivity a) { return (ScrollLayout) a.findViewById(R.id.scrollLayout); }

    /**
     * Child i of the ScrollLayout is page i; pagesDefaultFirstIndicatorAndSwipe shows the default
     * city sits at child 0 whatever order the cities were added in.
     */
    private static MainWeatherInfoView page(MainActivity a, int i) { return (MainWeatherInfoView) pages(a).getChildAt(i); }

    /**
     * Child i of llPageIndicator is page i's dot; the tests read a disabled dot as the current
     * page and an enabled one as any other.
     */
    private static ImageView dot(MainActivity a, int i) {
        return (ImageView) ((ViewGroup) a.findViewById(R.id.llPageIndicator)).getChildAt(i);
    }

    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    private static boolean shown(View root, int id) { return root.findViewById(id).getVisibility() == View.VISIBLE; }

    /** Stores the weather of a city from the stub, as a sync does. */
    private void fetch(String id) {
        // Stores the forecast first, then the current conditions, each fetched from the stub. Both
        // writes are needed before a page shows mainStatusText, which waitLoaded waits for.
        WeaherApi.fillForcastData(mApp, id, WeaherApi.syncForcastByWeb(mApp, id));
        WeaherApi.fillCurrentConditionsData(mApp, id, WeaherApi.syncCurrentConditionsByWeb(mApp, id));
    }

    private static void waitLoaded(MainWeatherInfoView page) throws Exception {
        // A visible mainStatusText marks a page drawn from loaded weather; broadcastsRedrawPages
        // also reads its absence as proof that a page was not redrawn.
        TestEnv.waitFor(() -> shown(page, R.id.mainStatusText));
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time is 0 and the event time is now, with metaState 0; the event is recycled once
        // dispatched, since obtain takes it from a pool.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger drags from (x0, y0) to (x1, y1). */
    private static void drag(View v, int x0, int y0, int x1, int y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 6; i++) {
            // Six evenly spaced moves with integer division. For example, from x0=700 to x1=240,
            // step 3 gives 700 + (-460*3)/6 = 470. No ACTION_UP is sent, so the caller can inspect
            // mid-gesture state before lifting.
            touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 6, y0 + (y1 - y0) * i / 6);
        }
    }

    /** Pulls the page down from its top and lets go. */
    private static void pull(View page) {
        // Starts 10 px from the top and ends at 640, so the drag is long enough to count as a
        // pull; the ACTION_UP then releases it and starts the refresh.
        drag(page, 100, 10, 100, 640);
        touch(page, MotionEvent.ACTION_UP, 100, 640);
    }

    private static String customToast(MainActivity a) {
        // CustomToast keeps its popups per activity; the last entry is the newest, and its
        // toast_content text is returned. Each caller first does something that shows a custom
        // toast.
        ArrayList<PopupWindow> toasts = CustomToast.mCustomToasts.get(a);
        return text(toasts.get(toasts.size() - 1).getContentView(), R.id.toast_content);
    }

    @Test
    public void pagesDefaultFirstIndicatorAndSwipe() throws Exception {
        CityApi.addNormalCity(mApp, "CN101010", "北京", null, 8);
        // 上海 is added second but set as default, and the next assertion expects it on page 0. 广州
        // is added as a location-updating city, so its dot gets the locate drawable.
        CityApi.setDefCity(mApp, CityApi.addNormalCity(mApp, "CN101020", "上海", null, 8));
        CityApi.addUpdateLocationCity(mApp, "CN101280", "广州", null, 8);
        MainActivity a = start();
        ShadowLooper.idleMainLooper();
        ScrollLayout pages = pages(a);
        assertEquals(3, pages.getChildCount());
        assertEquals("上海", page(a, 0).getCityName());
        // The dot of the current page, page 0, is the disabled one.
        assertFalse(dot(a, 0).isEnabled());
        assertEquals(R.drawable.page_indicator_bg, shadowOf(dot(a, 1).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.page_indicator_locate_bg, shadowOf(dot(a, 2).getDrawable()).getCreatedFromResId());

        // a swipe to the left: the backgrounds cross-fade, then page 1 is current
        ImageView bg2 = (ImageView) a.findViewById(R.id.ivWeatherBg2);
        int w = pages.getWidth();
        // The finger moves from near the right edge to a third of the width and stays down. The
        // check of bg2's alpha below 255 shows the background cross-fade has begun mid-swipe.
        drag(pages, w - 20, 200, w / 3, 200);
        ShadowLooper.idleMainLooper();
        assertTrue(bg2.getImageAlpha() < 255);
        touch(pages, MotionEvent.ACTION_UP, w / 3, 200);
        // Moves the clock 2 s ahead so the snap scroll is past its end before computeScroll reads
        // its position.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        pages.computeScroll(); // as the frames drawn until the snap ends
        pages.computeScroll();
        ShadowLooper.idleMainLooper();
        // A scrollX of one page width means page 1 is current, which the swapped dot states
        // confirm.
        assertEquals(w, pages.getScrollX());
        assertTrue(dot(a, 0).isEnabled());
        assertFalse(dot(a, 1).isEnabled());
        assertEquals(255, bg2.getImageAlpha());

        // source 0: the logo opens nothing
        a.findViewById(R.id.ivLogo).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void dayLabelsFollowTheCityTimeZone() throws Exception {
        CityApi.addNormalCity(mApp, "CN101010", "北京", null, 8);
        // a device zone whose date differs from Beijing's at this hour
        TimeZone beijing = TimeZone.getTimeZone("GMT+8");
        // Picks a device zone whose date differs from Beijing's (GMT+8). Before 20:00 in Beijing,
        // GMT-12 is 20 hours behind and still on the previous day: 10:00 in Beijing is 14:00 the
        // day before. From 20:00 on, GMT+14 is 6 hours ahead and already on the next day: 21:00
        // becomes 03:00.
        TimeZone.setDefault(TimeZone.getTimeZone(
                Calendar.getInstance(beijing).get(Calendar.HOUR_OF_DAY) < 20 ? "GMT-12" : "GMT+14"));
        try {
            MainWeatherInfoView page = page(start(), 0);
            // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 gives the 0–6 index passed
            // to DateUtil.getDayofWeek, computed in Beijing's zone, not the device's.
            int weekDay = Calendar.getInstance(beijing).get(Calendar.DAY_OF_WEEK) - 1;
            assertEquals(DateUtil.getDayofWeek(mApp, weekDay), text(page, R.id.day0week));
        } finally {
            // setDefault(null) restores the zone taken from the system property, so later tests do
            // not run under the shifted zone.
            TimeZone.setDefault(null);
        }
    }

    @Test
    public void pullRefreshAndItsToasts() throws Exception {
        CityApi.addNormalCity(mApp, "CN101010", "北京", null, 8);
        MainActivity a = start();
        MainWeatherInfoView page = page(a, 0);
        pull(page);
        // The success text is formatted with the city name, and waitFor polls until the latest
        // ShadowToast matches it.
        String ok = a.getString(R.string.toast_refresh_success, "北京");
        TestEnv.waitFor(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
        waitLoaded(page);
        assertFalse(WeaherApi.getForcasts(a, "CN101010").isEmpty());
        ShadowLooper.idleMainLooper();
        // A header bottom at or above 0 means the pull header has scrolled back out of view after
        // the refresh ended.
        assertTrue(page.findViewById(R.id.ptr_id_header).getBottom() <= 0); // hidden, last update time too

        // From here the stub's weather server fails, so the same pull now ends in the failure
        // toast.
        TestEnv.weatherServerDown();
        pull(page);
        String failed = a.getString(R.string.toast_refresh_failure, "北京");
        TestEnv.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

        // no network: netErrorMsg, and the header goes back
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pull(page);
        // With no active network, the message comes as a CustomToast popup rather than a system
        // toast, so it is read through customToast.
        assertEquals(a.getString(R.string.netErrorMsg), customToast(a));
        assertFalse(page.findViewById(R.id.ptr_id_spinner).isShown());
    }

    @Test
    public void pageOverAForecastShortOfTheFifthDayRefreshesItself() throws Exception {
        CityApi.addNormalCity(mApp, "CN101010", "北京", null, 8);
        ArrayList<Forcast> days = WeaherApi.syncForcastByWeb(mApp, "CN101010");
        // Only the first three forecast days are stored. The test expects the page to start a
        // refresh on its own, with no pull, and afterwards the store holds as many days as the
        // stub returns.
        WeaherApi.fillForcastData(mApp, "CN101010", new ArrayList<>(days.subList(0, 3)));
        MainActivity a = start();
        String ok = a.getString(R.string.toast_refresh_success, "北京");
        TestEnv.waitFor(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(days.size(), WeaherApi.getForcasts(a, "CN101010").size());
    }

    @Test
    public void pageContentDayAndLogoLinksForSource1() throws Exception {
        // Source type 1 changes what the logo does. London is added with offset 0 and fetched
        // before the start, so the page loads from stored data.
        TestEnv.setSourceType(1);
        CityApi.addNormalCity(mApp, "AC000001", "London", null, 0);
        fetch("AC000001");
        MainActivity a = start();
        MainWeatherInfoView page = page(a, 0);
        waitLoaded(page);

        // the status opens the wind and life-index panel; a tap on the panel closes it
        page.findViewById(R.id.mainStatus).performClick();
        assertTrue(shown(page, R.id.weather_detail_more) && !shown(page, R.id.mainStatus));
        assertTrue(((ViewGroup) page.findViewById(R.id.rl_zs)).getChildCount() > 0);
        page.findViewById(R.id.weather_detail_more).performClick();
        assertTrue(shown(page, R.id.mainStatus) && !shown(page, R.id.weather_detail_more));

        // a day icon: that day's weather in a toast; the day: its web page; the logo: today's
        View icon = page.findViewById(R.id.day2img);
        icon.performClick();
        // The day icon's toast repeats that icon's content description.
        assertEquals(icon.getContentDescription(), ShadowToast.getTextOfLatestToast());
        ArrayList<Forcast> days = WeaherApi.getForcasts(a, "AC000001");
        page.findViewById(R.id.day2).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebWeatherActivity.class.getName(), web.getComponent().getClassName());
        // Tapping day2 starts WebWeatherActivity with the link of forecast index 2 in its "url"
        // extra, so the view index and the list index match.
        assertEquals(days.get(2).getmLink(), web.getStringExtra("url"));
        a.findViewById(R.id.ivLogo).performClick();
        // Under source 1, the logo opens today's link (index 0), whereas under source 0 it started
        // nothing.
        assertEquals(days.get(0).getmLink(), shadowOf(a).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void shareTextAndScreenshot() throws Exception {
        CityApi.addNormalCity(mApp, "CN101010", "北京", null, 8);
        MainActivity a = start();
        // Menu item 0 shares text. With no stored forecast yet it shows the R.string.na custom
        // toast and starts no activity.
        shadowOf(a).clickMenuItem(0);
        assertEquals(a.getString(R.string.na), customToast(a));
        assertNull(shadowOf(a).getNextStartedActivity());

        // a stored forecast without today: the text still starts with the city
        ArrayList<Forcast> days = WeaherApi.syncForcastByWeb(mApp, "CN101010");
        // Stores the forecast without day 0; waitFor lets the page redraw from that write before
        // the share string is read.
        WeaherApi.fillForcastData(mApp, "CN101010", new ArrayList<>(days.subList(1, days.size())));
        TestEnv.waitFor(() -> page(a, 0).getShareStr() != null);
        shadowOf(a).clickMenuItem(0);
        assertEquals("北京", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).split("\n")[0]);

        fetch("CN101010");
        waitLoaded(page(a, 0));
        shadowOf(a).clickMenuItem(0);
        Intent text = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", text.getAction() + " " + text.getType());
        String[] lines = text.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        // The first line is the city, followed by one line per day, so a full forecast gives 6
        // lines.
        assertEquals("北京 6", lines[0] + " " + lines.length); // the city and five days

        // Menu item 1 shares a screenshot as image/jpg. The file at the stream Uri's path must be
        // non-empty, so the capture was written.
        shadowOf(a).clickMenuItem(1);
        Intent shot = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " image/jpg", shot.getAction() + " " + shot.getType());
        File file = new File(((Uri) shot.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(file.length() > 0);
    }

    @Test
    public void broadcastsRedrawPages() throws Exception {
        CityApi.addNormalCity(mApp, "CN101020", "上海", null, 8);
        MainActivity a = start();

        // a city added on the add-city screen (as CityListActivity does): pages rebuilt, the new one shown
        a.findViewById(R.id.btn_addCity).performClick();
        // The add-city button starts CityListActivity for a result; the test stands in for that
        // screen by adding the city itself.
        ShadowActivity.IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CityListActivity.class.getName(), add.intent.getComponent().getClassName());
        long id = CityApi.addNormalCity(mApp, "CN101010", "北京", null, 8);
        // Idling lets any change notices from the insert run before the result arrives.
        ShadowLooper.idleMainLooper();
        // The result carries the new row id as "_id". The asserts after it expect the pages
        // rebuilt to two, the new city at index 1 and shown, and its dot disabled.
        shadowOf(a).receiveResult(add.intent, Activity.RESULT_OK, new Intent().putExtra("_id", id));
        assertEquals(2, pages(a).getChildCount());
        assertEquals("北京", page(a, 1).getCityName());
        assertEquals(1, pages(a).getCurScreen());
        assertFalse(dot(a, 1).isEnabled());

        // a forecast update redraws that city's page only
        fetch("CN101010");
        waitLoaded(page(a, 1));
        // 上海 has no stored weather yet, so its page stays without status text; only 北京's page was
        // redrawn.
        assertFalse(shown(page(a, 0), R.id.mainStatusText));

        // a unit change redraws every page
        fetch("CN101020");
        waitLoaded(page(a, 0));
        // Records both pages' day-0 temperatures before the unit change. SettingsTest maps unit
        // type 0 to Fahrenheit, so both texts must change.
        String[] celsius = { text(page(a, 0), R.id.day0temp), text(page(a, 1), R.id.day0temp) };
        WeatherConfig.setTemperatureUnitType(a, 0);
        TestEnv.waitFor(() -> !celsius[0].equals(text(page(a, 0), R.id.day0temp))
                && !celsius[1].equals(text(page(a, 1), R.id.day0temp)));
    }
}

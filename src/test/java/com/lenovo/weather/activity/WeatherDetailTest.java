/*
 * Robolectric tests that drive one city's detail screen through its visible behaviour: opening it,
 * refreshing it by button and by pull, sharing text and screenshots, opening web pages, and adding
 * or switching cities. Each test first calls TestEnv.setUp, which returns the Application that the
 * toast and popup helpers read, and only then adds cities. The helpers cover the usual steps: open
 * builds the screen from the intent that actionShow produces, waitRefreshed polls until the
 * progress bar is gone, and shareThroughPopup picks the single registered share app. The second
 * test also swaps the network state and the stub servers, and stores forecasts directly so that
 * the page redraws from broadcasts.
 */
package com.lenovo.weather.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.testing.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One city's detail screen (WeatherDetailActivity / WeatherDetailFragment). */
@RunWith(RobolectricTestRunner.class)
public class WeatherDetailTest {
    /**
     * Assigned at the start of each test by TestEnv.setUp, so lastToast, shareThroughPopup and
     * addSharer must not run before that call.
     */
    private Application mApp;

    /** Opens the detail through the intent actionShow sends. */
    private WeatherDetailActivity open(long id) {
        // A plain host activity is needed because actionShow starts the detail from a Context, and
        // Robolectric records that start instead of launching it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WeatherDetailActivity.actionShow(host, id);
        // The recorded intent is replayed into a real WeatherDetailActivity, so whatever extras
        // actionShow puts in, such as the city id, reach the screen unchanged.
        return Robolectric.buildActivity(WeatherDetailActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Toasts show up here as the latest popup window, so this reads the text of the most recent
     * toast or popup, whichever was shown last.
     */
    private String lastToast() {
        PopupWindow p = shadowOf(mApp).getLatestPopupWindow();
        return ((TextView) p.getContentView().findViewById(R.id.toast_content)).getText().toString();
    }

    /**
     * A refresh finishes asynchronously, and the progress bar going back to GONE is the only
     * completion signal the test waits on.
     */
    private void waitRefreshed(final Activity a) throws Exception {
        TestEnv.waitFor(() -> a.findViewById(R.id.pbRefresh).getVisibility() == View.GONE);
    }

    /** Drags the scroll view down from its top far enough to release into a refresh. */
    private static void pull(View v) {
        // The finger goes down at y=60 and then moves 150 px every 20 ms over eight steps, to
        // y=1260 at t+160. It lifts at t+200 at the same point, which gives a 1200 px downward
        // drag.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 60, 0));
        for (int i = 1; i <= 8; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100, 60 + 150 * i, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 1260, 0));
    }

    /** Picks the only app of the popup the last click opened and returns what it was started with. */
    private Intent shareThroughPopup(Activity a) {
        PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        // The caller must have clicked a share button just before, otherwise the latest popup is a
        // toast or an old popup.
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView().findViewById(R.id.share_list);
        // Exactly one entry is expected because each test registers only the single sharer from
        // addSharer.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Picking an app must also close the popup.
        assertFalse(popup.isShowing());
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals("org.example.share.Send", sent.getComponent().getClassName());
        return sent;
    }

    /** An app that takes shared text and pictures. */
    private void addSharer() throws Exception {
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        ComponentName sharer = new ComponentName("org.example.share", "org.example.share.Send");
        pm.addActivityIfNotPresent(sharer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(sharer, filter);
    }

    @Test
    public void detailShowsRefreshesSharesAndAddsCity() throws Exception {
        mApp = TestEnv.setUp(1);
        addSharer();
        long london = CityApi.addNormalCity(mApp, "AC000001", "London", null, 0);
        long paris = CityApi.addNormalCity(mApp, "AC000002", "Paris", null, 1);

        WeatherDetailActivity a = open(london);
        assertEquals("London", text(a, R.id.tvCityName));
        // Before any refresh there is no forecast data, so the chart stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.flChart).getVisibility());
        assertTrue(((ViewGroup) a.findViewById(R.id.livePhotos)).getChildCount() > 0);

        // button refresh from the stub: header, chart, four coming days, wind, life indexes
        a.findViewById(R.id.btn_refresh).performClick();
        // Right after the click the spinner is visible, which shows that the request runs off the
        // UI thread.
        assertEquals(View.VISIBLE, a.findViewById(R.id.pbRefresh).getVisibility());
        waitRefreshed(a);
        assertEquals(a.getString(R.string.refresh_success), lastToast());
        assertTrue(text(a, R.id.tvTemp).contains("/"));
        assertFalse(text(a, R.id.tvStatus).trim().isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.flChart).getVisibility());
        for (int id : new int[]{R.id.trend_day1, R.id.trend_day2, R.id.trend_day3, R.id.trend_day4, R.id.trend_day5}) {
            assertFalse(text(a, id).isEmpty());
        }
        for (int id : new int[]{R.id.detail_1, R.id.detail_2, R.id.detail_3, R.id.detail_4}) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }
        assertTrue(((ViewGroup) a.findViewById(R.id.llzs)).getChildCount() > 0);
        assertFalse(text(a, R.id.wind_value).contains(a.getString(R.string.na)));

        // pull refresh
        pull(a.findViewById(R.id.main_scroll));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pbRefresh).getVisibility());
        waitRefreshed(a);

        // share text, then a screenshot, through the share popup
        a.findViewById(R.id.btn_share).performClick();
        String shared = shareThroughPopup(a).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the city name followed by five more lines, six in all. The message
        // argument prints the text if the check fails.
        assertTrue(shared, shared.startsWith("London\n") && shared.split("\n").length == 6);
        a.findViewById(R.id.btn_screenshots).performClick();
        Uri shot = shareThroughPopup(a).getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot is shared as a file Uri, and a non-empty file shows that the bitmap was
        // actually written.
        assertTrue(new File(shot.getPath()).length() > 0);

        // "more" and a coming day open their web pages
        a.findViewById(R.id.btn_more).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebWeatherActivity.class.getName(), web.getComponent().getClassName());
        // Both the "more" button and a day row build the web page URL from the city's server id.
        assertTrue(web.getStringExtra("url").contains("id=AC000001"));
        a.findViewById(R.id.detail_1).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("url").contains("id=AC000001"));

        // add city: the search screen's result switches the page to the new city
        a.findViewById(R.id.addCity).performClick();
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(OnlineSearchActivity.class.getName(), add.getComponent().getClassName());
        // This replays the search screen's result with the id of the second city. Idling the main
        // looper lets the posted switch run before the name is read.
        shadowOf(a).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("_id", paris));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paris", text(a, R.id.tvCityName));
        // Paris was never refreshed in this test, so its coming-day rows stay hidden.
        assertEquals(View.GONE, a.findViewById(R.id.detail_1).getVisibility());
    }

    /**
     * Source 0 branches, no id (the default city), the empty page, no network, a failed refresh and
     * the forecast-update broadcast.
     */
    @Test
    public void sinaSourceEmptyFailureAndUpdates() throws Exception {
        // This test runs under source type 0, which has a different wind label, "more" target and
        // add-city screen.
        mApp = TestEnv.setUp(0);
        long beijing = CityApi.addNormalCity(mApp, "CN101010", "北京", null, 8);
        WeatherDetailActivity a = open(beijing);
        // With id 0 the screen falls back to the default city, which here is the only city added.
        assertEquals("北京", text(open(0), R.id.tvCityName));
        // With no data loaded, the wind value shows the "n/a" string after a colon.
        assertEquals(": " + a.getString(R.string.na), text(a, R.id.wind_value));
        assertEquals(a.getString(R.string.windPowerSina), text(a, R.id.power_label));

        a.findViewById(R.id.btn_share).performClick();
        // Sharing with no weather data shows a toast instead of opening a popup.
        assertEquals(a.getString(R.string.na), lastToast());
        a.findViewById(R.id.btn_more).performClick();
        Intent sina = shadowOf(a).getNextStartedActivity();
        // Under this source, "more" sends an action intent with the city code as an extra, not a
        // WebWeatherActivity URL.
        assertEquals("sina.mobile.tianqitong.SHOW_CITY", sina.getAction());
        assertEquals("CN101010", sina.getStringExtra("tqt_code"));
        a.findViewById(R.id.addCity).performClick();
        assertEquals(CityListActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // no network: no request, the pull is released
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // The active network is saved before it is removed so that it can be restored for the
        // server-down case.
        shadowOf(cm).setActiveNetworkInfo(null);
        pull(a.findViewById(R.id.main_scroll));
        assertEquals(a.getString(R.string.netErrorMsg), lastToast());
        // Without a network no request starts, so the spinner is already gone when the pull is
        // released.
        assertEquals(View.GONE, a.findViewById(R.id.pbRefresh).getVisibility());

        // server down: failure toast, the page stays empty
        shadowOf(cm).setActiveNetworkInfo(net);
        // The network is back but the stub server fails, so the request runs and ends in the
        // failure toast.
        TestEnv.weatherServerDown();
        pull(a.findViewById(R.id.main_scroll));
        waitRefreshed(a);
        assertEquals(a.getString(R.string.refresh_failure), lastToast());
        assertEquals(View.GONE, a.findViewById(R.id.flChart).getVisibility());

        // stored forecasts of another city leave the page alone; its own redraw it
        TestEnv.startServers();
        // The forecast-update broadcast carries the city id, so storing another city's days must
        // not redraw this page.
        WeaherApi.fillForcastData(mApp, "CN101020", WeaherApi.syncForcastByWeb(mApp, "CN101020"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.flChart).getVisibility());
        WeaherApi.fillForcastData(mApp, "CN101010", WeaherApi.syncForcastByWeb(mApp, "CN101010"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.flChart).getVisibility());
        // A redraw from stored data also sets the header background image.
        assertNotNull(((ImageView) a.findViewById(R.id.headBg)).getDrawable());

        // a day missing in the middle: the chart joins only the days next to each other
        ArrayList<Forcast> days = WeaherApi.syncForcastByWeb(mApp, "CN101010");
        // Removing index 2 leaves a gap between the second and fourth days.
        days.remove(2);
        WeaherApi.fillForcastData(mApp, "CN101010", days);
        shadowOf(Looper.getMainLooper()).idle();
        // Drawing the chart onto an offscreen 500x300 bitmap lets the shadow canvas count the line
        // segments.
        Canvas canvas = new Canvas(Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888));
        ((ViewGroup) a.findViewById(R.id.flChart)).getChildAt(0).draw(canvas);
        assertEquals(4, shadowOf(canvas).getLinePaintHistoryCount()); // days 1-2 and 4-5, highs and lows

        // stored days from tomorrow on: the share text still starts with the city name
        days = WeaherApi.syncForcastByWeb(mApp, "CN101010");
        // Dropping the first entry leaves stored days that start tomorrow, so the share text
        // cannot take today's line from index 0.
        days.remove(0);
        WeaherApi.fillForcastData(mApp, "CN101010", days);
        shadowOf(Looper.getMainLooper()).idle();
        // The sharer is registered only now, because the earlier share in this test showed a toast
        // and never opened the popup.
        addSharer();
        a.findViewById(R.id.btn_share).performClick();
        String shared = shareThroughPopup(a).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("北京\n"));
    }
}

/*
 * Robolectric tests for the web page screen and for the share popup. The first test loads a
 * forecast link into WebWeatherActivity and drives its WebViewClient callbacks by hand to check
 * the loading spinner. The second registers two share apps with different MIME filters and opens a
 * detail screen. It then checks which apps each share button lists, that a second click does
 * nothing while a popup shows, and that a pick starts the chosen app with the matching extra.
 */
package com.lenovo.weather.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lenovo.lewea.R;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** WebWeatherActivity and SharePopupWindow (reached from the detail screen's share buttons). */
@RunWith(RobolectricTestRunner.class)
public class WebAndShareTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // Each test starts from source type 0. The web test switches to source 1 before fetching.
        mApp = TestEnv.setUp(0);
    }

    @Test
    public void webWeatherActivityLoadsThePage() throws Exception {
        TestEnv.setSourceType(1);
        // The link comes from the second day of a source-1 forecast fetched from the stub server.
        String link = WeaherApi.syncForcastByWeb(mApp, "AC000001").get(1).getmLink();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WebWeatherActivity.actionShow(host, link);
        Activity web = Robolectric.buildActivity(WebWeatherActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get();
        WebView view = (WebView) web.findViewById(R.id.wvMain);
        // The screen loads the URL passed to actionShow without changing it.
        assertEquals(link, shadowOf(view).getLastLoadedUrl());
        // the engine's callbacks: the spinner shows while the page loads
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Robolectric's WebView loads nothing, so the client's callbacks are invoked directly to
        // move the spinner.
        client.onPageStarted(view, link, null);
        assertEquals(View.VISIBLE, web.findViewById(R.id.pbLoad).getVisibility());
        client.onPageFinished(view, link);
        assertEquals(View.GONE, web.findViewById(R.id.pbLoad).getVisibility());
    }

    private static ComponentName shareApp(ShadowPackageManager pm, String name, String type) throws Exception {
        ComponentName app = new ComponentName("org.example." + name, "org.example." + name + ".Share");
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, type);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(app, filter);
        return app;
    }

    /**
     * Popups and toasts go through the application shadow, so this always returns whichever was
     * shown last.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static ListView apps() {
        return (ListView) popup().getContentView().findViewById(R.id.share_list);
    }

    @Test
    public void sharePopupListsTheAppsAndStartsThePick() throws Exception {
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        ComponentName notes = shareApp(pm, "notes", "text/plain");
        ComponentName mail = shareApp(pm, "mail", "*/*");
        long id = CityApi.addNormalCity(mApp, "CN101010", "北京", null, 8);
        WeaherApi.fillForcastData(mApp, "CN101010", WeaherApi.syncForcastByWeb(mApp, "CN101010"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WeatherDetailActivity.actionShow(host, id);
        Activity detail = Robolectric.buildActivity(WeatherDetailActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get();

        // text: both apps listed; while the popup shows, the share button does nothing more
        detail.findViewById(R.id.btn_share).performClick();
        PopupWindow text = popup();
        // Both apps accept plain text, so both are listed.
        assertEquals(2, apps().getCount());
        detail.findViewById(R.id.btn_share).performClick();
        // The second click must reuse the open popup rather than create another.
        assertSame(text, popup());
        // The list order is not fixed, so the position of the notes app is found from its label.
        int pick = apps().getItemAtPosition(0).toString().contains("notes") ? 0 : 1;
        apps().performItemClick(null, pick, pick);
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(notes, started.getComponent());
        assertTrue(started.getStringExtra(Intent.EXTRA_TEXT).startsWith("北京"));
        assertFalse(text.isShowing());

        // screenshot: only the app that takes any type; a dismissed popup frees the button again
        detail.findViewById(R.id.btn_screenshots).performClick();
        PopupWindow shot = popup();
        assertEquals(1, apps().getCount());
        // Dismissing the popup by hand must release the button, so the next click creates a new
        // popup.
        shot.dismiss();
        detail.findViewById(R.id.btn_screenshots).performClick();
        assertTrue(popup() != shot && popup().isShowing());
        apps().performItemClick(null, 0, 0);
        Intent image = shadowOf(detail).getNextStartedActivity();
        assertEquals(mail, image.getComponent());
        // The image is sent as a stream extra rather than as text.
        assertTrue(image.hasExtra(Intent.EXTRA_STREAM));
    }
}

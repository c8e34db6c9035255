/*
 * Robolectric tests that place each home-screen widget provider, run the update service it starts,
 * and check what the resulting RemoteViews show and what their taps launch or broadcast. setUp
 * fixes the device clock and time zone so local time falls in the afternoon, stores Beijing as the
 * default city with its fetched forecast and current conditions, and records the day's expected
 * status, icon and temperatures. The run helper picks the matching service out of the
 * started-service queue and waits until it stops itself, after which the shadow AppWidgetManager
 * holds the applied views. Image contents are checked through resource entry names and
 * Robolectric's bitmap descriptions.
 */
package com.lenovo.lewea.widget;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.activity.WelcomeActivity;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.receiver.CommonReceiver;
import com.lenovo.weather.service.UpdateAppWidgetService;
import com.lenovo.weather.service.UpdateAppWidgetService23;
import com.lenovo.weather.service.UpdateAppWidgetService32;
import com.lenovo.weather.testing.TestEnv;
import com.lenovo.weather.utlis.WeatherIconUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The three home-screen widgets, their taps, the 2x3 flip and the theme broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.ShadowUpdateByProvider.class)
public class WidgetsTest {
    /** Robolectric leaves updateAppWidget(ComponentName, RemoteViews) a no-op; it updates every instance. */
    @Implements(AppWidgetManager.class)
    public static class ShadowUpdateByProvider extends ShadowAppWidgetManager {
        /**
         * Forwards to the id-array overload with every id bound to the provider, so the views land
         * where getViewFor finds them.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Server id of the default city; every lookup and the opened-app extra use it.
     */
    private static final String BJ = "CN101010";
    private Application app;
    private ShadowAppWidgetManager widgets;
    private Forcast today;
    private String status;
    private int weatherId;
    /**
     * Device time at setup, used by all clock and weekday checks.
     */
    private long t0;

    @Before
    public void setUp() throws Exception {
        app = TestEnv.setUp(WeatherConfig.SOURCE_TYPE_SINA);
        // Android's clock (Time.setToNow) reads the device time, as Java's Calendar does
        t0 = System.currentTimeMillis();
        // Pins Robolectric's clock to the real time taken just before.
        SystemClock.setCurrentTimeMillis(t0);
        // the device clock reads 14:xx, and tonight's weather differs from today's
        int utcHour = (int) (t0 / 3600000 % 24);
        // The offset is floorMod(26 - utcHour, 24) - 12 hours, within -12 to +11: at 03 UTC it is
        // GMT+11 and at 20 UTC it is GMT-6, both giving a local 14.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", Math.floorMod(26 - utcHour, 24) - 12)));
        CityApi.changeDefCity(app, BJ, "北京", null, 8);
        ArrayList<Forcast> days = WeaherApi.syncForcastByWeb(app, BJ);
        // Only day 0's night fields are replaced before storing, so the night side carries 雷阵雨 and
        // id 41 instead of the fetched values.
        days.get(0).setmWeatherIdNight(41);
        days.get(0).setmWeatherNight("雷阵雨");
        WeaherApi.fillForcastData(app, BJ, days);
        WeaherApi.fillCurrentConditionsData(app, BJ, WeaherApi.syncCurrentConditionsByWeb(app, BJ));
        ShadowLooper.idleMainLooper();
        // Drops the service starts made during setup, so each test's queue holds only what its
        // widgets request.
        shadowOf(app).clearStartedServices();
        today = WeaherApi.getTodayForcasts(app, BJ, 8);
        // the afternoon shows the day's weather
        status = today.getmWeatherDay();
        weatherId = today.getmWeatherIdDay();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void tearDown() {
        // Null restores the system default zone, undoing the shift for later tests.
        TimeZone.setDefault(null);
    }

    /** Runs the service the widget asked for to its end (drops the requests before it). */
    private void run(Class<? extends Service> cls) throws Exception {
        // Intents are taken from the queue in start order and discarded until one names cls; that
        // one builds the service with create and startCommand with start id 1, and the method
        // returns once stopSelf has run. An empty queue or no match throws.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
            if (i.getComponent().getClassName().equals(cls.getName())) {
                final Service s = Robolectric.buildService(cls, i).create().startCommand(0, 1).get();
                TestEnv.waitFor(() -> shadowOf(s).isStoppedBySelf());
                return;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String resName(View v, int id) {
        // Reads the resource id that ImageView keeps from setImageResource out of its private
        // mResource field, and returns its entry name.
        return app.getResources().getResourceEntryName((Integer) ReflectionHelpers.getField(v.findViewById(id), "mResource"));
    }

    /** What was drawn into the view's bitmap: the drawables, in order (Robolectric's description). */
    private static String drawn(View v, int id) {
        // The image was set from a bitmap; Robolectric's shadow bitmap records a text description
        // of what was drawn into it.
        return shadowOf(((BitmapDrawable) ((ImageView) v.findViewById(id)).getDrawable()).getBitmap()).getDescription();
    }

    /**
     * Joins group 1 of every match in order; with pattern k7_temp\d_(\d), a description holding
     * k7_temp1_2 and then k7_temp2_5 yields 25, and no match yields an empty string.
     */
    private static String digits(String drawn, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(drawn);
        String digits = "";
        while (m.find()) {
            digits += m.group(1);
        }
        return digits;
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    /** Hours and minutes of the device time (the hour may have turned since). */
    private void assertClock(String shown) {
        String h = DateFormat.is24HourFormat(app) ? "HH" : "hh";
        // The second form allows an hour that turned during the test: with t0 at 14:59 and now at
        // 15:00 in 24-hour mode, both 1459 and 1559 pass.
        assertTrue(shown, shown.equals(format(h + "mm", t0))
                || shown.equals(format(h, System.currentTimeMillis()) + format("mm", t0)));
    }

    private void assertTimeSide(View v) {
        String shown = "";
        for (int id : new int[] {R.id.widgetHour01Image, R.id.widgetHour02Image, R.id.widgetMinute01Image,
                R.id.widgetMinute02Image}) {
            // Keeps only the final digit of each entry name, so four images give the four clock
            // digits in order.
            shown += resName(v, id).replaceAll(".*(\\d)$", "$1");
        }
        assertClock(shown);
        assertEquals(format("EEE", t0), text(v, R.id.widgetWeekText));
    }

    private void assertOpensApp(View tapped) {
        tapped.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(BJ, open.getStringExtra("cityServerId"));
    }

    private void assertBroadcasts(View tapped, String action) {
        tapped.performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked, and it must be explicit to CommonReceiver.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(action, last.getAction());
        assertEquals(CommonReceiver.class.getName(), last.getComponent().getClassName());
    }

    @Test
    public void weatherWidgetShowsTheDefaultCityAndTimeAndFollowsBroadcasts() throws Exception {
        int id = widgets.createWidget(WeatherWidget.class, R.layout.widget_init);
        // The new provider requests UpdateAppWidgetService; once that service has stopped itself,
        // getViewFor returns the views it applied.
        run(UpdateAppWidgetService.class);
        View v = widgets.getViewFor(id);
        assertEquals("北京", text(v, R.id.widgetCityNameText));
        assertEquals(status, text(v, R.id.widgetWeatherText));
        assertEquals(WeatherIconUtil.getWidgetIconRes(app, weatherId), resName(v, R.id.weather_img));
        assertEquals(String.valueOf(today.getmMinTemperature()), text(v, R.id.temperature_min));
        assertEquals(String.valueOf(today.getmMaxTemperature()), text(v, R.id.temperature_max));
        assertTimeSide(v);
        // The expected date is the locale's short date with dashes turned into slashes.
        assertEquals(DateFormat.getDateFormat(app).format(new Date()).replaceAll("-", "/"), text(v, R.id.widgetDateText));
        assertOpensApp(v.findViewById(R.id.widgetWeatherLayout));
        assertBroadcasts(v.findViewById(R.id.widgetTimeLayout), "com.lenovo.weather.action.launchDeskclock");
        assertBroadcasts(v.findViewById(R.id.widgetWeekText), "com.lenovo.acwea.launchCalendar.action");
        // a unit change is broadcast and redraws the widget
        WeatherConfig.setTemperatureUnitType(app, WeatherConfig.TEMPERATURE_TYPE_FAHRENHEIT);
        // Delivers the broadcast the setter sends, so the redraw's service start is queued before
        // run looks for it.
        ShadowLooper.idleMainLooper();
        run(UpdateAppWidgetService.class);
        // The conversion uses integer arithmetic: a minimum of 3 gives 3 * 9 / 5 + 32 = 5 + 32 =
        // 37.
        assertEquals(String.valueOf(today.getmMinTemperature() * 9 / 5 + 32),
                text(widgets.getViewFor(id), R.id.temperature_min));
    }

    @Test
    public void widget23ShowsTheTimeAndFlipsToTheWeatherAndBackOnATap() throws Exception {
        int id = widgets.createWidget(WeatherWidget23.class, R.layout.widget_init);
        run(UpdateAppWidgetService23.class);
        View v = widgets.getViewFor(id);
        assertTimeSide(v);
        // The time side has no city text view, so the lookup returns null.
        assertNull(v.findViewById(R.id.widgetCityNameText));
        // Tapping the body flips to the weather side, which queues another service start.
        v.findViewById(R.id.widget_main).performClick();
        run(UpdateAppWidgetService23.class);
        v = widgets.getViewFor(id);
        assertEquals("北京", text(v, R.id.widgetCityNameText));
        assertEquals(status, text(v, R.id.widgetWeatherText));
        Forcast tomorrow = WeaherApi.getForcasts(app, BJ).get(1);
        // Tomorrow is index 1 of the stored forecasts, shown as min~max°, for example 2~10°.
        assertEquals(tomorrow.getmMinTemperature() + "~" + tomorrow.getmMaxTemperature() + "°", text(v, R.id.day1_temp));
        // the big temperature image is drawn from the current temperature's digits
        assertEquals(String.valueOf(Math.abs(WeaherApi.getCurrentConditions(app, BJ).getmTemperature())),
                digits(drawn(v, R.id.temp_ss), "k7_temp\\d_(\\d)"));
        assertOpensApp(v.findViewById(R.id.area_forcast));
        run(UpdateAppWidgetService23.class); // the redraw the flip asks for
        // restarted by the system with no intent, it redraws the side shown
        final Service s = Robolectric.buildService(UpdateAppWidgetService23.class).create().get();
        s.onStartCommand(null, 0, 2);
        TestEnv.waitFor(() -> shadowOf(s).isStoppedBySelf());
        assertEquals("北京", text(widgets.getViewFor(id), R.id.widgetCityNameText));
        // The earlier view v still carries the tap target, and this second tap flips back to the
        // time side.
        v.findViewById(R.id.widget_main).performClick();
        run(UpdateAppWidgetService23.class);
        assertNull(widgets.getViewFor(id).findViewById(R.id.widgetCityNameText));
        assertBroadcasts(widgets.getViewFor(id).findViewById(R.id.area_date), "com.lenovo.weather.action.launchDeskclock");
    }

    @Test
    public void widget32DrawsTheDefaultCityAsOneImageWithItsTaps() throws Exception {
        int id = widgets.createWidget(WeatherWidget32.class, R.layout.widget_init);
        run(UpdateAppWidgetService32.class);
        View v = widgets.getViewFor(id);
        String drawn = drawn(v, R.id.widget_bg);
        // The 2x3 widget is a single bitmap, so the clock is read from the number drawables named
        // in its description.
        assertClock(digits(drawn, "appwidget32_num_(\\d)"));
        assertTrue(drawn, drawn.contains(app.getResources().getResourceEntryName(
                WeatherIconUtil.getWidget32IconRes(app, weatherId))));
        assertOpensApp(v.findViewById(R.id.area_weather));
        assertBroadcasts(v.findViewById(R.id.area_clock), "com.lenovo.weather.action.launchDeskclock");
    }

    @Test
    public void themeBroadcastStoresTheThemeAndRedrawsWeatherWidget() throws Exception {
        int id = widgets.createWidget(WeatherWidget.class, R.layout.widget_init);
        // Clears any start from placing the widget, so run can succeed only on the one the theme
        // broadcast causes.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(ThemeManage.LAUNCHER_THEME_CHANGE_ACTION)
                .putExtra("theme_value", "com.lenovo.launcher.theme.pulse"));
        ShadowLooper.idleMainLooper();
        // A new ThemeManage is read, so the value must have been stored outside the receiver.
        assertEquals("com.lenovo.launcher.theme.pulse", new ThemeManage(app).getThemeValue());
        run(UpdateAppWidgetService.class);
        // that theme's package is not installed: the widget is drawn in the app's own look
        assertEquals("北京", text(widgets.getViewFor(id), R.id.widgetCityNameText));
    }
}

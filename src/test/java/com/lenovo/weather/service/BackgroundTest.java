/*
 * Runs the app's background services and receivers under Robolectric against the stub servers.
 * setUp picks source type 0, takes the shadow alarm and notification managers, and makes
 * CN101010/北京 the default city. next() pulls the recorded start request for a service class; run()
 * builds the service with that intent, delivers one start command and waits for stopSelf.
 * broadcast() clears earlier start requests, sends an action and idles the main looper so
 * receivers run. The tests then check stored forecasts, task times, scheduled alarms,
 * notifications and started services or activities.
 */
package com.lenovo.weather.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.activity.WelcomeActivity;
import com.lenovo.weather.api.AlarmTaskApi;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.TimeTickApi;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.data.AlarmTask;
import com.lenovo.weather.testing.TestEnv;
import com.lenovo.weather.utlis.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scheduled syncs, the reminder, the minute tick, auto location, the clock and calendar taps. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * The server id paired with 北京 throughout; the relocation test expects CN101020/上海 instead.
     */
    private static final String BJ = "CN101010";
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notes;

    @Before
    public void setUp() throws Exception {
        app = TestEnv.setUp(WeatherConfig.SOURCE_TYPE_SINA);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        CityApi.changeDefCity(app, BJ, "北京", null, 8);
    }

    /** The next start request for the service, dropping the requests before it; null if none. */
    private Intent next(Class<?> cls) {
        // Start requests for other services that come before the match are consumed and lost, so
        // calling next() for one class can hide another's request.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
            if (i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        return null;
    }

    private void run(Class<? extends Service> cls) throws Exception {
        // Start id 1; the work runs on the service's own thread, so completion is only visible
        // through stopSelf.
        final Service s = Robolectric.buildService(cls, next(cls)).create().startCommand(0, 1).get();
        TestEnv.waitFor(() -> shadowOf(s).isStoppedBySelf());
    }

    private void broadcast(String action) {
        // Clearing first means next() later sees only the services that this broadcast started.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so nothing is delivered until it is idled.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dueTasksSyncFromTheServerAndArmTheNextAlarm() throws Exception {
        // A fresh database has due tasks, so this first run downloads forecasts and current
        // conditions.
        run(AlarmTaskService.class);
        assertTrue(WeaherApi.getForcasts(app, BJ).size() >= 5);
        assertTrue(WeaherApi.getCurrentConditions(app, BJ) != null);
        for (AlarmTask t : AlarmTaskApi.getAllAlarmTasks(app, null)) {
            // Each task's next time has been moved past the present.
            assertTrue(t.getmNextTime() > DateUtil.getCurrentEpochDate());
        }
        // Exactly one alarm is armed, for the earliest task time.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Task times are epoch seconds and alarm times milliseconds, hence the factor 1000.
        assertEquals(AlarmTaskApi.getNextAlarmTaskTime(app, "") * 1000, alarm.triggerAtTime);
        // the alarm's broadcast reaches CommonReceiver, which starts the next round
        shadowOf(app).clearStartedServices();
        // The looper is idled after firing so the alarm's broadcast reaches its receiver, which
        // asks for a new start.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertTrue(next(AlarmTaskService.class) != null);
    }

    @Test
    public void clockAndLocaleChangesReschedule() throws Exception {
        // a clock change recalculates the tasks' times without downloading
        broadcast(Intent.ACTION_TIME_CHANGED);
        // Picks up the start request the time-change broadcast made.
        run(AlarmTaskService.class);
        // No forecasts stored means the run recalculated times without downloading.
        assertEquals(0, WeaherApi.getForcasts(app, BJ).size());
        assertTrue(AlarmTaskApi.getNextAlarmTaskTime(app, "0") > DateUtil.getCurrentEpochDate());
        // a locale change makes the forecasts due again, for source 1 only
        broadcast(Intent.ACTION_LOCALE_CHANGED);
        // Under source 0 a locale change leaves task "0" scheduled, not reset to INIT_NEXT_TIME.
        assertTrue(AlarmTaskApi.getNextAlarmTaskTime(app, "0") > AlarmTaskApi.INIT_NEXT_TIME);
        // setSourceType also clears WeatherConfig's cached type, so the switch takes effect
        // without a new setUp.
        TestEnv.setSourceType(WeatherConfig.SOURCE_TYPE_ACCU);
        broadcast(Intent.ACTION_LOCALE_CHANGED);
        // Under source 1 the forecast task is reset to INIT_NEXT_TIME, and a sync is started.
        assertEquals(AlarmTaskApi.INIT_NEXT_TIME, AlarmTaskApi.getNextAlarmTaskTime(app, "0"));
        assertTrue(next(AlarmTaskService.class) != null);
    }

    @Test
    public void reminderPostsANotificationWhoseTapOpensTheApp() throws Exception {
        WeatherConfig.setAlarmStatus(app, true);
        // Turning the reminder on schedules task "1" at the next notify time.
        assertEquals(AlarmTaskApi.getNextWeatherNotify(app), AlarmTaskApi.getNextAlarmTaskTime(app, "1"));
        // the reminder time comes (the forecast task, due too, fetches today's weather first)
        AlarmTaskApi.updateWeatherAlarmTask(app, DateUtil.getCurrentEpochDate());
        run(AlarmTaskService.class);
        Notification n = notes.getAllNotifications().get(0);
        // The notification's RemoteViews are inflated into a FrameLayout so that their text views
        // can be read.
        View v = n.contentView.apply(app, new FrameLayout(app));
        assertEquals(app.getString(R.string.notification_title), ((TextView) v.findViewById(R.id.title)).getText());
        String tip = ((TextView) v.findViewById(R.id.content)).getText().toString();
        String day = WeaherApi.getTodayForcasts(app, BJ, 8).getmWeatherDay();
        // Which of the two texts appears depends on the stub's forecast for today.
        assertTrue(tip, tip.contains(day) || tip.equals(app.getString(R.string.remind_rain_text)));
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withAutoUpdateOffOnlyTheReminderRunsAndALateOneIsSkipped() throws Exception {
        WeatherConfig.setAlarmStatus(app, true);
        WeatherConfig.setAutoUpdateStatus(app, false);
        // The reminder is 120 s overdue, which counts as late: it is skipped, no notification is
        // posted, and it is rescheduled.
        AlarmTaskApi.updateWeatherAlarmTask(app, DateUtil.getCurrentEpochDate() - 120);
        run(AlarmTaskService.class);
        // With auto update off, nothing is downloaded.
        assertEquals(0, WeaherApi.getForcasts(app, BJ).size());
        assertEquals(0, notes.size());
        long next = AlarmTaskApi.getNextWeatherNotify(app);
        assertEquals(next, AlarmTaskApi.getNextAlarmTaskTime(app, "1"));
        // The armed alarm matches the rescheduled reminder time, in milliseconds.
        assertEquals(next * 1000, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    /** True once AlarmTaskService's worker waits to store a forecast (the test holds the lock). */
    private static boolean workerWaitsToStore() {
        // Looks for a thread BLOCKED inside both AlarmTaskThread and fillForcastData, that is,
        // waiting on the WeaherApi.class monitor the test holds.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            String stack = Arrays.toString(t.getValue());
            // Frames are matched as substrings of the stack's text.
            if (t.getKey().getState() == Thread.State.BLOCKED && stack.contains("AlarmTaskThread")
                    && stack.contains("fillForcastData")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void commandsDuringARunLeaveTheServiceUpAndHandTheirTasksToTheWorker() throws Exception {
        WeatherConfig.setAlarmStatus(app, true);
        final Service s = Robolectric.buildService(AlarmTaskService.class).create().get();
        // Holding this monitor halts the worker at its first store, so commands 2 and 3 arrive
        // while a run is still in progress.
        synchronized (WeaherApi.class) { // the worker waits to store the first forecast
            s.onStartCommand(new Intent(), 0, 1);
            TestEnv.waitFor(() -> workerWaitsToStore());
            // auto update off: no reminder is due, yet the service stays up for the worker
            WeatherConfig.setAutoUpdateStatus(app, false);
            s.onStartCommand(new Intent(), 0, 2);
            // Nothing is due, yet the service must not stop while its worker is busy.
            assertFalse(shadowOf(s).isStoppedBySelf());
            // the reminder comes due: the running worker takes it
            AlarmTaskApi.updateWeatherAlarmTask(app, DateUtil.getCurrentEpochDate());
            // The reminder is now due; this command hands it to the running worker instead of
            // starting another.
            s.onStartCommand(new Intent(), 0, 3);
        }
        // Releasing the lock lets the worker finish and stop the service; exactly one notification
        // shows the handed-over reminder ran once.
        TestEnv.waitFor(() -> shadowOf(s).isStoppedBySelf());
        assertEquals(1, notes.size());
    }

    @Test
    public void timeTickServiceTicksAndComesBackNextMinute() throws Exception {
        long before = System.currentTimeMillis();
        // Records a start request for TimeTickService, which run() then consumes.
        TimeTickApi.startTimeTickService(app);
        run(TimeTickService.class);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.lenovo.weather.action.TIME_TICK", sent.get(sent.size() - 1).getAction());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The next tick is armed after the test began and at most a minute from now.
        assertTrue(alarm.triggerAtTime > before && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
        alarms.fireAlarm(alarm);
        // Firing the tick alarm leads to a new start request for TimeTickService.
        assertTrue(next(TimeTickService.class) != null);
    }

    @Test
    public void screenOnRelocatesTheLocationCityOncePerHour() throws Exception {
        // The location city starts as 北京, so a relocation must replace it.
        CityApi.addUpdateLocationCity(app, BJ, "北京", null, 8);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        // The last known network fix at 31.23,121.47 is expected to resolve to CN101020/上海.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        broadcast(Intent.ACTION_SCREEN_ON);
        run(AutoLocationService.class);
        assertEquals("CN101020", CityApi.getLocationCity(app).getmCityServerId());
        assertEquals("上海", CityApi.getLocationCity(app).getmCityName());
        broadcast(Intent.ACTION_SCREEN_ON);
        // A second screen-on within the hour starts no relocation.
        assertNull(next(AutoLocationService.class));
    }

    @Test
    public void clockAndCalendarTapsOpenTheInstalledApps() throws Exception {
        // startActivity now fails for intents that no registered activity resolves, so each tap
        // must reach an installed component.
        shadowOf(app).checkActivities(true);
        ComponentName clock = new ComponentName("com.android.deskclock", "com.android.deskclock.DeskClock");
        ComponentName calendar = new ComponentName("com.android.calendar", "com.android.calendar.LaunchActivity");
        for (ComponentName c : new ComponentName[] {clock, calendar}) {
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
            // Registers each component as a launcher activity of its package.
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, launcher);
        }
        broadcast("com.lenovo.weather.action.launchDeskclock");
        // broadcast() clears started services but not activities; getNextStartedActivity consumes
        // the one the tap started.
        assertEquals(clock, shadowOf(app).getNextStartedActivity().getComponent());
        broadcast("com.lenovo.acwea.launchCalendar.action");
        assertEquals(calendar, shadowOf(app).getNextStartedActivity().getComponent());
    }
}

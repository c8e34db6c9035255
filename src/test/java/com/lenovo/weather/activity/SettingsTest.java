/*
 * Drives the settings list of SettingActivity and checks that tapping its rows writes
 * WeatherConfig, refreshes each row's hint and, for the reminder, creates or removes the single
 * AlarmTask. setUp builds a fresh activity after TestEnv.setUp(0). Rows are found by fixed
 * positions. tapCheckBox and tapRow idle the main looper so posted updates land before the
 * asserts. pickTime confirms a time dialog, and assertTask checks the stored task's next run time.
 */
package com.lenovo.weather.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.api.AlarmTaskApi;
import com.lenovo.weather.data.AlarmTask;
import com.lenovo.weather.service.AlarmTaskService;
import com.lenovo.weather.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings rows, the reminder switch and time writing the reminder task. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * List positions of the rows; the tests break if the adapter's order changes.
     */
    private static final int AUTO_UPDATE = 0, AUTO_LOCATION = 1, UNIT = 2, ALARM = 3, ALARM_TIME = 4;
    private Application mApp;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        mApp = TestEnv.setUp(0);
        // Built with setup() so the list is laid out and getChildAt(row) finds each row, which
        // works because all five rows are on screen.
        mList = (ListView) Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.list);
    }

    private void tapCheckBox(int row) {
        mList.getChildAt(row).findViewById(R.id.checkBox).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void tapRow(int row) {
        // Passes the row number as both position and id.
        mList.performItemClick(mList.getChildAt(row), row, row);
        ShadowLooper.idleMainLooper();
    }

    private String hint(int row) {
        return ((TextView) mList.getChildAt(row).findViewById(R.id.hint)).getText().toString();
    }

    @Test
    public void switchesAndUnitDialog() {
        tapCheckBox(AUTO_UPDATE);
        assertFalse(WeatherConfig.isAutoUpdateOn(mApp));
        assertEquals(mApp.getString(R.string.autoupdate_off), hint(AUTO_UPDATE));
        // Clears the service queue so getNextStartedService below sees only the service started by
        // turning auto update back on.
        shadowOf(mApp).clearStartedServices();
        tapCheckBox(AUTO_UPDATE);
        assertTrue(WeatherConfig.isAutoUpdateOn(mApp));
        assertEquals(mApp.getString(R.string.autoupdate_on), hint(AUTO_UPDATE));
        assertEquals(AlarmTaskService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());

        tapCheckBox(AUTO_LOCATION);
        assertFalse(WeatherConfig.isAutoLocationOn(mApp));

        assertEquals(mApp.getString(R.string.ceisius), hint(UNIT));
        tapRow(UNIT);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0); // Fahrenheit
        ShadowLooper.idleMainLooper();
        assertEquals(0, WeatherConfig.getTemperatureUnitType(mApp));
        assertEquals(mApp.getString(R.string.fahrenheit), hint(UNIT));
        // Choosing an item also dismisses the unit dialog.
        assertFalse(dialog.isShowing());
    }

    /** Picks a time in the reminder-time dialog and confirms it. */
    private void pickTime(int hour, int minute) {
        tapRow(ALARM_TIME);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // Sets the picker and then confirms with the positive button, as a user would.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The one reminder task's time, checked to be the next hour:minute to come. */
    private void assertTask(int hour, int minute) {
        ArrayList<AlarmTask> tasks = AlarmTaskApi.getAllAlarmTasks(mApp, "1");
        assertEquals(1, tasks.size());
        // The stored next time is in seconds, so multiplying by 1000 gives milliseconds. It must
        // fall within the next 86,400,000 ms: 21:05 picked at 22:00 resolves to tomorrow at 21:05.
        long next = tasks.get(0).getmNextTime() * 1000;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(next);
        assertEquals(hour, cal.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, cal.get(Calendar.MINUTE));
        long now = System.currentTimeMillis();
        assertTrue(next > now && next <= now + 86400000L);
    }

    @Test
    public void reminderSwitchAndTimeWriteTheTask() {
        // the time set while the reminder is off is stored, and no task is written
        assertEquals("07:00", hint(ALARM_TIME));
        // The reminder starts off, so this time is only stored in settings.
        pickTime(21, 5);
        assertEquals("21:05", WeatherConfig.getAlarmTime(mApp));
        assertEquals("21:05", hint(ALARM_TIME));
        assertTrue(AlarmTaskApi.getAllAlarmTasks(mApp, "1").isEmpty());

        tapCheckBox(ALARM);
        assertTrue(WeatherConfig.isAlarmOn(mApp));
        // Turning the reminder on writes one task at the stored time.
        assertTask(21, 5);
        pickTime(6, 30);
        // Changing the time while the reminder is on rewrites the task, and assertTask still finds
        // exactly one.
        assertTask(6, 30);

        tapCheckBox(ALARM);
        assertFalse(WeatherConfig.isAlarmOn(mApp));
        // Turning the reminder off removes the task.
        assertTrue(AlarmTaskApi.getAllAlarmTasks(mApp, "1").isEmpty());
    }
}

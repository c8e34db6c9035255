/*
 * Tests the data layer under one source type: adding, replacing and deleting cities, the per-city
 * alarm tasks, and the broadcasts each change sends. They also cover storing forecasts, which
 * replace the earlier days and are read as "today" in the city's zone, and current conditions,
 * which replace the earlier row. The sent helper drains the broadcast log on each call, so a bare
 * call to sent() discards earlier broadcasts before the step whose order is checked.
 */
package com.lenovo.weather.api;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.data.AlarmTask;
import com.lenovo.weather.data.CurrentConditions;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.provider.WeatherProvider;
import com.lenovo.weather.testing.TestEnv;
import com.lenovo.weather.utlis.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The data side of the city, weather and reminder jobs, through CityApi, WeaherApi, AlarmTaskApi. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * City server ids used across the tests, paired with the names passed to CityApi.
     */
    private static final String BJ = "CN101010", SH = "CN101020", GZ = "CN101280", SZ = "CN101281";
    /**
     * Short names for the broadcast actions, so that expected sequences fit on one line.
     */
    private static final String CITY = BroadcastApi.ACTION_CITY_CHANGE, DEF = BroadcastApi.ACTION_DEF_CITY_CHANGE,
            DATA = BroadcastApi.ACTION_DATA_UPDATE;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TestEnv.setUp(WeatherConfig.SOURCE_TYPE_SINA);
    }

    /** Actions broadcast since the last call. */
    private List<String> sent() {
        List<String> actions = new ArrayList<String>();
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        // The log is cleared after reading, so each call returns only the actions sent since the
        // previous call.
        shadowOf(mApp).clearBroadcastIntents();
        return actions;
    }

    /** Cities of the alarm tasks of a type. */
    private Set<String> tasks(int type) {
        Set<String> ids = new HashSet<String>();
        for (AlarmTask t : AlarmTaskApi.getAllAlarmTasks(mApp, String.valueOf(type))) {
            ids.add(t.getmTaskParam().get(AlarmTaskApi.KEY_CITY_SERVER_ID));
        }
        return ids;
    }

    private static Set<String> set(String... ids) {
        return new HashSet<String>(Arrays.asList(ids));
    }

    /** Tasks 0 (due at once) and 2 (due later) per city; a new location city takes over its tasks. */
    @Test
    public void addCities() throws Exception {
        CityApi.addNormalCity(mApp, BJ, "北京", null, 8);
        CityApi.addNormalCity(mApp, SH, "上海", "zh-cn", 8);
        // Alarm tasks are created asynchronously, so the test polls until both cities have a type
        // 0 and a type 2 task.
        TestEnv.waitFor(() -> tasks(0).size() == 2 && tasks(2).size() == 2);
        // Type 0 tasks are due at once and type 2 tasks are not yet due.
        assertEquals(2, AlarmTaskApi.getOverdueAlarmTasks(mApp, "0").size());
        assertTrue(AlarmTaskApi.getOverdueAlarmTasks(mApp, "2").isEmpty());

        long loc = CityApi.addUpdateLocationCity(mApp, GZ, "广州", null, 8);
        // A second location city reuses the row of the first one and takes over its tasks, which
        // is why GZ drops out of both task sets.
        assertEquals(loc, CityApi.addUpdateLocationCity(mApp, SZ, "深圳", null, 8));
        assertEquals(set(BJ, SH, SZ), tasks(0));
        assertEquals(set(BJ, SH, SZ), tasks(2));
    }

    /** The default replaced by a new city (changeDefCity); the last city deleted. */
    @Test
    public void setDefaultAndDelete() throws Exception {
        CityApi.addNormalCity(mApp, BJ, "北京", null, 8);
        long sh = CityApi.addNormalCity(mApp, SH, "上海", null, 8);
        TestEnv.waitFor(() -> tasks(0).size() == 2 && tasks(2).size() == 2);
        sent();
        // BJ was the default, since it was added first. changeDefCity removes it and makes GZ the
        // default, which sends city, data, default and data broadcasts in that order.
        long gz = CityApi.changeDefCity(mApp, GZ, "广州", "zh-cn", 8);
        assertEquals(gz, CityApi.getDefCity(mApp).getmId());
        assertNull(CityApi.getCityByServerId(mApp, BJ));
        assertEquals(set(SH, GZ), tasks(0));
        assertEquals(set(SH, GZ), tasks(2));
        assertEquals(Arrays.asList(CITY, DATA, DEF, DATA), sent());

        CityApi.delCity(mApp, gz);
        // This discards the broadcasts from deleting the default, so only those from deleting the
        // last city are compared.
        sent();
        CityApi.delCity(mApp, sh);
        assertNull(CityApi.getDefCity(mApp));
        assertEquals(0, CityApi.getAllVisibleCityCount(mApp));
        assertEquals(Arrays.asList(DEF, DATA, CITY, DATA), sent());
        // No alarm task is left once the last city is gone.
        assertTrue(AlarmTaskApi.getAllAlarmTasks(mApp, "").isEmpty());
    }

    /** Forecasts stored and "today" read in the city's zone; current conditions replaced. */
    @Test
    public void forecastsAndCurrentConditions() throws Exception {
        int tz = 12;
        CityApi.addNormalCity(mApp, BJ, "北京", null, tz);
        // The assertions treat this as the start of today in a zone 12 hours ahead.
        long today = DateUtil.getEpochAfter(tz);
        ArrayList<Forcast> days = new ArrayList<Forcast>();
        for (int i = -1; i < 5; i++) {
            Forcast f = new Forcast();
            f.setmCityServerId(BJ);
            // Each day is stamped at noon, which is 43200 seconds after midnight. i=-1 is
            // yesterday with a high of 19, and i=0 is today with a high of 20.
            f.setmEpochDate(today + i * 86400L + 43200);
            f.setmMaxTemperature(20 + i);
            days.add(f);
        }
        sent();
        assertTrue(WeaherApi.fillForcastData(mApp, BJ, days));
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        assertEquals(BroadcastApi.ACTION_FORCAST_UPDATE, sent.get(0).getAction());
        assertEquals(BJ, sent.get(0).getStringExtra("cityServerId"));
        // The forecast update is followed by a second broadcast, whose "type" extra names the
        // default-city weather.
        assertEquals(BroadcastApi.ACTION_TYPE_WEA_DEF, sent.get(1).getStringExtra("type"));
        assertEquals(20, WeaherApi.getTodayForcasts(mApp, BJ, tz).getmMaxTemperature());

        // Storing five days leaves exactly five rows, so the new days replace the old ones instead
        // of being appended.
        assertTrue(WeaherApi.fillForcastData(mApp, BJ, new ArrayList<Forcast>(days.subList(1, 6))));
        assertEquals(5, WeaherApi.getForcasts(mApp, BJ).size());
        // An empty list is rejected, and the stored days keep today at noon as the first entry.
        assertFalse(WeaherApi.fillForcastData(mApp, BJ, new ArrayList<Forcast>()));
        assertEquals(today + 43200, WeaherApi.getForcasts(mApp, BJ).get(0).getmEpochDate());
        assertNull(WeaherApi.getTodayForcasts(mApp, SH, tz));

        CurrentConditions cc = new CurrentConditions();
        cc.setmCityServerId(BJ);
        cc.setmTemperature(21);
        WeaherApi.fillCurrentConditionsData(mApp, BJ, cc);
        // The same object is changed and stored a second time. The table still holds one row, so
        // the second write replaced the first.
        cc.setmTemperature(-3);
        // The log is cleared just before the second write, so index 0 is that write's broadcast.
        sent();
        assertTrue(WeaherApi.fillCurrentConditionsData(mApp, BJ, cc));
        assertEquals(-3, WeaherApi.getCurrentConditions(mApp, BJ).getmTemperature());
        Cursor c = mApp.getContentResolver().query(WeatherProvider.CONTENT_URI_CURRENT_CONDITIONS, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
        Intent update = shadowOf(mApp).getBroadcastIntents().get(0);
        assertEquals(BroadcastApi.ACTION_CURRENT_CONDITIONS_UPDATE, update.getAction());
        assertEquals(BJ, update.getStringExtra("cityServerId"));
        assertNull(WeaherApi.getCurrentConditions(mApp, SH));
    }
}

package com.lenovo.weather.provider;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.service.AlarmTaskService;
import com.lenovo.weather.testing.TestEnv;
import com.lenovo.weather.utlis.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The providers other apps read the weather through. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersForOtherAppsTest {
    private static final String BJ = "CN101010";
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        app = TestEnv.setUp(WeatherConfig.SOURCE_TYPE_SINA);
        resolver = app.getContentResolver();
    }

    /** The rows' dates, read as another app reads them (moveToNext from the position given). */
    private ArrayList<Long> dates(Uri uri) {
        ArrayList<Long> dates = new ArrayList<Long>();
        Cursor c = resolver.query(uri, null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                dates.add(c.getLong(c.getColumnIndex("epochDate")));
            }
            assertEquals(c.getCount(), dates.size());
            c.close();
        }
        return dates;
    }

    @Test
    public void requestProviderAnswersByCityNameAndSyncsMissingOrStaleData() throws Exception {
        final Uri beijing = Uri.withAppendedPath(RequestWeatherProvider.CONTENT_URI_CITY, "北京");
        // nothing stored: an empty answer, and the city is synced in the background
        assertEquals(0, dates(beijing).size());
        TestEnv.waitFor(() -> dates(beijing).size() >= 5);
        // rows two days old are answered as they are, then replaced by a fresh sync
        ArrayList<Forcast> old = WeaherApi.getForcasts(app, BJ);
        for (Forcast f : old) {
            f.setmEpochDate(f.getmEpochDate() - 2 * 86400);
        }
        WeaherApi.fillForcastData(app, BJ, old);
        final long today = DateUtil.getEpochAfter(8);
        assertTrue(dates(beijing).get(0) < today);
        // the sync deletes the city's rows before it inserts the new ones: an empty answer in between
        TestEnv.waitFor(() -> {
            ArrayList<Long> d = dates(beijing);
            return !d.isEmpty() && d.get(0) >= today;
        });
    }

    @Test
    public void forcastWeaProvidersAnswerTheDefaultCity() throws Exception {
        CityApi.changeDefCity(app, BJ, "北京", null, 8);
        shadowOf(app).clearStartedServices();
        // the DB provider answers only stored rows; with none it brings the city's sync forward
        for (String path : new String[] {"def", "defToday"}) {
            assertNull(resolver.query(Uri.parse("content://com.lenovo.acwea.ForcastWeaDBProvider/" + path), null, null, null, null));
            Intent sync = shadowOf(app).getNextStartedService();
            assertEquals(AlarmTaskService.class.getName(), sync.getComponent().getClassName());
        }
        // the other one fetches from the server on the spot, for today's row too
        Cursor c = resolver.query(Uri.parse("content://com.lenovo.acwea.ForcastWeaProvider/defToday"), null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
        assertTrue(dates(Uri.parse("content://com.lenovo.acwea.ForcastWeaProvider/def")).size() >= 5);
        c = resolver.query(Uri.parse("content://com.lenovo.acwea.ForcastWeaProvider/def"), null, null, null, null);
        assertTrue(c.getCount() >= 5);
        assertTrue(c.moveToFirst());
        assertEquals("北京", c.getString(c.getColumnIndex(ForcastWeaProvider.CURSOR_CITY_NAME)));
        assertEquals(BJ, c.getString(c.getColumnIndex(ForcastWeaProvider.CUROSR_CITY_ID)));
        c.close();
        c = resolver.query(Uri.parse("content://com.lenovo.acwea.ForcastWeaDBProvider/defToday"), null, null, null, null);
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertTrue(DateUtil.isToday(c.getLong(c.getColumnIndex(ForcastWeaDBProvider.CURSOR_EPOCH_DATE)), 8));
        c.close();
    }
}

/*
 * Exercises WeatherProvider through the application's ContentResolver, as set up by TestEnv for
 * source type 0. addCity inserts an AddedCity and returns the row URI the provider hands back.
 * count queries a URI and closes the cursor. lastNotified reads the newest change notification
 * recorded by Robolectric's shadow resolver. rowUrisAndTypes checks row-level insert, query,
 * update and delete, their notifications, and the MIME types of seven tables. unknownUri checks
 * that every operation rejects a path the provider does not match.
 */
package com.lenovo.weather.provider;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeatherProvider through the ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class WeatherProviderTest {
    /**
     * Rebuilt in setUp before each test.
     */
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        Application app = TestEnv.setUp(WeatherConfig.SOURCE_TYPE_SINA);
        mResolver = app.getContentResolver();
    }

    private Uri addCity(String serverId, String name) {
        AddedCity city = new AddedCity();
        city.setmCityServerId(serverId);
        city.setmCityName(name);
        city.setmType(2);
        // The returned row URI is compared by equality with later notifications and used to
        // address this one row.
        return mResolver.insert(WeatherProvider.CONTENT_URI_ADDED_CITY, city.toContentValues());
    }

    private int count(Uri uri) {
        Cursor c = mResolver.query(uri, null, null, null, null);
        try {
            // The finally block closes the cursor even when getCount throws.
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private Uri lastNotified() {
        List<ShadowContentResolver.NotifiedUri> uris = shadowOf(mResolver).getNotifiedUris();
        // The last entry is the most recent notification; the list is empty, and get throws, if
        // nothing was notified.
        return uris.get(uris.size() - 1).uri;
    }

    /** Row URIs from insert; query, update and delete by row URI; change notifications; every table's types. */
    @Test
    public void rowUrisAndTypes() {
        Uri bj = addCity("CN101010", "北京");
        Uri sh = addCity("CN101020", "上海");
        // An insert notifies the new row's URI, not the table URI.
        assertEquals(sh, lastNotified());
        // A row URI narrows the query to that row, giving a count of 1.
        Cursor c = mResolver.query(sh, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("上海", new AddedCity(c).getmCityName());
        assertEquals(1, c.getCount());
        c.close();

        ContentValues rename = new ContentValues();
        rename.put(AddedCity.CITY_NAME, "Beijing");
        // The row id and the selection both apply: bj's row is named 北京, so selecting 上海 on bj's
        // URI matches nothing and 0 rows change.
        assertEquals(0, mResolver.update(bj, rename, "cityName=?", new String[] {"上海"}));
        assertEquals(1, mResolver.update(bj, rename, "cityName=?", new String[] {"北京"}));
        assertEquals(bj, lastNotified());
        // Delete by row URI removes exactly that row and notifies its URI.
        assertEquals(1, mResolver.delete(sh, null, null));
        assertEquals(sh, lastNotified());
        assertEquals(0, count(sh));
        // Of the two inserted cities only bj is left in the table.
        assertEquals(1, count(WeatherProvider.CONTENT_URI_ADDED_CITY));

        ContentValues setting = new ContentValues();
        setting.put("name", "k");
        setting.put("value", "v");
        // The settings table takes name/value pairs; the insert again returns a row URI that
        // resolves to one row.
        Uri row = mResolver.insert(WeatherProvider.CONTENT_URI_WEATHER_SETTINGS, setting);
        assertEquals(1, count(row));

        Uri[] tables = {WeatherProvider.CONTENT_URI_ADDED_CITY, WeatherProvider.CONTENT_URI_FORCAST,
                WeatherProvider.CONTENT_URI_ALARM_TASK, WeatherProvider.CONTENT_URI_PRESET_CITY,
                WeatherProvider.CONTENT_URI_HOT_CITY, WeatherProvider.CONTENT_URI_CURRENT_CONDITIONS,
                WeatherProvider.CONTENT_URI_WEATHER_SETTINGS};
        for (Uri table : tables) {
            assertEquals(WeatherProvider.CONTENT_TYPE, mResolver.getType(table));
            // Any id appended to a table URI gets the item type; row 3 need not exist.
            assertEquals(WeatherProvider.CONTENT_ITEM_TYPE, mResolver.getType(ContentUris.withAppendedId(table, 3)));
            // A query on a missing row still returns a cursor with a count of 0, but only if the
            // table exists.
            count(ContentUris.withAppendedId(table, 3)); // the table exists
        }
    }

    /** An unknown path is refused by every operation. */
    @Test
    public void unknownUri() {
        // This URI is a constant of WeatherProvider itself, yet the provider matches no path for
        // it.
        final Uri unknown = WeatherProvider.CONTENT_URI_CITY_LIST;
        assertThrows(IllegalArgumentException.class, () -> mResolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> mResolver.insert(unknown, new ContentValues()));
        assertThrows(IllegalArgumentException.class, () -> mResolver.update(unknown, new ContentValues(), null, null));
        assertThrows(IllegalArgumentException.class, () -> mResolver.delete(unknown, null, null));
        // getType throws too, rather than returning null.
        assertThrows(IllegalArgumentException.class, () -> mResolver.getType(unknown));
    }
}

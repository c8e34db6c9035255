/*
 * Checks the life-index lists that WeaherApi.genLifeIndexList builds for each source type, against
 * the weather stub's own data file. today() reads the stub's weather-data.txt and returns the
 * tab-split "day" row for a pattern and for today's weekday at a given UTC offset. synced()
 * downloads a city's forecast from the stub, stores it, and reads back today's row. Each test
 * compares the generated values field by field with that row and checks the source logo.
 */
package com.lenovo.weather.source;

import android.app.Application;

import com.lenovo.lewea.R;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;

import stub.weather.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The life indexes each weather source type makes of a forecast. */
@RunWith(RobolectricTestRunner.class)
public class WeatherSourceTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // Source type 0 by default; the second test calls setUp(1) again.
        mApp = TestEnv.setUp(0);
    }

    /** The server's data row ("day" line) of the pattern for today in the time zone. */
    private static String[] today(String pattern, int tz) throws Exception {
        // The key is "day", the pattern and the ISO weekday (Monday 1 to Sunday 7), each followed
        // by a tab, so only whole fields match.
        String key = "day\t" + pattern + "\t" + OffsetDateTime.now(ZoneOffset.ofHours(tz)).getDayOfWeek().getValue() + "\t";
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                WeatherServer.class.getResourceAsStream("weather-data.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                // The first matching line wins.
                if (line.startsWith(key)) return line.split("\t");
            }
        }
        // Fails, naming the key, when the data file has no such row.
        throw new AssertionError(key);
    }

    /** Today's forecast of the city, synced from the stub and stored. */
    private Forcast synced(String cityServerId, int tz) {
        // Fetch first, then store; getTodayForcasts reads only what was stored.
        WeaherApi.fillForcastData(mApp, cityServerId, WeaherApi.syncForcastByWeb(mApp, cityServerId));
        return WeaherApi.getTodayForcasts(mApp, cityServerId, tz);
    }

    @Test
    public void sinaLifeIndexesAndLogo() throws Exception {
        String[] d = today("north", 8); // Beijing: pattern north, shift 0
        // Field 13 of the row holds source 0's eight index values, comma-separated, in display
        // order.
        ArrayList<Source.LifeIndex> idx = WeaherApi.genLifeIndexList(mApp, synced("CN101010", 8), 8);
        assertEquals(8, idx.size());
        assertEquals(R.string.wea_zxw_sina, idx.get(0).mTypeStrId);
        assertEquals(R.drawable.wea_insol, idx.get(7).mTypeIconId);
        String[] sina = d[13].split(",");
        // All eight values must match, position by position.
        for (int i = 0; i < 8; i++) assertEquals(sina[i], idx.get(i).mValue);
        assertEquals(R.drawable.sina_logo, Source.getSourceInstance(mApp).getSourceLogo(mApp));
    }

    @Test
    public void accuLifeIndexesInCityZoneAndLogo() throws Exception {
        mApp = TestEnv.setUp(1);
        String[] d = today("continental", -5); // New York: shift 2
        // sunrise/sunset shown in the city's zone, real feel, air quality
        String[] accu = d[14].split(",");
        // Field 14 holds source 1's values; the city is read at offset -5 so that the dates line
        // up with today() above.
        ArrayList<Source.LifeIndex> idx = WeaherApi.genLifeIndexList(mApp, synced("AC000011", -5), -5);
        assertEquals(R.string.sunEpochRise, idx.get(0).mTypeStrId);
        assertEquals(accu[0], idx.get(0).mValue);
        assertEquals(accu[1], idx.get(1).mValue);
        // Index 4 must start with the stub's figure plus 2; a stub value of 20 would show as text
        // beginning "22".
        assertTrue(idx.get(4).mValue.startsWith(String.valueOf(Integer.parseInt(accu[4]) + 2)));
        assertEquals(R.string.airQuality, idx.get(6).mTypeStrId);
        // Index 6 is air quality, shown exactly as the stub gives it.
        assertEquals(accu[6], idx.get(6).mValue);
        assertEquals(R.drawable.accu_logo, Source.getSourceInstance(mApp).getSourceLogo(mApp));
    }
}

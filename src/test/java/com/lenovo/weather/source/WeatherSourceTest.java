package com.lenovo.weather.source;

import android.app.Application;

import com.lenovo.lewea.R;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.data.CurrentConditions;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.data.ServerCity;
import com.lenovo.weather.testing.TestEnv;
import com.lenovo.weather.utlis.DateUtil;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J5, J11-J13, J17-J19, J22: the weather source reading the stub weather server, both types. */
@RunWith(RobolectricTestRunner.class)
public class WeatherSourceTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TestEnv.setUp(0);
    }

    /** The server's data row ("day" line) of the pattern for today in the time zone. */
    private static String[] today(String pattern, int tz) throws Exception {
        String key = "day\t" + pattern + "\t" + OffsetDateTime.now(ZoneOffset.ofHours(tz)).getDayOfWeek().getValue() + "\t";
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                WeatherServer.class.getResourceAsStream("weather-data.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                if (line.startsWith(key)) return line.split("\t");
            }
        }
        throw new AssertionError(key);
    }

    @Test
    public void sinaSourceSyncsStoresSearchesLocatesFromServer() throws Exception {
        String[] d = today("north", 8); // Beijing: pattern north, shift 0
        ArrayList<Forcast> list = WeaherApi.syncForcastByWeb(mApp, "CN101010");
        assertTrue(WeaherApi.fillForcastData(mApp, "CN101010", list));
        Forcast f = WeaherApi.getTodayForcasts(mApp, "CN101010", 8);
        assertEquals(Integer.parseInt(d[7]), f.getmMaxTemperature());
        assertEquals(Integer.parseInt(d[8]), f.getmMinTemperature());
        assertEquals(Integer.parseInt(d[3]), f.getmWeatherIdDay());
        assertEquals(d[6], f.getmWeatherNight());
        assertEquals(d[10], f.getmWindPowerDay()); // Beaufort level

        CurrentConditions cc = WeaherApi.syncCurrentConditionsByWeb(mApp, "CN101010");
        assertTrue(cc.getmTemperature() >= f.getmMinTemperature() && cc.getmTemperature() <= f.getmMaxTemperature());

        ArrayList<ServerCity> found = CityApi.searchCityByWeb(mApp, "上海");
        assertEquals(1, found.size());
        assertEquals("CN101020", found.get(0).getmCityServerId());
        assertTrue(CityApi.searchCityByWeb(mApp, "London").isEmpty()); // Accu cities are not Sina's

        ArrayList<ServerCity> near = Source.getSourceInstance(mApp).getLocateInfoByLongLati(mApp, 31.3, 120.6);
        assertEquals("CN101191", near.get(0).getmCityServerId()); // Suzhou, then Shanghai
        assertEquals("CN101020", near.get(1).getmCityServerId());

        ArrayList<Source.LifeIndex> idx = WeaherApi.genLifeIndexList(mApp, f, 8);
        assertEquals(8, idx.size());
        assertEquals(R.string.wea_zxw_sina, idx.get(0).mTypeStrId);
        assertEquals(R.drawable.wea_insol, idx.get(7).mTypeIconId);
        String[] sina = d[13].split(",");
        for (int i = 0; i < 8; i++) assertEquals(sina[i], idx.get(i).mValue);
        assertEquals(R.drawable.sina_logo, Source.getSourceInstance(mApp).getSourceLogo(mApp));
    }

    @Test
    public void accuSourceGivesCityZoneDaysLinksAndAccuIndexes() throws Exception {
        mApp = TestEnv.setUp(1);
        Source source = Source.getSourceInstance(mApp);
        ArrayList<ServerCity> found = CityApi.searchCityByWeb(mApp, "york");
        assertEquals("AC000011", found.get(0).getmCityServerId());
        assertEquals(-5, found.get(0).getmTimeZone());
        assertTrue(CityApi.searchCityByWeb(mApp, "北京").isEmpty());

        // forecast starts today in New York's zone, one ascending day after another
        ArrayList<Forcast> list = WeaherApi.syncForcastByWeb(mApp, "AC000011");
        assertTrue(list.size() >= 5);
        long first = list.get(0).getmEpochDate();
        assertTrue(first >= DateUtil.getEpochAfter(-5) && first <= DateUtil.getEpochBefore(-5));
        for (int i = 1; i < list.size(); i++) {
            assertEquals(86400, list.get(i).getmEpochDate() - list.get(i - 1).getmEpochDate());
        }
        assertTrue(WeaherApi.fillForcastData(mApp, "AC000011", list));
        Forcast f = WeaherApi.getTodayForcasts(mApp, "AC000011", -5);
        String[] d = today("continental", -5); // shift 2
        assertEquals(Integer.parseInt(d[7]) + 2, f.getmMaxTemperature());
        assertTrue(f.getmLink().contains("date=" + DateUtil.getDateStr(first, "yyyy-MM-dd", -5)));
        assertTrue(WeaherApi.syncCurrentConditionsByWeb(mApp, "AC000011") != null);

        // sunrise/sunset shown in the city's zone, real feel, air quality
        String[] accu = d[14].split(",");
        ArrayList<Source.LifeIndex> idx = WeaherApi.genLifeIndexList(mApp, f, -5);
        assertEquals(R.string.sunEpochRise, idx.get(0).mTypeStrId);
        assertEquals(accu[0], idx.get(0).mValue);
        assertEquals(accu[1], idx.get(1).mValue);
        assertTrue(idx.get(4).mValue.startsWith(String.valueOf(Integer.parseInt(accu[4]) + 2)));
        assertEquals(R.string.airQuality, idx.get(6).mTypeStrId);
        assertEquals(accu[6], idx.get(6).mValue);

        // nearest first: Paris, then London, then Berlin
        ArrayList<ServerCity> near = source.getLocateInfoByLongLati(mApp, 48.9, 2.4);
        assertEquals("AC000002", near.get(0).getmCityServerId());
        assertEquals("AC000001", near.get(1).getmCityServerId());
        assertEquals("AC000003", near.get(2).getmCityServerId());
        assertEquals(R.drawable.accu_logo, source.getSourceLogo(mApp));
    }

    @Test
    public void serverDownGivesNullAndStoredForecastStays() throws Exception {
        assertTrue(WeaherApi.fillForcastData(mApp, "CN101020", WeaherApi.syncForcastByWeb(mApp, "CN101020")));
        TestEnv.weatherServerDown();
        ArrayList<Forcast> list = WeaherApi.syncForcastByWeb(mApp, "CN101020");
        assertNull(list);
        assertFalse(WeaherApi.fillForcastData(mApp, "CN101020", list));
        assertTrue(WeaherApi.getForcasts(mApp, "CN101020").size() >= 5);
        assertNull(WeaherApi.syncCurrentConditionsByWeb(mApp, "CN101020"));
        assertNull(CityApi.searchCityByWeb(mApp, "上海"));
        assertNull(Source.getSourceInstance(mApp).getLocateInfoByLongLati(mApp, 31.2, 121.5));
    }
}

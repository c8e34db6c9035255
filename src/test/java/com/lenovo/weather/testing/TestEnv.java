package com.lenovo.weather.testing;

import android.Manifest;
import android.app.Application;

import com.lenovo.weather.WeatherConfig;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stub.weather.WeatherServer;
import stub.weibo.WeiboServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the two stub servers (started once per JVM on free ports, with the app's
 * address settings pointed at them), the weather source type chosen through the region property
 * the app reads, the runtime permissions, and waiting for background work.
 */
public final class TestEnv {
    private static HttpServer sWeather;
    private static HttpServer sWeibo;

    private TestEnv() {
    }

    /** Starts the stubs (once), grants the app's permissions and selects the weather source. */
    public static Application setUp(int sourceType) throws Exception {
        startServers();
        // a thread of the previous test that outlived Robolectric's reset may have registered its
        // own provider, on that test's context and database; drop it (JoinAppThreads waited it out)
        ShadowContentResolver.reset();
        setSourceType(sourceType);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        return app;
    }

    public static synchronized void startServers() throws Exception {
        if (sWeather == null) {
            sWeather = WeatherServer.start(0);
            sWeibo = WeiboServer.start(0);
        }
        System.setProperty("weather.server", "http://127.0.0.1:" + sWeather.getAddress().getPort() + "/");
        System.setProperty("weibo.server", "http://127.0.0.1:" + sWeibo.getAddress().getPort() + "/2/");
    }

    /** Points the weather source at a port where nothing listens. */
    public static void weatherServerDown() {
        System.setProperty("weather.server", "http://127.0.0.1:9/");
    }

    /** Type 1 (Accu) through the region property "row", type 0 (Sina) otherwise. */
    public static void setSourceType(int type) throws Exception {
        ShadowSystemProperties.override("ro.region.code", type == WeatherConfig.SOURCE_TYPE_ACCU ? "row" : "cn");
        Field cached = WeatherConfig.class.getDeclaredField("mSourceType");
        cached.setAccessible(true);
        cached.setInt(null, WeatherConfig.SOURCE_TYPE_INVALID);
    }

    /** Runs the main looper until the condition holds (background threads do real I/O). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}

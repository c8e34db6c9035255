/*
 * Drives the app's location sources through Robolectric's shadow LocationManager and
 * TelephonyManager and checks what a HabitLocationListener receives. request() starts one request
 * on the location instance Source picks for the current source type, then polls until the Result
 * callback has stored a value. fix() builds a timestamped android.location.Location. Each test
 * selects a source type with TestEnv.setUp, which decides the location class Source returns. It
 * then toggles providers to reach the failure path and the success path, and checks that a
 * successful position is remembered and answers later requests.
 */
package com.lenovo.weather.location;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.lenovo.weather.source.Source;
import com.lenovo.weather.testing.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A fix of Android's LocationManager reaching HabitLocationListener, both sources. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /** Records the listener's result: "lat,lon" or "fail". */
    private static class Result implements HabitLocationListener {
        /**
         * Stays null until a callback runs; request() waits on that, so a listener that never
         * calls back ends in TestEnv.waitFor's timeout.
         */
        String mValue;

        @Override
        public void onLocationChanged(double latitude, double longitude) {
            // Doubles are concatenated as Java prints them, so 39.90 arrives as "39.9"; the
            // expected strings therefore carry no trailing zeros.
            mValue = latitude + "," + longitude;
        }

        @Override
        public void onLocationFail() {
            mValue = "fail";
        }
    }

    private static String request(Context context) throws Exception {
        // A fresh Result per request, so a value left over from an earlier request cannot satisfy
        // the wait.
        final Result r = new Result();
        Source.getLocationInstance(context).requestLocationUpdates(r);
        // waitFor also idles the main looper, which lets callbacks posted there be delivered.
        TestEnv.waitFor(() -> r.mValue != null);
        return r.mValue;
    }

    private static android.location.Location fix(String provider, double lat, double lon) {
        android.location.Location l = new android.location.Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void sinaSourceLocatesThroughLeBDLocation() throws Exception {
        // Source type 0 sets the region property to "cn", and Source then hands out a
        // LeBDLocation.
        Application app = TestEnv.setUp(0);
        assertTrue(Source.getLocationInstance(app) instanceof LeBDLocation);
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // With both network and GPS off, the request must end in onLocationFail rather than never
        // answering.
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("fail", request(app));

        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Only a last known network fix is set and nothing is simulated live, so success here
        // comes from the cached fix alone.
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 39.9042, 116.4074));
        // The fix 39.9042,116.4074 comes back rounded to two decimals: 39.9 and 116.41.
        assertEquals("39.9,116.41", request(app));
        assertEquals("39.9,116.41", request(app));
        // the same place twice: one learned row, counted twice
        try (Cursor c = app.getContentResolver().query(Habit.LOCATION_CONTENT_URI, null, null, null, null)) {
            // Two identical answers share one row in the learned-location table instead of adding
            // a second.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(2, c.getInt(c.getColumnIndex("Freq")));
        }
    }

    @Test
    public void systemNetworkProviderFixIsLearnedForTheCell() throws Exception {
        Application app = TestEnv.setUp(1);
        // Source type 1 makes Source return an OldLocation.
        assertTrue(Source.getLocationInstance(app) instanceof OldLocation);
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        GsmCellLocation cell = new GsmCellLocation();
        // Gives the phone a GSM cell so that a position learned later can be tied to it.
        cell.setLacAndCid(56, 1234);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The network provider is off and nothing has been learned for the cell yet, so the
        // request fails.
        assertEquals("fail", request(app));

        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        final Result r = new Result();
        // The request is started before simulateLocation, so the listener is already registered
        // when the simulated update is delivered.
        Source.getLocationInstance(app).requestLocationUpdates(r);
        lm.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 51.5074, -0.1278));
        TestEnv.waitFor(() -> r.mValue != null);
        // 51.5074 and -0.1278 round to 51.51 and -0.13.
        assertEquals("51.51,-0.13", r.mValue);

        // provider off again: the cell's learned position answers
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The provider is off, so this succeeds only because the earlier fix was stored for the
        // cell 56/1234.
        assertEquals("51.51,-0.13", request(app));
    }
}

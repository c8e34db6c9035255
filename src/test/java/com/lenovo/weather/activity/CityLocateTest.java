/*
 * Covers locating a city from the search panel of CityListActivity, from OnlineSearchActivity, and
 * from the LocationCityListActivity that the online search opens. network() switches the network
 * provider of the shadow LocationManager and, when given coordinates, delivers one fix.
 * startLocate and locateParisAndPick then press the locate buttons and follow the dialogs, started
 * intents and results. The assertions check the stored location city and default through CityApi,
 * the "_id" result extra, and the toasts or settings intent shown when the provider, the network
 * or the server is missing. Each test sets up its own environment with TestEnv.setUp, for source 0
 * or source 1.
 */
package com.lenovo.weather.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.testing.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Locating from the city list, and LocationCityListActivity. */
@RunWith(RobolectricTestRunner.class)
public class CityLocateTest {

    /** The network provider on or off; a fix when lat/lon are given. */
    private static LocationManager network(Application app, boolean on, double... latLon) {
        // The provider state set on this shadow is what the app sees when it asks the same system
        // service.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        // With no coordinates only the provider is switched; with two, a fix is also delivered.
        if (latLon.length > 0) {
            Location l = new Location(LocationManager.NETWORK_PROVIDER);
            l.setLatitude(latLon[0]);
            l.setLongitude(latLon[1]);
            // The fix is stamped with the current time.
            l.setTime(System.currentTimeMillis());
            // simulateLocation hands the fix to the location manager for the app's listeners.
            shadowOf(lm).simulateLocation(l);
        }
        return lm;
    }

    private static CityListActivity startLocate() {
        CityListActivity a = Robolectric.buildActivity(CityListActivity.class).setup().get();
        // The locate button sits in the search panel that txAddCity opens.
        a.findViewById(R.id.txAddCity).performClick();
        assertTrue(a.findViewById(R.id.btLocationCity).isShown()); // under both source types
        a.findViewById(R.id.btLocationCity).performClick();
        return a;
    }

    private static void waitForToast(Context c, int res) throws Exception {
        // Polls until the latest toast equals the given string resource, for toasts raised after
        // background work.
        TestEnv.waitFor(() -> c.getString(res).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void locateConfirmSetsLocationCityThenUnchanged() throws Exception {
        Application app = TestEnv.setUp(0);
        // An existing ordinary city, so that the located city is added beside it.
        CityApi.addNormalCity(app, "CN101010", "北京", null, 8);
        // The assertions below require this fix to resolve to 上海, stored as CN101020.
        network(app, true, 31.2304, 121.4737);
        CityListActivity a = startLocate();
        // Waits until the latest dialog is no longer a ProgressDialog, then reads that dialog as
        // the confirm dialog.
        TestEnv.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.dialog_locate_content, "上海"), shadowOf(d).getMessage().toString());
        // Confirming stores the located city as the location city and finishes the activity with
        // its id.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AddedCity loc = CityApi.getLocationCity(app);
        assertEquals("CN101020", loc.getmCityServerId());
        assertTrue(a.isFinishing());
        assertEquals(loc.getmId(), shadowOf(a).getResultIntent().getLongExtra("_id", -1));

        a = startLocate(); // the same place again
        assertEquals(a.getString(R.string.curPosition) + "上海",
                ((TextView) a.findViewById(R.id.tvLocationCityHint)).getText().toString());
        // At the same fix no dialog is shown; the city_locate_unchange toast appears and the
        // screen stays open.
        waitForToast(a, R.string.city_locate_unchange);
        assertFalse(a.isFinishing());
    }

    /** Taps Locate on the online search, gives a fix in Paris and picks the first city of the list it opens. */
    private static LocationCityListActivity locateParisAndPick(Application app, OnlineSearchActivity o) throws Exception {
        // Locate is tapped before the fix is given; network() then delivers the fix, and the
        // looper is drained so the listener's work runs.
        o.findViewById(R.id.btnLocate).performClick();
        network(app, true, 48.8566, 2.3522);
        shadowOf(Looper.getMainLooper()).idle();
        // The online search starts the location list for a result; the captured intent is used to
        // build that activity.
        Intent req = shadowOf(o).getNextStartedActivityForResult().intent;
        assertEquals(LocationCityListActivity.class.getName(), req.getComponent().getClassName());

        LocationCityListActivity l = Robolectric.buildActivity(LocationCityListActivity.class, req).setup().get();
        ListView lv = (ListView) l.findViewById(R.id.searchResultsList);
        // The list fills from the stub in the background, so the test polls for a first row.
        TestEnv.waitFor(() -> lv.getChildCount() > 0);
        assertEquals("Paris", ((TextView) lv.getChildAt(0).findViewById(R.id.text1)).getText().toString());
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        return l;
    }

    @Test
    public void locateFromOnlineSearchThenPickFromLocationList() throws Exception {
        Application app = TestEnv.setUp(1);
        long london = CityApi.addNormalCity(app, "AC000001", "London", null, 0);
        network(app, true);
        OnlineSearchActivity o = Robolectric.buildActivity(OnlineSearchActivity.class).setup().get();
        // The pick stores Paris as the location city, under the stub id AC000002.
        LocationCityListActivity l = locateParisAndPick(app, o);
        assertEquals(l.getString(R.string.relocation_success), ShadowToast.getTextOfLatestToast());
        AddedCity loc = CityApi.getLocationCity(app);
        assertEquals("AC000002", loc.getmCityServerId());
        Intent result = shadowOf(l).getResultIntent();
        assertEquals(loc.getmId(), result.getLongExtra("_id", -1));

        // Feeding the list's result back to the online search makes it finish with the same id, so
        // the id reaches the screen that started the search.
        shadowOf(o).receiveResult(l.getIntent(), Activity.RESULT_OK, result);
        assertTrue(o.isFinishing());
        assertEquals(loc.getmId(), shadowOf(o).getResultIntent().getLongExtra("_id", -1));

        // asked to change London: it goes, and the located city becomes the default
        Intent change = new Intent(app, OnlineSearchActivity.class).putExtra(OnlineSearchActivity.KEY_IS_CHANGE_CITY, true)
                .putExtra(OnlineSearchActivity.KEY_ID, String.valueOf(london));
        // With KEY_IS_CHANGE_CITY and London's id as a string in KEY_ID, the picked city replaces
        // London, and the location city becomes the default.
        locateParisAndPick(app, Robolectric.buildActivity(OnlineSearchActivity.class, change).setup().get());
        assertFalse(CityApi.isCityAlreadyAdded(app, "AC000001"));
        assertEquals(loc.getmId(), CityApi.getDefCity(app).getmId());
    }

    @Test
    public void locateNeedsNetworkProviderAndServer() throws Exception {
        Application app = TestEnv.setUp(1);
        // The provider is off for both screens, and each of them must start the location source
        // settings screen.
        network(app, false);
        CityApi.addNormalCity(app, "AC000001", "London", null, 0);
        // startLocate() already clicks its own locate button, while the online search needs the
        // click below.
        Activity[] screens = { startLocate(), Robolectric.buildActivity(OnlineSearchActivity.class).setup().get() };
        screens[1].findViewById(R.id.btnLocate).performClick();
        for (Activity s : screens) {
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
        }
        // The latest toast, from the online search's click, is repositionFail.
        assertEquals(app.getString(R.string.repositionFail), ShadowToast.getTextOfLatestToast());

        // With no active network, the toast becomes netErrorMsg, even though the provider is still
        // off.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startLocate();
        assertEquals(app.getString(R.string.netErrorMsg), ShadowToast.getTextOfLatestToast());

        // With the server stub down, a location list started with only a latitude extra shows
        // citySearchFail and stays open.
        TestEnv.weatherServerDown();
        Intent at = new Intent(app, LocationCityListActivity.class).putExtra("EXTRA_LATITUDE", 51.5);
        Activity l = Robolectric.buildActivity(LocationCityListActivity.class, at).setup().get();
        waitForToast(app, R.string.citySearchFail);
        assertFalse(l.isFinishing());
    }
}

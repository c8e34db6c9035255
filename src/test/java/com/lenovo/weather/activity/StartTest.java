/*
 * Checks what precedes the main screen. First, WelcomeActivity's data-use tip with OK, cancel and
 * its display-once box. Second, MainActivity handing over to RequestPermissionsActivity when
 * permissions are missing, and what grant and denial do. Third, a first start with no city. Each
 * test starts from TestEnv.setUp(0). Started activities are taken from the application's shadow
 * through nextStarted, and each intent is consumed when read, so reads must follow the order of
 * the starts.
 */
package com.lenovo.weather.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.lenovo.lewea.R;
import com.lenovo.weather.permissions.RequestPermissionsActivity;
import com.lenovo.weather.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Data-use tip, permission request, first start without a city. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TestEnv.setUp(0);
    }

    private Intent nextStarted() {
        return shadowOf(mApp).getNextStartedActivity();
    }

    private static void assertStarts(Class<?> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void tipOkCancelAndDisplayOnce() throws Exception {
        // The cityDbId extra of 5 lets the OK path prove it passes the launch extras on to
        // MainActivity.
        Intent launch = new Intent(mApp, WelcomeActivity.class).putExtra("cityDbId", 5L);
        WelcomeActivity tip = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        tip.findViewById(R.id.cancel).performClick();
        assertTrue(tip.isFinishing());
        // Cancel finishes the tip and starts nothing.
        assertNull(nextStarted());

        // OK unchecked: on to MainActivity with the extras; the tip stays on
        tip = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        tip.findViewById(R.id.ok).performClick();
        Intent main = nextStarted();
        assertStarts(MainActivity.class, main);
        assertEquals(5L, main.getLongExtra("cityDbId", 0));
        tip = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // The box was not checked, so the tip shows again: the new activity does not finish.
        assertFalse(tip.isFinishing());

        // OK with "display once" checked: the next start goes straight on
        tip.findViewById(R.id.checkBox).performClick();
        tip.findViewById(R.id.ok).performClick();
        // create() alone is enough, since with display-once stored the tip finishes inside
        // onCreate.
        tip = Robolectric.buildActivity(WelcomeActivity.class, launch).create().get();
        assertTrue(tip.isFinishing());
        assertStarts(MainActivity.class, nextStarted());

        // source 1 shows no tip by default
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().clear().commit();
        TestEnv.setSourceType(1);
        assertTrue(Robolectric.buildActivity(WelcomeActivity.class, launch).create().get().isFinishing());
    }

    @Test
    public void permissionRequestGrantedAndDenied() throws Exception {
        String[] missing = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE };
        // Denies both permissions so MainActivity finds them missing in onCreate.
        shadowOf(mApp).denyPermissions(missing);
        Intent launch = new Intent(mApp, MainActivity.class);
        // the host goes no further with an activity that finished in onCreate
        assertTrue(Robolectric.buildActivity(MainActivity.class, launch).create().get().isFinishing());
        Intent request = nextStarted();
        assertStarts(RequestPermissionsActivity.class, request);

        // asks for the missing ones; granted: the caller's intent again
        RequestPermissionsActivity ask = Robolectric.buildActivity(RequestPermissionsActivity.class, request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(ask).getLastRequestedPermission();
        assertArrayEquals(missing, asked.requestedPermissions);
        shadowOf(mApp).grantPermissions(missing);
        // The shadow grants the permissions before the callback, so the MainActivity started from
        // the returned intent passes its own check.
        ask.onRequestPermissionsResult(asked.requestCode, missing, new int[] { PERMISSION_GRANTED, PERMISSION_GRANTED });
        Intent again = nextStarted();
        // filterEquals compares action, data, type, component and categories but not extras;
        // together with isFinishing it shows the caller's intent was replayed and the request
        // screen closed.
        assertTrue(again.filterEquals(launch) && ask.isFinishing());
        assertFalse(Robolectric.buildActivity(MainActivity.class, again).setup().get().isFinishing());

        // denied: toast and close
        shadowOf(mApp).denyPermissions(missing[1]);
        Robolectric.buildActivity(MainActivity.class, launch).create();
        ask = Robolectric.buildActivity(RequestPermissionsActivity.class, nextStarted()).setup().get();
        // Clears pending starts so the final assertNull sees only what the denial itself would
        // start.
        shadowOf(mApp).clearNextStartedActivities();
        ask.onRequestPermissionsResult(shadowOf(ask).getLastRequestedPermission().requestCode,
                new String[] { missing[1] }, new int[] { PERMISSION_DENIED });
        assertEquals(mApp.getString(R.string.denied_required_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isFinishing());
        assertNull(nextStarted());
    }

    /** The add-city screen returning a city: MainScreenTest.broadcastsRedrawPages. */
    @Test
    public void firstStartWithoutCityOpensAddCity() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        assertStarts(CityListActivity.class, add.intent);
        assertEquals(MainActivity.CODE_CITY_LIST, add.requestCode);
        // A cancelled add-city result with no city finishes MainActivity.
        shadowOf(main).receiveResult(add.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }
}

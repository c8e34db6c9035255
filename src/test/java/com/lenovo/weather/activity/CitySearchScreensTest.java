/*
 * Exercises three ways of adding a city by name: the online search panel of CityListActivity,
 * OnlineSearchActivity, and CityPickerActivity together with WebCityListActivity. search() types a
 * name, presses the search button and polls until the first row shows that name, because results
 * arrive from the stubbed server in the background. Each test seeds one city so that its row can
 * be checked for the isAdded mark and the cityFailHasAdd refusal. It then adds another city, and
 * result() confirms the screen finished with RESULT_OK and the new store id. Source 1 serves the
 * online search tests, and source 0 serves the picker.
 */
package com.lenovo.weather.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.data.ServerCity;
import com.lenovo.weather.testing.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The online search in the city list, OnlineSearchActivity and CityPickerActivity. */
@RunWith(RobolectricTestRunner.class)
public class CitySearchScreensTest {

    private static ListView search(Activity a, int input, int button, int list, String name) throws Exception {
        ((EditText) a.findViewById(input)).setText(name);
        a.findViewById(button).performClick();
        final ListView lv = (ListView) a.findViewById(list);
        // The wait ends only when the first row reads exactly name, so rows left over from an
        // earlier search do not end it early.
        TestEnv.waitFor(() -> lv.getChildCount() > 0 && name.equals(text(lv.getChildAt(0), R.id.text1)));
        return lv;
    }

    /**
     * Takes the row view itself, not a position, and reads one of its TextViews by id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void tap(AdapterView<?> v, int pos) {
        v.performItemClick(v.getChildAt(pos), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asserts finish and RESULT_OK, then returns the "_id" extra, or -1 when it is missing.
     */
    private static long result(Activity a) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getLongExtra("_id", -1);
    }

    @Test
    public void cityListSearchesOnlineMarksAddedAndAdds() throws Exception {
        Application app = TestEnv.setUp(1);
        // London is added first so that its search row shows isAdded.
        CityApi.addNormalCity(app, "AC000001", "London", null, 0);
        CityListActivity a = Robolectric.buildActivity(CityListActivity.class).setup().get();
        a.findViewById(R.id.txAddCity).performClick();
        ListView lv = search(a, R.id.etCityInput, R.id.btSearch, R.id.lvSearchCity, "London");
        // For an online result, text2 holds the region and the country.
        assertEquals("England, United Kingdom", text(lv.getChildAt(0), R.id.text2));
        assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.isAdded).getVisibility());

        // The second search reuses the same list, and the wait in search() ends only once Tokyo is
        // first.
        lv = search(a, R.id.etCityInput, R.id.btSearch, R.id.lvSearchCity, "Tokyo");
        assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.isAdded).getVisibility());
        tap(lv, 0);
        // Tokyo is stored under the stub id AC000009, and that row's store id is returned.
        assertEquals(CityApi.getCityByServerId(app, "AC000009").getmId(), result(a));
    }

    @Test
    public void onlineSearchActivitySearchesAndAdds() throws Exception {
        Application app = TestEnv.setUp(1);
        CityApi.addNormalCity(app, "AC000001", "London", null, 0);
        OnlineSearchActivity o = Robolectric.buildActivity(OnlineSearchActivity.class).setup().get();
        // Searching with empty input shows inputCItyNameHint instead.
        o.findViewById(R.id.btnSearch).performClick();
        assertEquals(app.getString(R.string.inputCItyNameHint), ShadowToast.getTextOfLatestToast());
        ListView lv = search(o, R.id.searchInput, R.id.btnSearch, R.id.searchList, "London");
        // London is already added, so tapping it only raises a toast and the activity stays open.
        tap(lv, 0);
        assertEquals(app.getString(R.string.cityFailHasAdd), ShadowToast.getTextOfLatestToast());
        assertFalse(o.isFinishing());

        // of the cities with an "o" only London (the first) is added; rows reused on scrolling drop its mark
        ((EditText) o.findViewById(R.id.searchInput)).setText("o");
        o.findViewById(R.id.btnSearch).performClick();
        final ListView all = lv;
        // Once there is more than one result, the list scrolls by one row height plus a pixel, so
        // the first row leaves the screen and its view can be reused.
        TestEnv.waitFor(() -> all.getCount() > 1);
        all.scrollListBy(all.getChildAt(0).getHeight() + 1);
        assertTrue(all.getFirstVisiblePosition() > 0);
        // Every visible row, including one reused from London's, must show isAdded as gone.
        for (int i = 0; i < all.getChildCount(); i++) {
            assertEquals(View.GONE, all.getChildAt(i).findViewById(R.id.isAdded).getVisibility());
        }

        lv = search(o, R.id.searchInput, R.id.btnSearch, R.id.searchList, "Paris");
        // On this screen text2 is prefixed with the prex_str string, unlike in the city list's
        // panel.
        assertEquals(o.getString(R.string.prex_str) + "Ile-de-France, France", text(lv.getChildAt(0), R.id.text2));
        tap(lv, 0);
        assertEquals(CityApi.getCityByServerId(app, "AC000002").getmId(), result(o));
    }

    @Test
    public void cityPickerAddsFromGridSearchAndWebList() throws Exception {
        Application app = TestEnv.setUp(0);
        CityApi.addNormalCity(app, "CN101010", "北京", null, 8);
        CityPickerActivity p = Robolectric.buildActivity(CityPickerActivity.class).setup().get();
        final AdapterView<?> grid = (AdapterView<?>) p.findViewById(R.id.searchGrid);
        // The grid fills in the background, and at least two cells are needed.
        TestEnv.waitFor(() -> grid.getChildCount() > 1);
        // Cell 0 is the 北京 added above, so it shows isAdded.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.isAdded).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.isAdded).getVisibility());
        tap(grid, 0); // 北京 is there already
        TestEnv.waitFor(() -> p.getString(R.string.cityFailHasAdd).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(p.isFinishing());
        tap(grid, 1);
        // Adding runs in the background, so the test waits for finish before reading the toast.
        TestEnv.waitFor(p::isFinishing);
        assertEquals("Added 上海", ShadowToast.getTextOfLatestToast());
        assertEquals(CityApi.getCityByServerId(app, "CN101020").getmId(), result(p));

        CityPickerActivity q = Robolectric.buildActivity(CityPickerActivity.class).setup().get();
        ((EditText) q.findViewById(R.id.searchInput)).setText("南");
        // Typed text filters locally; draining the looper brings 南京 to the top, stored as
        // CN101190.
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = (ListView) q.findViewById(R.id.searchList);
        assertEquals("南京", text(lv.getChildAt(0), R.id.text));
        tap(lv, 0);
        TestEnv.waitFor(q::isFinishing);
        assertEquals(CityApi.getCityByServerId(app, "CN101190").getmId(), result(q));

        // the web list (started by intent: nothing sets mBSearchFromWeb) answers request 1
        CityPickerActivity r = Robolectric.buildActivity(CityPickerActivity.class).setup().get();
        // The web search result goes in the cityList extra, as input for the web list.
        ArrayList<ServerCity> found = CityApi.searchCityByWeb(app, "广州");
        Intent show = new Intent(r, WebCityListActivity.class).putExtra("cityList", found);
        WebCityListActivity w = Robolectric.buildActivity(WebCityListActivity.class, show).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView wl = (ListView) w.findViewById(R.id.searchResultsList);
        assertEquals("广州", text(wl.getChildAt(0), R.id.text));
        tap(wl, 0);
        assertTrue(w.isFinishing());
        // onActivityResult is called directly with request code 1 and the list's result intent;
        // the picker then adds 广州 and finishes.
        r.onActivityResult(1, Activity.RESULT_OK, shadowOf(w).getResultIntent());
        assertEquals("Added 广州", ShadowToast.getTextOfLatestToast());
        assertEquals(CityApi.getCityByServerId(app, "CN101280").getmId(), result(r));

        // change-default mode: the tapped city replaces the default and is returned
        Intent change = new Intent(app, CityPickerActivity.class).putExtra(CityPickerActivity.KEY_IS_CHANGE_CITY, true);
        // KEY_IS_CHANGE_CITY makes the picker replace the default instead of only adding.
        CityPickerActivity c = Robolectric.buildActivity(CityPickerActivity.class, change).setup().get();
        final AdapterView<?> g = (AdapterView<?>) c.findViewById(R.id.searchGrid);
        TestEnv.waitFor(() -> g.getChildCount() > 3);
        // The wait above guarantees that cell 3 exists; per the assertion, that cell is 深圳.
        tap(g, 3);
        TestEnv.waitFor(c::isFinishing);
        assertEquals("深圳", CityApi.getDefCity(app).getmCityName());
        assertEquals(CityApi.getDefCity(app).getmId(), result(c));
    }
}

/*
 * Drives CityListActivity under Robolectric in the source-0 environment that TestEnv.setUp builds.
 * Each test first seeds cities through CityApi, and optionally their weather through WeaherApi's
 * web sync, before the screen is built. Helpers build the activity, read or tap rows by child
 * index, and drain the main looper so that posted UI work has run before anything is asserted. The
 * tests cover row content and order, the duplicate and city-count limits on adding, the long-press
 * and swipe menus for default and delete, the temperature unit footer, and the debug entry to
 * AppPickerActivity. What each screen changed is checked by reading the store back through
 * CityApi.
 */
package com.lenovo.weather.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The city list of source 0 (Sina). */
@RunWith(RobolectricTestRunner.class)
public class CityListTest {
    /**
     * Set anew before every test by setUp; every helper that touches the store or the shadows goes
     * through it.
     */
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so all cities added below go into this source-0 environment.
        mApp = TestEnv.setUp(0);
    }

    /** sync: stores its weather from the stub as the scheduled sync does */
    private long add(String id, String name, boolean sync) {
        // Returns the store's row id, which the tests later compare with the "_id" extra of result
        // intents and with getDefCity.
        long rowId = CityApi.addNormalCity(mApp, id, name, null, 8);
        if (sync) {
            // Fetches from the web stub, then writes the forecast first and the current conditions
            // second, so the list rows show numbers instead of the "--" placeholders shown for
            // unsynced cities.
            WeaherApi.fillForcastData(mApp, id, WeaherApi.syncForcastByWeb(mApp, id));
            WeaherApi.fillCurrentConditionsData(mApp, id, WeaherApi.syncCurrentConditionsByWeb(mApp, id));
        }
        return rowId;
    }

    private static void idle() {
        // Runs everything posted to the main looper; without it, adapters filled by posted work
        // would still show their old rows when asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CityListActivity start(boolean search) {
        // setup() takes the activity through create, start and resume, so its views exist and
        // findViewById works straight away.
        CityListActivity a = Robolectric.buildActivity(CityListActivity.class).setup().get();
        if (search) {
            // txAddCity opens the search panel, which holds etCityInput, lvSearchCity, gvHotCity
            // and the locate button.
            a.findViewById(R.id.txAddCity).performClick();
        }
        idle();
        return a;
    }

    /**
     * pos is a child index of the view, not an adapter position, so it matches the adapter only
     * while the list sits at its top.
     */
    private static String text(AdapterView<?> v, int pos, int id) {
        return ((TextView) v.getChildAt(pos).findViewById(id)).getText().toString();
    }

    private static int shown(AdapterView<?> v, int pos, int id) {
        return v.getChildAt(pos).findViewById(id).getVisibility();
    }

    private static void tap(AdapterView<?> v, int pos) {
        // performItemClick runs the listener set on the view as a real tap would; the looper is
        // drained afterward so that finish() and the toasts from the handler can be seen.
        v.performItemClick(v.getChildAt(pos), pos, pos);
        idle();
    }

    private int count() {
        // Counts the cities the store reports, independent of what the screen shows.
        return CityApi.getAllVisibleCity(mApp).size();
    }

    @Test
    public void listShowsWeatherAndMarksAndTapReturnsId() throws Exception {
        // Seeds two synced ordinary cities and a location city with no weather; making 上海 the
        // default must move it to row 0, ahead of insertion order.
        add("CN101010", "北京", true);
        long sh = add("CN101020", "上海", true);
        long gz = CityApi.addUpdateLocationCity(mApp, "CN101280", "广州", null, 8);
        CityApi.setDefCity(mApp, sh);
        // The controller is kept so that the same activity can receive configurationChange below.
        ActivityController<CityListActivity> c = Robolectric.buildActivity(CityListActivity.class).setup();
        idle();
        CityListActivity a = c.get();
        ListView lv = (ListView) a.findViewById(R.id.lvCity);
        // Expected values are read back from the store rather than fixed, so the test follows
        // whatever the stub returned.
        int t = WeaherApi.getCurrentConditions(mApp, "CN101020").getmTemperature();
        Forcast f = WeaherApi.getTodayForcasts(mApp, "CN101020", 8);
        // Two passes: the first checks the portrait rows, and the second checks the same rows
        // after the switch to landscape.
        for (int turn = 0; turn < 2; turn++) {
            assertEquals("上海", text(lv, 0, R.id.tvCityName)); // the default city first
            assertEquals(View.VISIBLE, shown(lv, 0, R.id.ivDefCity));
            // For example, a stored temperature of 25 must read "25°", and a forecast of 30 and 20
            // must read "30°~20°" in maxMinTemp.
            assertEquals(t + "°", text(lv, 0, R.id.tvTemperature));
            assertEquals(f.getmMaxTemperature() + "°~" + f.getmMinTemperature() + "°", text(lv, 0, R.id.maxMinTemp));
            assertTrue(text(lv, 0, R.id.tvWeather).startsWith(f.getmWeatherDay()));
            assertEquals("广州", text(lv, 2, R.id.tvCityName)); // location city, no weather yet
            assertEquals(View.VISIBLE, shown(lv, 2, R.id.ivLocate));
            assertEquals("--", text(lv, 2, R.id.tvTemperature));
            assertEquals("--~--", text(lv, 2, R.id.maxMinTemp));
            // The leading + adds land to the current qualifiers; configurationChange then delivers
            // the change, and c.get() returning the same instance shows the activity handled it in
            // place.
            RuntimeEnvironment.setQualifiers("+land"); // the activity takes the turn: land rows
            c.configurationChange();
            idle();
            assertEquals(a, c.get()); // handled, not recreated
        }
        // Row 2 is the location city 广州; tapping a row finishes the activity with that city's
        // store id under "_id".
        tap(lv, 2);
        assertTrue(a.isFinishing());
        // The default of -1 makes the assert fail when the extra is missing.
        assertEquals(gz, shadowOf(a).getResultIntent().getLongExtra("_id", -1));
    }

    @Test
    public void addFromPresetSearchAndHotGridRefusesDuplicateAndTenthCity() throws Exception {
        // 北京 is added unsynced so that the hot grid can mark it as already added.
        add("CN101010", "北京", false);
        CityListActivity a = start(true);
        ((EditText) a.findViewById(R.id.etCityInput)).setText("上");
        // One typed character filters the preset cities; the results appear once the looper runs,
        // with 上海 first.
        idle();
        ListView results = (ListView) a.findViewById(R.id.lvSearchCity);
        assertEquals("上海", text(results, 0, R.id.text));
        // Picking a preset result adds that city and closes the screen, returning the new row id.
        tap(results, 0);
        assertTrue(a.isFinishing());
        assertEquals("Added 上海", ShadowToast.getTextOfLatestToast());
        assertEquals(CityApi.getCityByServerId(mApp, "CN101020").getmId(),
                shadowOf(a).getResultIntent().getLongExtra("_id", -1));

        // A fresh activity is built for each phase, since the previous one has finished.
        a = start(true); // hot grid: 北京 marked and refused, 广州 added
        AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.gvHotCity);
        assertEquals("北京", text(grid, 0, R.id.hotCityName));
        // The background's resource id separates an added hot city (bg_hotcity_added) from one not
        // yet added.
        assertEquals(R.drawable.bg_hotcity_added,
                shadowOf(grid.getChildAt(0).findViewById(R.id.hotCityName).getBackground()).getCreatedFromResId());
        // A tap on an added city shows cityFailHasAdd and leaves the screen open.
        tap(grid, 0);
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.cityFailHasAdd), ShadowToast.getTextOfLatestToast());
        // Grid cell 2 adds 广州; with 北京 and 上海 already stored, the count becomes 3.
        tap(grid, 2);
        assertTrue(a.isFinishing());
        assertEquals(3, count());

        // Six more ids bring the store to nine cities (3 + 6).
        String[] more = { "CN101281", "CN101030", "CN101040", "CN101210", "CN101190", "CN101270" };
        for (String id : more) {
            add(id, id, false);
        }
        a = start(true); // nine cities: the tenth is refused
        tap((AdapterView<?>) a.findViewById(R.id.gvHotCity), 9);
        // The refusal leaves the screen open and the store untouched, which count() staying at 9
        // checks.
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.city_num_full), ShadowToast.getTextOfLatestToast());
        assertEquals(9, count());
    }

    /** slides a finger right over the row */
    private PopupWindow swipe(ListView lv, int pos) {
        // y is the vertical middle of the row in list coordinates, so every event lands on row
        // pos.
        float y = lv.getChildAt(pos).getTop() + lv.getChildAt(pos).getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down at x 10, a move to x 200 at 50 ms, and up at 80 ms: a 190-pixel slide to the right.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 200, y, 0));
        idle();
        // The menu is taken as the latest popup the application shadow recorded; the assert fails
        // if the slide was not treated as a swipe.
        PopupWindow menu = shadowOf(mApp).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu;
    }

    @Test
    public void setDefaultAndDeleteFromLongPressAndSwipeMenus() throws Exception {
        // Four unsynced cities; sh and sz are kept to compare against the default later.
        add("CN101010", "北京", false);
        long sh = add("CN101020", "上海", false);
        add("CN101280", "广州", false);
        long sz = add("CN101281", "深圳", false);
        CityListActivity a = start(false);
        ListView lv = (ListView) a.findViewById(R.id.lvCity);

        // long press: an ordinary city offers both, the default city only delete
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 1);
        // Item 0 of the two-item dialog sets the default, as the checks below show: 上海 becomes the
        // default and moves to row 0.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, shadowOf(d).getItems().length);
        shadowOf(d).clickOnItem(0);
        idle();
        assertEquals(sh, CityApi.getDefCity(mApp).getmId());
        assertEquals("上海", text(lv, 0, R.id.tvCityName));
        assertEquals(View.VISIBLE, shown(lv, 0, R.id.ivDefCity));

        // Row 0 now holds the default city, whose dialog has delete only, so item 0 there removes
        // it.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, shadowOf(d).getItems().length);
        shadowOf(d).clickOnItem(0);
        idle();
        assertNull(CityApi.getCityByDbId(mApp, sh));
        // The adapter count includes footer views, so they are subtracted to count city rows: 4
        // minus 1 deleted leaves 3.
        assertEquals(3, lv.getAdapter().getCount() - lv.getFooterViewsCount());
        String def = CityApi.getDefCity(mApp).getmCityName(); // the store picks the new default
        int sw = 0;
        // Only the row of the default the store picked may show ivDefCity; the loop also records
        // which row holds 深圳, for the swipe.
        for (int i = 0; i < 3; i++) {
            assertEquals(def.equals(text(lv, i, R.id.tvCityName)) ? View.VISIBLE : View.GONE,
                    shown(lv, i, R.id.ivDefCity));
            sw = "深圳".equals(text(lv, i, R.id.tvCityName)) ? i : sw;
        }

        // swipe menu: left sets the default, right deletes; the swipe is no tap
        PopupWindow menu = swipe(lv, sw);
        // lyLeft sets the default; the popup closes and 深圳 moves to row 0.
        menu.getContentView().findViewById(R.id.lyLeft).performClick();
        idle();
        assertFalse(menu.isShowing());
        assertEquals(sz, CityApi.getDefCity(mApp).getmId());
        assertEquals("深圳", text(lv, 0, R.id.tvCityName));
        assertEquals(View.VISIBLE, shown(lv, 0, R.id.ivDefCity));

        // The id is read before deleting, since the row goes away along with the city.
        long last = ((AddedCity) lv.getItemAtPosition(2)).getmId();
        swipe(lv, 2).getContentView().findViewById(R.id.lyRight).performClick();
        idle();
        assertNull(CityApi.getCityByDbId(mApp, last));
        // A swipe delete leaves two city rows and, unlike a row tap, does not finish the activity.
        assertEquals(2, lv.getAdapter().getCount() - lv.getFooterViewsCount());
        assertFalse(a.isFinishing());
    }

    @Test
    public void footerSwitchesCelsiusAndFahrenheit() throws Exception {
        add("CN101010", "北京", true);
        // Read from the store rather than fixed, so the expected strings follow the stub.
        int c = WeaherApi.getCurrentConditions(mApp, "CN101010").getmTemperature();
        int sel = mApp.getResources().getColor(R.color.tempUnitSel);
        int[] units = { WeatherConfig.TEMPERATURE_TYPE_FAHRENHEIT, WeatherConfig.TEMPERATURE_TYPE_CEISIUS };
        // Fahrenheit uses integer math: for example, 25 gives 25*9/5+32 = 77, so the list must
        // round the same way to match.
        String[] shows = { (c * 9 / 5 + 32) + "°", c + "°" };
        for (int i = 0; i < 2; i++) { // each new list starts in the stored unit
            CityListActivity a = start(false);
            ListView lv = (ListView) a.findViewById(R.id.lvCity);
            // shows[1 - i] is the unit in force before the toggle: Celsius when i is 0, and
            // Fahrenheit when i is 1, carried over from the first pass through WeatherConfig.
            assertEquals(shows[1 - i], text(lv, 0, R.id.tvTemperature));
            assertEquals(sel, ((TextView) a.findViewById(i == 0 ? R.id.txt_cel : R.id.txt_fl)).getCurrentTextColor());
            // celflTrans toggles the unit; the newly selected label takes the tempUnitSel color.
            a.findViewById(R.id.celflTrans).performClick();
            idle();
            // The toggle stores the unit, so the next activity in the loop opens in it.
            assertEquals(units[i], WeatherConfig.getTemperatureUnitType(mApp));
            assertEquals(shows[i], text(lv, 0, R.id.tvTemperature));
            assertEquals(sel, ((TextView) a.findViewById(i == 0 ? R.id.txt_fl : R.id.txt_cel)).getCurrentTextColor());
        }
    }

    @Test
    public void debugTextOpensAppPicker() throws Exception {
        add("CN101010", "北京", false);
        CityListActivity a = start(true);
        EditText input = (EditText) a.findViewById(R.id.etCityInput);
        // Lower case starts nothing; only the upper-case text opens AppPickerActivity.
        input.setText("_debug");
        assertNull(shadowOf(a).getNextStartedActivity());
        input.setText("_DEBUG");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AppPickerActivity.class.getName(), next.getComponent().getClassName());

        // The picker is built from the captured intent, so it gets the same extras.
        AppPickerActivity p = Robolectric.buildActivity(AppPickerActivity.class, next).setup().get();
        idle();
        ListView apps = (ListView) p.findViewById(R.id.appList); // our own launcher entry
        // Row 0 must carry the app's own label as PackageManager reports it.
        assertEquals(p.getPackageManager().getApplicationLabel(p.getApplicationInfo()).toString(),
                text(apps, 0, R.id.piTextView));
    }
}

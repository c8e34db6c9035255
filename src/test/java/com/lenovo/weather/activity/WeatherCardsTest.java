/*
 * Drives WeatherInfoAvt, the card list, and WeatherInfoPadAvt, a list beside a detail pane, under
 * the h1600dp qualifier so every card row is laid out at once. city() seeds a city with the stub's
 * forecast; addNormalCity alone seeds one without weather. Gestures are MotionEvents timed from
 * SystemClock, and idle advances the main looper's clock so animations and delayed posts finish
 * before the asserts. row() finds a row by adapter position. The list count is one extra row
 * before the cities, one per city, and one after.
 */
package com.lenovo.weather.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.WeaherApi;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.testing.TestEnv;
import com.lenovo.weather.widget.WeatherInfoPageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeatherInfoAvt (city cards) and WeatherInfoPadAvt (list beside the detail). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class WeatherCardsTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TestEnv.setUp(0);
    }

    /** Adds a city with its forecast fetched from the stub. */
    private long city(String serverId, String name) {
        // Every city uses offset 8, and the stored forecast comes straight from the stub.
        long id = CityApi.addNormalCity(mApp, serverId, name, null, 8);
        WeaherApi.fillForcastData(mApp, serverId, WeaherApi.syncForcastByWeb(mApp, serverId));
        return id;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle(int ms) {
        // idleFor advances the looper clock and runs every task due within that span, which is how
        // delayed animations complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger gesture on the list: down at the first point, moves through the rest, up at the last. */
    private static void drag(View v, int x0, int y0, int x1, int y1) {
        long t = SystemClock.uptimeMillis();
        // All events share down time t. Moves come every 10 ms and the up at t+110, so the speed
        // is the same for any distance.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
        // Idles one second after the up so the list's settle or snap animation completes before
        // the caller asserts.
        idle(1000);
    }

    /** The row view of this list position. */
    private static View row(ListView list, int position) {
        // getChildAt counts only attached rows, so the first visible position is subtracted; an
        // off-screen position yields null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Holds a finger on the row of this list position. */
    private static void longPress(ListView list, int position) {
        View r = row(list, position);
        // Presses at the row's vertical centre, 50 px from the left.
        int y = r.getTop() + r.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        // Holding 1.5 s without moving goes past the platform's long-press timeout, so the long
        // click fires before the up.
        idle(1500);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 50, y, 0));
    }

    /** Swipes the card at this list position left until its back (set default, delete) shows. */
    private static View swipe(ListView list, int position) {
        View card = row(list, position);
        int y = card.getTop() + 20;
        // Drags from 10 px inside the right edge to x=10, 20 px below the card's top. The asserts
        // then expect the back face visible and the front moved left.
        drag(list, list.getWidth() - 10, y, 10, y);
        assertEquals(View.VISIBLE, card.findViewById(R.id.back).getVisibility());
        assertTrue(card.findViewById(R.id.front).getTranslationX() < 0);
        return card;
    }

    @Test
    public void cardsRefreshSwipeToSetDefaultOrDeleteAndOpenDetail() throws Exception {
        city("CN101020", "上海");
        long b = city("CN101030", "天津");
        CityApi.addNormalCity(mApp, "CN101330", "澳门", null, 8);
        ArrayList<Forcast> stale = WeaherApi.syncForcastByWeb(mApp, "CN101330");
        for (Forcast f : stale) {
            // A maximum of 99 marks data the stub never returns: the card first shows it, then the
            // refresh must replace it.
            f.setmMaxTemperature(99); // older data than the stub's
        }
        WeaherApi.fillForcastData(mApp, "CN101330", stale);
        ActivityController<WeatherInfoAvt> c = Robolectric.buildActivity(WeatherInfoAvt.class).setup();
        WeatherInfoAvt avt = c.get();
        ListView list = (ListView) avt.findViewById(R.id.listView1);
        // One extra row before, three cities, one extra row after.
        assertEquals(1 + 3 + 1, list.getCount());
        View first = row(list, 1);
        assertTrue(first instanceof WeatherInfoPageView);
        assertEquals("上海", text(first, R.id.weather_page_city));
        // The first added city carries the default mark without setDefCity being called.
        assertEquals(View.VISIBLE, first.findViewById(R.id.city_def).getVisibility());
        assertFalse(text(first, R.id.temperature_txt).isEmpty());
        assertEquals("天津", text(row(list, 2), R.id.weather_page_city));
        assertTrue(text(row(list, 3), R.id.temperature_txt).startsWith("99"));

        // a card's refresh button: the card shows the stub's data
        row(list, 3).findViewById(R.id.btn_refresh).performClick();
        TestEnv.waitFor(() -> !text(row(list, 3), R.id.temperature_txt).startsWith("99"));
        PopupWindow toast = shadowOf(mApp).getLatestPopupWindow();
        // The card refresh reports through a popup window whose toast_content names the city.
        assertEquals("澳门 updated", text(toast.getContentView(), R.id.toast_content));

        // pull refresh of all cards from the stub
        drag(list, 100, 30, 100, 1500);
        TextView updated = (TextView) avt.findViewById(R.id.ptr_id_last_updated);
        TestEnv.waitFor(() -> updated.getText().length() > 0);
        assertEquals(avt.getString(R.string.head_pulldowm), text(avt.findViewById(R.id.listView1), R.id.ptr_id_text));

        // swipe the second card, set it as default
        View second = swipe(list, 2);
        second.findViewById(R.id.ivSetDefault).performClick();
        idle(1000);
        // The default moves to 天津, and its mark moves from row 1 to row 2. The swiped card's back
        // is hidden again with INVISIBLE, not GONE.
        assertEquals(b, CityApi.getDefCity(mApp).getmId());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.city_def).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.city_def).getVisibility());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.back).getVisibility());

        // swipe the third card, delete it
        swipe(list, 3).findViewById(R.id.ivDelCity).performClick();
        idle(1000);
        // Deleting 澳门 leaves two visible cities and shrinks the list by one row.
        assertEquals(2, CityApi.getAllVisibleCityCount(mApp));
        assertEquals(1 + 2 + 1, list.getCount());

        // tap the first card: its detail comes over the list
        list.performItemClick(row(list, 1), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, avt.findViewById(R.id.detail).getVisibility());
        assertEquals("上海", text(avt.findViewById(R.id.detail), R.id.tvCityName));

        // back returns to the cards; another card reloads the same detail with its city
        avt.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        avt.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(1000);
        assertEquals(View.INVISIBLE, avt.findViewById(R.id.detail).getVisibility());
        assertFalse(avt.isFinishing());
        list.performItemClick(row(list, 2), 2, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, avt.findViewById(R.id.detail).getVisibility());
        assertEquals("天津", text(avt.findViewById(R.id.detail), R.id.tvCityName));

        // made again while the detail shows: the cards come back and a tap opens a detail again
        c.recreate();
        ListView cards = (ListView) c.get().findViewById(R.id.listView1);
        idle(1000);
        cards.performItemClick(row(cards, 1), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.detail).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void padListAndDetailWithLongPressMenu() throws Exception {
        city("CN101280", "广州");
        long b = city("CN101281", "深圳");
        city("CN101210", "杭州");
        WeatherInfoPadAvt pad = Robolectric.buildActivity(WeatherInfoPadAvt.class).setup().get();
        View detail = pad.findViewById(R.id.detail);
        // The detail pane starts on the first city.
        assertEquals("广州", text(detail, R.id.tvCityName));
        ListView list = (ListView) pad.findViewById(R.id.listView1);
        assertEquals(1 + 3 + 1, list.getCount());
        assertEquals("深圳", text(row(list, 2), R.id.weather_page_city));
        assertFalse(text(row(list, 2), R.id.temperature_txt).isEmpty());

        // long-press the second city: set it as default; it heads the list and fills the detail
        longPress(list, 2);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("深圳", shadowOf(menu).getTitle().toString());
        // Item 0 of the long-press menu sets the default and item 1 deletes. The new default moves
        // to row 1, and the detail follows it.
        shadowOf(menu).clickOnItem(0);
        idle(1000);
        assertEquals(b, CityApi.getDefCity(mApp).getmId());
        assertEquals("深圳", text(row(list, 1), R.id.weather_page_city));
        assertEquals("深圳", text(detail, R.id.tvCityName));

        // long-press it again and delete it: the detail falls back to the new first city
        longPress(list, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle(1000);
        assertEquals(2, CityApi.getAllVisibleCityCount(mApp));
        assertEquals(1 + 2 + 1, list.getCount());
        String firstName = text(row(list, 1), R.id.weather_page_city);
        assertEquals(firstName, text(detail, R.id.tvCityName));
        // After the default is deleted, the city now first in the list is both the default and the
        // detail.
        assertEquals(CityApi.getDefCity(mApp).getmCityName(), firstName);
    }

    @Test
    @Config(qualifiers = "land")
    public void padDeleteAboveThePickedCityAndACityWithoutForecast() throws Exception {
        city("CN101280", "广州");
        CityApi.addNormalCity(mApp, "CN101281", "深圳", null, 8);
        city("CN101210", "杭州");
        WeatherInfoPadAvt pad = Robolectric.buildActivity(WeatherInfoPadAvt.class).setup().get();
        ListView list = (ListView) pad.findViewById(R.id.listView1);
        // Picks 杭州 at position 3 so that the deletion below happens above the picked row.
        list.performItemClick(row(list, 3), 3, 2);
        idle(1000);

        // deleting the first city: 深圳 takes its row and shows no weather; 杭州 stays picked
        longPress(list, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle(1000);
        assertEquals("深圳", text(row(list, 1), R.id.weather_page_city));
        // 深圳 was added with no forecast, so its temperature text is empty.
        assertEquals("", text(row(list, 1), R.id.temperature_txt));
        assertEquals("杭州", text(pad.findViewById(R.id.detail), R.id.tvCityName));
        // The picked city moves up to row 2 and keeps the pressed background, so the selection
        // follows the city, not the position.
        assertEquals(R.drawable.city_item_pressed, shadowOf(row(list, 2).getBackground()).getCreatedFromResId());
    }

    /**
     * No city: the add-city screen instead. One city opens straight into its detail; turning the
     * screen hands it to the pad screen and back.
     */
    @Test
    public void cityCountBranchesAndRotationHandOver() throws Exception {
        WeatherInfoAvt none = Robolectric.buildActivity(WeatherInfoAvt.class).setup().get();
        // With no city, the card screen opens CityListActivity and finishes itself.
        assertEquals(CityListActivity.class.getName(),
                shadowOf(none).getNextStartedActivity().getComponent().getClassName());
        assertTrue(none.isFinishing());

        long only = city("CN101190", "南京");
        ActivityController<WeatherInfoAvt> c = Robolectric.buildActivity(WeatherInfoAvt.class).setup();
        // With exactly one city, the detail shows at once without a tap.
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.detail).getVisibility());
        assertEquals("南京", text(c.get().findViewById(R.id.detail), R.id.tvCityName));

        // "+land" adds landscape to the current qualifiers. On recreate the card screen starts the
        // pad screen with that city's row id as currentDetailId and finishes.
        RuntimeEnvironment.setQualifiers("+land");
        c.recreate();
        Intent toPad = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(WeatherInfoPadAvt.class.getName(), toPad.getComponent().getClassName());
        assertEquals(only, toPad.getLongExtra("currentDetailId", 0));
        assertTrue(c.get().isFinishing());

        ActivityController<WeatherInfoPadAvt> p = Robolectric.buildActivity(WeatherInfoPadAvt.class, toPad).setup();
        assertEquals("南京", text(p.get().findViewById(R.id.detail), R.id.tvCityName));
        // Back in portrait, the recreated pad screen hands over to WeatherInfoAvt in turn.
        RuntimeEnvironment.setQualifiers("+port");
        p.recreate();
        assertEquals(WeatherInfoAvt.class.getName(),
                shadowOf(p.get()).getNextStartedActivity().getComponent().getClassName());
    }
}

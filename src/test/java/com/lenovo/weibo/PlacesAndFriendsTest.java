/*
 * Exercises the nearby place list and the multi-choice friend list on their own, each opened from
 * a bare host activity with a signed-in account. In both, rows start at position 1, and counts
 * include one row before them plus a "more" footer while pages remain. pull and loadedInBackground
 * drive refresh and paging, and the chosen place or names are read back from the result intent
 * through the activity's shadow.
 */
package com.lenovo.weibo;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.testing.TestEnv;
import com.lenovo.weibo.avt.MyFriendsMultiChoiceListActivity;
import com.lenovo.weibo.avt.NearbyPlaceListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import static com.lenovo.weibo.WeiboLoginTest.click;
import static com.lenovo.weibo.WeiboLoginTest.clickRow;
import static com.lenovo.weibo.WeiboLoginTest.row;
import static com.lenovo.weibo.WeiboLoginTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Nearby places (loaded, more, chosen) and friends (paged, pull refresh, names returned). */
@RunWith(RobolectricTestRunner.class)
public class PlacesAndFriendsTest {
    /**
     * Signed in afresh in setUp; only its account id is passed to the screens.
     */
    private WeiboAccount mAccount;
    private Activity mHost;

    @Before
    public void setUp() throws Exception {
        mAccount = WeiboLoginTest.login(TestEnv.setUp(0));
        mHost = WeiboLoginTest.host();
    }

    /** A pull down from the top of the list; waits until its header is closed again. */
    private static void pull(ListView lv) throws Exception {
        // Down at y 10, move and up at y 1500, all at x 100: a drag of 1490 pixels downward from
        // near the top, far enough for the pull header to refresh.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 1500}, {MotionEvent.ACTION_UP, 1500}}) {
            lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
        }
        // The spinner hides once the refresh has loaded, so the caller sees the reloaded rows.
        TestEnv.waitFor(() -> lv.findViewById(R.id.ptr_id_spinner).getVisibility() == View.GONE);
    }

    /** Waits out the list's load in the background: until the main thread hears of it, the rows stay as they were. */
    private static void loadedInBackground(ListView lv) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so once this marker has run,
        // every load queued before it has finished its background part.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        // The list's cached count still equal to its adapter's shows the background part changed
        // no rows; they change when the main thread delivers the result.
        assertEquals(lv.getCount(), lv.getAdapter().getCount());
    }

    private static String name(ListView lv, int position) {
        // Laid out through row(), so the position counts the row before the items.
        return ((TextView) row(lv, position).findViewById(R.id.tvItemName)).getText().toString();
    }

    @Test
    public void nearbyPlacesLoadMoreAndChoose() throws Exception {
        NearbyPlaceListActivity.actionShow(mHost, mAccount.getAccountId(), 39.91, 116.40, null, new ArrayList<Place>(), 104);
        NearbyPlaceListActivity a = started(mHost, NearbyPlaceListActivity.class);
        ListView lv = (ListView) a.findViewById(R.id.lvPlaceList);
        // page 1: the 20 nearest of the 22 within 2 km, then the "more" row
        TestEnv.waitFor(() -> lv.getCount() == 22);
        assertEquals("劳动人民文化宫", name(lv, 1));
        clickRow(lv, 21);
        loadedInBackground(lv);
        // page 2 holds the last two; the "more" row goes
        TestEnv.waitFor(() -> lv.getFooterViewsCount() == 0);
        // The footer gone, 23 rows: the row before plus all 22 places.
        assertEquals(23, lv.getCount());
        assertEquals("西单", name(lv, 22));
        // a pull loads page 1 again, with the "more" row
        pull(lv);
        TestEnv.waitFor(() -> lv.getCount() == 22);
        // After the pull only page 1 is shown again, so the "more" row is back at 21 and must be
        // clicked to reach position 22.
        clickRow(lv, 21);
        TestEnv.waitFor(() -> lv.getFooterViewsCount() == 0);
        // Clicking a place finishes the list with RESULT_OK and the Place as a parcelable extra.
        clickRow(lv, 22);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Place place = shadowOf(a).getResultIntent().getParcelableExtra(NearbyPlaceListActivity.EXTRA_PLACE);
        // Id, latitude and longitude joined into one string, checked in a single comparison.
        assertEquals("B013 39.9075 116.377", place.getPoiid() + " " + place.getLat() + " " + place.getLon());
    }

    @Test
    public void friendsPagedPickedAndReturned() throws Exception {
        MyFriendsMultiChoiceListActivity.actionShow(mHost, mAccount.getAccountId(), 102);
        MyFriendsMultiChoiceListActivity a = started(mHost, MyFriendsMultiChoiceListActivity.class);
        ListView lv = (ListView) a.findViewById(R.id.lvMyFriends);
        // 11 friends, 5 a page (cursor paging), each next page through the "more" row
        TestEnv.waitFor(() -> lv.getCount() == 7);
        assertEquals("李虹", name(lv, 1));
        // Ticks the first friend, then loads page 2 through the "more" row.
        clickRow(lv, 1);
        clickRow(lv, 6);
        loadedInBackground(lv);
        TestEnv.waitFor(() -> lv.findViewById(R.id.loadingProgress).getVisibility() == View.GONE);
        // 12 rows: the row before, ten friends, and the "more" row again at 11, with one friend
        // left.
        assertEquals(12, lv.getCount());
        clickRow(lv, 11);
        TestEnv.waitFor(() -> lv.getFooterViewsCount() == 0);
        // The last page held only one friend, so row 11 is now that friend and no footer remains.
        assertEquals("Tom Lee", name(lv, 11));
        clickRow(lv, 11);
        // pull to refresh: page 1 again, the ticks are kept
        pull(lv);
        assertEquals(7, lv.getCount());
        // The tick on row 1 survived the refresh, so ticks are kept across reloads, not tied to
        // the rows.
        assertTrue(((CheckedTextView) row(lv, 1).findViewById(R.id.tvItemName)).isChecked());
        click(a, R.id.btDone);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Compared as sets, since the order of the returned names is not fixed; two rows were
        // ticked, so two names come back.
        assertEquals(new HashSet<>(Arrays.asList("雨后彩虹", "weather_fan")), new HashSet<>(Arrays.asList(
                shadowOf(a).getResultIntent().getStringArrayExtra(MyFriendsMultiChoiceListActivity.EXTRA_FRIENDS_NAME))));

        MyFriendsMultiChoiceListActivity.actionShow(mHost, mAccount.getAccountId(), 102);
        a = started(mHost, MyFriendsMultiChoiceListActivity.class);
        click(a, R.id.btCancel);
        // Cancel finishes with RESULT_CANCELED and no names.
        assertTrue(a.isFinishing() && shadowOf(a).getResultCode() == Activity.RESULT_CANCELED);
    }
}

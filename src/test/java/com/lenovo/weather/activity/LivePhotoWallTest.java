/*
 * Tests the photo wall on screen 1 of slMore in WeatherDetailActivity, with the weather and
 * microblog stubs both running. The tests log in by saving an account, post pictures near a city
 * through WeiboApi, and open the detail screen with the intent that actionShow sends. Because the
 * wall loads in the background, they poll the view tree through titles and withText. They check
 * pages of 20, load more and pull-to-refresh, opening a status, the login button shown with no
 * account or a rejected one, and handing a camera photo to NewBlogActivity together with the
 * weather text.
 */
package com.lenovo.weather.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.testing.TestEnv;
import com.lenovo.weather.widget.ScrollLayout;
import com.lenovo.weibo.WeiboAccount;
import com.lenovo.weibo.WeiboApi;
import com.lenovo.weibo.avt.NewBlogActivity;
import com.lenovo.weibo.avt.StatusDetailActivity;
import com.lenovo.weibo.data.WeiboStatus;
import com.lenovo.weibo.provider.TempFileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live photo wall on the second screen of the city detail, with both stubs up. */
@RunWith(RobolectricTestRunner.class)
public class LivePhotoWallTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // Each test starts from source 0 and builds its own account and posts on top of it.
        mApp = TestEnv.setUp(0);
    }

    @Test
    public void wallListsPhotosNearTheCityRefreshesLoadsMoreAndOpensDetail() throws Exception {
        WeiboAccount account = logIn();
        // 21 posts, one more than the 20 titles of the first page, so one is left for load more.
        for (int i = 1; i <= 21; i++) {
            post("成都 " + i);
        }
        WeatherDetailActivity a = openDetail("CN101270", "成都");
        showWall(a);
        View list = a.findViewById(R.id.list);
        // The first page holds the newest 20, so 成都 21 is in it and 成都 1 is not yet.
        TestEnv.waitFor(() -> titles(list).size() == 20);
        assertTrue(titles(list).contains("成都 21") && !titles(list).contains("成都 1"));
        // the posted 64x48 picture replaces the 48x48 loading image
        TestEnv.waitFor(() -> {
            Drawable d = ((ImageView) list.findViewById(R.id.news_pic)).getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 64;
        });

        // The footer's normal hint acts as the load-more button, and it brings in the 21st post.
        withText(list, a.getString(R.string.xlistview_footer_hint_normal)).performClick();
        TestEnv.waitFor(() -> titles(list).size() == 21);
        assertTrue(titles(list).contains("成都 1"));

        // A new post and then a downward drag refresh the wall, which goes back to a single page
        // of 20 that includes 成都 22.
        post("成都 22");
        drag(list, 400);
        TestEnv.waitFor(() -> titles(list).contains("成都 22"));
        assertEquals(20, titles(list).size());

        ((View) withText(list, "成都 22").getParent()).performClick();
        // Clicking the parent row of the title starts StatusDetailActivity with the status and the
        // account id as extras.
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(StatusDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("成都 22", ((WeiboStatus) detail.getSerializableExtra("EXTRA_WEIBO_STATUS")).getmText());
        assertEquals(account.getAccountId(), detail.getLongExtra("EXTRA_ACCOUNT_ID", 0));

        // a pull while more load: the footer does not stay loading
        withText(list, a.getString(R.string.xlistview_footer_hint_normal)).performClick();
        // The drag starts a refresh while load more is still running; the wait passes only once no
        // view shows the loading hint.
        drag(list, 400);
        TestEnv.waitFor(() -> withText(list, a.getString(R.string.xlistview_header_hint_loading)) == null);
    }

    @Test
    public void loadMoreOnAnEmptyWallTakesThePagesInTurn() throws Exception {
        logIn();
        WeatherDetailActivity a = openDetail("CN101110", "西安");
        showWall(a);
        View list = a.findViewById(R.id.list);
        String loading = a.getString(R.string.xlistview_header_hint_loading);
        // Waits for the first, empty load to end before posting.
        TestEnv.waitFor(() -> withText(list, loading) == null);
        assertTrue(titles(list).isEmpty());
        for (int i = 1; i <= 21; i++) {
            post("西安 " + i, 34.3416f, 108.9398f);
        }

        // The same footer view is clicked twice: the first load fills 20, and the second, after
        // the loading hint clears, brings the 21st.
        TextView more = withText(list, a.getString(R.string.xlistview_footer_hint_normal));
        more.performClick();
        TestEnv.waitFor(() -> titles(list).size() == 20);
        TestEnv.waitFor(() -> withText(list, loading) == null);
        more.performClick();
        TestEnv.waitFor(() -> titles(list).size() == 21);
        assertTrue(titles(list).contains("西安 1"));
    }

    @Test
    public void withoutAccountTheWallOffersLoginThatFillsIt() throws Exception {
        WeatherDetailActivity a = openDetail("CN101010", "北京");
        showWall(a);
        // With no saved account, the login button shows and the photo frame is hidden.
        View login = a.findViewById(R.id.btLogin);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.flPhotos).getVisibility());

        // Login saves the stub's account and fills the wall with this city's posts, while a post
        // from another city stays out.
        login.performClick();
        View list = a.findViewById(R.id.list);
        List<String> beijing = Arrays.asList("北京今天晴，天安门广场蓝天白云 [太阳]", "故宫的傍晚", "北京有点雾 #天气#",
                "Sunny afternoon in Beijing");
        TestEnv.waitFor(() -> titles(list).containsAll(beijing));
        assertFalse(titles(list).contains("厦门下雨了 [下雨]"));
        // The account the login saved is read back by type 1.
        assertEquals("晴天小猪", WeiboAccount.getWeiboAccountByType(mApp, 1).getmUserName());
        assertEquals(View.GONE, login.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.flPhotos).getVisibility());
    }

    @Test
    public void rejectedTokenDropsTheAccountAndBringsLoginBack() throws Exception {
        // An account whose token the stub refuses: loading the wall deletes it, shows
        // need_re_login and brings back the login button.
        new WeiboAccount(1, "gone", "1", "1.revoked", 0).save(mApp);
        WeatherDetailActivity a = openDetail("CN101010", "北京");
        // Before the wall loads, the saved account keeps the login button hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btLogin).getVisibility());
        showWall(a);
        TestEnv.waitFor(() -> a.findViewById(R.id.btLogin).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.flPhotos).getVisibility());
        assertNull(WeiboAccount.getWeiboAccountByType(mApp, 1));
        assertEquals(a.getString(R.string.need_re_login), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoTakenFromTheWallGoesToNewPostWithTheWeather() throws Exception {
        logIn();
        WeatherDetailActivity a = openDetail("CN101270", "成都");
        View progress = a.findViewById(R.id.pbRefresh);
        // The refresh fills tvStatus, and pbRefresh turning gone marks its end.
        a.findViewById(R.id.btn_refresh).performClick();
        TestEnv.waitFor(() -> progress.getVisibility() == View.GONE);
        String status = ((TextView) a.findViewById(R.id.tvStatus)).getText().toString();

        a.findViewById(R.id.take_photo).performClick();
        // take_photo starts the camera for a result, with its output pointed at the scrap content
        // URI.
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(TempFileProvider.SCRAP_CONTENT_URI, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A real JPEG is written where the camera would save its picture, before the result is
        // delivered.
        jpeg(new File(TempFileProvider.getScrapPath(a)));
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);

        Intent post = shadowOf(a).getNextStartedActivity();
        assertEquals(NewBlogActivity.class.getName(), post.getComponent().getClassName());
        String text = post.getStringExtra("EXTRA_MESSAGE");
        // The message must start with the city and a newline, and must contain the status text,
        // which must not be blank.
        assertTrue(text, text.startsWith("成都\n") && status.trim().length() > 0 && text.contains(status));
        // The image extra is the file URI of the scrap path, not the content URI that was given to
        // the camera.
        assertEquals(Uri.fromFile(new File(TempFileProvider.getScrapPath(a))).toString(), post.getStringExtra("EXTRA_IMAGE"));
    }

    /** An account saved as the login saves it, for the stub's first user. */
    private WeiboAccount logIn() {
        // The expiry is one day (86400000 ms) after now.
        WeiboAccount account = new WeiboAccount(1, "晴天小猪", "1700000001", "1700000001.test",
                System.currentTimeMillis() + 86400000L);
        account.save(mApp);
        return account;
    }

    /** A photo posted near Chengdu by another user of the stub. */
    private void post(String text) throws Exception {
        post(text, 30.5728f, 104.0668f);
    }

    private void post(String text, float lat, float lon) throws Exception {
        // Every post rewrites the same post.jpg in the cache dir with a 64x48 image.
        Uri pic = Uri.fromFile(jpeg(new File(mApp.getCacheDir(), "post.jpg")));
        // Posted with a different token from the one saved by logIn.
        WeiboApi.getWeiboApiInstance(1).newBlog(mApp, text, pic, lat, lon, "1700000003.test");
    }

    /** The city's detail screen, opened with the intent WeatherDetailActivity.actionShow sends. */
    private WeatherDetailActivity openDetail(String serverId, String name) {
        long id = CityApi.addNormalCity(mApp, serverId, name, null, 8);
        // A plain Activity receives the intent that actionShow starts, so that intent can be
        // captured.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        WeatherDetailActivity.actionShow(from, id);
        return Robolectric.buildActivity(WeatherDetailActivity.class, shadowOf(from).getNextStartedActivity())
                .setup().get();
    }

    /** Screen 1 of the detail's more-layout holds the wall. */
    private static void showWall(Activity a) {
        ((ScrollLayout) a.findViewById(R.id.slMore)).setToScreen(1);
    }

    static File jpeg(File file) throws Exception {
        // A 64x48 RGB image with every pixel zero; its width of 64 is what the first test checks
        // to tell it from the 48x48 loading image.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * Depth-first collection of every news_title text under v, in child order; only views attached
     * as children are visited.
     */
    static List<String> titles(View v) {
        List<String> out = new ArrayList<String>();
        if (v.getId() == R.id.news_title) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(titles(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /**
     * Depth-first search returning the first TextView whose text equals text, or null; the tests
     * treat null as the hint no longer being shown.
     */
    static TextView withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger drag over the view by dy pixels (down to pull the header, up to pull the footer). */
    static void drag(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        // A downward drag starts 2 px from the top and an upward one 2 px from the bottom, so the
        // whole dy can fit inside the view.
        float y = dy > 0 ? 2 : v.getHeight() - 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Four equal steps: for dy 400, y goes 102, 202, 302, 402 from a start of 2, and every
        // event shares time t.
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y + dy * i / 4, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y + dy, 0));
    }
}

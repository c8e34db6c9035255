package com.lenovo.weibo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.lewea.R;
import com.lenovo.weather.activity.SinWeiboLoginActivity;
import com.lenovo.weather.testing.TestEnv;
import com.lenovo.weibo.avt.MyFriendsMultiChoiceListActivity;
import com.lenovo.weibo.avt.NearbyPlaceListActivity;
import com.lenovo.weibo.avt.NewBlogActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in (SDK stand-in) and the server's error answers; helpers of the Weibo tests. */
@RunWith(RobolectricTestRunner.class)
public class WeiboLoginTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TestEnv.setUp(0);
    }

    @After
    public void tearDown() {
        System.clearProperty("weibo.sdk.uid");
    }

    /** Signs in with the login screen's button; the stored account (null if it failed). */
    static WeiboAccount login(Application app) throws Exception {
        SinWeiboLoginActivity a = Robolectric.buildActivity(SinWeiboLoginActivity.class).setup().get();
        int toasts = ShadowToast.shownToastCount();
        click(a, R.id.login);
        TestEnv.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        return WeiboAccount.getWeiboAccountByType(app, 1);
    }

    static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Builds the activity last asked for, without a window. */
    static <T extends Activity> T started(Activity from, Class<T> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).create().start().resume().get();
    }

    /** The row at position, the list laid out tall enough for all rows. */
    static View row(ListView lv, int position) {
        lv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 20000);
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void clickRow(ListView lv, int position) {
        lv.performItemClick(row(lv, position), position, position);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A call to the Weibo server with token; form "k=v&..." for a POST, null for a GET. */
    static JSONObject api(String path, String token, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("weibo.server") + path).openConnection();
        c.setRequestProperty("Authorization", "OAuth2 " + token);
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        return new JSONObject(new Scanner(c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A").next());
    }

    @Test
    public void signingInAgainReplacesAccountUnknownUserStoresNothing() throws Exception {
        login(mApp);
        // signing in again replaces the account of the type
        System.setProperty("weibo.sdk.uid", "1700000012");
        assertEquals("weather_fan", login(mApp).getmUserName());
        // a user the server does not know: users/show fails, nothing is stored
        mApp.getSharedPreferences("weibo_accounts", Context.MODE_PRIVATE).edit().clear().commit();
        System.setProperty("weibo.sdk.uid", "1799999999");
        assertNull(login(mApp));
        assertEquals("onLoginError", toast());
    }

    /** Stores an account with a token of user tokenUid; its id. */
    private long account(String tokenUid) {
        new WeiboAccount(1, "ghost", "1799999999", tokenUid + ".x", System.currentTimeMillis() + 3600000).save(mApp);
        return WeiboAccount.getWeiboAccountByType(mApp, 1).getAccountId();
    }

    @Test
    public void errorAnswersReachToastOrReLogin() throws Exception {
        // a token the server rejects (21317): account dropped, log in again; the empty place list
        // closes, the editor stays
        Activity host = host();
        NearbyPlaceListActivity.actionShow(host, account("1799999999"), 39.91, 116.40, null, null, 1);
        NearbyPlaceListActivity places = started(host, NearbyPlaceListActivity.class);
        TestEnv.waitFor(places::isFinishing);
        assertNull(WeiboAccount.getWeiboAccountByType(mApp, 1));
        assertEquals(mApp.getString(R.string.need_re_login), toast());
        NewBlogActivity.actionNewBolg(host, account("1799999999"), "hello");
        NewBlogActivity blog = started(host, NewBlogActivity.class);
        click(blog, R.id.ibRight);
        TestEnv.waitFor(() -> WeiboAccount.getWeiboAccountByType(mApp, 1) == null);
        assertEquals(mApp.getString(R.string.need_re_login), toast());
        assertFalse(blog.isFinishing());

        // another error (20003, unknown user): a toast with the server's message and code
        MyFriendsMultiChoiceListActivity.actionShow(host, account("1700000001"), 1);
        started(host, MyFriendsMultiChoiceListActivity.class);
        TestEnv.waitFor(() -> "Error; User does not exists!; code 20003".equals(toast()));
    }
}

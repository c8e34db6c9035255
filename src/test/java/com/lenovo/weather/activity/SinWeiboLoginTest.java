/*
 * Signs in on SinWeiboLoginActivity and checks that an account of type 1 is stored, a welcome
 * toast shows, and the list fills with this screen's city photos but not another city's. Both
 * waits poll with TestEnv.waitFor because sign-in and loading finish later. The titles helper
 * comes from LivePhotoWallTest.
 */
package com.lenovo.weather.activity;

import android.app.Application;
import android.view.View;

import com.lenovo.lewea.R;
import com.lenovo.weather.testing.TestEnv;
import com.lenovo.weibo.WeiboAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static com.lenovo.weather.activity.LivePhotoWallTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** SinWeiboLoginActivity signs in and lists the photos of its city (厦门) from the Weibo stub. */
@RunWith(RobolectricTestRunner.class)
public class SinWeiboLoginTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TestEnv.setUp(0);
    }

    @Test
    public void logInThenListTheCityPhotos() throws Exception {
        SinWeiboLoginActivity a = Robolectric.buildActivity(SinWeiboLoginActivity.class).setup().get();
        View login = a.findViewById(R.id.login);
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        // A stored account of type 1 marks the sign-in as done.
        TestEnv.waitFor(() -> WeiboAccount.getWeiboAccountByType(mApp, 1) != null);
        assertEquals("晴天小猪欢迎你", ShadowToast.getTextOfLatestToast());

        // the login loads the photos of the screen's city at once
        View list = a.findViewById(R.id.list);
        List<String> xiamen = Arrays.asList("厦门下雨了 [下雨]", "鼓浪屿的阳光", "雨后彩虹出现在厦门");
        TestEnv.waitFor(() -> titles(list).containsAll(xiamen));
        // A title from another city must be missing, so the list holds only this city's photos.
        assertTrue(!titles(list).contains("故宫的傍晚"));
    }
}

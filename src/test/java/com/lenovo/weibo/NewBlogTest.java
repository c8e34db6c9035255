/*
 * Drives the post editor end to end under Robolectric. setUp signs in, fakes a network location
 * fix and opens the editor, which must settle on the nearest place before any test runs. Each test
 * types into the editor and opens pickers (friends, places, gallery, camera): started turns their
 * intents into activities, and receiveResult hands their results back. It then sends and checks
 * the post on the server through api with the account's token. The ImageView shadow decodes picked
 * files from their path, so previews hold real bitmaps.
 */
package com.lenovo.weibo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lenovo.lewea.R;
import com.lenovo.weather.testing.TestEnv;
import com.lenovo.weibo.avt.MyFriendsMultiChoiceListActivity;
import com.lenovo.weibo.avt.NearbyPlaceListActivity;
import com.lenovo.weibo.avt.NewBlogActivity;
import com.lenovo.weibo.provider.TempFileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import javax.imageio.ImageIO;

import static com.lenovo.weibo.WeiboLoginTest.api;
import static com.lenovo.weibo.WeiboLoginTest.click;
import static com.lenovo.weibo.WeiboLoginTest.clickRow;
import static com.lenovo.weibo.WeiboLoginTest.host;
import static com.lenovo.weibo.WeiboLoginTest.row;
import static com.lenovo.weibo.WeiboLoginTest.started;
import static com.lenovo.weibo.WeiboLoginTest.text;
import static com.lenovo.weibo.WeiboLoginTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The post editor sends text (#topic#, @friends, emotion), a picture and a place; its limits. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewBlogTest.ShadowPreviewImageView.class)
public class NewBlogTest {
    /** Robolectric's legacy graphics cannot decode a Uri on SDK 35 (ImageDecoder): decode the file. */
    @Implements(ImageView.class)
    public static class ShadowPreviewImageView extends ShadowView {
        /**
         * The ImageView this shadow stands behind; its real setImageDrawable is called so the view
         * keeps a normal drawable.
         */
        @RealObject
        private ImageView mView;

        /**
         * Replaces setImageURI on every ImageView in these tests: a null Uri clears the image, any
         * other Uri is read as a file path, so only file Uris give a picture.
         */
        @Implementation
        protected void setImageURI(Uri uri) {
            mView.setImageDrawable(uri == null ? null : Drawable.createFromPath(uri.getPath()));
        }
    }

    /**
     * Set anew in setUp for each test; mAccount supplies both the account id the screens are
     * opened with and the token the api calls send.
     */
    private Application mApp;
    private WeiboAccount mAccount;
    private NewBlogActivity mBlog;

    /** The editor as the app opens it, the device at 39.91, 116.40: the nearest place is taken. */
    @Before
    public void setUp() throws Exception {
        mApp = TestEnv.setUp(0);
        mAccount = WeiboLoginTest.login(mApp);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.91);
        fix.setLongitude(116.40);
        // The fix goes to the shadow LocationManager, so the editor's own location lookup receives
        // it when it asks.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Activity host = host();
        NewBlogActivity.actionNewBolg(host, mAccount.getAccountId());
        mBlog = started(host, NewBlogActivity.class);
        // Blocks until located() holds; the place assertion after it would read an empty label if
        // run before the lookup finished.
        TestEnv.waitFor(this::located);
        assertEquals("劳动人民文化宫", text(mBlog, R.id.tv_location));
    }

    /**
     * True once the loading row is hidden and the place label is shown, the editor's state after a
     * successful location lookup.
     */
    private boolean located() {
        return mBlog.findViewById(R.id.ly_loadlocation).getVisibility() == View.GONE
                && mBlog.findViewById(R.id.tv_location).getVisibility() == View.VISIBLE;
    }

    /** Hands the result of a finished activity back to the editor. */
    private void returnResult(Activity from) {
        // The result is only set once the picker has finished, so a picker still open fails here
        // rather than delivering nothing.
        assertTrue(from.isFinishing());
        // The picker's own launch intent is passed as the request, which lets the shadow match it
        // to the request code the editor used when starting it.
        shadowOf(mBlog).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private void send() throws Exception {
        click(mBlog, R.id.ibRight);
        // Sending runs in the background; the editor finishes only after the server accepted the
        // post, and the success toast is checked after that.
        TestEnv.waitFor(mBlog::isFinishing);
        assertEquals(mApp.getString(R.string.new_post_succeed), toast());
    }

    @Test
    public void textPostWithTopicFriendsEmotionAndLimits() throws Exception {
        EditText et = (EditText) mBlog.findViewById(R.id.et_mblog);
        // With nothing typed, send is refused with the empty-text toast and no request is made.
        click(mBlog, R.id.ibRight);
        assertEquals(mApp.getString(R.string.new_empty), toast());
        // 141 NUL characters each replaced by one character, so the text is exactly one over the
        // limit: the counter shows 140 - 141 = -1.
        et.setText(new String(new char[141]).replace('\0', '晴'));
        assertEquals("-1", text(mBlog, R.id.tv_text_limit));
        // An over-long text is refused with its own toast, and the editor stays open.
        click(mBlog, R.id.ibRight);
        assertEquals(mApp.getString(R.string.text_overflow), toast());
        assertFalse(mBlog.isFinishing());

        et.setText("北京晴");
        et.setSelection(3);
        // Three characters typed, 140 - 3 = 137 left, which confirms the counter counts characters
        // against 140.
        assertEquals("137", text(mBlog, R.id.tv_text_limit));
        // The assertion below expects the typed word between two topic marks, so the button leaves
        // the cursor inside the pair it inserts.
        click(mBlog, R.id.ib_insert_topic);
        et.getText().insert(et.getSelectionStart(), "天气");
        // Cursor to the end, so the friends' names are appended after the topic.
        et.setSelection(et.length());
        // @: two friends picked in the picker
        click(mBlog, R.id.ib_insert_at);
        MyFriendsMultiChoiceListActivity friends = started(mBlog, MyFriendsMultiChoiceListActivity.class);
        ListView lv = (ListView) friends.findViewById(R.id.lvMyFriends);
        // Seven rows: one before the list, a first page of five friends, and the "more" row.
        TestEnv.waitFor(() -> lv.getCount() == 7);
        clickRow(lv, 1);
        clickRow(lv, 2);
        click(friends, R.id.btDone);
        returnResult(friends);
        String s = et.getText().toString();
        // Each picked name arrives as "@name " with a trailing space, in either order, so both
        // orders are accepted.
        assertTrue(s, s.equals("北京晴#天气#@雨后彩虹 @北风吹 ") || s.equals("北京晴#天气#@北风吹 @雨后彩虹 "));
        // an emotion from the panel
        click(mBlog, R.id.ib_face_keyboard);
        GridView emotions = (GridView) mBlog.findViewById(R.id.emotion_view);
        assertEquals(View.VISIBLE, emotions.getVisibility());
        // The third emotion; its text code is inserted at the cursor, which is at the end, so it
        // is simply appended.
        emotions.performItemClick(null, 2, 2);
        s += "[哈哈]";
        assertEquals(s, et.getText().toString());
        // a picture, then one that cannot be read: the preview goes, and the picture with it
        File pic = new File(mApp.getCacheDir(), "pick.png");
        // A 200x150 PNG in the cache dir, readable through a file Uri.
        ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "png", pic);
        shadowOf(mBlog).receiveResult(attach(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        shadowOf(mBlog).receiveResult(attach(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(pic + ".gone"))));
        TestEnv.waitFor(() -> mApp.getString(R.string.failed_to_resize_image).equals(toast()));
        assertEquals(View.GONE, mBlog.findViewById(R.id.iv_insertpic).getVisibility());

        // statuses/update: the post gets the id after a marker's; destroy answers with it
        JSONObject marker = api("statuses/update.json", mAccount.getmToken(), "status=marker");
        send();
        // Destroy both removes the post and returns it, so its text and attachments can be
        // checked.
        JSONObject post = api("statuses/destroy.json", mAccount.getmToken(), "id=" + (marker.getLong("id") + 1));
        assertEquals(s, post.getString("text"));
        assertFalse(post.has("original_pic"));
    }

    @Test
    public void picturePostAtPlaceFromList() throws Exception {
        // the place list: "no place" drops the place (result 1, no data)
        click(mBlog, R.id.tv_location);
        NearbyPlaceListActivity places = started(mBlog, NearbyPlaceListActivity.class);
        // The right button of the place list is the "no place" choice: it returns without a place,
        // and the editor hides its label.
        click(places, R.id.ibRight);
        returnResult(places);
        assertEquals(View.GONE, mBlog.findViewById(R.id.tv_location).getVisibility());
        // locate again, then take another place from the list (the current one is ticked)
        click(mBlog, R.id.ib_insert_location);
        TestEnv.waitFor(this::located);
        click(mBlog, R.id.tv_location);
        places = started(mBlog, NearbyPlaceListActivity.class);
        ListView lv = (ListView) places.findViewById(R.id.lvPlaceList);
        // Row 1 is the current place and carries the tick.
        assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.ivSeledPlace).getVisibility());
        int pos = 1;
        // Scans from row 1 until the wanted title; the place is expected in the first page, as
        // nothing bounds the scan.
        while (!"故宫博物院".equals(((Place) lv.getItemAtPosition(pos)).getTitle())) {
            pos++;
        }
        clickRow(lv, pos);
        returnResult(places);
        assertEquals("故宫博物院", text(mBlog, R.id.tv_location));

        // a picture from the gallery, then a big photo from the camera (resized before the upload)
        File f = new File(mApp.getCacheDir(), "pick.png");
        ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "png", f);
        shadowOf(mBlog).receiveResult(attach(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        ImageView preview = (ImageView) mBlog.findViewById(R.id.iv_insertpic);
        // The shadow decoded the file at full size, so the preview is 200 pixels wide.
        assertEquals(200, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        Intent camera = attach(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is told to write into the provider's scrap Uri, so its photo is read back
        // from there, not from the result intent.
        assertEquals(TempFileProvider.SCRAP_CONTENT_URI, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // the camera's photo, written to the file behind that Uri (through the provider,
        // Robolectric's ParcelFileDescriptor.close needs --add-opens java.base/java.io on Java 17)
        ImageIO.write(new BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB), "png", new File(TempFileProvider.getScrapPath(mApp)));
        // No data in the result: the editor has to read the scrap file itself.
        shadowOf(mBlog).receiveResult(camera, Activity.RESULT_OK, null);
        TestEnv.waitFor(() -> ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() == 1280);
        // nanoTime makes the text unique, so the search below finds this run's post and not an
        // older one.
        String text = "故宫的下午 " + System.nanoTime();
        ((EditText) mBlog.findViewById(R.id.et_mblog)).setText(text);
        send();

        // statuses/upload: the photo is found within 10 m of the place, its picture served back resized
        JSONArray photos = api("place/nearby/photos.json?lat=39.9163&long=116.3972&range=10", mAccount.getmToken(), null)
                .getJSONArray("statuses");
        JSONObject post = null;
        // Keeps the last status whose text matches; post stays null if none does, which the next
        // assertion reports.
        for (int i = 0; i < photos.length(); i++) {
            post = text.equals(photos.getJSONObject(i).getString("text")) ? photos.getJSONObject(i) : post;
        }
        assertNotNull(post);
        BufferedImage sent = ImageIO.read(new URL(post.getString("original_pic")));
        // The server stores the upload as JPEG, still 1280x960.
        assertTrue(post.getString("original_pic").endsWith(".jpeg") && sent.getWidth() == 1280 && sent.getHeight() == 960);
    }

    /**
     * Opens the picture source dialog, picks entry which (0 gallery, 1 camera), and returns the
     * intent that choice started; callers pass it back as the request in receiveResult.
     */
    private Intent attach(int which) {
        click(mBlog, R.id.ib_insert_pic);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, which, which);
        return shadowOf(mBlog).getNextStartedActivity();
    }
}

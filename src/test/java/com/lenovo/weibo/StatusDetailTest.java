/*
 * Walks one status of a city's photo wall through the detail screen: it is fetched with the API
 * client, shown, its picture zoomed, reposted and commented on through editors the screen starts,
 * and shared by message and email. Server results are read back with api; a marker post makes the
 * repost's id predictable as the next one. A status the account itself posted is then shown to
 * check that it offers delete where the other did not, and that deleting removes it from the
 * server.
 */
package com.lenovo.weibo;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.lenovo.lewea.R;
import com.lenovo.weather.testing.TestEnv;
import com.lenovo.weibo.avt.ImageZoomDialog;
import com.lenovo.weibo.avt.NewBlogActivity;
import com.lenovo.weibo.avt.StatusDetailActivity;
import com.lenovo.weibo.data.WeiboStatus;
import com.lenovo.weibo.sina.SinaWeiboStatus;
import com.lenovo.weibo.ui.IconListAdapter.IconListItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static com.lenovo.weibo.WeiboLoginTest.api;
import static com.lenovo.weibo.WeiboLoginTest.click;
import static com.lenovo.weibo.WeiboLoginTest.host;
import static com.lenovo.weibo.WeiboLoginTest.started;
import static com.lenovo.weibo.WeiboLoginTest.text;
import static com.lenovo.weibo.WeiboLoginTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A status of the photo wall in StatusDetailActivity; picture, repost, comment, share; delete of one's own. */
@RunWith(RobolectricTestRunner.class)
public class StatusDetailTest {

    @Test
    public void statusDetailZoomRepostCommentShare() throws Exception {
        Application app = TestEnv.setUp(0);
        WeiboAccount account = WeiboLoginTest.login(app);
        WeiboStatus status = null;
        // Keeps the last status with the wanted text; it stays null if the wall has none, and the
        // screen is then opened with null.
        for (WeiboStatus s : WeiboApi.getWeiboApiInstance(1).syncPhotoStatusByCityName(app, "北京", account.getmToken(), null)) {
            status = s.getmText().equals("故宫的傍晚") ? s : status;
        }
        Activity host = host();
        StatusDetailActivity.showStatusDetail(host, account.getAccountId(), status);
        StatusDetailActivity d = started(host, StatusDetailActivity.class);
        assertEquals("云在天边", text(d, R.id.tweet_profile_name));
        assertEquals("故宫的傍晚", text(d, R.id.tweet_message));
        // The delete button stays hidden for a status of another user.
        assertEquals(View.GONE, d.findViewById(R.id.tvDel).getVisibility());

        // the picture, full screen, as the server serves it (400x300, fitted to the screen)
        click(d, R.id.tweet_upload_pic);
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertTrue(zoom instanceof ImageZoomDialog && zoom.isShowing());
        ImageView image = (ImageView) ((ViewGroup) zoom.findViewById(android.R.id.content)).getChildAt(0);
        // Width * 3 == height * 4 holds for a 4:3 bitmap, the 400x300 picture fitted to the
        // screen; the wait also covers the picture loading in the background.
        TestEnv.waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() * 3
                == ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() * 4);
        zoom.dismiss();

        // repost and comment open the editor for this status
        click(d, R.id.tvForward);
        NewBlogActivity repost = started(d, NewBlogActivity.class);
        assertEquals(app.getString(R.string.title_forward), text(repost, R.id.tvTitle));
        click(d, R.id.tvComment);
        // peek leaves the intent queued, so started() below still gets it; the comment editor
        // receives the status id under this extra.
        assertEquals(status.getmServerId(), shadowOf(d).peekNextStartedActivity().getStringExtra("EXTRA_STATUS_ID"));
        NewBlogActivity comment = started(d, NewBlogActivity.class);
        assertEquals(app.getString(R.string.title_comment), text(comment, R.id.tvTitle));
        // The comment editor shows the "at the same time" row that send() ticks or clears.
        assertEquals(View.VISIBLE, comment.findViewById(R.id.ll_operation_thesame).getVisibility());
        // sent: the repost (box ticked: it comments too), then a comment alone
        long marker = api("statuses/update.json", account.getmToken(), "status=marker").getLong("id");
        send(repost, "转发一下", true);
        assertEquals(app.getString(R.string.new_post_succeed), toast());
        send(comment, "真美", false);
        assertEquals(app.getString(R.string.new_comment_succeed), toast());
        JSONObject post = api("statuses/destroy.json", account.getmToken(), "id=" + (marker + 1));
        // Destroy returns the repost with its retweeted_status, so text and source id are checked
        // in one comparison.
        assertEquals("转发一下 " + status.getmServerId(), post.getString("text") + " " + post.getJSONObject("retweeted_status").getString("id"));
        JSONArray comments = api("comments/show.json?id=" + status.getmServerId(), account.getmToken(), null).getJSONArray("comments");
        // Newest first: the lone comment sent last comes before the one the ticked repost added.
        assertEquals("真美 转发一下", comments.getJSONObject(0).getString("text") + " " + comments.getJSONObject(1).getString("text"));

        // share: message, then email; both carry the author, the text and the picture address
        click(d, R.id.tvShare);
        ListView lv = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Two share targets, each an IconListItem with its title.
        assertEquals(2, lv.getCount());
        assertEquals("Message Email", ((IconListItem) lv.getItemAtPosition(0)).getTitle() + " " + ((IconListItem) lv.getItemAtPosition(1)).getTitle());
        lv.performItemClick(null, 0, 0);
        Intent sms = shadowOf(d).getNextStartedActivity();
        // A SENDTO intent with the bare sms: scheme, so the user chooses the recipient.
        assertEquals(Intent.ACTION_SENDTO + " sms:", sms.getAction() + " " + sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        // The body names the author and text and ends with the large picture's address.
        assertTrue(body, body.contains("@云在天边:故宫的傍晚") && body.endsWith(status.getmBigPic()));
        click(d, R.id.tvShare);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent mail = shadowOf(d).getNextStartedActivity();
        assertEquals("mailto:", mail.getDataString());
        assertEquals(app.getString(R.string.mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The email carries the same body as the message.
        assertEquals(body, mail.getStringExtra(Intent.EXTRA_TEXT));

        // the user's own status can be deleted: confirmed, gone from the server, the screen closes
        JSONObject mine = api("statuses/update.json", account.getmToken(), "status=mine");
        StatusDetailActivity.showStatusDetail(host, account.getAccountId(), new SinaWeiboStatus(mine));
        StatusDetailActivity own = started(host, StatusDetailActivity.class);
        assertEquals(View.VISIBLE, own.findViewById(R.id.tvDel).getVisibility());
        click(own, R.id.tvDel);
        // Deleting waits for the confirmation dialog; only its positive button starts the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(own::isFinishing);
        assertEquals(StatusDetailActivity.RESULT_DELED_STATUS, shadowOf(own).getResultCode());
        // A second destroy of the same id fails with this error code, which shows the status is
        // already gone.
        assertEquals(20101, api("statuses/destroy.json", account.getmToken(), "id=" + mine.getLong("id")).getInt("error_code"));
    }

    /** Types the text, ticks the "at the same time" box or not, and sends; the editor closes. */
    private static void send(NewBlogActivity editor, String text, boolean sameTime) throws Exception {
        ((EditText) editor.findViewById(R.id.et_mblog)).setText(text);
        ((CheckBox) editor.findViewById(R.id.rb_comment_sametime)).setChecked(sameTime);
        // The editor finishes only after the server accepted the post or comment; the caller
        // checks the toast.
        click(editor, R.id.ibRight);
        TestEnv.waitFor(editor::isFinishing);
    }
}

/*
 * Builds and posts an auto-cancelling status-bar notification with sound. Its custom layout shows
 * the app icon, the notification title, the given text and the current time as HH:mm, and tapping
 * it opens WelcomeActivity. The class only offers this static method.
 */
package com.lenovo.weather.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.lenovo.lewea.R;
import com.lenovo.weather.activity.WelcomeActivity;
import com.lenovo.weather.utlis.DateUtil;

import java.util.Date;

/**
 * 更新状态栏小图标及发消息
 * 
 * 
 */
public class WeatherNotifyUtil {

    private WeatherNotifyUtil() {
    }

    public static void sendNotificationMessage(int notifyid, String str, Context mContext) {
        NotificationManager localNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The when argument is 0; the visible time comes from the up_time view instead.
        Notification localNotification = new Notification(R.drawable.ic_notification,
                mContext.getString(R.string.notification_title), 0);
        // Tapping removes it; only the default sound is requested, without default vibration or
        // lights.
        localNotification.flags = Notification.FLAG_AUTO_CANCEL;
        localNotification.defaults = Notification.DEFAULT_SOUND;

        RemoteViews remoteView = new RemoteViews(mContext.getPackageName(), R.layout.notification);
        remoteView.setImageViewResource(R.id.image, R.drawable.ic_launcher);
        remoteView
                .setTextViewText(R.id.title, mContext.getString(R.string.notification_title));
        remoteView.setTextViewText(R.id.content, str);
        remoteView.setTextViewText(R.id.up_time, DateUtil.getCurrentDate(new Date(), "HH:mm"));
        localNotification.contentView = remoteView;

        // NEW_TASK lets a non-activity context start the screen, and CLEAR_TOP reuses an existing
        // instance; request code 0 with FLAG_UPDATE_CURRENT makes each call refresh the same
        // PendingIntent.
        Intent intent = new Intent(mContext, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        localNotification.contentIntent = contentIntent;
        // A call replaces the previous notification with the same id.
        localNotificationManager.notify(notifyid, localNotification);
    }
}

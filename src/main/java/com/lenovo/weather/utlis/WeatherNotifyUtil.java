/*
 * Builds one weather notification with a custom layout and posts it through NotificationManager.
 * The layout shows the launcher icon, the title, the given text and the posting time as HH:mm, and
 * tapping the notification opens WelcomeActivity.
 */
package com.lenovo.weather.utlis;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.lenovo.lewea.R;
import com.lenovo.weather.activity.WelcomeActivity;

import java.util.Date;

public class WeatherNotifyUtil {
    private WeatherNotifyUtil() {
    }

    /**
     * Posts under notificationId, so a call replaces the notification shown before with that id.
     */
    public static void sendNotificationMessage(int notificationId, String content, Context context) {
        NotificationManager localNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The third argument is the notification's own timestamp, given as 0; the time the user
        // sees comes from the up_time text set below.
        Notification localNotification = new Notification(
                R.drawable.ic_notification,
                context.getString(R.string.notification_title),
                0);
        // Plain assignment replaces any earlier flags and defaults: the notification clears itself
        // when tapped and plays the default sound.
        localNotification.flags = Notification.FLAG_AUTO_CANCEL;
        localNotification.defaults = Notification.DEFAULT_SOUND;
        RemoteViews remoteView = new RemoteViews(context.getPackageName(),
                R.layout.notification);
        remoteView.setImageViewResource(R.id.image,
                R.drawable.ic_launcher);
        remoteView.setTextViewText(R.id.title,
                context.getString(R.string.notification_title));
        remoteView.setTextViewText(R.id.content,
                content);
        remoteView.setTextViewText(R.id.up_time,
                DateUtil.getCurrentDate(new Date(), "HH:mm"));

        localNotification.contentView = remoteView;

        Intent openIntent = new Intent(context,
                WelcomeActivity.class);
        // Every call passes request code 0, flags 0 and the same WelcomeActivity intent, so all
        // calls share one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0,
                openIntent,
                0);

        localNotification.contentIntent = pendingIntent;
        localNotificationManager.notify(notificationId, localNotification);

    }
}

/*
 * Builds notifications and registers their channels through the application object returned by
 * App.get(). On Android O and later a notification only shows on a channel that already exists, so
 * createChannel or createChannelProjection must run before a notification built with that channel
 * id is posted. On older releases the channel id is ignored and creating a channel does nothing.
 * build fills a builder from createBuilder with icon, accent color, texts, priority and a tap
 * intent, and returns the finished Notification for the caller to post.
 */
package jp.obtarel.programming;

import app.compat.MediaFormatHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import helper.NotificationColorHelper;

public class NotificationUtil {

    /**
     * Channel id registered by createChannelProjection; pass the same id to build so the
     * notification lands on that channel.
     */
    public static final String CHANNEL_ID_PROJECTION = "channel_id_projection";

    public static Notification build(String channelId, String title, String text, Intent intent) {
        Context context = App.get().getAppContext();

        Notification.Builder builder = createBuilder(channelId);
        builder.setSmallIcon(App.get().getResourceId("ic_notification", "drawable")); // Mandatory
        if(Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            NotificationColorHelper.setColor(builder, App.get().getResources().getColor(App.get().getResourceId("mainGreen", "color")));
        }

        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setTicker(text);

        if(Build.VERSION_CODES.JELLY_BEAN < Build.VERSION.SDK_INT) {
            MediaFormatHelper.setHighPriority(builder);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes matching intents share one PendingIntent,
        // whose extras are replaced by those of the latest call. FLAG_IMMUTABLE exists from M and
        // is required from Android 12, so it is added on M and later.
        PendingIntent pendingIntent;
        if(Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(pendingIntent);

        return builder.build();
    }

    private static Notification.Builder createBuilder(String channelId) {
        Context context = App.get().getAppContext();

        // The two-argument constructor, which ties the notification to a channel, exists only from
        // O.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new Notification.Builder(context);
        } else {
            return new Notification.Builder(context, channelId);
        }
    }

    public static void createChannel(String channelId, String channelName) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        Context context = App.get().getAppContext();

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Default importance; VISIBILITY_PRIVATE keeps the content of these notifications off the
        // lock screen. Calling again with an id that already exists does not add a second channel.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public static void createChannelProjection() {
        String channelName = App.get().getResourceStringByNames("channel_projection");
        createChannel(CHANNEL_ID_PROJECTION, channelName);
    }
}

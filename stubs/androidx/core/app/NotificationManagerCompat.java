/*
 * Stand-in for AndroidX NotificationManagerCompat: mContext, mNotificationManager (the platform
 * NotificationManager that posts), and pushSideChannelQueue(NotifyTask) that hands a notification
 * to the side-channel listener services (those that answer the side-channel action). A NotifyTask
 * holds the package, id and notification to hand over.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class NotificationManagerCompat {
    static final String ACTION_BIND_SIDE_CHANNEL = "android.support.BIND_NOTIFICATION_SIDE_CHANNEL";

    public final Context mContext;
    public final NotificationManager mNotificationManager;

    public NotificationManagerCompat(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void pushSideChannelQueue(NotifyTask task) {
        Intent intent = new Intent(ACTION_BIND_SIDE_CHANNEL);
        for (ResolveInfo info : mContext.getPackageManager().queryIntentServices(intent, 0)) {
            Intent send = new Intent(ACTION_BIND_SIDE_CHANNEL)
                    .setClassName(info.serviceInfo.packageName, info.serviceInfo.name)
                    .putExtra("package", task.packageName)
                    .putExtra("id", task.id)
                    .putExtra("notification", task.notification);
            // Each service that answers the action gets the task as extras through startService.
            // AndroidX instead binds to services of enabled listener packages and passes tasks
            // through the side-channel interface.
            mContext.startService(send);
        }
    }

    public static class NotifyTask {
        public final String packageName;
        public final int id;
        public final Notification notification;

        public NotifyTask(String packageName, int id, Notification notification) {
            this.packageName = packageName;
            this.id = id;
            this.notification = notification;
        }
    }
}

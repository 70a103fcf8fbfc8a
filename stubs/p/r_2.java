/*
 * Stand-in for AndroidX NotificationManagerCompat, under the name GameActivity uses: a the context,
 * b the platform NotificationManager that posts, and a(n_2) that hands a notification to the
 * side-channel listener services (those that answer the side-channel action).
 */
package p;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class r_2 {
    static final String ACTION_BIND_SIDE_CHANNEL = "android.support.BIND_NOTIFICATION_SIDE_CHANNEL";

    public final Context a;
    public final NotificationManager b;

    public r_2(Context context) {
        a = context;
        b = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void a(n_2 task) {
        Intent intent = new Intent(ACTION_BIND_SIDE_CHANNEL);
        for (ResolveInfo info : a.getPackageManager().queryIntentServices(intent, 0)) {
            Intent send = new Intent(ACTION_BIND_SIDE_CHANNEL)
                    .setClassName(info.serviceInfo.packageName, info.serviceInfo.name)
                    .putExtra("package", task.a)
                    .putExtra("id", task.b)
                    .putExtra("notification", task.c);
            a.startService(send);
        }
    }
}

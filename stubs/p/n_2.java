/*
 * Stand-in for AndroidX NotificationManagerCompat's notify task for side-channel listeners, under
 * the name GameActivity uses: the package, id and notification to hand over.
 */
package p;

import android.app.Notification;

public class n_2 {
    public final String a;
    public final int b;
    public final Notification c;

    public n_2(String packageName, int id, Notification notification) {
        a = packageName;
        b = id;
        c = notification;
    }
}

/*
 * Stand-in for AndroidX NotificationCompat's extras reflection state: sExtrasLock the lock,
 * sExtrasField the Notification.extras field once found, sExtrasFieldAccessFailed set when it
 * cannot be used.
 */
package androidx.core.app;

import java.lang.reflect.Field;

public class NotificationCompatJellybean {
    public static final Object sExtrasLock = new Object();
    public static Field sExtrasField;
    public static boolean sExtrasFieldAccessFailed;
}

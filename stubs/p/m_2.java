/*
 * Stand-in for AndroidX NotificationCompat's extras reflection state, under the name GameActivity
 * uses: a the lock, b the Notification.extras field once found, c set when it cannot be used.
 */
package p;

import java.lang.reflect.Field;

public class m_2 {
    public static final Object a = new Object();
    public static Field b;
    public static boolean c;
}

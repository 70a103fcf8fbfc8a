/*
 * Sets a notification builder's accent color by passing the value straight to
 * Notification.Builder.setColor.
 */
package helper;

import android.app.Notification;

/**
 * Helper for Notification.Builder.setColor.
 */
public abstract class NotificationColorHelper {
    public static void setColor(Notification.Builder builder, int color) {
        builder.setColor(color);
    }
}

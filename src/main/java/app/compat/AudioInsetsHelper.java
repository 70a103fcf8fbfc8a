/*
 * Wraps single platform calls so callers pass in the object to act on: one stops other apps from
 * capturing this app's audio, two set insets on a WindowInsets.Builder, and one makes a
 * ProjectionService a foreground service. The methods share no state and need no call order.
 */
package app.compat;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.graphics.Insets;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.view.WindowInsets;

import jp.obtarel.programming.ProjectionService;

/**
 * Helpers for AudioManager.setAllowedCapturePolicy, ProjectionService.startForeground
 * with a service type, and the WindowInsets.Builder.setSystemWindowInsets/setStableInsets
 * bindings.
 */
public abstract class AudioInsetsHelper {
    public static void disallowAudioCapture(AudioManager audioManager) {
        audioManager.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE);
    }

    public static void setSystemInsets(WindowInsets.Builder builder, Insets inset) {
        builder.setSystemWindowInsets(inset);
    }

    public static void startForegroundWithProjection(ProjectionService service, int notificationId,
                                                     Notification notification) {
        // The media-projection service type tells the platform that this foreground service
        // captures the screen.
        service.startForeground(notificationId, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets inset) {
        builder.setStableInsets(inset);
    }
}

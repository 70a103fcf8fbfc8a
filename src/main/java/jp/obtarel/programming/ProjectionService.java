/*
 * When started, it builds a notification on the projection channel whose tap opens GameActivity,
 * and passes it with a fixed id to AudioInsetsHelper.startForegroundWithProjection.
 */
package jp.obtarel.programming;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.compat.AudioInsetsHelper;

/**
 * Keeps the app in the foreground, with a notification, while the screen is being recorded.
 * GameActivity starts it before asking for the media projection and stops it when the recording
 * ends.
 */
public class ProjectionService extends Service {
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Tapping the notification brings the game back.
        Intent gameIntent = new Intent(getApplicationContext(), GameActivity.class);
        Notification notification = NotificationUtil.build(NotificationUtil.CHANNEL_ID_PROJECTION,
                App.get().getResourceStringByNames("channel_projection"), null, gameIntent);
        AudioInsetsHelper.startForegroundWithProjection(this, NOTIFICATION_ID, notification);
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so onBind returns null.
        return null;
    }
}

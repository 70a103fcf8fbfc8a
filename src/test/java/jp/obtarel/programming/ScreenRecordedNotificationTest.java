package jp.obtarel.programming;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordedNotificationTest {
    @Test
    public void savedRecordingIsNotified() throws Exception {
        GameActivity activity = AppHarness.startActivity();

        GameActivity.notifyScreenRecordedFor(activity, "Saved", "movie.mp4");

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Saved", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("movie.mp4", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}

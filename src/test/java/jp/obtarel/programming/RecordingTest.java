/*
 * Drives voice recording, voice playback and screen recording, and checks which commands the game
 * hears and when. Interval ticks come from a timer on another thread, so awaitTicks polls while
 * idling the main looper. assertTicksEnded checks that the count stays still after a stop. Voice
 * recording runs under ShadowFileMediaRecorder, and playback needs ShadowMediaPlayer media info
 * registered for the path. The screen-recording test builds ProjectionService by hand from the
 * intent the app sent. It then answers the consent request with a fake MediaProjection token and
 * checks the recorder, the video item and the notifications.
 */
package jp.obtarel.programming;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.provider.MediaStore;

import jp.obtarel.lib.voicerecorder.VoiceRecordManagerTest.ShadowFileMediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /** Waits (the timer runs on its own thread) until the game has heard count ticks. */
    private static void awaitTicks(String command, int count) throws InterruptedException {
        // At most 200 rounds of 10 ms, about two seconds, before the assertion fails with the
        // command name as its message.
        for (int i = 0; i < 200 && AppHarness.heard(command).size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(command, AppHarness.heard(command).size() >= count);
    }

    /** No tick comes after a stop (whose end notice the main thread then runs). */
    private static void assertTicksEnded(String command) throws InterruptedException {
        // Idling first counts the end notices already posted to the main thread in the baseline;
        // after that, any tick within 200 ms would change the count.
        ShadowLooper.idleMainLooper();
        int ticks = AppHarness.heard(command).size();
        Thread.sleep(200);
        assertEquals(ticks, AppHarness.heard(command).size());
    }

    @Test
    @Config(shadows = ShadowFileMediaRecorder.class)
    public void voiceRecordingAndPlaybackTickUntilTheyEnd() throws Exception {
        GameActivity activity = AppHarness.startActivity();
        String path = PlatformFunctions.makeCachePath("voice.m4a");
        PlatformFunctions.startVoiceRecording(path, 0.05f);
        // Recording waits on the microphone prompt; granting it starts the recording and its
        // ticks.
        PickCaptureTest.grantRequested(activity);
        awaitTicks("onRecordInterval", 2);
        // the shadow microphone is silent: amplitude 0, about -90.3 dBFS
        assertEquals("0", AppHarness.value(AppHarness.heard("onRecordInterval").get(0), "sample"));
        // -90.3 is 20·log10(1/32768), the level of one step of 16-bit audio, reported for a silent
        // input.
        assertEquals(-90.3f, Float.parseFloat(AppHarness.value(AppHarness.heard("onRecordInterval").get(0), "dBFS")), 0.1f);
        PlatformFunctions.stopVoiceRecording();
        // The stop reports the file at once, with no looper idling.
        assertEquals(path, AppHarness.value(AppHarness.heard("onRecordComplete").get(0), "filepath"));
        assertTicksEnded("onRecordInterval");

        // the timer serves the next recording too, and a restart while recording records on
        int ticks = AppHarness.heard("onRecordInterval").size();
        PlatformFunctions.startVoiceRecording(path, 0.05f);
        awaitTicks("onRecordInterval", ticks + 2);
        // The restart reports one completion for the stretch so far, making 2 in all, and keeps
        // recording until the stop reports the third.
        PlatformFunctions.startVoiceRecording(path, 0.05f);
        ShadowLooper.idleMainLooper();
        assertEquals(2, AppHarness.heard("onRecordComplete").size());
        PlatformFunctions.stopVoiceRecording();
        assertEquals(3, AppHarness.heard("onRecordComplete").size());

        // a recording whose file can't be written ends at once
        PlatformFunctions.startVoiceRecording(PlatformFunctions.makeCachePath("missing/voice.m4a"), 0.05f);
        // The path's folder doesn't exist, so the attempt reports completion straight away, making
        // the fourth.
        assertEquals(4, AppHarness.heard("onRecordComplete").size());

        // Registers a 500 ms length so the shadow player can prepare this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(500, 0));
        PlatformFunctions.startVoicePlayback(path, 0.05f, 0f, 0f);
        ShadowLooper.idleMainLooper();
        awaitTicks("onPlaybackInterval", 2);
        // One second of main-thread time passes the 500 ms end; the later stop adds no second
        // completion.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        PlatformFunctions.stopVoicePlayback();
        assertEquals(1, AppHarness.heard("onPlaybackComplete").size());
        assertTicksEnded("onPlaybackInterval");

        // a restart while playing plays on, up to its end time (the player's own end is 500 ms of
        // main-thread time away)
        PlatformFunctions.startVoicePlayback(path, 0f, 0f, 0f);
        ShadowLooper.idleMainLooper();
        // The restart ends at once with a completion, making two. The third comes only by waiting,
        // so awaitTicks polls for it.
        PlatformFunctions.startVoicePlayback(path, 0f, 0f, 0.1f);
        ShadowLooper.idleMainLooper();
        assertEquals(2, AppHarness.heard("onPlaybackComplete").size());
        awaitTicks("onPlaybackComplete", 3);
    }

    /** What the system's consent screen hands back: a token for a media projection. */
    private static Intent consent() {
        // The proxy answers asBinder with the token and returns null for every other method. The
        // token holds the proxy as its local interface, so looking it up through the binder
        // returns the proxy. The token is put under EXTRA_MEDIA_PROJECTION, as the system's
        // consent result would be.
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? token : null);
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    @Test
    public void screenRecordingRunsInTheForegroundIntoAVideoItem() throws Exception {
        // Installed so the video item created for the recording lands in the fake store and can be
        // counted.
        FakeMediaStore.install();
        GameActivity activity = AppHarness.startActivity();
        Application app = activity.getApplication();
        // Granted before starting, since both the foreground notice and the saved notice are
        // checked below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        PlatformFunctions.startScreenRecording();
        // Robolectric does not run the service by itself. It is built from the intent the app
        // started, then created and started with flags 0 and start id 1.
        ProjectionService service = Robolectric.buildService(ProjectionService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(NotificationUtil.CHANNEL_ID_PROJECTION, foreground.getChannelId());

        // Starting also asked for consent through an activity for result; answering OK with
        // consent() starts the recorder.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, RESULT_OK, consent());
        ShadowLooper.idleMainLooper();
        assertEquals("1", AppHarness.value(AppHarness.heard("onScreenRecordingStarted").get(0), "success"));
        MediaRecorder recorder = GameActivity.getMediaRecorder(activity);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // The recorder writes to a file descriptor, and exactly one video item exists in the fake
        // store.
        assertNotNull(shadowOf(recorder).getOutputFileDescriptor());
        try (Cursor items = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, items.getCount());
        }

        PlatformFunctions.stopScreenRecording();
        ShadowLooper.idleMainLooper();
        assertEquals("1", AppHarness.value(AppHarness.heard("onScreenRecordingStopped").get(0), "success"));
        // Stopping stops ProjectionService and posts a notification titled with
        // projection_saved_title.
        assertEquals(ProjectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String saved = app.getString(R.string.projection_saved_title);
        assertTrue(shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> saved.equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }
}

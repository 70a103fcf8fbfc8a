/*
 * Robolectric tests of the Android window and system services that GameActivity and
 * PlatformFunctions use: window brightness, system brightness behind the write-settings
 * permission, window size reports, volume keys and quitting. Each test starts the activity through
 * AppHarness and checks the result through Robolectric shadows, system settings or the commands
 * AppHarness heard.
 */
package jp.obtarel.programming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.TimeUnit;
import java.util.List;

import game.ShadowPlatformFunctions.Command;

@RunWith(RobolectricTestRunner.class)
public class WindowKeysTest {
    @Test
    public void windowBrightness() throws Exception {
        AppHarness.startActivity();
        PlatformFunctions.setBrightness(0.3f);
        // The looper is idled before the read so that any change posted to the main thread has
        // been applied.
        ShadowLooper.idleMainLooper();
        assertEquals(0.3f, PlatformFunctions.getBrightness(), 1e-6f);
        assertTrue(PlatformFunctions.canSetBrightness());
        // canSetBrightness returned true a moment before, so it must look the feature up on each
        // call rather than keep the first answer.
        shadowOf(App.get().getPackageManager()).setSystemFeature("org.chromium.arc.device_management", true);
        assertFalse(PlatformFunctions.canSetBrightness());
    }

    @Test
    public void systemBrightnessAsksForWriteSettingsFirst() throws Exception {
        GameActivity activity = AppHarness.startActivity();
        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        activity.setSystemBrightness(0.5f);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        activity.setSystemBrightness(0.5f);
        ContentResolver resolver = activity.getContentResolver();
        // Once allowed, 0.5 of the 0–255 range is stored rounded down (0.5 × 255 = 127.5 gives
        // 127), and the mode is set to manual so that automatic brightness does not override the
        // value.
        assertEquals(127, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void sizeChangeAfterTheFirstTellsTheGame() throws Exception {
        // The configuration change below needs the ActivityController, which AppHarness.start
        // returns.
        ActivityController<GameActivity> controller = AppHarness.start(null);
        RuntimeEnvironment.setQualifiers("w640dp-h360dp");
        controller.configurationChange(App.get().getResources().getConfiguration());
        // Three seconds of looper time let any delayed report go out. Exactly one onResizeWindow
        // is expected, so the size at start is never reported. At Robolectric's default mdpi
        // density, dp and pixels are equal, so "640" does not show which unit is sent.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        List<Command> resized = AppHarness.heard("onResizeWindow");
        assertEquals(1, resized.size());
        assertEquals("640", AppHarness.value(resized.get(0), "width"));
        assertEquals("360", AppHarness.value(resized.get(0), "height"));
    }

    @Test
    public void volumeKeysMoveTheMusicStream() throws Exception {
        GameActivity activity = AppHarness.startActivity();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Starting from 5, one volume-up key gives 6 and two volume-downs give 4, so each key
        // moves the music stream by one step.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void quitFinishesThenEndsTheProcess() throws Exception {
        GameActivity activity = AppHarness.startActivity();
        PlatformFunctions.quit();
        assertTrue(activity.isFinishing());
        // The main looper is never idled here, so ending the process must run on real time within
        // 1.5 s and cannot wait for a message on the main looper.
        Thread.sleep(1500);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}

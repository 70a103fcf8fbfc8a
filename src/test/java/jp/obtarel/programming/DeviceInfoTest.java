/*
 * Checks the PlatformFunctions queries about the app, the device and its display against values
 * set through Robolectric shadows. These cover battery level from a sticky broadcast, app and
 * build identifiers, device id and name, audio support, bundled fonts, network state while a named
 * extra display exists, and the rotation and rounded-corner geometry of the GL view.
 */
package jp.obtarel.programming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.RoundedCorner;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    public void appAndDeviceInfo() throws Exception {
        App app = App.get();
        // A sticky broadcast is returned to anyone who registers for it; level 45 of scale 100
        // should read as 0.45.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertEquals(0.45f, PlatformFunctions.getBatteryLevel(), 1e-6f);
        assertEquals("jp.obtarel.programming", PlatformFunctions.getAppId());
        assertEquals("1.0", PlatformFunctions.getAppVersion());
        String head = "unknown"; // what the build writes when git can't tell
        try {
            // Runs in the test's working directory, so the expected value is the commit checked
            // out there.
            Process git = new ProcessBuilder("git", "rev-parse", "HEAD").start();
            String out = new String(git.getInputStream().readAllBytes()).trim();
            if (git.waitFor() == 0) head = out;
        } catch (IOException e) {
        }
        assertEquals(head, PlatformFunctions.getAppBuildVersion());

        // Clears PEUtils.sDeviceId before ANDROID_ID is set, so the expected id follows from "abc"
        // rather than from a value already held there.
        ReflectionHelpers.setStaticField(PEUtils.class, "sDeviceId", null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PlatformFunctions.getDeviceId());
        ShadowBuild.setModel("M");
        ShadowBuild.setFingerprint("A/B/C/D/E");
        // The name is the model, a comma, and the fingerprint without its last slash-separated
        // part: "A/B/C/D/E" becomes "A/B/C/D".
        assertEquals("M, A/B/C/D", PlatformFunctions.getDeviceName());
        assertEquals("35", PlatformFunctions.getOsVersion());

        assertTrue(PlatformFunctions.canUseAudioEngine());
        assertTrue(PlatformFunctions.canReadSoundSamples());
        ShadowBuild.setManufacturer("P706");
        // Setting the manufacturer to "P706" turns sound-sample reading off, while the audio
        // engine check above stays true.
        assertFalse(PlatformFunctions.canReadSoundSamples());

        String[] fonts = PlatformFunctions.getFontNames();
        assertEquals("font/rounded-x-mplus-1p-bold.ttf", fonts[fonts.length - 1]);
        // Opening the last font name as an asset shows the returned path exists in the APK's
        // assets.
        app.getAssets().open(fonts[fonts.length - 1]).close();
    }

    @Test
    public void networkIsOffWhileAWirelessDisplayIsOn() throws Exception {
        DisplayManager dm = App.get().getSystemService(DisplayManager.class);
        // Adds an extra display with no qualifiers; its name is what the game looks at.
        int id = ShadowDisplayManager.addDisplay("");
        shadowOf(dm.getDisplay(id)).setName("MicrosoftDisplayAdapter 1");
        ActivityController<GameActivity> controller = AppHarness.start(null);
        // While that display exists, the network reports as off.
        assertFalse(PlatformFunctions.isNetworkConnected());

        ShadowDisplayManager.removeDisplay(id);
        // After the display is removed and the activity goes through pause, stop and restart, the
        // network reports as connected again.
        controller.pause().stop().restart();
        assertTrue(PlatformFunctions.isNetworkConnected());
        // With no active network info, the network reports as off again.
        shadowOf(App.get().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(PlatformFunctions.isNetworkConnected());
    }

    @Test
    public void orientationAndDisplayCorners() throws Exception {
        AppHarness.startActivity();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRotation(Surface.ROTATION_90);
        // ROTATION_90 reads as -90 degrees and ROTATION_270 as 90.
        assertEquals(-90, PlatformFunctions.getOrientation());
        display.setRotation(Surface.ROTATION_270);
        assertEquals(90, PlatformFunctions.getOrientation());

        View gl = Cocos2dxGLSurfaceView.getInstance();
        // With no rounded corners in the insets, the ratio is 0 and all corners count as uniform.
        assertEquals(0f, PlatformFunctions.getDisplayCornerRadiusRatio(true, false), 0f);
        assertTrue(PlatformFunctions.hasUniformDisplayCornerRadius());
        // A top-left rounding of radius 100 whose outer corner lies 10 px left of and 20 px above
        // the view's corner cuts 90 px into it.
        int[] at = new int[2];
        gl.getLocationInWindow(at);
        // The corner's centre sits 90 px right of and 80 px below the view's top-left, measured in
        // window coordinates.
        RoundedCorner corner = new RoundedCorner(RoundedCorner.POSITION_TOP_LEFT, 100, at[0] + 90, at[1] + 80);
        WindowInsets insets = new WindowInsets.Builder().setRoundedCorner(RoundedCorner.POSITION_TOP_LEFT, corner).build();
        // Written straight into the view root's last insets, so the GL view's root window insets
        // report the corner.
        ReflectionHelpers.setField(gl.getViewRootImpl(), "mLastWindowInsets", insets);
        float size = Math.min(gl.getWidth(), gl.getHeight());
        assertTrue(size > 0);
        // The expected ratio is that 90 px divided by the view's shorter side.
        assertEquals(90 / size, PlatformFunctions.getDisplayCornerRadiusRatio(true, false), 1e-6f);
        // The other argument combination gives a corner with no rounding, so 0, and with only one
        // corner rounded the radii are no longer uniform.
        assertEquals(0f, PlatformFunctions.getDisplayCornerRadiusRatio(false, true), 0f);
        assertFalse(PlatformFunctions.hasUniformDisplayCornerRadius());
    }
}

/*
 * Refuses the camera permission twice and checks that each refusal shows a dialog, and that the
 * second leads to the system settings screen for this app. The game starts and requests a capture,
 * which raises the prompt. The two helpers share the steps of refusing, finding the dialog and
 * clicking it. Both idle the main looper after acting, because the dialog and the click handlers
 * run as posted main-thread work and would not be visible to the checks otherwise.
 */
package jp.obtarel.programming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionDialogTest {
    /**
     * Checks that CAMERA comes first in the last request, refuses it, and lets pending main-thread
     * work run so the dialog can appear. Returns the newest dialog, which must be showing; the
     * cast assumes it is an AlertDialog.
     */
    private static AlertDialog refuseAndGetDialog(GameActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        AppHarness.answerPermissionPrompt(activity, false);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Clicks one of the dialog's buttons (which is, for example, DialogInterface.BUTTON_POSITIVE)
     * and runs the looper so the handler fires; the dialog must be gone afterwards.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cameraRefusedTwiceOffersTheAppSettings() throws Exception {
        GameActivity activity = AppHarness.startActivity();
        // The capture request is what raises the camera prompt that refuseAndGetDialog inspects.
        PlatformFunctions.captureCamera(1, 640, 480);

        // First refusal: the rationale dialog, whose OK asks again.
        click(refuseAndGetDialog(activity), DialogInterface.BUTTON_POSITIVE);
        // Second refusal: the game hears no image, and the settings dialog opens the app's details.
        click(refuseAndGetDialog(activity), DialogInterface.BUTTON_POSITIVE);

        // Only the first onCameraImage is heard here, and an empty filepath marks that no image
        // came back.
        assertEquals("", AppHarness.value(AppHarness.heard("onCameraImage").get(0), "filepath"));
        // The activity the second OK started, read from the shadow's queue of started activities.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), started.getData());
    }
}

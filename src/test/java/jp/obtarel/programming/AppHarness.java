/*
 * Launches the app for Robolectric tests in the order a device would: the manifest's content
 * providers are registered first, then GameActivity is built, set up, and the main looper is
 * drained. Each start empties the shared ShadowPlatformFunctions.heard list, so heard and value
 * see only the commands sent since the latest launch. answerPermissionPrompt completes a
 * permission request that an activity under test started, the same way the platform would report
 * it.
 */
package jp.obtarel.programming;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import game.ShadowPlatformFunctions;

/** Starts the app as Android does: App (made by Robolectric), the manifest's providers, then GameActivity. */
public final class AppHarness {
    private AppHarness() {
    }

    /**
     * Class.forName yields Class<?>, so the cast is needed for setupContentProvider; a name that
     * isn't a ContentProvider fails only when Robolectric creates it.
     */
    @SuppressWarnings("unchecked")
    public static void createProviders() throws Exception {
        App app = App.get();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // providers is null when the manifest declares none.
        if (providers == null) return;
        for (ProviderInfo info : providers) {
            // Each provider is registered under its manifest authority, so ContentResolver calls
            // made by the app reach it.
            Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(info.name), info.authority);
        }
    }

    public static ActivityController<GameActivity> start(Intent intent) throws Exception {
        // Cleared before anything starts, so commands from an earlier test or launch are never
        // counted.
        ShadowPlatformFunctions.heard.clear();
        createProviders();
        // A null intent means a plain launch with no action, data or extras.
        if (intent == null) intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
        // setup takes the activity through create, start, post-create, resume and visible.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        // Runs work the activity posted during setup, so commands it sends that way are in heard
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    public static GameActivity startActivity() throws Exception {
        return start(null).get();
    }

    /** Answers the permission prompt that the activity started, as Android does: as the prompt's result. */
    public static void answerPermissionPrompt(Activity activity, boolean grant) {
        ShadowActivity shadow = shadowOf(activity);
        // The request records which permissions were asked for; it is read before the result is
        // delivered.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        Intent prompt = shadow.getNextStartedActivity();
        // Fails if the activity's last started activity was not the permission prompt.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
        // Only a grant changes the app's state, so later permission checks see it; a denial leaves
        // it as it was.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // One result per requested permission, all granted or all denied.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The names and results extras are what the platform reads to turn a prompt's result into
        // onRequestPermissionsResult.
        shadow.receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The commands the game has heard so far, by name. */
    public static List<ShadowPlatformFunctions.Command> heard(String name) {
        List<ShadowPlatformFunctions.Command> found = new ArrayList<>();
        // Holds the shared list's lock while copying matches, so a command added meanwhile can't
        // disturb the iteration.
        synchronized (ShadowPlatformFunctions.heard) {
            for (ShadowPlatformFunctions.Command c : ShadowPlatformFunctions.heard) {
                if (c.name.equals(name)) found.add(c);
            }
        }
        return found;
    }

    /** The value that follows key in a command's name/value list, or null. */
    public static String value(ShadowPlatformFunctions.Command c, String key) {
        // values alternate key and value, and i + 1 < length skips a trailing key with no value.
        // For {"status","1","error",""}, asking for "error" checks index 0, then index 2, and
        // returns "".
        for (int i = 0; c.values != null && i + 1 < c.values.length; i += 2) {
            if (key.equals(c.values[i])) return c.values[i + 1];
        }
        return null;
    }
}

/*
 * Checks how GameActivity hands launch data to the game: extras that turn on debug logging and
 * pick a user, a VIEW link at launch, a link from another app that opens a second GameActivity
 * over the running one, and a URI dropped onto the GL frame. Each reaches the game as a command in
 * AppHarness's heard list. url() requires exactly one onCustomUrlScheme command, so a link that is
 * sent twice or never fails the test.
 */
package jp.obtarel.programming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.DragEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import game.ShadowPlatformFunctions.Command;

@RunWith(RobolectricTestRunner.class)
public class LaunchExtrasTest {
    private static Intent launch() {
        return new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
    }

    private static String url() {
        List<Command> heard = AppHarness.heard("onCustomUrlScheme");
        assertEquals(1, heard.size());
        return AppHarness.value(heard.get(0), "url");
    }

    @After
    public void tearDown() {
        // The debug flag is static, so it is switched off again for the tests that follow.
        PELog.setDebugEnabled(false);
    }

    @Test
    public void extrasTurnOnTheLogAndSelectTheUser() throws Exception {
        // The extra is the string "true", not a boolean.
        AppHarness.start(launch().putExtra("PELog", "true").putExtra("NAME", "taro"));
        assertTrue(PELog.isDebugEnabled());
        // Turning the log on also tells the game, with log set to "1".
        assertEquals("1", AppHarness.value(AppHarness.heard("debug").get(0), "log"));
        assertEquals("taro", AppHarness.value(AppHarness.heard("onSelectUser").get(0), "name"));
    }

    @Test
    public void viewLinkReachesTheGameOnce() throws Exception {
        ActivityController<GameActivity> controller = AppHarness.start(
                launch().setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://example.com/works/1")));
        // Restarting after pause and stop must not send the launch link a second time.
        controller.pause().stop().restart();
        assertEquals("https://example.com/works/1", url());
    }

    @Test
    public void linkFromAnotherAppReachesTheRunningGame() throws Exception {
        AppHarness.startActivity();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("programming://lesson/3"))
                .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Resolving the link as Android would shows that the manifest sends the programming scheme
        // to GameActivity.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(GameActivity.class.getName(), target.activityInfo.name);

        // Android starts a new GameActivity on top of the running one's task
        ActivityController<GameActivity> over = Robolectric.buildActivity(GameActivity.class,
                link.setClassName(target.activityInfo.packageName, target.activityInfo.name));
        // Set before setup, as for an activity started on top of an existing task.
        shadowOf(over.get()).setIsTaskRoot(false);
        over.setup();
        ShadowLooper.idleMainLooper();
        assertEquals("programming://lesson/3", url());
        // The second instance finishes after passing the link on, leaving the running game in
        // front.
        assertTrue(over.get().isFinishing()); // the running game stays on top
    }

    @Test
    public void dropReachesTheGame() throws Exception {
        GameActivity activity = AppHarness.startActivity();
        View frame = activity.findViewById(App.get().getResourceId("FrameLayoutForGL", "id"));
        // A raw URI clip with an empty label.
        ClipData clip = ClipData.newRawUri("", Uri.parse("https://example.com/works/2"));
        // DRAG_STARTED comes first, as in a real drag before its drop.
        frame.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        // dispatchDragEvent returns true only when the drop was handled.
        assertTrue(frame.dispatchDragEvent(
                DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipData(clip).build()));
        assertEquals("https://example.com/works/2", url());
    }
}

/*
 * Starts the activity and checks what a fresh start leaves behind. The activity is resumed and is
 * the instance GameActivity.get() returns. The shown GL surface view sits under FrameLayoutForGL,
 * the video widget is GONE, and the file provider directory exists.
 */
package jp.obtarel.programming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheGameWithTheOverlayHidden() throws Exception {
        GameActivity activity = AppHarness.startActivity();

        assertTrue(activity.isResumed());
        assertSame(activity, GameActivity.get());
        ViewGroup gl = activity.findViewById(App.get().getResourceId("FrameLayoutForGL", "id"));
        View glView = Cocos2dxGLSurfaceView.getInstance();
        // The GL view's grandparent is the frame, so one wrapper layout sits between them.
        assertSame(gl, ((View) glView.getParent()).getParent());
        assertTrue(glView.isShown());
        assertEquals(View.GONE, activity.findViewById(App.get().getResourceId("video_widget", "id")).getVisibility());
        // The app's start made the folder that sharing needs.
        assertTrue(new File(PlatformFunctions.getFileProviderDirPath()).isDirectory());
    }
}

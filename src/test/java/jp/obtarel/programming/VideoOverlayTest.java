/*
 * Robolectric tests of the movie overlay that PlatformFunctions.playMovies opens over
 * GameActivity, which shows a list of pictures and videos one at a time, with next, previous and
 * index buttons, zoom buttons and a seek bar. Each test starts the activity through AppHarness and
 * then runs the main looper by hand, because pictures are decoded off the main thread and picture
 * completion is timed on the looper's clock. Results are read from views found by id name and from
 * the commands AppHarness.heard returns, such as onMovieStart, whose path value says which item
 * was involved.
 */
package jp.obtarel.programming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoOverlayTest {
    /** A green picture in the test's assets. */
    private static final String ASSET = "green.png";

    /**
     * Resolves the id's name to its numeric resource id at run time, then looks the view up in the
     * activity.
     */
    private static View view(GameActivity activity, String id) {
        return activity.findViewById(App.get().getResourceId(id, "id"));
    }

    /**
     * The picture is 4×4 so that pixel (2, 2), which shownPixel reads, lies inside it. The
     * returned absolute path is what onMovieStart is expected to report.
     */
    private static String png(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(App.get().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Runs the main thread until the picture decoded off it is shown, and returns its centre pixel. */
    private static int shownPixel(ImageView image) throws InterruptedException {
        // Polls at most 500 times, about five seconds of real time. The sleep gives the decoder
        // thread time to finish, and the idle runs the result it posted. If nothing appears,
        // getDrawable stays null and the cast below fails the test.
        for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(2, 2);
    }

    /**
     * Reads the most recent command of that name; an empty list makes get(-1) throw, which fails
     * the test.
     */
    private static String lastPath(String command) {
        return AppHarness.value(AppHarness.heard(command).get(AppHarness.heard(command).size() - 1), "path");
    }

    @Test
    public void playMoviesShowsPicturesAndVideosAndSwitchesZoomsAndCloses() throws Exception {
        GameActivity activity = AppHarness.startActivity();
        String red = png("red.png", Color.RED);
        File clip = new File(App.get().getFilesDir(), "clip.mp4");
        // An empty file is enough, because the video view is checked only for the URI it was given
        // and is never played.
        new FileOutputStream(clip).close();
        View overlay = view(activity, "video_widget");
        ImageView image = (ImageView) view(activity, "video_image_view");
        VideoView video = (VideoView) view(activity, "video_view");
        ViewGroup indexButtons = (ViewGroup) view(activity, "index_buttons");

        // The third item is a bare asset name rather than a path, so playMovies has to copy it out
        // of the assets first.
        PlatformFunctions.playMovies(new String[] { red, clip.getAbsolutePath(), ASSET });
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(3, indexButtons.getChildCount());
        // The relative path was copied from the assets into the movie folder.
        File copied = new File(PlatformFunctions.getMovieDirPath(), ASSET);
        assertEquals(new File("src/test/assets/" + ASSET).length(), copied.length());
        assertEquals(red, lastPath("onMovieStart"));
        assertEquals(Color.RED, shownPixel(image));
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, view(activity, "video_controller").getVisibility());
        // A picture completes three seconds after it starts: nothing has been heard at 2900 ms,
        // and onMovieComplete arrives after 100 ms more.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertTrue(AppHarness.heard("onMovieComplete").isEmpty());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(red, lastPath("onMovieComplete"));

        view(activity, "next_button").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(clip.getAbsolutePath(), lastPath("onMovieStart"));
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, image.getVisibility());
        assertEquals(Uri.fromFile(clip).toString(), Shadows.shadowOf(video).getVideoURIString());
        // prepared before its size is known, then dragged three quarters into a 50 minute video
        Shadows.shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        Shadows.shadowOf(video).setDuration(3000000);
        SeekBar seekBar = (SeekBar) view(activity, "video_seek_bar");
        seekBar.setProgress(seekBar.getMax() * 3 / 4);
        // setProgress does not report a touch, so the release that triggers the seek is delivered
        // by hand.
        Shadows.shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // The duration is 3,000,000 ms (50 minutes). Three quarters of the bar must map to
        // 3,000,000 × 3 / 4 = 2,250,000 ms, using the duration set after prepare, whatever getMax
        // is.
        assertEquals(2250000, video.getCurrentPosition());

        view(activity, "next_button").performClick();
        ShadowLooper.idleMainLooper();
        // The asset is reported by the bare name it was given, not by the path of its copy.
        assertEquals(ASSET, lastPath("onMovieStart"));
        assertEquals(Color.GREEN, shownPixel(image));

        view(activity, "prev_button").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(clip.getAbsolutePath(), lastPath("onMovieStart"));

        // With its file gone, the red picture can only come from the memory cache, at once.
        assertTrue(new File(red).delete());
        // Nothing idles the looper before the checks, so the start command and the drawable must
        // both be set inside the click itself.
        indexButtons.getChildAt(0).performClick();
        assertEquals(red, lastPath("onMovieStart"));
        assertEquals(Color.RED, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(2, 2));

        // Zoom starts at level 2; in goes up to 4 and out down to 1, each step resizing the overlay.
        View zoomIn = view(activity, "full_on_button");
        View zoomOut = view(activity, "full_off_button");
        int level2 = overlay.getLayoutParams().height;
        zoomIn.performClick();
        int level3 = overlay.getLayoutParams().height;
        zoomIn.performClick();
        int level4 = overlay.getLayoutParams().height;
        // performClick runs the listener even on a disabled view, so this click tests that the
        // handler itself keeps the height at level 4.
        zoomIn.performClick();
        assertFalse(zoomIn.isEnabled());
        assertEquals(level4, overlay.getLayoutParams().height);
        assertTrue(level2 < level3 && level3 < level4);
        // From level 4, three clicks reach level 1, and the fourth click tests the lower limit the
        // same way.
        for (int i = 0; i < 4; i++) zoomOut.performClick();
        assertFalse(zoomOut.isEnabled());
        assertTrue(overlay.getLayoutParams().height < level2);

        PlatformFunctions.closeMovies();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(1, AppHarness.heard("onMovieClose").size());
    }

    @Test
    public void aPictureThatCannotBeReadCompletesAfterThreeSeconds() throws Exception {
        GameActivity activity = AppHarness.startActivity();
        String missing = new File(App.get().getFilesDir(), "missing.png").getAbsolutePath();
        long started = SystemClock.uptimeMillis();

        PlatformFunctions.playMovies(new String[] { missing });
        // Each round sleeps 10 ms of real time for the failed decode and advances the looper's
        // clock by 10 ms, so the three-second mark is reached after about 300 rounds.
        for (int i = 0; i < 1000 && AppHarness.heard("onMovieComplete").isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }

        assertEquals(missing, lastPath("onMovieStart"));
        assertEquals(missing, lastPath("onMovieComplete"));
        // Measured on the looper's clock, which moves only as the loop above advances it.
        assertTrue(3000 <= SystemClock.uptimeMillis() - started);
        assertNull(((ImageView) view(activity, "video_image_view")).getDrawable());
    }
}

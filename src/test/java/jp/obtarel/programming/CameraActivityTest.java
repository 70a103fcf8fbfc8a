/*
 * Runs CameraActivity under Robolectric against one back-facing camera that setUp registers with
 * three JPEG sizes. The RecordingSession shadow records every repeating and single capture request
 * the activity sends. Tests supply the TextureView's surface by hand, answer the camera permission
 * prompt and press the shutter. They then check that the preview starts exactly once, that the
 * preview buffer takes the largest offered size within the requested bounds, and that a photo
 * returned to GameActivity reaches the game resized.
 */
package jp.obtarel.programming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.util.Size;
import android.view.TextureView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import game.ShadowPlatformFunctions.Command;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /** The camera's session, keeping the requests it is asked for. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class RecordingSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Static, because Robolectric makes a fresh shadow for each session object; setUp clears
         * both lists before every test.
         */
        static final List<CaptureRequest> repeating = new ArrayList<>();
        static final List<CaptureRequest> captures = new ArrayList<>();

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            repeating.add(request);
            return 1;
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            captures.add(request);
            return 1;
        }
    }

    /** The preview's surface, keeping the buffer size that the camera screen chose. */
    static class PreviewTexture extends SurfaceTexture {
        /**
         * Stays null until the camera screen sets a buffer size.
         */
        Size size;

        PreviewTexture() {
            // 0 is only the texture name; no GL texture stands behind it.
            super(0);
        }

        /**
         * Records the size instead of passing it on, so the test can read what the activity chose.
         */
        @Override
        public void setDefaultBufferSize(int width, int height) {
            size = new Size(width, height);
        }
    }

    private Application app;

    @Before
    public void setUp() {
        RecordingSession.repeating.clear();
        RecordingSession.captures.clear();
        app = RuntimeEnvironment.getApplication();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // the camera's JPEG sizes
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        // With a request of 1600x900, 1920x1080 is too large, 1280x720 is the largest that fits,
        // and 320x240 is smaller still.
        for (Size size : new Size[]{ new Size(1920, 1080), new Size(1280, 720), new Size(320, 240) }) {
            // JPEG output sizes are listed under the BLOB pixel format.
            sizes.addOutputSize(StreamConfigurationMap.HAL_PIXEL_FORMAT_BLOB, size);
        }
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        // Registered as camera "0", the only camera the activity can find.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    private static ViewGroup screen(Activity camera) {
        // The activity's own root view. The tests treat child 0 as the preview and child 1 as the
        // shutter.
        return (ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void showPreview(Activity camera, SurfaceTexture surface) {
        TextureView preview = (TextureView) screen(camera).getChildAt(0);
        // The listener is called directly, since Robolectric never makes a TextureView's surface
        // available on its own; 640x480 is the surface size reported to it.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
        // Lets the camera open and the session start, as far as they are posted to the main
        // looper.
        ShadowLooper.idleMainLooper();
    }

    @Test
    @Config(shadows = RecordingSession.class)
    public void opensTheCameraOnceAfterThePromptWithinTheGivenSize() {
        // Mode 1 with bounds of 1600x900, which picks 1280x720 from the sizes set up.
        Intent intent = new Intent(app, CameraActivity.class).putExtra("mode", 1).putExtra("width", 1600).putExtra("height", 900);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        PreviewTexture surface = new PreviewTexture();
        showPreview(controller.get(), surface);
        // the prompt covers the screen; its answer comes before onResume
        controller.pause();
        AppHarness.answerPermissionPrompt(controller.get(), true);
        controller.resume();
        ShadowLooper.idleMainLooper();
        // Exactly one repeating request shows the camera was opened once, even though the activity
        // was paused and resumed around the prompt.
        assertEquals(1, RecordingSession.repeating.size());
        assertEquals(new Size(1280, 720), surface.size);
    }

    @Test
    @Config(shadows = RecordingSession.class)
    public void opensTheCameraStartsItsPreviewAndCapturesOnTheShutter() {
        // Granted beforehand, so no prompt appears and the camera can open as soon as the preview
        // surface exists.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(app, CameraActivity.class).putExtra("mode", 1).putExtra("width", 640).putExtra("height", 480);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        ViewGroup screen = screen(camera);
        showPreview(camera, new SurfaceTexture(0));
        // The preview is running, and nothing has been captured before the shutter is pressed.
        assertEquals(1, RecordingSession.repeating.size());
        assertTrue(RecordingSession.captures.isEmpty());

        // Child 1 of the screen is the shutter.
        screen.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, RecordingSession.captures.size());
        // The still capture keeps continuous-picture autofocus.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                (int) RecordingSession.captures.get(0).get(CaptureRequest.CONTROL_AF_MODE));
    }

    @Test
    @Config(shadows = TypedBitmapFactory.class)
    public void photoFromTheCameraScreenReachesTheGameResized() throws Exception {
        GameActivity game = AppHarness.startActivity();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Reset in finally, so a failing call can't leave the flag set for later tests.
        PEUtils.setAmazonFTU(true);
        try {
            // Mode 1 with bounds of 400x200.
            PlatformFunctions.captureCamera(1, 400, 200);
        } finally {
            PEUtils.setAmazonFTU(false);
        }
        // Robolectric only records the started camera screen; the test plays its result by hand.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("mode", 0));

        File photo = new File(App.get().getCacheDir(), "camera.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 800x600 photo that is larger than the requested 400x200 bounds.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Hands the photo path back as the camera screen's result.
        shadowOf(game).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("filepath", photo.getPath()));

        List<Command> heard = AppHarness.heard("onCameraImage");
        assertEquals(1, heard.size());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(AppHarness.value(heard.get(0), "filepath"), size);
        assertEquals(200, size.outHeight);
        // To fit 400x200, the scale is min(400/800, 200/600) = 1/3, so 800x600 becomes 266x200,
        // with the width rounded down by integer division.
        assertEquals(800 / 3, size.outWidth);
    }
}

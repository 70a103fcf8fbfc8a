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
import android.os.Handler;
import android.view.TextureView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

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

    @Test
    @Config(shadows = RecordingSession.class)
    public void opensTheCameraStartsItsPreviewAndCapturesOnTheShutter() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);

        Intent intent = new Intent(app, CameraActivity.class).putExtra("mode", 1).putExtra("width", 640).putExtra("height", 480);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
        TextureView preview = (TextureView) screen.getChildAt(0);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        ShadowLooper.idleMainLooper();
        assertEquals(1, RecordingSession.repeating.size());
        assertTrue(RecordingSession.captures.isEmpty());

        screen.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, RecordingSession.captures.size());
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                (int) RecordingSession.captures.get(0).get(CaptureRequest.CONTROL_AF_MODE));
    }

    @Test
    @Config(shadows = TypedBitmapFactory.class)
    public void photoFromTheCameraScreenReachesTheGameResized() throws Exception {
        GameActivity game = AppHarness.startActivity();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PEUtils.setAmazonFTU(true);
        try {
            PlatformFunctions.captureCamera(1, 400, 200);
        } finally {
            PEUtils.setAmazonFTU(false);
        }
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("mode", 0));

        File photo = new File(App.get().getCacheDir(), "camera.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(game).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("filepath", photo.getPath()));

        List<Command> heard = AppHarness.heard("onCameraImage");
        assertEquals(1, heard.size());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(AppHarness.value(heard.get(0), "filepath"), size);
        assertEquals(200, size.outHeight);
        assertEquals(800 / 3, size.outWidth);
    }
}

/*
 * Drives a camera2 session from the main looper. Permissions are checked in onResume, and the
 * camera opens once both permission and the preview surface exist. Its open callback builds a
 * capture session whose repeating request feeds the TextureView. The shutter either sends one
 * still capture to an ImageReader, whose callback writes the JPEG and finishes, or rebuilds the
 * session with a MediaRecorder surface and records until pressed again. All callbacks share the
 * activity's camera, session, builder and zoom fields, and onPause tears them down so onResume can
 * start over.
 */
package jp.obtarel.programming;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.compat.CameraRequestHelper;
import app.compat.PackageScaleHelper;
import app.compat.PermissionCompat;

/**
 * The built-in camera screen: a camera2 preview with a shutter. Mode 1 takes a JPEG photo, mode 2
 * records a video (the shutter starts and stops it). The file goes to the app's cache and the
 * activity finishes RESULT_OK with extra "filepath"; back or a failure gives RESULT_CANCELED.
 * Pinching zooms.
 */
public class CameraActivity extends Activity {
    static final int MODE_PHOTO = 1;
    static final int MODE_VIDEO = 2;
    /** The request code that PermissionCompat.requestPermissionsCompat uses. */
    private static final int REQUEST_PERMISSIONS = 16;

    private int mMode;
    /**
     * A main-looper handler, so camera, session and image callbacks run on the UI thread together
     * with the touch and click handlers.
     */
    private Handler mHandler;
    private CameraManager mCameraManager;
    private TextureView mTextureView;
    /**
     * Non-null only while the TextureView's surface exists; openCamera and startPreview both
     * depend on it.
     */
    private SurfaceTexture mSurfaceTexture;
    private Button mShutter;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Set on the first request, so onResume, which runs again after the prompt closes, asks only
     * once per activity instance.
     */
    private boolean mPermissionAsked;

    private CameraCharacteristics mCharacteristics;
    private Size mSize;
    /**
     * Set only in onOpened, so it stays null while an open is pending.
     */
    private CameraDevice mCamera;
    private CameraCaptureSession mSession;
    /**
     * Kept so that zooming can resubmit the repeating request with the same targets and a new
     * crop.
     */
    private CaptureRequest.Builder mPreviewBuilder;
    private ImageReader mImageReader;
    private MediaRecorder mRecorder;
    private String mVideoPath;
    /**
     * Digital zoom factor, where 1 means the full sensor area; it carries over when the session is
     * rebuilt for recording.
     */
    private float mZoom = 1f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMode = getIntent().getIntExtra("mode", MODE_PHOTO);
        mHandler = new Handler(Looper.getMainLooper());
        mCameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);

        FrameLayout layout = new FrameLayout(this);
        mTextureView = new TextureView(this);
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The surface may appear before or after permission is granted; whichever comes
                // second opens the camera, here or in onResume.
                mSurfaceTexture = surface;
                if (hasPermissions()) openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                mSurfaceTexture = null;
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor());
                return true;
            }
        });
        PackageScaleHelper.disableQuickScale(mScaleDetector);
        mTextureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the scale detector sees touches, and its result tells the view whether the
                // event was consumed.
                return mScaleDetector.onTouchEvent(event);
            }
        });
        layout.addView(mTextureView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mShutter = new Button(this);
        mShutter.setText(mMode == MODE_VIDEO ? "REC" : "\u25CF");
        mShutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShutter();
            }
        });
        layout.addView(mShutter, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing opens without permission. The result callback cancels on a denial, and a grant
        // leads to the next onResume.
        if (!hasPermissions()) {
            if (!mPermissionAsked) {
                mPermissionAsked = true;
                PermissionCompat.requestPermissionsCompat(this, mMode == MODE_VIDEO
                        ? new String[]{ Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }
                        : new String[]{ Manifest.permission.CAMERA });
            }
            return;
        }
        // If the surface is not ready yet, onSurfaceTextureAvailable opens the camera instead.
        if (mSurfaceTexture != null) openCamera();
    }

    @Override
    protected void onPause() {
        // Releases the recorder, session, camera and reader, so an unfinished recording or a
        // pending photo is dropped, and onResume reopens from scratch.
        closeCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // onResume, which follows the prompt, opens the camera
        if (requestCode == REQUEST_PERMISSIONS && !hasPermissions()) cancel();
    }

    private boolean hasPermissions() {
        // Video also needs the microphone, because the recorder takes its audio from it.
        return PermissionCompat.checkCameraPermission(this) == PackageManager.PERMISSION_GRANTED
                && (mMode != MODE_VIDEO
                || PermissionCompat.checkRecordAudioPermission(this) == PackageManager.PERMISSION_GRANTED);
    }

    private void openCamera() {
        // isFinishing prevents a reopen after cancel or finishWith, and mCamera prevents a second
        // open once a device is open.
        if (mCamera != null || isFinishing()) return;
        try {
            String cameraId = null;
            // Takes the first back-facing camera, or else the first listed id: with ids front then
            // back, the back one wins; with only a front camera, that one is used.
            for (String id : mCameraManager.getCameraIdList()) {
                Integer facing = mCameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
                // Remembers the first id as a fallback without ending the search.
                if (cameraId == null) cameraId = id;
            }
            if (cameraId == null) {
                cancel();
                return;
            }
            mCharacteristics = mCameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Video chooses among sizes MediaRecorder accepts and photos among JPEG sizes; a
            // missing map falls back to the bound from chooseSize.
            mSize = chooseSize(map == null ? null
                    : mMode == MODE_VIDEO ? map.getOutputSizes(MediaRecorder.class) : map.getOutputSizes(ImageFormat.JPEG));
            if (mMode == MODE_PHOTO) {
                // One image slot is enough, because the shutter is disabled after a capture and
                // the activity finishes once the JPEG is saved.
                mImageReader = ImageReader.newInstance(mSize.getWidth(), mSize.getHeight(), ImageFormat.JPEG, 1);
                mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        savePhoto(reader);
                    }
                }, mHandler);
            }
            // The open completes later on mHandler, and onOpened then calls startPreview.
            mCameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    mCamera = camera;
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // A disconnect or an error both close the device and end the activity with
                    // RESULT_CANCELED.
                    camera.close();
                    mCamera = null;
                    cancel();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    PELog.e("Camera error: " + error);
                    camera.close();
                    mCamera = null;
                    cancel();
                }
            }, mHandler);
        } catch (CameraAccessException | SecurityException e) {
            // SecurityException covers a camera permission that is revoked between the check and
            // the open.
            PELog.e(e, "Failed to open the camera");
            cancel();
        }
    }

    /**
     * The largest size within the given width and height, or where they are absent or 0 within the
     * screen (as GameActivity sizes its recordings); that bound when none fits.
     */
    private Size chooseSize(Size[] sizes) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = getIntent().getIntExtra("width", 0);
        int height = getIntent().getIntExtra("height", 0);
        // Without extras the bound is the screen in landscape: a 1080 × 2340 display gives 2340
        // wide by 1080 high, whatever the current rotation.
        int maxWidth = 0 < width ? width : Math.max(metrics.widthPixels, metrics.heightPixels);
        int maxHeight = 0 < height ? height : Math.min(metrics.widthPixels, metrics.heightPixels);
        List<Size> fitting = new ArrayList<>();
        if (sizes != null) {
            for (Size size : sizes) {
                if (size.getWidth() <= maxWidth && size.getHeight() <= maxHeight) fitting.add(size);
            }
        }
        // With that bound, the sizes 4000 × 3000, 1920 × 1080 and 1280 × 720 leave the last two,
        // and 1920 × 1080 is returned; if none fits, the bound itself is used as the size.
        return fitting.isEmpty() ? new Size(maxWidth, maxHeight) : Collections.max(fitting, new CompareSizesByArea());
    }

    /** Starts the preview, and while recording also feeds the recorder and starts it. */
    private void startPreview() {
        if (mCamera == null || mSurfaceTexture == null) return;
        // The preview buffer takes the chosen capture size, so preview frames match what is
        // captured or recorded.
        mSurfaceTexture.setDefaultBufferSize(mSize.getWidth(), mSize.getHeight());
        final Surface previewSurface = new Surface(mSurfaceTexture);
        // A session's outputs are fixed when it is created, so the reader or recorder surface must
        // be listed here to be targeted later. That is why recording needs a new session.
        List<Surface> outputs = new ArrayList<>();
        outputs.add(previewSurface);
        if (mImageReader != null) outputs.add(mImageReader.getSurface());
        if (mRecorder != null) outputs.add(mRecorder.getSurface());
        try {
            mCamera.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device may have been closed by onPause while the session was being
                    // configured.
                    if (mCamera == null) return;
                    mSession = session;
                    try {
                        // While recording, the record template is used and the recorder is also a
                        // repeating target. The still reader is never a repeating target and gets
                        // only the one-off capture from onShutter.
                        mPreviewBuilder = mCamera.createCaptureRequest(
                                mRecorder != null ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
                        mPreviewBuilder.addTarget(previewSurface);
                        if (mRecorder != null) mPreviewBuilder.addTarget(mRecorder.getSurface());
                        if (mMode == MODE_VIDEO) {
                            CameraRequestHelper.setAfModeContinuousVideo(mPreviewBuilder);
                        } else {
                            CameraRequestHelper.setAfModeContinuousPicture(mPreviewBuilder);
                        }
                        // Reapplies the current zoom so that a rebuilt session keeps the crop.
                        applyZoom(mPreviewBuilder);
                        session.setRepeatingRequest(mPreviewBuilder.build(), null, mHandler);
                        // The recorder starts only after frames are flowing to its surface.
                        if (mRecorder != null) mRecorder.start();
                    } catch (CameraAccessException | IllegalStateException e) {
                        PELog.e(e, "Failed to start the preview");
                        cancel();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    cancel();
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            PELog.e(e, "Failed to create the capture session");
            cancel();
        }
    }

    private void onShutter() {
        // Ignores taps before the first session is configured and while startRecording is
        // rebuilding it.
        if (mSession == null) return;
        try {
            if (mMode == MODE_PHOTO) {
                CaptureRequest.Builder builder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                builder.addTarget(mImageReader.getSurface());
                CameraRequestHelper.setAfModeContinuousPicture(builder);
                applyZoom(builder);
                builder.set(CaptureRequest.JPEG_ORIENTATION, orientation());
                mSession.capture(builder.build(), null, mHandler);
                // Disabling the shutter prevents a second capture from being sent; the activity
                // finishes once the image arrives.
                mShutter.setEnabled(false);
            } else if (mRecorder == null) {
                startRecording();
            } else {
                stopRecording();
            }
        } catch (CameraAccessException e) {
            PELog.e(e, "Failed to capture");
            cancel();
        }
    }

    private void savePhoto(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) return;
        // A JPEG image has a single plane that holds the whole compressed file.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        // Closing the image frees the reader's only slot as soon as the bytes are copied out.
        image.close();
        String path = PlatformFunctions.makeCachePath("camera.jpg");
        if (PlatformFunctions.writeToFile(path, bytes, true)) {
            finishWith(path);
        } else {
            cancel();
        }
    }

    private void startRecording() {
        // The old session cannot target the recorder surface, so it is closed; startPreview builds
        // a new one after the recorder is prepared.
        mSession.close();
        mSession = null;
        mVideoPath = PlatformFunctions.makeCachePath("camera.mp4");
        mRecorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: sources, then output format, then file, bit rate,
            // frame rate, size and encoders, with prepare last. Calling them out of order throws
            // IllegalStateException.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setOutputFile(mVideoPath);
            // 5 × 1024 × 1000 = 5,120,000 bits per second.
            mRecorder.setVideoEncodingBitRate(5 * 1024 * 1000);
            mRecorder.setVideoFrameRate(30);
            // mSize was chosen from MediaRecorder's output sizes, so it matches what the session
            // will feed the recorder surface.
            mRecorder.setVideoSize(mSize.getWidth(), mSize.getHeight());
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The rotation is stored in the file as a hint; the frames themselves are written as
            // the sensor delivers them.
            mRecorder.setOrientationHint(orientation());
            mRecorder.prepare();
        } catch (Exception e) {
            PELog.e(e, "Failed to prepare the recorder");
            cancel();
            return;
        }
        mShutter.setText("STOP");
        startPreview();
    }

    private void stopRecording() {
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // nothing was recorded
            PELog.e(e, "Failed to stop the recorder");
            cancel();
            return;
        }
        // Release comes only after a successful stop, so the MP4 is finished before its path is
        // returned.
        mRecorder.release();
        mRecorder = null;
        finishWith(mVideoPath);
    }

    /** The rotation that turns the sensor's picture upright on the current display. */
    private int orientation() {
        Integer sensor = mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        Integer facing = mCharacteristics.get(CameraCharacteristics.LENS_FACING);
        // getRotation returns 0 to 3, so this is 0, 90, 180 or 270 degrees.
        int display = getWindowManager().getDefaultDisplay().getRotation() * 90;
        int degrees = sensor == null ? 0 : sensor;
        if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
            // For a front camera the display rotation adds to the sensor angle: sensor 270 at
            // rotation 90 gives (270 + 90) % 360 = 0.
            return (degrees + display) % 360;
        }
        // For other cameras it is subtracted: sensor 90 at rotation 90 gives (90 - 90 + 360) % 360
        // = 0, and at rotation 0 gives 90. Adding 360 keeps the result non-negative.
        return (degrees - display + 360) % 360;
    }

    private void zoom(float factor) {
        Float max = mCharacteristics == null ? null
                : mCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // Pinches are ignored before a session exists or when the camera reports no zoom limit.
        if (max == null || mSession == null) return;
        // The pinch scale multiplies the current zoom, and the result is clamped to [1, max]: zoom
        // 2 pinched by 1.5 with max 4 becomes 3, and with max 2.5 it becomes 2.5.
        mZoom = Math.max(1f, Math.min(max, mZoom * factor));
        applyZoom(mPreviewBuilder);
        try {
            // The repeating request must be rebuilt and resubmitted for the new crop to take
            // effect.
            mSession.setRepeatingRequest(mPreviewBuilder.build(), null, mHandler);
        } catch (CameraAccessException e) {
            PELog.e(e, "Failed to zoom");
        }
    }

    /** Crops the sensor's active area to the middle 1/zoom of it. */
    private void applyZoom(CaptureRequest.Builder builder) {
        Rect active = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (active == null || mZoom <= 1f) return;
        // A 4000 × 3000 active area at zoom 2 gives dx 1000 and dy 750, so the crop is (1000, 750,
        // 3000, 2250), the middle half in each direction.
        int dx = (int) (active.width() * (1 - 1 / mZoom) / 2);
        int dy = (int) (active.height() * (1 - 1 / mZoom) / 2);
        // The rectangle is in active-array coordinates, counted from 0,0.
        CameraRequestHelper.setScalerCropRegion(builder, new Rect(dx, dy, active.width() - dx, active.height() - dy));
    }

    private void closeCamera() {
        // Each resource is set to null after release, so a repeated call does nothing and
        // openCamera can run again later.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (mCamera != null) {
            mCamera.close();
            mCamera = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }

    private void finishWith(String path) {
        Intent data = new Intent();
        data.putExtra("filepath", path);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Every failure path uses this, including camera callbacks; finishing leads to onPause, which
     * closes the camera.
     */
    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}

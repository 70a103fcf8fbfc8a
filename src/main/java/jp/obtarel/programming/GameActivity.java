/*
 * Hosts the game's Cocos2d-x view and serves as the platform side for the native game code: it
 * captures photos, video, files, barcodes, screen recordings and voice, plays movies, changes
 * brightness and reports window size changes, passing every outcome back through PlatformFunctions
 * callbacks. Most features are gated by a runtime permission. The launch method stores its
 * arguments in pending fields, calls checkPermission, and if that returns false the flow resumes
 * in onRequestPermissionsResult, which either relaunches the feature, asks again with a rationale,
 * or offers the app settings screen. Activities started for a result use distinct request codes,
 * and onActivityResult sends each code to its own handler. Work that touches views or the recorder
 * is posted to the main-looper handler.
 */
package jp.obtarel.programming;

import app.compat.AudioInsetsHelper;
import app.compat.ContentConfigHelper;
import app.compat.DisplayCutoutHelper;
import app.compat.DragLocaleHelper;

import android.Manifest;
import android.app.Notification;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompatJellybean;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.PermissionResultTask;

import com.google.zxing.client.android.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GameActivity extends Cocos2dxActivity {
    /**
     * Request codes for the generic file picker; launchFilePicker passes the type itself as the
     * request code, so onActivityResult routes 100 to 102 back to the pick-file handler.
     */
    private static final int PEMimeTypeAudio = 100;
    private static final int PEMimeTypeVideo = 101;
    private static final int PEMimeTypeImage = 102;

    /**
     * Pick types that double as request codes: launchImagePicker starts its intent with the
     * (possibly adjusted) type, and onActivityResult switches on the same values.
     */
    private static final int PECaptureTypeCamera = 1;
    private static final int PECaptureTypeAlbum = 2;
    private static final int PECaptureTypeVideo = 3;
    private static final int PECaptureTypeScreenVideo = 4;
    private static final int PECaptureTypeBarcode = 5;
    private static final int PECaptureTypeMicrophone = 6;
    private static final int PECaptureTypeCustomizedCamera = 7;
    private static final int PECaptureTypeCustomizedVideo = 8;

    /**
     * Target edge length used by resizeRotateImage when mImagePickerFitLength is not positive.
     */
    private static final int DEFAULT_PICKER_FIT_LENGTH = 1024;
    /**
     * Request codes for non-capture activities and for the app settings screen, kept apart from
     * the capture and mime ranges so one onActivityResult switch can tell them apart.
     */
    private static final int PLAY_MOVIE = 200;
    private static final int BARCODE_SCAN = 201;
    private static final int MANAGE_WRITE_SETTINGS = 202;
    private static final int APP_SETTINGS_STORAGE = 203;
    private static final int APP_SETTINGS_CAMERA = 204;
    private static final int APP_SETTINGS_AUDIO = 205;
    private static final int APP_SETTINGS_NOTIFICATION = 206;
    private static final int CREATE_DOCUMENT = 207;
    /**
     * Permission request codes; each one has its own attempt counter in mRequestPermissionCount
     * and its own branch in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_STORAGE = 301;
    private static final int REQUEST_PERMISSION_CAMERA = 302;
    private static final int REQUEST_PERMISSION_MICROPHONE = 303;
    private static final int REQUEST_PERMISSION_BARCODE = 304;
    private static final int REQUEST_PERMISSION_SCREEN_RECORDER = 305;
    /**
     * Passed only for the relaunch in onCreate; onActivityResult has no case for it, so any result
     * is ignored.
     */
    private static final int REQUEST_CODE_UNUSED = 999999;

    /**
     * Set in onCreate only after the duplicate-instance, signature and relaunch checks pass, so it
     * refers to the instance that runs the game.
     */
    private static GameActivity sApp;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private VideoManager mVideoManager;
    private PEVoiceRecorder mRecorder;
    /**
     * Smaller of the width and height passed to launchImagePicker; the decoded picture is sampled
     * down toward this size.
     */
    private int mImagePickerFitLength;
    /**
     * Brightness to apply once the write-settings screen returns with permission granted; reset to
     * 0 after that result is handled.
     */
    private float mPendingBrightness;
    private float mBrightness;
    /**
     * Arguments of the last camera, microphone or save request, kept so the permission-result and
     * settings-result handlers can repeat the call that was blocked.
     */
    private int mPendingCameraType;
    private int mPendingCameraWidth;
    private int mPendingCameraHeight;
    private String mPendingRecordingPath;
    private float mPendingRecordingInterval;
    private String mPendingSavSrcPath;
    private Analytics mAnalytics;
    private SensorManager mSensorManager;
    private AgeSignalsHandler mAgeSignalsHandler;
    /**
     * Number of times each permission request code has been sent; the count is 1 after the first
     * request, and onRequestPermissionsResult treats a denial at that count as the first one.
     */
    private HashMap<Integer, Integer> mRequestPermissionCount = new HashMap<>();
    /**
     * Last usable window size; 0 means no size has been recorded yet, so the first measurement
     * only sets a baseline.
     */
    private int mLastWidth = 0;
    private int mLastHeight = 0;

    private MediaRecorder mMediaRecorder;
    private MediaProjection mMediaProjection;
    private MediaProjectionManager mProjectionManager;
    private MediaProjectionCallback mMediaProjectionCallback;
    private VirtualDisplay mVirtualDisplay;
    /**
     * Size the screen recorder encodes at; starts as the display size and may be replaced by a
     * camera-supported recorder size in initScreenRecorder.
     */
    private int mScreenRecordWidth;
    private int mScreenRecordHeight;
    private DisplayMetrics mDisplayMetrics;
    /**
     * Temporary MediaStore entry that receives the screen recording; notifyScreenRecorded opens it
     * from the notification.
     */
    private Uri mMediaReocordUri;
    private ParcelFileDescriptor mMediaRecordFile;
    private CameraManager mCameraManager;

    /**
     * Maps the generic camera and video types to the in-app CameraActivity types on devices where
     * the PEUtils checks ask for them. For example, type 3 becomes 8 when either check holds, but
     * type 1 becomes 7 only under isAmazonFTU. Other types pass through unchanged.
     */
    private int adjustPickType(int pickType) {
        if (PEUtils.isAmazonFTU()) {
            if (pickType == PECaptureTypeCamera) {
                return PECaptureTypeCustomizedCamera;
            }
            if (pickType == PECaptureTypeVideo) {
                return PECaptureTypeCustomizedVideo;
            }
        } else if (PEUtils.shouldUseCustomizedVideo()) {
            if (pickType == PECaptureTypeVideo) {
                return PECaptureTypeCustomizedVideo;
            }
        }
        return pickType;
    }

    /**
     * Reports whether a pick type can work on this device. Camera, video and barcode need a camera
     * feature (any camera from API 17, otherwise the back camera feature). Album is refused only
     * under isAmazonFTU, where the break falls to the final false. Unknown types also return
     * false.
     */
    public boolean canCapture(int type) {
        PackageManager pm = getPackageManager();
        switch (type) {
            case PECaptureTypeCamera:
            case PECaptureTypeVideo:
                if (PEUtils.isElmoWithoutCamera()) {
                    return false;
                }
                if (17 <= Build.VERSION.SDK_INT) {
                    return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
                } else {
                    return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
                }
            case PECaptureTypeScreenVideo:
                // onCreate sets FLAG_SECURE in this case, which keeps the window's content out of
                // captures, so screen recording is reported as unavailable.
                if (App.get().shouldUseSecureWindow()) {
                    return false;
                }
                return PEUtils.isScreenRecorderAvailable();
            case PECaptureTypeAlbum:
                if (!PEUtils.isAmazonFTU()) {
                    return true;
                }
                break;
            case PECaptureTypeBarcode:
                if (PEUtils.isElmoWithoutCamera()) {
                    return false;
                }
                if (17 <= Build.VERSION.SDK_INT) {
                    return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
                } else {
                    return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
                }
            case PECaptureTypeMicrophone:
                return pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        }
        return false;
    }

    public boolean canSetBrightness() {
        return !PEUtils.isChromeOS();
    }

    public static VideoManager getVideoManager(GameActivity activity) {
        return activity.mVideoManager;
    }

    /**
     * Sends a single-permission request after counting it. The count is raised before anything
     * else, so even a skipped request advances it.
     */
    private void requestPermission(String permission, int requestCode) {
        int count = getRequestPermissionCount(requestCode);
        mRequestPermissionCount.put(requestCode, count + 1);

        String[] permissions = new String[1];
        Integer firstIndex = 0;
        permissions[0] = permission;
        // indices of permissions that are left out of the request
        HashSet<Integer> skippedIndices = new HashSet<>();
        if (TextUtils.isEmpty(permissions[0])) {
            throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissions)
                    + " must not contain null or empty values");
        }
        // POST_NOTIFICATIONS exists only from API 33, so below that it is marked as skipped; with
        // the only entry skipped the method returns without requesting, and no permission result
        // arrives for that code.
        if (Build.VERSION.SDK_INT < 33 && TextUtils.equals(permissions[0], Manifest.permission.POST_NOTIFICATIONS)) {
            skippedIndices.add(firstIndex);
        }
        int skippedCount = skippedIndices.size();
        String[] requested;
        if (skippedCount > 0) {
            requested = new String[1 - skippedCount];
        } else {
            requested = permissions;
        }
        if (skippedCount > 0) {
            if (skippedCount == 1) {
                return;
            }
            if (!skippedIndices.contains(firstIndex)) {
                requested[0] = permissions[0];
            }
        }

        // From API 23 the platform dialog is used and the answer comes back through
        // onRequestPermissionsResult with the same request code.
        if (Build.VERSION.SDK_INT >= 23) {
            validateRequestPermissionsRequestCode(requestCode);
            requestPermissions(permissions, requestCode);
            return;
        }
        // Below API 23 the request goes to PermissionResultTask, posted on the main looper with
        // the filtered array, this activity and the request code.
        new Handler(Looper.getMainLooper()).post(new PermissionResultTask(requested, this, requestCode));
    }

    public static void requestPermissionFor(final GameActivity activity, String permission, int requestCode) {
        activity.requestPermission(permission, requestCode);
    }

    /**
     * Returns the attempt count for a request code, storing 0 on first lookup so later puts always
     * find an entry.
     */
    private int getRequestPermissionCount(int requestCode) {
        if (mRequestPermissionCount.containsKey(requestCode)) {
            return mRequestPermissionCount.get(requestCode);
        }
        mRequestPermissionCount.put(requestCode, 0);
        return 0;
    }

    /**
     * Returns true only when the permission is already held. Otherwise it starts a request and
     * returns false, and the caller's work continues from onRequestPermissionsResult. With a
     * rationale, and outside isAmazonFTU, the request waits until the user closes an explanation
     * dialog.
     */
    private boolean checkPermission(final String permission, final String rationale, final int requestCode) {
        if (checkPermissionGranted(permission)) {
            return true;
        }

        if (rationale == null || PEUtils.isAmazonFTU()) {
            requestPermission(permission, requestCode);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // permission rationale
                    AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxActivity.getContext());
                    AlertController.AlertParams params = builder.P;
                    // The dialog cannot be cancelled, so it closes only through its OK button, and
                    // the dismiss listener below then sends the actual request.
                    params.mCancelable = false;
                    params.mTitle = App.get().getResourceStringByNames("permission");
                    params.mMessage = rationale;
                    AlertDialog alert = builder.create();
                    AlertController controller = alert.mAlert;
                    controller.mButtonPositiveText = "OK";
                    controller.mButtonPositiveMessage = null;

                    // dismiss
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissionFor(GameActivity.this, permission, requestCode);
                        }
                    });

                    alert.show();
                }
            });
            return false;
        }

        return false;
    }

    /**
     * Shown after a repeated denial, when the system may no longer show its own dialog. The
     * positive button opens the app details screen with one of the APP_SETTINGS codes, and
     * onActivityResultAppSettings re-checks the permission on return. With quit set (storage at
     * startup) the negative button and cancel both end the app, otherwise they just close the
     * dialog.
     */
    private void salvageDontAskAgain(final int requestCode, final boolean quit) {
        // permission rationale
        AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxActivity.getContext());
        AlertController.AlertParams params = builder.P;
        params.mCancelable = false;
        params.mTitle = App.get().getResourceStringByNames("permission");
        params.mMessage = App.get().getResourceStringByNames(quit ? "cannot_continue_without_permission" : "cannot_use_without_permission");
        AlertDialog alert = builder.create();
        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (quit)
                    PlatformFunctions.quit();
            }
        };

        // ignore button
        String ignore = App.get().getResourceStringByNames(quit ? "exit" : "ignore");
        AlertController controller = alert.mAlert;
        // The buttons are wired straight into the controller's messages, each carrying its
        // listener, instead of going through the builder.
        Message ignoreMsg = controller.mHandler.obtainMessage(DialogInterface.BUTTON_NEGATIVE, cancel);
        controller.mButtonNegativeText = ignore;
        controller.mButtonNegativeMessage = ignoreMsg;

        // ok
        String ok = App.get().getResourceStringByNames("settings");
        DialogInterface.OnClickListener onAllow = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettingsFor(GameActivity.this, requestCode);
            }
        };
        Message okMsg = controller.mHandler.obtainMessage(DialogInterface.BUTTON_POSITIVE, onAllow);
        controller.mButtonPositiveText = ok;
        controller.mButtonPositiveMessage = okMsg;

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (quit)
                    PlatformFunctions.quit();
            }
        });

        alert.show();
    }

    /**
     * Opens this app's details page in system settings. If that cannot be started, it runs the
     * same result handler as a cancelled return, so the permission is still re-checked.
     */
    private void openAppSettings(final int requestCode) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", this.getPackageName(), null));
            startActivityForResult(intent, requestCode);
        } catch (Throwable t) {
            PELog.e(t, "Application Details Settings failed");

            onActivityResultAppSettings(requestCode, RESULT_CANCELED, null);
        }
    }

    private void setDebugEnabled(boolean enabled) {
        PELog.setDebugEnabled(enabled);

        // Passes the same setting to the native side as a "debug" command with the arguments "log"
        // and "1" or "0".
        String[] commands = {"log", enabled ? "1" : "0"};
        PlatformFunctions.queueCommandJNI("debug", commands);
    }

    /**
     * Reads launch extras: "PELog" turns logging on or off by a true/false string, and "NAME"
     * selects a user. Intents replayed from the recents list are skipped, so an old launch's
     * extras are not applied again.
     */
    private void handleExtras(Intent intent) {
        Bundle extras = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0 ? null : intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value != null) {
                    if (key.equalsIgnoreCase("PELog")) {
                        setDebugEnabled(((String) value).equalsIgnoreCase("true"));
                    }

                    if (key.equalsIgnoreCase("NAME")) {
                        PlatformFunctions.onSelectUser((String) value);
                    }
                }
            }
        }
    }

    private void handleCustomUrlScheme(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action) || "org.chromium.arc.intent.action.VIEW".equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                if (!getAgeSignalsHandler().handleCustomUrlScheme(uri)) {
                    String path = FileUtil.getAccessiblePathFromURI(this, uri);
                    if (path != null) {
                        PlatformFunctions.onCustomUrlScheme("file://" + path);
                    } else {
                        PlatformFunctions.onCustomUrlScheme(uri.toString());
                    }
                }
                // Clears the data after handling. onStart calls this on every start with the same
                // intent, and without clearing, the URI would be delivered again each time the
                // activity returns to the foreground.
                intent.setData(null);
            }
        }
    }

    /**
     * Created on first use, since onStart and handleCustomUrlScheme both need it and onCreate may
     * finish before reaching a later set-up step.
     */
    private AgeSignalsHandler getAgeSignalsHandler() {
        if (mAgeSignalsHandler == null) {
            mAgeSignalsHandler = new AgeSignalsHandler(this);
        }
        return mAgeSignalsHandler;
    }

    /**
     * Installs a VmPolicy built with no detections, which replaces any VM policy set before, so no
     * StrictMode VM checks stay active for the app's later file sharing.
     */
    private void ignoreFileExposureCheck() {
        if (23 <= Build.VERSION.SDK_INT) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
    }

    /**
     * Write-settings access is granted on a separate system screen rather than a dialog. If it is
     * missing this opens that screen and returns false, and onActivityResultManageWriteSettings
     * applies the pending brightness. Before API 23 the access needs no grant.
     */
    private boolean checkPermissionSettings() {
        if (23 > Build.VERSION.SDK_INT) return true;
        if (Settings.System.canWrite(this)) {
            return true;
        }

        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        try {
            startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
        } catch (Throwable t) {
            // A screen that cannot be started is handled as a cancelled return, so the pending
            // brightness is still cleared.
            onActivityResultManageWriteSettings(MANAGE_WRITE_SETTINGS, RESULT_CANCELED, null);
        }

        return false;
    }

    /**
     * From API 33 no storage permission is asked for; from 29 to 32 read access is asked for, and
     * below 29 write access. The rationale is always passed, so outside isAmazonFTU even the first
     * request shows the explanation dialog.
     */
    private boolean checkPermissionStorage() {
        if (33 <= Build.VERSION.SDK_INT) return true;
        String permission;
        if (29 <= Build.VERSION.SDK_INT) {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        return checkPermission(permission, App.get().getResourceStringByNames("rationale_permission_storage"), REQUEST_PERMISSION_STORAGE);
    }

    private boolean checkPermissionBarcode() {
        return checkPermissionBarcode(null);
    }

    private boolean checkPermissionBarcode(String rationale) {
        return checkPermission(Manifest.permission.CAMERA, rationale, REQUEST_PERMISSION_BARCODE);
    }

    private boolean checkPermissionCamera(int type, int width, int height) {
        return checkPermissionCamera(type, width, height, null);
    }

    /**
     * Stores the arguments before checking so that onRequestPermissionsResult can call
     * launchImagePicker again with them once access is granted.
     */
    private boolean checkPermissionCamera(int pickType, int width, int height, String rationale) {
        mPendingCameraType = pickType;
        mPendingCameraWidth = width;
        mPendingCameraHeight = height;

        return checkPermission(Manifest.permission.CAMERA, rationale, REQUEST_PERMISSION_CAMERA);
    }

    public boolean checkPermissionMicrophone(String path, float interval) {
        return checkPermissionMicrophone(path, interval, null);
    }

    /**
     * Stores the recording path and interval so a later grant can start voice recording with them.
     */
    public boolean checkPermissionMicrophone(String path, float interval, String rationale) {
        mPendingRecordingPath = path;
        mPendingRecordingInterval = interval;

        return checkPermission(Manifest.permission.RECORD_AUDIO, rationale, REQUEST_PERMISSION_MICROPHONE);
    }

    /**
     * Screen recording needs the notification permission only from API 33, because of the
     * notification the projection service shows. Below that it always passes.
     */
    private boolean checkPermissionScreenRecorder() {
        if (33 <= Build.VERSION.SDK_INT) {
            String permission = Manifest.permission.POST_NOTIFICATIONS;
            return checkPermission(permission, App.get().getResourceStringByNames("rationale_permission_screen_recorder"), REQUEST_PERMISSION_SCREEN_RECORDER);
        } else {
            return true;
        }
    }

    /**
     * Before API 23 permissions are granted at install time, so this is always true there.
     */
    private boolean checkPermissionGranted(String permission) {
        return Build.VERSION.SDK_INT < 23 || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs when the user returns from the app details screen (or it failed to open). Storage,
     * camera and microphone are checked again without a rationale. If still denied, a new request
     * is sent, and since its count is now above 1, a further denial leads back to the settings
     * dialog.
     */
    private void onActivityResultAppSettings(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case APP_SETTINGS_STORAGE:
                checkPermissionStorage();
                return;
            case APP_SETTINGS_CAMERA:
                checkPermissionCamera(mPendingCameraType, mPendingCameraWidth, mPendingCameraHeight);
                return;
            case APP_SETTINGS_AUDIO:
                checkPermissionMicrophone(mPendingRecordingPath, mPendingRecordingInterval);
                return;
            case APP_SETTINGS_NOTIFICATION:
                return;
        }
    }

    /**
     * Applies the stored brightness only if write access was granted on the settings screen; in
     * every case the pending value is then dropped.
     */
    private void onActivityResultManageWriteSettings(int requestCode, int resultCode, Intent data) {
        if (Settings.System.canWrite(this)) {
            setSystemBrightness(mPendingBrightness);
        }
        mPendingBrightness = 0;
    }

    /**
     * Copies the file named in showSaveFileDialog into the document the user created, 64 KiB at a
     * time until read returns a negative count. Failures are only logged, and nothing is reported
     * back to the game.
     */
    private void onActivityResultCreateDocument(int requestCode, int resultCode, Intent data) {
        if (RESULT_OK == resultCode) {
            Uri uri = data.getData();
            String path = mPendingSavSrcPath;

            FileInputStream fis = null;
            OutputStream fos = null;
            try {
                fis = new FileInputStream(path);
                fos = getContentResolver().openOutputStream(uri);
                byte[] buffer = new byte[65536];
                for (; ; ) {
                    int size = fis.read(buffer);
                    if (size < 0) break;
                    fos.write(buffer, 0, size);
                }
            } catch (Throwable t) {
                PELog.e(t, "");
            } finally {
                try {
                    if (fis != null) fis.close();
                    if (fos != null) fos.close();
                } catch (Exception e) {
                    PELog.e(e, "");
                }
            }
        }
    }

    /**
     * Reports the chosen file: a path when the URI resolves, null when the pick succeeded but no
     * path could be found, and an empty string when the picker was cancelled or not started.
     */
    private void onActivityResultPickFile(int requestCode, int resultCode, Intent data) {
        String filePath = null;
        if (RESULT_OK == resultCode) {
            Uri uri = null;
            if (data != null) {
                uri = data.getData();
            }

            if (uri != null) {
                filePath = FileUtil.getAccessiblePathFromURI(this, uri);
            }

        } else {
            filePath = "";
        }
        PlatformFunctions.onPickFile(filePath);
    }

    /**
     * Handles camera, album and video results, and the cancelled fallback for any pick type, on an
     * AsyncTask background thread, so decoding and copying stay off the main thread. onCameraImage
     * is therefore called from that background thread. It gets null for a cancel or failure,
     * otherwise a cached image or video path.
     */
    private void onActivityResultPickImage(int requestCode, int resultCode, Intent data) {
        final AsyncTask<String, Void, Void> mPickImageTask = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... filePaths) {
                // Runs before the result path is looked up. For album and the customized types
                // deleteTemp does nothing.
                deleteTempFiles(GameActivity.this, requestCode);

                String filepath = null;
                if (RESULT_OK == resultCode) {
                    if (data != null && data.getData() != null) {
                        filepath = FileUtil.getAccessiblePathFromURI(GameActivity.this, data.getData());
                    }

                    // When the returned intent has no usable URI, camera and video fall back to
                    // the newest MediaStore entry of their kind; for other codes this gives null.
                    if (filepath == null) {
                        filepath = getLatestPathFor(GameActivity.this, requestCode);
                    }

                    if (filepath != null) {
                        if (requestCode == PECaptureTypeCamera || PECaptureTypeAlbum == requestCode) {
                            filepath = resizeRotateImageFor(GameActivity.this, filepath);
                        } else if (PECaptureTypeVideo == requestCode) {
                            // A captured video is copied to a fixed cache name, so each capture
                            // replaces the previous one.
                            String dstPath = PlatformFunctions.makeCachePath("capturedvideo.mp4");
                            PlatformFunctions.copyFile(filepath, dstPath);
                            filepath = dstPath;
                        }
                    }
                }
                PlatformFunctions.onCameraImage(filepath);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        };
        mPickImageTask.execute();
    }

    private void onActivityResultPlayMovie(int requestCode, int resultCode, Intent data) {
        if (mVideoManager != null) {
            mVideoManager.stop();
        }
    }

    /**
     * Returns the scanned text to the game, or an empty string when nothing came back. A 12-digit
     * UPC-A code gets a leading zero so it has 13 digits, for example 036000291452 becomes
     * 0036000291452.
     */
    private void onActivityResultScanBarcode(int requestCode, int resultCode, Intent data) {
        String filePath = "";
        if (data != null) {
            filePath = data.getStringExtra("SCAN_RESULT");
            if (data.getStringExtra("SCAN_RESULT_FORMAT").equals("UPC_A") && 12 == filePath.length()) {
                filePath = "0" + filePath;
            }
        }
        PlatformFunctions.onScanBarcode(filePath);
    }

    public PEVoiceRecorder getRecorder() {
        return mRecorder;
    }

    private void initAnalytics() {
        mAnalytics = new Analytics(this);
    }

    /**
     * Opens the system content picker for audio, video or images. An unknown type, or a picker
     * that cannot be started, is reported at once as a cancelled pick, which sends an empty string
     * to the game.
     */
    public void launchFilePicker(int mimeType) {
        Intent intent = null;
        switch (mimeType) {
            case PEMimeTypeAudio:
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("audio/*");
                break;
            case PEMimeTypeVideo:
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
                break;
            case PEMimeTypeImage:
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                break;
        }

        boolean resolved = false;
        if (intent != null) {
            try {
                startActivityForResult(intent, mimeType);
                resolved = true;
            } catch (Throwable t) {
            }
        }
        if (!resolved) {
            onActivityResultPickFile(mimeType, RESULT_CANCELED, null);
        }
    }

    /**
     * The camera permission gate comes first for every pick type, even album and screen video. The
     * original type is stored, and a grant calls this method again with it. The intent is started
     * with the adjusted type as request code, so onActivityResult sends customized results to
     * their own cases.
     */
    public void launchImagePicker(int type, int width, int height) {
        if (!checkPermissionCamera(type, width, height)) return;

        type = adjustPickType(type);

        Intent intent = null;

        // For example, 800 by 600 stores 600. Zero or negative sizes make resizeRotateImage use
        // the 1024 default.
        mImagePickerFitLength = Math.min(width, height);

        switch (type) {
            case PECaptureTypeCamera:
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes into a temporary MediaStore entry; if the result carries no
                // URI, onActivityResultPickImage finds the newest image entry instead.
                Uri tempCameraImageUri = FileUtil.createTemp(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempCameraImageUri);
                intent.putExtra("return-data", true);
                break;
            case PECaptureTypeAlbum:
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                break;
            case PECaptureTypeVideo:
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                Uri tempCameraVideoUri = FileUtil.createTemp(this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempCameraVideoUri);
                // Quality 0 requests the low-quality setting, and the duration limit is in
                // seconds, so a recording stops after one minute.
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
                intent.putExtra("return-data", true);
                break;
            case PECaptureTypeScreenVideo:
                // The recorder reports through onScreenRecordingStarted, not as a picked image.
                startScreenRecorder();
                return;
            case PECaptureTypeCustomizedCamera:
                intent = new Intent(App.get(), CameraActivity.class);
                intent.putExtra("mode", CameraActivity.MODE_PHOTO);
                intent.putExtra("width", width);
                intent.putExtra("height", height);
                break;
            case PECaptureTypeCustomizedVideo:
                intent = new Intent(App.get(), CameraActivity.class);
                intent.putExtra("mode", CameraActivity.MODE_VIDEO);
                intent.putExtra("width", width);
                intent.putExtra("height", height);
                break;
        }

        boolean resolved = false;
        if (intent != null) {
            try {
                startActivityForResult(intent, type);
                resolved = true;
            } catch (Throwable e) {
            }
        }

        // Any type with no intent, or a launch that threw, is handed to the pick-image handler as
        // cancelled, so the game gets null from onCameraImage.
        if (!resolved) {
            onActivityResultPickImage(type, RESULT_CANCELED, null);
        }
    }

    /**
     * Starts the projection service as a foreground service; below API 29 screen capture runs
     * without it.
     */
    public void startProjectionService() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;

        Intent intent = createProjectionServiceIntent();
        ContentConfigHelper.startForegroundServiceCompat(this, intent);
    }

    /**
     * Stops the service and the current projection, and clears the field so the next
     * startScreenRecorder asks the user for consent again.
     */
    public void stopProjectionService() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;

        Intent intent = createProjectionServiceIntent();
        stopService(intent);
        if (mMediaProjection != null) {
            // Stopped here, so its callback, which would stop the recorder again, goes first.
            mMediaProjection.unregisterCallback(mMediaProjectionCallback);
            mMediaProjection.stop();
        }
        mMediaProjection = null;
    }

    private Intent createProjectionServiceIntent() {
        return new Intent(getApplicationContext(), ProjectionService.class);
    }

    /**
     * Removes the temporary MediaStore entries created for camera or video capture; other request
     * codes do nothing.
     */
    private void deleteTemp(int requestCode) {
        if (PECaptureTypeCamera == requestCode) {
            FileUtil.deleteTemp(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else if (PECaptureTypeVideo == requestCode) {
            FileUtil.deleteTemp(this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }
    }

    /**
     * Picks a sampling factor from the shorter side, rounded to the nearest whole number. For a
     * 4000 by 3000 photo fitted to 1024 it gives round(3000 / 1024) = round(2.93) = 3. An image
     * within the requested size keeps 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }

        }
        return inSampleSize;
    }

    /**
     * Sets only this window's brightness (0 to 1, or negative to follow the system), posted to the
     * main looper because window attributes are changed there.
     */
    public void setBrightness(final float brightness) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.screenBrightness = brightness;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Returns the window's own brightness when it has one. Otherwise it reads the system setting
     * on its 0 to 255 scale, so 128 gives about 0.502. It returns -1 when the setting cannot be
     * read.
     */
    public float getBrightness() {
        try {
            float brightness = getWindow().getAttributes().screenBrightness;
            if (0 < brightness) return brightness;

            int sysBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            return sysBrightness / 255.f;
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Asks the user where to save a copy of srcPath, offering its file name, and remembers the
     * path for the CREATE_DOCUMENT result. Below KitKat it does nothing, and no result arrives.
     */
    public void showSaveFileDialog(String srcPath) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        mPendingSavSrcPath = srcPath;

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/x-prozemi");
        intent.putExtra(Intent.EXTRA_TITLE, new File(srcPath).getName());
        intent.putExtra("path", srcPath);
        startActivityForResult(intent, CREATE_DOCUMENT);
    }

    /**
     * Converts the 0 to 255 system value by dividing by 256 and clamps the result to 0 to 1, so
     * 255 gives about 0.996. It returns 0 when the setting cannot be read.
     */
    public float getSystemBrightness() {
        try {
            int sysBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            float brightness = sysBrightness / 256.f;
            if (brightness < 0) return 0;
            if (brightness > 1) return 1;
            return brightness;
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Without write access the value is kept and applied when the settings screen returns. Manual
     * mode is set first so automatic brightness does not change the new level. The value maps as
     * brightness * 256 - 1, clamped to 0 to 255, so 0.5 gives 127, 1.0 gives 255 and 0 gives 0.
     */
    public void setSystemBrightness(float brightness) {
        if (!checkPermissionSettings()) {
            mPendingBrightness = brightness;
            return;
        }

        ContentResolver cResolver = getContentResolver();
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        int sysBrightness = (int) (brightness * 256) - 1;
        if (sysBrightness < 0) sysBrightness = 0;
        if (sysBrightness > 255) sysBrightness = 255;
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, sysBrightness);
    }

    public static String resizeRotateImageFor(final GameActivity activity, String filename) {
        return activity.resizeRotateImage(filename);
    }

    /**
     * Decodes the picked image at reduced size, turns it upright by its EXIF orientation, and
     * writes it to a fixed cache file, returning that path or null when decoding fails. Each call
     * replaces the previous cached image.
     */
    private String resizeRotateImage(String filepath) {
        if (filepath == null) {
            return null;
        }

        // get options
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first pass reads only size and type without allocating pixels; the real decode
        // follows with the sampling factor.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, opt);
        String mimeType = opt.outMimeType;

        // decode resized bitmap
        final int fittedSize = mImagePickerFitLength > 0 ? mImagePickerFitLength : DEFAULT_PICKER_FIT_LENGTH;
        opt.inSampleSize = calculateInSampleSize(opt, fittedSize, fittedSize);
        opt.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filepath, opt);

        if (bitmap == null) {
            PELog.e("Failed to decode:" + filepath);
            return null;
        }

        // rotate
        try {
            ExifInterface exif = new ExifInterface(filepath);
            int exifDegree = 0;
            // Only the three plain rotations are handled; any other orientation value, including
            // mirrored ones, leaves the bitmap as decoded.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    exifDegree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    exifDegree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    exifDegree = 270;
                    break;
            }
            if (exifDegree > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(exifDegree);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (Exception e) {
            // no exif info
            PELog.w("No EXIF: " + filepath);
        }

        // encode bitmap to png or jpg
        // save resized bitmap to cache
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        String cachedFilePath;
        // JPEG is written unless the source was PNG or the JPEG check fails, so PNG input keeps
        // its format. Quality 100 matters only for JPEG.
        if (!mimeType.equals("image/png") && PEUtils.isCCImageInitWithJpgDataAvailable()) {
            // encode bitmap to jpg
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);
            cachedFilePath = PlatformFunctions.makeCachePath("cameraImage.jpg");
        } else {
            // encode bitmap to png
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
            cachedFilePath = PlatformFunctions.makeCachePath("cameraImage.png");
        }

        PlatformFunctions.writeToFile(cachedFilePath, byteStream.toByteArray(), true);

        return cachedFilePath;
    }

    /**
     * Measures the usable window area. From API 30 that is the window bounds minus system bar
     * insets, before that the visible display frame. After a baseline size exists, any later
     * different size is sent to the game as an "onResizeWindow" command. For example, the first
     * 2400 by 1080 is only stored, and a later 1200 by 1080 queues the command with those numbers.
     */
    private void checkWindowSize(final String tag) {
        int width = 0, height = 0;
        if (30 <= Build.VERSION.SDK_INT) {
            final WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
            final Rect bounds = metrics.getBounds();
            final WindowInsets insets = metrics.getWindowInsets();
            Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
            width = Math.max(0, bounds.width() - systemBars.left - systemBars.right);
            height = Math.max(0, bounds.height() - systemBars.top - systemBars.bottom);
        } else {
            final Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            width = Math.max(0, frame.width());
            height = Math.max(0, frame.height());
        }
        if (width > 0 && height > 0 && (mLastWidth != width || mLastHeight != height)) {
            if (mLastWidth != 0 && mLastHeight != 0) {
                final String[] commands = {"width", Integer.toString(width), "height", Integer.toString(height)};
                PlatformFunctions.queueCommandJNI("onResizeWindow", commands);
            }
            mLastWidth = width;
            mLastHeight = height;
        }
    }

    /**
     * A delay of zero or less measures right away on the calling thread; longer delays post the
     * check to the main looper.
     */
    private void checkWindowSizeDelayed(final String tag, long delay) {
        if (delay <= 0) {
            checkWindowSize(tag);
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkWindowSizeFor(GameActivity.this, tag);
                }
            }, delay);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Measures at 0, 500, 1000, 1500 and 2000 ms, since the new window size may settle only
        // some time after the callback.
        for (long delay = 0; delay <= 2000; delay += 500) {
            checkWindowSizeDelayed("onMultiWindowModeChanged" + delay, delay);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (long delay = 0; delay <= 2000; delay += 500) {
            checkWindowSizeDelayed("onConfigurationChanged" + delay, delay);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launch that is not the task root is treated as a second instance, except under isDkids
        // before any instance has registered itself in sApp.
        if (!isTaskRoot() && (!PEUtils.isDkids() || sApp != null)) {
            // Another instance runs the game: it gets what this launch carries, and this one closes.
            handleExtras(getIntent());
            handleCustomUrlScheme(getIntent());
            finish();
            return;
        }

        // From API 28 the layout may extend into the short-edge display cutout.
        if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
            final WindowManager.LayoutParams attrib = getWindow().getAttributes();
            DisplayCutoutHelper.enableShortEdgeCutout(attrib);
            getWindow().setAttributes(attrib);
        }

        // With a secure window, screenshots and recordings of the window are blocked, and from API
        // 29 other apps are also denied capture of this app's audio.
        if (App.get().shouldUseSecureWindow()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

            if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                AudioManager audioManager = (AudioManager) Cocos2dxActivity.getContext().getSystemService(Context.AUDIO_SERVICE);
                AudioInsetsHelper.disallowAudioCapture(audioManager);
            }
        }

        if (PEUtils.isDkids()) {
            // Under isDkids, without debug logging, the activity closes unless the launching
            // package is signed like this one.
            if (!PELog.isDebugEnabled() && !checkSignatures()) {
                finish();
                return;
            }

            Intent intent = getIntent();
            if (intent != null) {
                int flags = intent.getFlags();
                // The intent is started again with the no-history flag cleared, and this instance
                // finishes before any game set-up.
                if ((flags & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
                    intent.setFlags(flags & ~Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // relaunch without the no-history flag
                    startActivityForResult(intent, REQUEST_CODE_UNUSED);
                    finish();
                    return;
                }
            }
        }

        initAnalytics();

        GameActivity.sApp = this;

        mRecorder = new PEVoiceRecorder(this);

        // The Cocos2d-x frame layout is placed inside the "FrameLayoutForGL" container of the root
        // layout, and drops are accepted on that container from API 24.
        setContentView(App.get().getResourceId("root", "layout"));
        FrameLayout frameLayout = (FrameLayout) findViewById(App.get().getResourceId("FrameLayoutForGL", "id"));
        frameLayout.addView(mFrameLayout);
        if (24 <= Build.VERSION.SDK_INT) {
            frameLayout.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View view, DragEvent dragEvent) {
                    switch (dragEvent.getAction()) {
                        case DragEvent.ACTION_DROP:
                            DragLocaleHelper.requestDragPermissions(GameActivity.this, dragEvent);
                            ClipData clip = dragEvent.getClipData();
                            if (clip != null) {
                                for (int i = 0; i < clip.getItemCount(); i++) {
                                    ClipData.Item item = clip.getItemAt(i);
                                    Uri uri = item.getUri();
                                    if (uri != null) {
                                        String path = FileUtil.getAccessiblePathFromURI(GameActivity.this, uri);
                                        if (path != null) {
                                            PlatformFunctions.onCustomUrlScheme("file://" + path);
                                        } else {
                                            PlatformFunctions.onCustomUrlScheme(uri.toString());
                                        }
                                    }
                                }
                            }
                        // Returning true for DRAG_STARTED is what keeps the view receiving the
                        // later events of the drag, including the drop.
                        case DragEvent.ACTION_DRAG_STARTED:
                        case DragEvent.ACTION_DRAG_ENTERED:
                        case DragEvent.ACTION_DRAG_EXITED:
                        case DragEvent.ACTION_DRAG_LOCATION:
                        case DragEvent.ACTION_DRAG_ENDED:
                            return true;
                    }
                    return false;
                }
            });
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getGLSurfaceView().requestFocus();

        mVideoManager = new VideoManager(this, findViewById(App.get().getResourceId("video_widget", "id")));
        mVideoManager.setOnStartListener(new VideoManager.OnStartListener() {
            @Override
            public void onStart(String filePath) {
                PlatformFunctions.onMovieStart(filePath);
            }
        });

        mVideoManager.setOnCompleteListener(new VideoManager.OnCompleteListener() {
            @Override
            public void onComplete(String filePath) {
                PlatformFunctions.onMovieComplete(filePath);
            }
        });

        mVideoManager.setOnCloseListener(new VideoManager.OnCloseListener() {
            @Override
            public void onClose() {
                PlatformFunctions.onMovieClose();
            }
        });

        // Storage is requested at startup; two denials lead to the dialog whose negative button
        // quits the app.
        checkPermissionStorage();

        ignoreFileExposureCheck();

        initCameraManager();
        initScreenRecorder();

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        NotificationUtil.createChannelProjection();

        checkWindowSize("onCreate");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the recorder's AudioManager is available, volume keys always change the music
        // stream with the system volume UI, and the key is consumed.
        if (mRecorder != null && mRecorder.getAudioManager() != null) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                mRecorder.getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                mRecorder.getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        if (PEUtils.hasWirelessDisplay()) {
            PEUtils.setNetworkExpected(false);
        } else {
            PEUtils.setNetworkExpected(true);
        }

        // With auto-rotate off the screen stays in one landscape orientation; with it on, either
        // landscape side is allowed.
        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // Extras and VIEW data are checked on every start, not just on create, so an intent
        // delivered to a stopped activity is still handled. The VIEW data is cleared after use.
        handleExtras(getIntent());
        handleCustomUrlScheme(getIntent());
        getAgeSignalsHandler().checkAgeSignals();

        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PECaptureTypeCamera:
            case PECaptureTypeVideo:
            case PECaptureTypeAlbum:
                onActivityResultPickImage(requestCode, resultCode, data);
                break;
            case PECaptureTypeScreenVideo:
                onActivityResultScreenVideo(requestCode, resultCode, data);
                break;
            case PEMimeTypeAudio:
            case PEMimeTypeVideo:
            case PEMimeTypeImage:
                onActivityResultPickFile(requestCode, resultCode, data);
                break;
            // CameraActivity returns its file in the "filepath" extra. Photos go through the same
            // resize and rotate step as other picks, and videos are passed on unchanged.
            case PECaptureTypeCustomizedCamera:
                PlatformFunctions.onCameraImage(
                        RESULT_OK == resultCode && data != null && data.getExtras() != null ? resizeRotateImage(data.getExtras().getString("filepath")) : null);
                break;
            case PECaptureTypeCustomizedVideo:
                if (RESULT_OK == resultCode && data != null && data.getExtras() != null) {
                    PlatformFunctions.onCameraImage(data.getExtras().getString("filepath"));
                } else {
                    PlatformFunctions.onCameraImage(null);
                }
                break;
            case PLAY_MOVIE:
                onActivityResultPlayMovie(requestCode, resultCode, data);
                break;
            case BARCODE_SCAN:
                onActivityResultScanBarcode(requestCode, resultCode, data);
                break;
            case MANAGE_WRITE_SETTINGS:
                onActivityResultManageWriteSettings(requestCode, resultCode, data);
                break;
            case APP_SETTINGS_STORAGE:
            case APP_SETTINGS_CAMERA:
            case APP_SETTINGS_AUDIO:
            case APP_SETTINGS_NOTIFICATION:
                onActivityResultAppSettings(requestCode, resultCode, data);
                break;
            case CREATE_DOCUMENT:
                onActivityResultCreateDocument(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Every case follows the same pattern: a grant repeats the blocked action with the stored
        // arguments. A first denial (count 1) asks again, with a rationale where one exists. A
        // later denial reports failure to the game where a callback is waiting and offers the app
        // settings screen.
        switch (requestCode) {
            case REQUEST_PERMISSION_STORAGE:
                // A granted storage permission needs no follow-up, since the app was already
                // running.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    if (1 == getRequestPermissionCount(requestCode)) {
                        checkPermissionStorage();
                    } else {
                        salvageDontAskAgain(APP_SETTINGS_STORAGE, true);
                    }
                }
                break;
            case REQUEST_PERMISSION_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchImagePicker(mPendingCameraType, mPendingCameraWidth, mPendingCameraHeight);
                } else {
                    if (1 == getRequestPermissionCount(requestCode)) {
                        checkPermissionCamera(mPendingCameraType, mPendingCameraWidth, mPendingCameraHeight, App.get().getResourceStringByNames("rationale_permission_camera"));
                    } else {
                        PlatformFunctions.onCameraImage(null);
                        salvageDontAskAgain(APP_SETTINGS_CAMERA, false);
                    }
                }
                break;
            case REQUEST_PERMISSION_MICROPHONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PlatformFunctions.startVoiceRecording(mPendingRecordingPath, mPendingRecordingInterval);
                } else {
                    if (1 == getRequestPermissionCount(requestCode)) {
                        checkPermissionMicrophone(mPendingRecordingPath, mPendingRecordingInterval, App.get().getResourceStringByNames("rationale_permission_microphone"));
                    } else {
                        PlatformFunctions.onRecordComplete(null);
                        salvageDontAskAgain(APP_SETTINGS_AUDIO, false);
                    }
                }
                break;
            case REQUEST_PERMISSION_BARCODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanBarcode();
                } else {
                    if (1 == getRequestPermissionCount(requestCode)) {
                        checkPermissionBarcode(App.get().getResourceStringByNames("rationale_permission_barcode"));
                    } else {
                        PlatformFunctions.onScanBarcode(null);
                        // Barcode shares the camera settings code, so returning from settings
                        // repeats the check with the stored camera arguments.
                        salvageDontAskAgain(APP_SETTINGS_CAMERA, false);
                    }
                }
                break;
            case REQUEST_PERMISSION_SCREEN_RECORDER:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScreenRecorder();
                } else {
                    if (1 == getRequestPermissionCount(requestCode)) {
                        checkPermissionScreenRecorder();
                    } else {
                        PlatformFunctions.onScreenRecordingStarted(false);
                        salvageDontAskAgain(APP_SETTINGS_NOTIFICATION, false);
                    }
                }
                break;
        }
    }

    /**
     * Starts the video widget on the given files and moves the GL surface out of the top layer, so
     * other views of the window can draw over it.
     */
    public void playMovies(String[] filePaths) {
        if (mVideoManager != null) {
            mVideoManager.start(filePaths);
            getGLSurfaceView().setZOrderOnTop(false);
        }
    }

    /**
     * Handles only youtu.be links, whose last path segment is the video id, and passes that id to
     * a vnd.youtube: view intent. Other hosts return false. A failed launch, or a URI with no
     * host, runs the movie-end handler and also returns false.
     */
    public boolean playYoutube(Uri uri) {
        try {
            if (uri.getHost().equals("youtu.be")) {
                String videoId = uri.getLastPathSegment();

                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setData(Uri.parse("vnd.youtube:" + videoId));
                intent.putExtra("VIDEO_ID", videoId);
                startActivityForResult(intent, PLAY_MOVIE);
                return true;
            }
        } catch (Throwable error) {
            onActivityResultPlayMovie(PLAY_MOVIE, RESULT_CANCELED, null);
        }
        return false;
    }

    public void closeMovies() {
        // Posted so that the video widget is closed on the main thread, whichever thread calls
        // this.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getVideoManager(GameActivity.this) != null) {
                    getVideoManager(GameActivity.this).close();
                }
            }
        });
    }

    /**
     * After a permission grant, onRequestPermissionsResult calls this again. A scanner that cannot
     * be started reports an empty result.
     */
    public void scanBarcode() {
        if (!checkPermissionBarcode()) return;

        final Intent intent = new Intent(this, CaptureActivity.class);
        intent.setAction("com.google.zxing.client.android.SCAN");
        // A display duration of 0 ms is passed so the scanner returns its result immediately.
        intent.putExtra("RESULT_DISPLAY_DURATION_MS", 0L);

        try {
            startActivityForResult(intent, BARCODE_SCAN);
        } catch (Throwable e) {
            onActivityResultScanBarcode(BARCODE_SCAN, RESULT_CANCELED, null);
        }
    }

    public void crashlyticsLog(String message) {
        if (mAnalytics != null) {
            mAnalytics.crashlyticsLog(message);
        }
    }

    public void crashlyticsSetString(String key, String value) {
        if (mAnalytics != null) {
            mAnalytics.crashlyticsSetString(key, value);
        }
    }

    public void crashlyticsSetInt(String key, int value) {
        if (mAnalytics != null) {
            mAnalytics.crashlyticsSetInt(key, value);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Leaving the foreground pauses video and stops any recording. When no recording is
        // running, stopScreenRecorder still reports a failed stop to the game.
        if (mVideoManager != null) {
            mVideoManager.pause();
        }
        stopScreenRecorder();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mVideoManager != null) {
            mVideoManager.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mVideoManager != null) {
            mVideoManager.pause();
        }
        stopScreenRecorder();
    }

    /**
     * Turns the display rotation into degrees with the opposite sign, so a 90-degree display
     * rotation returns -90 and 270 returns 90.
     */
    public int getOrientation() {
        Display display = ((WindowManager) Cocos2dxActivity.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int rotation = display.getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return -90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 90;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }

    /**
     * Compares the first signature of the calling package with this app's own. If either lookup
     * fails, for example because no calling package is known, that slot stays null and the check
     * fails.
     */
    private boolean checkSignatures() {
        String callingPackage = getCallingPackage();
        String ourPackage = getPackageName();
        String[] packages = {callingPackage, ourPackage};
        Signature[] signatures = new Signature[packages.length];

        for (int i = 0; i < packages.length; i++) {
            try {
                signatures[i] = getPackageManager().getPackageInfo(packages[i], PackageManager.GET_SIGNATURES).signatures[0];
            } catch (Throwable ignore) {
            }
        }

        return signatures[0] != null
                && signatures[1] != null
                && signatures[0].equals(signatures[1]);
    }

    private void initCameraManager() {
        if (Build.VERSION.SDK_INT < 23) return;
        mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Prepares the recorder, projection manager and display metrics when screen recording is
     * available. The record size starts at the display's pixel size. It is then narrowed to the
     * largest recorder output size, by CompareSizesByArea, of the first camera that is not
     * front-facing and that fits within the display. If no size fits, the display size stays.
     */
    private void initScreenRecorder() {
        if (PEUtils.isScreenRecorderAvailable()) {
            mMediaRecorder = new MediaRecorder();

            mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            mDisplayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
            mScreenRecordWidth = mDisplayMetrics.widthPixels;
            mScreenRecordHeight = mDisplayMetrics.heightPixels;

            if (mCameraManager != null) {
                try {
                    String[] cameraIds = mCameraManager.getCameraIdList();
                    for (String cameraId : cameraIds) {
                        CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(cameraId);
                        // the first camera that is not front facing decides the size
                        if (characteristics.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_FRONT) {
                            //get appropriate video resolution based on phone size
                            Size[] supported = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(MediaRecorder.class);
                            Size appropriate = chooseOptimalSize(supported, mScreenRecordWidth, mScreenRecordHeight);
                            if (appropriate != null) {
                                mScreenRecordWidth = appropriate.getWidth();
                                mScreenRecordHeight = appropriate.getHeight();
                            }
                            break;
                        }
                    }
                } catch (Throwable t) {
                    PELog.e(t, "Configure screen recorder by camera failed");
                }
            }
        }
    }

    private boolean prepareScreenRecorder() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;

        try {
            // The reset clears the last session, so the same MediaRecorder object can be prepared
            // again for every recording.
            mMediaRecorder.reset();

            mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mediaRecorder, int what, int extra) {
                    PELog.d("what=" + what + ",extra=" + extra);
                }
            });

            // The setters run in the order MediaRecorder requires: sources, then output format,
            // then encoders and video settings, then output file and prepare. Audio source and
            // audio encoder share one condition, so without the microphone permission the file has
            // video only.
            if (checkPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            if (checkPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            }
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // 5 * 1024 * 1000 = 5,120,000 bits per second, at 30 frames per second and the size
            // chosen in initScreenRecorder.
            mMediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1000);
            mMediaRecorder.setVideoFrameRate(30);
            mMediaRecorder.setVideoSize(mScreenRecordWidth, mScreenRecordHeight);

            mMediaReocordUri = FileUtil.createTemp(this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4");
            mMediaRecordFile = getContentResolver().openFileDescriptor(mMediaReocordUri, "rw");
            mMediaRecorder.setOutputFile(mMediaRecordFile.getFileDescriptor());

            mMediaRecorder.prepare();
            PELog.d("MediaRecorder prepared");
            return true;
        } catch (Exception e) {
            // On failure the output descriptor is closed and the temporary video entry removed, so
            // a later attempt starts clean.
            if (mMediaRecordFile != null) {
                try { mMediaRecordFile.close(); } catch (IOException ignore) {}
                mMediaRecordFile = null;
            }
            FileUtil.deleteTemp(this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            PELog.e(e, "MediaRecorder prepare failed");

            return false;
        }
    }

    /**
     * Keeps the sizes no wider than maxWidth and no taller than maxHeight and returns the largest
     * by CompareSizesByArea. For a 2400 by 1080 limit, 1920 by 1080 and 1280 by 720 are kept and
     * 3840 by 2160 is dropped. Returns null when none fit.
     */
    private static Size chooseOptimalSize(Size[] supportedSizes, int maxWidth, int maxHeight) {
        List<Size> supportedSizeList = new ArrayList<Size>();
        for (Size appropriateSize : supportedSizes) {
            if (appropriateSize.getWidth() <= maxWidth && appropriateSize.getHeight() <= maxHeight) {
                supportedSizeList.add(appropriateSize);
            }
        }
        return (supportedSizeList.size() > 0) ? Collections.max(supportedSizeList, new CompareSizesByArea()) : null;
    }

    /**
     * Takes two passes. With no projection yet, it starts the service and asks the user for
     * capture consent. The consent result stores the projection and calls this method again, which
     * then prepares the recorder and starts it. The outcome always reaches the game through
     * onScreenRecordingStarted. Without the notification permission on API 33 and up, the
     * permission flow reports it instead.
     */
    public void startScreenRecorder() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            PlatformFunctions.onScreenRecordingStarted(false);
            return;
        }

        if (checkPermissionScreenRecorder()) {
            startProjectionService();

            if (mMediaProjection == null) {
                try {
                    startActivityForResult(mProjectionManager.createScreenCaptureIntent(), PECaptureTypeScreenVideo);
                } catch (Throwable t) {
                    PELog.e(t, "MediaRecorder start failed");
                    PlatformFunctions.onScreenRecordingStarted(false);
                }
                return;
            }

            if (prepareScreenRecorder()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The virtual display is created only after prepare, because it
                            // renders into the recorder's input surface, which exists only once
                            // prepared.
                            setVirtualDisplay(GameActivity.this, createVirtualDisplayOf(GameActivity.this));
                            getMediaRecorder(GameActivity.this).start();
                            PlatformFunctions.onScreenRecordingStarted(true);
                            PELog.d("MediaRecorder started");
                        } catch (Exception e) {
                            PELog.e(e, "MediaRecorder start failed");
                            PlatformFunctions.onScreenRecordingStarted(false);
                        }
                    }
                });
            } else {
                PlatformFunctions.onScreenRecordingStarted(false);
            }
        }
    }

    /**
     * Mirrors the screen at the record size and the display's density into the recorder surface,
     * so the encoder receives every frame.
     */
    private VirtualDisplay createVirtualDisplay() {
        return mMediaProjection.createVirtualDisplay("ScreenRecorder",
                mScreenRecordWidth, mScreenRecordHeight, mDisplayMetrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mMediaRecorder.getSurface(), null, null);
    }

    public void stopScreenRecorder() {
        stopScreenRecorder(false);
    }

    public void stopScreenRecorderAndShare() {
        stopScreenRecorder(true);
    }

    /**
     * Does nothing but report failure when no virtual display exists. Otherwise it stops the
     * projection service first, then, on the main thread, stops and resets the recorder, releases
     * the display and closes the output file. The share notification is posted only when the
     * recorder stopped cleanly and sharing was asked for.
     */
    private void stopScreenRecorder(final boolean shouldShare) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || mVirtualDisplay == null) {
            PlatformFunctions.onScreenRecordingStopped(false);
            return;
        }

        stopProjectionService();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                if (getMediaRecorder(GameActivity.this) != null) {
                    try {
                        // MediaRecorder.stop throws when no usable data was recorded; that case is
                        // reported as a failed stop, but clean-up still continues.
                        getMediaRecorder(GameActivity.this).stop();
                        getMediaRecorder(GameActivity.this).reset();
                        PELog.d("MediaRecorder stopped");
                        PlatformFunctions.onScreenRecordingStopped(true);
                        success = true;
                    } catch (Exception e) {
                        PELog.e(e, "MediaRecorder stop failed");
                        PlatformFunctions.onScreenRecordingStopped(false);
                    }
                }
                if (getVirtualDisplay(GameActivity.this) != null) {
                    getVirtualDisplay(GameActivity.this).release();
                    setVirtualDisplay(GameActivity.this, null);
                }
                if (getRecordFile(GameActivity.this) != null) {
                    try {
                        getRecordFile(GameActivity.this).close();
                        clearRecordFile(GameActivity.this);
                    } catch (Exception e) {
                        PELog.e(e, "MediaRecorder close failed");
                    }
                }

                if (success && shouldShare) {
                    notifyScreenRecordedFor(GameActivity.this,
                            App.get().getResourceStringByNames("projection_saved_title"),
                            App.get().getResourceStringByNames("projection_saved_message"));
                }
            }
        });
    }

    /**
     * A cancelled consent is reported as a failed start. On OK the projection is kept with a
     * callback that stops recording if the projection ends elsewhere, and startScreenRecorder runs
     * again to record.
     */
    public void onActivityResultScreenVideo(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                RESULT_OK != resultCode) {
            PlatformFunctions.onScreenRecordingStarted(false);
            return;
        }

        try {
            mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
            mMediaProjectionCallback = new MediaProjectionCallback();
            mMediaProjection.registerCallback(mMediaProjectionCallback, null);
            startScreenRecorder();
        } catch (Throwable t) {
            PELog.e(t, "Failed to start screen recorder");
            PlatformFunctions.onScreenRecordingStarted(false);
        }
    }

    public class MediaProjectionCallback extends MediaProjection.Callback {
        private MediaProjectionCallback() {
        }

        /**
         * Called when the projection is ended from outside the app; it stops recording without the
         * share notification.
         */
        @Override
        public void onStop() {
            stopScreenRecorder();
        }
    }

    public static GameActivity get() {
        return sApp;
    }

    /**
     * Posts a notification that opens the recorded video, or any video viewer when no URI exists,
     * and shows the title as a toast. The id comes from uptime milliseconds, so successive
     * recordings get separate notifications.
     */
    private void notifyScreenRecorded(String title, String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        if (mMediaReocordUri != null) {
            intent.setData(mMediaReocordUri);
        } else {
            intent.setType("video/*");
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationManagerCompat nm = new NotificationManagerCompat(this);

        int notificationId = (int) SystemClock.uptimeMillis();
        String channelId = NotificationUtil.CHANNEL_ID_PROJECTION;
        Notification notification = NotificationUtil.build(channelId, title, text, intent);

        // read the notification extras; before API 19 they are only reachable by reflection
        Bundle extras = null;
        int sdk = Build.VERSION.SDK_INT;
        // From API 19 the extras are a public field; on 16 to 18 they are read by reflection under
        // the shared lock. A failure sets the shared flag, so later calls do not try again.
        if (sdk >= 19) {
            extras = notification.extras;
        } else if (sdk >= 16) {
            synchronized (NotificationCompatJellybean.sExtrasLock) {
                if (!NotificationCompatJellybean.sExtrasFieldAccessFailed) {
                    try {
                        if (NotificationCompatJellybean.sExtrasField == null) {
                            Field extrasField = Notification.class.getDeclaredField("extras");
                            if (!Bundle.class.isAssignableFrom(extrasField.getType())) {
                                Log.e("NotificationCompat", "Notification.extras field is not of type Bundle");
                                NotificationCompatJellybean.sExtrasFieldAccessFailed = true;
                            } else {
                                extrasField.setAccessible(true);
                                NotificationCompatJellybean.sExtrasField = extrasField;
                            }
                        }
                        if (NotificationCompatJellybean.sExtrasField != null) {
                            extras = (Bundle) NotificationCompatJellybean.sExtrasField.get(notification);
                            if (extras == null) {
                                extras = new Bundle();
                                NotificationCompatJellybean.sExtrasField.set(notification, extras);
                            }
                        }
                    } catch (IllegalAccessException | NoSuchFieldException e) {
                        Log.e("NotificationCompat", "Unable to access notification extras", e);
                        NotificationCompatJellybean.sExtrasFieldAccessFailed = true;
                        extras = null;
                    }
                }
            }
        }

        // When the extras ask for the side channel, the notification is queued there and any copy
        // posted under the same id is cancelled; otherwise it is posted directly.
        if (extras != null && extras.getBoolean("android.support.useSideChannel")) {
            NotificationManagerCompat.NotifyTask task = new NotificationManagerCompat.NotifyTask(nm.mContext.getPackageName(), notificationId, notification);
            nm.pushSideChannelQueue(task);
            nm.mNotificationManager.cancel(null, notificationId);
        } else {
            nm.mNotificationManager.notify(null, notificationId, notification);
        }

        Toast.makeText(getApplicationContext(), title, Toast.LENGTH_LONG).show();
    }

    public static void notifyScreenRecordedFor(final GameActivity activity, String title, String text) {
        activity.notifyScreenRecorded(title, text);
    }

    /**
     * Static accessors that let the anonymous Runnables and the projection callback reach this
     * activity's private recorder, display, file and helper methods.
     */
    public static MediaRecorder getMediaRecorder(GameActivity activity) {
        return activity.mMediaRecorder;
    }

    public static VirtualDisplay getVirtualDisplay(GameActivity activity) {
        return activity.mVirtualDisplay;
    }

    public static void setVirtualDisplay(GameActivity activity, VirtualDisplay virtualDisplay) {
        activity.mVirtualDisplay = virtualDisplay;
    }

    public static ParcelFileDescriptor getRecordFile(GameActivity activity) {
        return activity.mMediaRecordFile;
    }

    /**
     * Only drops the reference; stopScreenRecorder closes the descriptor before calling this.
     */
    public static void clearRecordFile(GameActivity activity) {
        activity.mMediaRecordFile = null;
    }

    public static void deleteTempFiles(GameActivity activity, int requestCode) {
        activity.deleteTemp(requestCode);
    }

    public static String getLatestPathFor(GameActivity activity, int requestCode) {
        return activity.getLatestAccessiblePathFromURI(requestCode);
    }

    /**
     * Returns the newest MediaStore entry path for camera or video results, and null for any other
     * request code.
     */
    private String getLatestAccessiblePathFromURI(int requestCode) {
        if (PECaptureTypeCamera == requestCode) {
            return FileUtil.getLatestAccessiblePathFromURI(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else if (PECaptureTypeVideo == requestCode) {
            return FileUtil.getLatestAccessiblePathFromURI(this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }
        return null;
    }

    public static VirtualDisplay createVirtualDisplayOf(GameActivity activity) {
        return activity.createVirtualDisplay();
    }

    public static void openAppSettingsFor(final GameActivity activity, int requestCode) {
        activity.openAppSettings(requestCode);
    }

    public static void checkWindowSizeFor(GameActivity activity, String tag) {
        activity.checkWindowSize(tag);
    }
}

/*
 * Sets single fields on a camera2 CaptureRequest.Builder: four fixed autofocus modes, a crop
 * region for zoom, scene, white-balance, auto-exposure and flash modes taken from the caller, and
 * a focus distance of zero. Each call changes only the builder; nothing reaches the camera until
 * the caller builds and submits the request.
 */
package app.compat;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;

/**
 * Helpers for CaptureRequest.Builder field setters (AF_MODE, SCENE_MODE, FLASH_MODE,
 * SCALER_CROP_REGION, AE_MODE, AWB_MODE, LENS_FOCUS_DISTANCE).
 */
public abstract class CameraRequestHelper {
    public static void setAfModeOff(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
    }

    public static void setAfModeAuto(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
    }

    /**
     * zoomRect is read in the sensor's active-array coordinates; a region smaller than the full
     * array gives digital zoom.
     */
    public static void setScalerCropRegion(CaptureRequest.Builder builder, Rect zoomRect) {
        builder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
    }

    /**
     * The boxed Integer goes straight into the key, whose value type is Integer.
     */
    public static void setSceneMode(CaptureRequest.Builder builder, Integer sceneMode) {
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneMode);
    }

    public static void setAfModeContinuousVideo(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
    }

    public static void setAwbMode(CaptureRequest.Builder builder, Integer wbMode) {
        builder.set(CaptureRequest.CONTROL_AWB_MODE, wbMode);
    }

    public static void setAfModeContinuousPicture(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
    }

    public static void setAeMode(CaptureRequest.Builder previewRequestBuilder, Integer aeMode) {
        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
    }

    public static void resetFocusDistance(CaptureRequest.Builder builder) {
        // Focus distance is in diopters, so 0 means focus at infinity; it is used when autofocus
        // is off, as after setAfModeOff.
        builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0f);
    }

    public static void setFlashMode(CaptureRequest.Builder builder, Integer flashMode) {
        builder.set(CaptureRequest.FLASH_MODE, flashMode);
    }
}

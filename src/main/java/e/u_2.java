package e;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.util.Size;
import android.view.Surface;

/**
 * Helpers for CameraCharacteristics.get, StreamConfigurationMap.getOutputSizes,
 * MediaProjection.createVirtualDisplay and MediaProjection.registerCallback.
 */
public abstract class u_2 {
    public static Object k(CameraCharacteristics characteristics) {
        return characteristics.get(CameraCharacteristics.LENS_FACING);
    }

    public static Object C(CameraCharacteristics characteristics) {
        return characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    }

    /**
     * The sizes a MediaRecorder can record from this camera.
     */
    public static Size[] x(StreamConfigurationMap map) {
        return map.getOutputSizes(MediaRecorder.class);
    }

    public static VirtualDisplay g(MediaProjection projection, int width, int height, int dpi, Surface surface) {
        // Auto mirror shows the default display's content on the virtual display.
        return projection.createVirtualDisplay("ScreenRecorder", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
    }

    public static void t(MediaProjection projection, MediaProjection.Callback callback) {
        // A null handler: the callbacks come on the main thread, where GameActivity registers.
        projection.registerCallback(callback, null);
    }
}

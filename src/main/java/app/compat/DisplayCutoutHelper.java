/*
 * Lets a window's content extend into the display cutout along the screen's short edges.
 */
package app.compat;

import android.view.WindowManager;

public abstract class DisplayCutoutHelper {
    public static void enableShortEdgeCutout(WindowManager.LayoutParams lp) {
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.
                LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}

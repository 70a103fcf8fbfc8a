/*
 * Orders sizes by width times height, smallest area first, so 640x480 (307200) sorts before
 * 800x600 (480000).
 */
package jp.obtarel.programming;

import android.util.Size;

import java.util.Comparator;

/**
 * Compares two sizes by their areas.
 */
public class CompareSizesByArea implements Comparator<Size> {
    @Override
    public int compare(Size lhs, Size rhs) {
        // The product is taken in long so that large sizes do not overflow.
        return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
    }
}

/*
 * Stand-in for AndroidX core's AccessibilityNodeInfoCompat as AccessibilityClickableSpanCompat uses
 * it: the host that holds the platform node its clicks act on.
 */
package androidx.core.view.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

public final class AccessibilityNodeInfoCompat {
    public final AccessibilityNodeInfo nodeInfo;

    public AccessibilityNodeInfoCompat(AccessibilityNodeInfo nodeInfo) {
        this.nodeInfo = nodeInfo;
    }
}

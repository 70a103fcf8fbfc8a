/*
 * Stand-in for AndroidX core's AccessibilityNodeInfoCompat as AccessibilityClickSpan uses it: the
 * host that holds the platform node its clicks act on.
 */
package app.compat;

import android.view.accessibility.AccessibilityNodeInfo;

public final class AccessibilityNodeHost {
    public final AccessibilityNodeInfo nodeInfo;

    public AccessibilityNodeHost(AccessibilityNodeInfo nodeInfo) {
        this.nodeInfo = nodeInfo;
    }
}

/*
 * Carries a span id, a host node and an action id; a click performs that action on the host's node
 * and passes the span id in the arguments, so the node's action handler can tell which span inside
 * its text was clicked.
 */
package androidx.core.view.accessibility;

import android.os.Build;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Clickable span that turns a click into an accessibility action on the host's node.
 */
public final class AccessibilityClickableSpanCompat extends ClickableSpan {
    /**
     * spanId reaches the host only through the action arguments, while actionId chooses which
     * action the host node performs.
     */
    public final int spanId;
    public final AccessibilityNodeInfoCompat host;
    public final int actionId;

    public AccessibilityClickableSpanCompat(int spanId, AccessibilityNodeInfoCompat host, int actionId) {
        this.spanId = spanId;
        this.host = host;
        this.actionId = actionId;
    }

    @Override
    public final void onClick(View view) {
        Bundle args = new Bundle();
        args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        // From API 16 the span id goes to the host's node in the action arguments; older releases
        // perform no action.
        if (Build.VERSION.SDK_INT >= 16) {
            this.host.nodeInfo.performAction(this.actionId, args);
        } else {
            this.host.getClass();
        }
    }
}

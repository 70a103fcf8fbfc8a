/*
 * Stand-in for AndroidX Activity's back-invoked callback, under the name BackInvokedHelper uses:
 * a platform OnBackInvokedCallback that runs the given action.
 */
package androidx.activity;

import android.window.OnBackInvokedCallback;

public class l_2 implements OnBackInvokedCallback {
    private final Runnable a;

    public l_2(Runnable onBack) {
        a = onBack;
    }

    @Override
    public void onBackInvoked() {
        a.run();
    }
}

/*
 * Registers a back-invoked callback at overlay priority, so it is offered back events before
 * callbacks registered at default priority.
 */
package app.compat;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class BackInvokedHelper {
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher,
                                            OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
    }
}

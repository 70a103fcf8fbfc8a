/*
 * Requests access to the URIs carried by a drag event, and compares a LocaleList with any object.
 */
package app.compat;

import android.os.LocaleList;
import android.view.DragEvent;

import jp.obtarel.programming.GameActivity;

/**
 * Helpers for Activity.requestDragAndDropPermissions
 * and LocaleList.equals(Object).
 */
public abstract class DragLocaleHelper {
    public static void requestDragPermissions(GameActivity activity, DragEvent event) {
        activity.requestDragAndDropPermissions(event);
    }

    /**
     * The receiver is the second parameter, so other may be null, which gives false.
     */
    public static boolean localeListEquals(Object other, LocaleList thisLL) {
        return thisLL.equals(other);
    }
}

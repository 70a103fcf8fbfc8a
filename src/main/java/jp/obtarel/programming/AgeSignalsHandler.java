/*
 * Each check sends one request through the manager built in the constructor. On completion, either
 * the result fields or the error code become a single onAgeSignals command, queued to the native
 * side through PlatformFunctions. A check starts from a direct call or from handleCustomUrlScheme
 * when a link's host matches. The outcome arrives only through the task listener, so
 * checkAgeSignals itself returns nothing about it.
 */
package jp.obtarel.programming;

import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;

/**
 * Asks Play's age signals service and tells the game the outcome as "onAgeSignals" with
 * "status", "ageLower", "ageUpper" (empty where unknown) and "error" (the service's error code,
 * empty on success).
 */
public class AgeSignalsHandler {
    /** The host of the link that asks for the age signals to be checked again. */
    private static final String HOST = "agesignals";
    /**
     * Sent as the error when the failure is not an AgeSignalsException, which includes a failed
     * task with no exception attached.
     */
    private static final String INTERNAL_ERROR = "-100";

    private final AgeSignalsManager mManager;

    public AgeSignalsHandler(GameActivity activity) {
        mManager = AgeSignalsManagerFactory.create(activity.getApplicationContext());
    }

    public void checkAgeSignals() {
        mManager.checkAgeSignals(AgeSignalsRequest.builder().build())
                .addOnCompleteListener(new OnCompleteListener<AgeSignalsResult>() {
                    @Override
                    public void onComplete(Task<AgeSignalsResult> task) {
                        if (task.isSuccessful()) {
                            AgeSignalsResult result = task.getResult();
                            // Each null field becomes an empty string, and the empty error value
                            // marks success.
                            send(text(result.userStatus()), text(result.ageLower()), text(result.ageUpper()), "");
                        } else {
                            Exception e = task.getException();
                            send("", "", "", e instanceof AgeSignalsException
                                    ? String.valueOf(((AgeSignalsException) e).getErrorCode()) : INTERNAL_ERROR);
                        }
                    }
                });
    }

    public boolean handleCustomUrlScheme(Uri uri) {
        // Only the host is compared, so the scheme, path and query play no part in the match.
        if (!HOST.equals(uri.getHost())) {
            return false;
        }
        checkAgeSignals();
        return true;
    }

    private static String text(Integer value) {
        return value == null ? "" : value.toString();
    }

    private static void send(String status, String ageLower, String ageUpper, String error) {
        // Arguments go as a flat array of alternating names and values, four pairs in all.
        PlatformFunctions.queueCommandJNI("onAgeSignals", new String[]{ "status", status,
                "ageLower", ageLower, "ageUpper", ageUpper, "error", error });
    }
}

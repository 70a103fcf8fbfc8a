/* Stand-in for Play age signals' failure (com.google.android.play:age-signals), with its error code. */
package com.google.android.play.agesignals;

public class AgeSignalsException extends Exception {
    /** The age signals API is not available on this device. */
    public static final int API_NOT_AVAILABLE = -1;

    private final int mErrorCode;

    public AgeSignalsException(int errorCode) {
        super("Age signals error " + errorCode);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}

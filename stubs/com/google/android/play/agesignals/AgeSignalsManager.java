/*
 * Stand-in for Play age signals' manager (com.google.android.play:age-signals). Play is not here, so
 * by default it answers as Play does where it can't serve: no signal is available
 * (API_NOT_AVAILABLE). Only a test may call setAnswer to have checkAgeSignals answer with a signal
 * or another error; no part of the app calls it.
 */
package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AgeSignalsManager {
    private static Task<AgeSignalsResult> sAnswer =
            Tasks.forException(new AgeSignalsException(AgeSignalsException.API_NOT_AVAILABLE));

    AgeSignalsManager() {
    }

    /**
     * For tests only: what the next checkAgeSignals answers, until set again. An error code fails
     * the check with it; a null error code answers with the signal (each part null where unknown).
     * setAnswer(API_NOT_AVAILABLE, null, null, null) returns to the default.
     */
    public static void setAnswer(Integer errorCode, final Integer userStatus, final Integer ageLower,
            final Integer ageUpper) {
        sAnswer = errorCode != null ? Tasks.<AgeSignalsResult>forException(new AgeSignalsException(errorCode))
                : Tasks.<AgeSignalsResult>forResult(new AgeSignalsResult() {
                    @Override
                    public Integer userStatus() {
                        return userStatus;
                    }

                    @Override
                    public Integer ageLower() {
                        return ageLower;
                    }

                    @Override
                    public Integer ageUpper() {
                        return ageUpper;
                    }
                });
    }

    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        // The request is ignored and the same stored Task goes to every caller, whereas the Play
        // library asks Play for each check.
        return sAnswer;
    }
}

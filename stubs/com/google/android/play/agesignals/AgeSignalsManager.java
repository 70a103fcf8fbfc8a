/*
 * Stand-in for Play age signals' manager (com.google.android.play:age-signals). Play is not here, so
 * it answers as Play does where it can't serve: no signal is available (API_NOT_AVAILABLE). It
 * never answers with a signal.
 */
package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AgeSignalsManager {
    AgeSignalsManager() {
    }

    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        return Tasks.forException(new AgeSignalsException(AgeSignalsException.API_NOT_AVAILABLE));
    }
}

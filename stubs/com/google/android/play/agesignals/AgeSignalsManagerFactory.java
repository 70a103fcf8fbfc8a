/* Stand-in for Play age signals (com.google.android.play:age-signals): makes the manager. */
package com.google.android.play.agesignals;

import android.content.Context;

public final class AgeSignalsManagerFactory {
    private AgeSignalsManagerFactory() {
    }

    public static AgeSignalsManager create(Context context) {
        return new AgeSignalsManager();
    }
}

/* Stand-in for Play age signals' result (com.google.android.play:age-signals); null where unknown. */
package com.google.android.play.agesignals;

public abstract class AgeSignalsResult {
    public abstract Integer userStatus();

    public abstract Integer ageLower();

    public abstract Integer ageUpper();
}

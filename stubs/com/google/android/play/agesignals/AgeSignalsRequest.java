/* Stand-in for Play age signals' request (com.google.android.play:age-signals). */
package com.google.android.play.agesignals;

public class AgeSignalsRequest {
    private AgeSignalsRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public AgeSignalsRequest build() {
            return new AgeSignalsRequest();
        }
    }
}

// Stand-in for Flurry's FlurryPerformance (com.flurry.android:analytics), not served here: the
// performance metric flags.
package com.flurry.android;

public final class FlurryPerformance {
    /** Every performance metric (cold start and screen time). */
    public static final int ALL = 3;

    private FlurryPerformance() {
    }
}

// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms:play-services-ads), not served
// here. See RewardedAd: no ad is ever served.
package com.google.android.gms.ads;

public class AdRequest {
    protected AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

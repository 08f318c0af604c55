// Stand-in for Google Mobile Ads' FullScreenContentCallback (play-services-ads), not served here.
// No ad is ever shown here (see RewardedAd), so these are never called.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public abstract void onAdFailedToShowFullScreenContent(AdError error);

    public abstract void onAdClicked();

    public abstract void onAdDismissedFullScreenContent();

    public abstract void onAdImpression();

    public abstract void onAdShowedFullScreenContent();
}

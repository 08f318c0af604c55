// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads), not served here. The ad service is
// unreachable: initialization fails, and so do load and show. Listeners are called later on the
// main thread.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {
    private UnityAds() {
    }

    public enum UnityAdsInitializationError { INTERNAL_ERROR }

    public enum UnityAdsLoadError { INITIALIZE_FAILED }

    public enum UnityAdsShowError { NOT_INITIALIZED }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * The context and testMode are ignored here, whereas the real SDK uses them to initialize and
     * to serve test ads.
     */
    public static void initialize(Context context, final String gameId, boolean testMode,
                                  final IUnityAdsInitializationListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationFailed(UnityAdsInitializationError.INTERNAL_ERROR,
                        "Unity Ads is not available (game " + gameId + ")");
            }
        });
    }

    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED,
                        "Unity Ads is not initialized");
            }
        });
    }

    /**
     * The activity and options are ignored, whereas the real SDK shows the ad in that activity.
     */
    public static void show(Activity activity, final String placementId, UnityAdsShowOptions options,
                            final IUnityAdsShowListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_INITIALIZED,
                        "Unity Ads is not initialized");
            }
        });
    }
}

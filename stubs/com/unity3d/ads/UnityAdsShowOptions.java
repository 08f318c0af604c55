// Stand-in for Unity Ads' UnityAdsShowOptions (com.unity3d.ads:unity-ads), not served here: the
// app passes it without options.
package com.unity3d.ads;

public class UnityAdsShowOptions {
}

// Stand-in for Unity Ads' PlayerMetaData (com.unity3d.ads:unity-ads), not served here. With no ad
// service to receive it, commit only logs the server id.
package com.unity3d.ads.metadata;

import android.content.Context;
import android.util.Log;

public class PlayerMetaData {
    private String serverId;

    public PlayerMetaData(Context context) {
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void commit() {
        Log.d("UnityAds", "player meta data: server id " + serverId);
    }
}

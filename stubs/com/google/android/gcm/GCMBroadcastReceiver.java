// Stand-in for the GCM client library's GCMBroadcastReceiver (gcm.jar), not served here. Declared in
// the manifest for com.google.android.c2dm.intent.RECEIVE and REGISTRATION; as the library does, it
// hands each broadcast to the app's <package>.GCMIntentService (a GCMBaseIntentService), which routes
// it to onRegistered/onMessage/onError.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        GCMBaseIntentService.runIntentInService(context, intent, context.getPackageName() + ".GCMIntentService");
    }
}

// Stand-in for the GCM client library's GCMBaseIntentService (gcm.jar), not served here. An
// IntentService that routes the GCM broadcasts it is started with: a REGISTRATION intent to
// onRegistered (the id is also stored for GCMRegistrar), onUnregistered or onError, and a RECEIVE
// intent (a push message) to onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
    }

    /** As the library: the broadcast, handed on to the app's service (GCMBroadcastReceiver). */
    static void runIntentInService(Context context, Intent intent, String className) {
        intent.setClassName(context, className);
        context.startService(intent);
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            String unregistered = intent.getStringExtra("unregistered");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                GCMRegistrar.storeRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (unregistered != null) {
                String old = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.storeRegistrationId(context, "");
                onUnregistered(context, old);
            } else if (error != null) {
                onError(context, error);
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            onMessage(context, intent);
        }
    }
}

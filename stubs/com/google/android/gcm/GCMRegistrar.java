// Stand-in for the GCM client library's GCMRegistrar (gcm.jar), not served here: the registration
// id that GCMBaseIntentService stored, kept in the app's shared preferences ("" when none), and
// register(), which asks Google's push service for an id as the library does (a REGISTER request to
// com.google.android.gsf). That service is not here: its answer, a REGISTRATION broadcast, comes
// only from whoever plays it (a test, the launcher), through GCMBroadcastReceiver.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {
    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY = "regId";

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        intent.putExtra("sender", String.join(",", senderIds));
        context.startService(intent);
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
    }

    static void storeRegistrationId(Context context, String registrationId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, registrationId).apply();
    }
}

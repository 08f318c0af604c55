// Stand-in for UMP's ConsentForm (com.google.android.ump:user-messaging-platform), not served here.
// No form is ever available here (see UserMessagingPlatform), so none is made.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}

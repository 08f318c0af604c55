// Stand-in for Google's User Messaging Platform (com.google.android.ump:user-messaging-platform),
// not served here. Consent is not required here: a status update answers NOT_REQUIRED, and no
// consent form is available, so loading one fails.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            private int status = ConsentStatus.UNKNOWN;

            @Override
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                                 final OnConsentInfoUpdateSuccessListener success,
                                                 OnConsentInfoUpdateFailureListener failure) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        status = ConsentStatus.NOT_REQUIRED;
                        success.onConsentInfoUpdateSuccess();
                    }
                });
            }

            @Override
            public int getConsentStatus() {
                return status;
            }

            @Override
            public boolean isConsentFormAvailable() {
                return false;
            }
        };
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success,
                                       final OnConsentFormLoadFailureListener failure) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                failure.onConsentFormLoadFailure(new FormError(FormError.UNAVAILABLE, "No consent form is available"));
            }
        });
    }
}

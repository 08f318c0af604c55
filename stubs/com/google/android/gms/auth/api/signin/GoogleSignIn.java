// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), not served here. No
// account is ever signed in: there is no last account, and a sign-in result is a failed task. Only
// signInNextAs(), called by a test's own code, lets the next sign-in result carry an account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    /** Status code of a sign-in that did not complete. */
    static final int SIGN_IN_FAILED = 12500;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return null;
    }

    private static String nextIdToken;

    /** The next sign-in result is an account with this id token (a test's own call). */
    public static synchronized void signInNextAs(String idToken) {
        nextIdToken = idToken;
    }

    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        final String idToken = nextIdToken;
        nextIdToken = null;
        if (idToken != null) {
            return Task.succeeded(new GoogleSignInAccount() {
                @Override
                public String getIdToken() {
                    return idToken;
                }
            });
        }
        return Task.failed(new ApiException(SIGN_IN_FAILED, "Google sign-in is not available"));
    }
}

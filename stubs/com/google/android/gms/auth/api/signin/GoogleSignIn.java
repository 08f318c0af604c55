// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), not served here. No
// account is ever signed in: there is no last account, and a sign-in result is a failed task.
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

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return Task.failed(new ApiException(SIGN_IN_FAILED, "Google sign-in is not available"));
    }
}

// Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth), not served here. The
// sign-in intent names the sign-in screen of Play services; its result is always a failure (see
// GoogleSignIn.getSignedInAccountFromIntent). With nobody signed in, signing out has nothing to do.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        intent.setPackage("com.google.android.gms");
        intent.putExtra("client_id", options.getServerClientId());
        intent.putExtra("calling_package", context.getPackageName());
        return intent;
    }

    public void signOut() {
        android.util.Log.d("GoogleSignIn", "signOut: no account is signed in");
    }

    public void revokeAccess() {
        android.util.Log.d("GoogleSignIn", "revokeAccess: no account is signed in");
    }
}

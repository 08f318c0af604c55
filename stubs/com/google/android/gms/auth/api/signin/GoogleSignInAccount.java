// Stand-in for Google Sign-In's GoogleSignInAccount (play-services-auth), not served here. The
// stand-in signs no one in unless a test's own call (GoogleSignIn.signInNextAs) asks for it.
package com.google.android.gms.auth.api.signin;

public abstract class GoogleSignInAccount {
    public abstract String getIdToken();
}

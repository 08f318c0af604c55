// Stand-in for Google Sign-In's GoogleSignInAccount (play-services-auth), not served here. The
// stand-in never signs anyone in, so no account object is ever made.
package com.google.android.gms.auth.api.signin;

public abstract class GoogleSignInAccount {
    public abstract String getIdToken();
}

// Stand-in for UMP's FormError (com.google.android.ump:user-messaging-platform), not served here.
package com.google.android.ump;

public final class FormError {
    static final int UNAVAILABLE = 3;

    private final int errorCode;
    private final String message;

    FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public String toString() {
        return "FormError " + errorCode + ": " + message;
    }
}

/*
 * Holds a single verification code string in a static field, shared process-wide.
 */
package com.pelmelin;

public class Constants {


    private static String verifyCode;

    public static String getVerifyCode() {
        return verifyCode;
    }

    public static void setVerifyCode(String verifyCode) {
        Constants.verifyCode = verifyCode;
    }
}

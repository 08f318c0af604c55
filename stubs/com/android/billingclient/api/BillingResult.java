// Stand-in for Play Billing's BillingResult (com.android.billingclient:billing), not served here:
// a response code and a message.
package com.android.billingclient.api;

public final class BillingResult {
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int DEVELOPER_ERROR = 5;
    static final int ITEM_NOT_OWNED = 8;

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult " + responseCode + " " + debugMessage;
    }
}

// Stand-in for Play Billing's ConsumeResponseListener (com.android.billingclient:billing), not served here.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}

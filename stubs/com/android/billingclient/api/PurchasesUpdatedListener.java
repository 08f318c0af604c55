// Stand-in for Play Billing's PurchasesUpdatedListener (com.android.billingclient:billing), not served here.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}

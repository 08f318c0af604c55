// Stand-in for Play Billing's Purchase (com.android.billingclient:billing), not served here. Made
// only by the stand-in BillingClient for a purchase a test approved; it carries no signature.
package com.android.billingclient.api;

public final class Purchase {
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String purchaseToken;
    private final String productType;

    Purchase(String originalJson, String signature, String orderId, String purchaseToken, String productType) {
        this.originalJson = originalJson;
        this.signature = signature;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.productType = productType;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    String getProductType() {
        return productType;
    }
}

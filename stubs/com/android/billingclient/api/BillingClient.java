// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing), which is not
// served here. It answers unpaid: the products asked for come back with plain prices, but a purchase
// flow ends as cancelled. Only approveNextPurchase(), called by a test's own code, lets the next
// purchase succeed; such a purchase stays owned until it is consumed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BillingClient {
    /**
     * Purchases live only in this static in-memory list, shared by every client and lost when the
     * process ends, whereas Play keeps them with the user's account.
     */
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean nextPurchaseApproved;
    private static int orderCount;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** For tests only: the next launchBillingFlow ends with a paid purchase of its product. */
    public static synchronized void approveNextPurchase() {
        nextPurchaseApproved = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        /** Pending (not yet paid) purchases never occur here, so this only keeps the call chain. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    // Like the library, answers arrive later on the main thread.
    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        post(new Runnable() {
            @Override
            public void run() {
                // Setup always succeeds here and onBillingServiceDisconnected is never called,
                // unlike the library, where setup can fail and the connection can drop.
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(BillingResult.OK, "connected"));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Every product asked for comes back with a price, whereas the library returns only products
     * set up in the Play Console.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> list = new ArrayList<>();
        List<QueryProductDetailsParams.Product> products = params.getProductList();
        for (int i = 0; i < products.size(); i++) {
            // Plain prices in the order asked: 0.99, 1.99, 2.99 ... US dollars.
            String price = String.format(Locale.US, "$%.2f", i + 0.99);
            list.add(new ProductDetails(products.get(i).getProductId(), products.get(i).getProductType(), price, "USD"));
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onProductDetailsResponse(new BillingResult(BillingResult.OK, ""), list);
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase p : owned) {
                if (p.getProductType().equals(params.getProductType())) {
                    list.add(p);
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(new BillingResult(BillingResult.OK, ""), list);
            }
        });
    }

    /**
     * No method here checks isReady(), whereas the library answers SERVICE_DISCONNECTED when
     * called before a connection is set up.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final ProductDetails product = params.getProductDetails();
        if (product == null) {
            return new BillingResult(BillingResult.DEVELOPER_ERROR, "no product details");
        }
        final Purchase purchase;
        synchronized (BillingClient.class) {
            if (nextPurchaseApproved) {
                nextPurchaseApproved = false;
                orderCount++;
                purchase = newPurchase(product, orderCount, activity.getPackageName());
                owned.add(purchase);
            } else {
                purchase = null;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (purchase != null) {
                    List<Purchase> list = new ArrayList<>();
                    list.add(purchase);
                    listener.onPurchasesUpdated(new BillingResult(BillingResult.OK, ""), list);
                } else {
                    listener.onPurchasesUpdated(new BillingResult(BillingResult.USER_CANCELED, "not paid"), null);
                }
            }
        });
        return new BillingResult(BillingResult.OK, "");
    }

    private static Purchase newPurchase(ProductDetails product, int n, String packageName) {
        String orderId = "GPA.0000-0000-0000-" + n;
        String token = "token-" + n + "-" + product.getProductId();
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", orderId);
            json.put("packageName", packageName);
            json.put("productId", product.getProductId());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", token);
            json.put("quantity", 1);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The signature is empty here, while the library's purchases carry a Play signature over
        // the JSON.
        return new Purchase(json.toString(), "", orderId, token, product.getProductType());
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener responseListener) {
        final String token = params.getPurchaseToken();
        boolean found = false;
        synchronized (BillingClient.class) {
            for (int i = 0; i < owned.size(); i++) {
                if (owned.get(i).getPurchaseToken().equals(token)) {
                    owned.remove(i);
                    found = true;
                    break;
                }
            }
        }
        final BillingResult result = found ? new BillingResult(BillingResult.OK, "")
                : new BillingResult(BillingResult.ITEM_NOT_OWNED, "no such purchase");
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result, token);
            }
        });
    }
}

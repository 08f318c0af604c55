/*
 * Wraps the Play Billing client for one-time in-app products: it connects, loads product details
 * for ids sent by the game, passes prices to the coins shop screen, runs the purchase flow, sends
 * owned purchases to the game connection for verification, and consumes them by order id. The
 * usual path is startBilling connecting, then requestProductDetails handing a ProductDetailsTask
 * to runWhenConnected. That task's listener stores productDetails, pushes the price list, clears
 * purchases and calls queryPurchases, whose answer goes through onPurchasesUpdated just like a
 * live purchase update. Purchase, query and consume calls go through runWhenConnected, which runs
 * them at once when connected is set and otherwise reconnects first. Errors end as toasts rather
 * than exceptions.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.badlogic.gdx.Gdx;
import com.pelmelin.CardGameApp;
import com.pelmelin.durak.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Used for toasts and, in launchPurchaseFlow, cast to Activity.
     */
    private Context context;

    /**
     * Taken from the running libGDX application at construction; read for the game connection and
     * the current screen.
     */
    CardGameApp game;
    /**
     * Set to null by disconnect; queryPurchases checks for null, shows the system-error toast and
     * stops.
     */
    BillingClient billingClient;
    /**
     * True only after a setup answered OK, until the service reports a disconnect or a later setup
     * fails; runWhenConnected reads it to choose between running now and reconnecting.
     */
    private boolean connected;
    /**
     * Null until the first successful product query; replaced whole by each later one.
     */
    List<ProductDetails> productDetails;
    List<Purchase> purchases = new ArrayList<>();
    /**
     * Tokens whose consume is in flight, created on first use. A token leaves only on an OK
     * consume answer, so after any other answer later calls for that order return early without a
     * new consume.
     */
    private Set<String> consumingTokens;

    /**
     * Builds the client with this object as purchase listener but does not connect; startBilling
     * or the first runWhenConnected call does.
     */
    public BillingManager(Context context) {
        this.context = context;
        game = (CardGameApp) Gdx.app.getApplicationListener();
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
    }

    /**
     * Reads the in-app purchases the account owns and feeds the answer into onPurchasesUpdated, so
     * owned purchases are appended, sent for verification again and, when any exist, raise the
     * completion toast.
     */
    final void queryPurchases() {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                if (billingClient == null) {
                    showToast(R.string.error_system);
                    return;
                }
                QueryPurchasesParams params = QueryPurchasesParams
                        .newBuilder()
                        .setProductType("inapp")
                        .build();
                billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        BillingManager.this.onPurchasesUpdated(result, purchases);
                    }
                });
            }
        });
    }

    /**
     * Sessions are not queued: each call while disconnected starts its own connection, and the
     * session runs only if that setup answers OK; otherwise it is dropped after the system-error
     * toast.
     */
    private void runWhenConnected(Runnable session) {
        if (connected) {
            session.run();
        } else {
            initClient(session);
        }
    }

    /**
     * Linear search of the last product details list; returns null when no entry matches, or
     * when no product query has answered yet (productDetails is assigned only by
     * ProductDetailsListener).
     */
    final ProductDetails findProduct(String productId) {
        if (productDetails == null) {
            return null;
        }
        for (ProductDetails tmp : productDetails) {
            if (tmp.getProductId().equals(productId)) {
                return tmp;
            }
        }
        return null;
    }

    /**
     * Wraps the purchase's raw JSON and signature in one object and sends it as a verify_purchase
     * message; with no game or no connection nothing is sent and no error is shown.
     */
    private void verifyPurchase(Purchase purchase) {
        JSONObject data = new JSONObject();
        try {
            data.put("purchase_data", purchase.getOriginalJson());
            data.put("signature", purchase.getSignature());
            if (game != null && game.getConnection() != null) {
                game.getConnection().sendMessage("verify_purchase", data);
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * The price list is applied only while the coins shop screen is current; on any other screen
     * it is dropped, and nothing resends it until the next product query.
     */
    final void sendProductsToGame(JSONArray array) {
        if (game != null && game.getScreen() != null && game.getScreen().equals(game.coinsShopScreen)) {
            game.coinsShopScreen.setProducts(array);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Play Billing response codes
        switch (result.getResponseCode()) {
            // BillingResponseCode.OK; both a finished purchase flow and the owned-purchases query
            // land here.
            case 0:
                if (purchases != null && purchases.size() > 0) {
                    showToast(R.string.completion_purchase);
                }

                // Purchases are appended as received. ProductDetailsListener clears the list
                // before each re-query, so the list follows the latest query plus any later
                // updates.
                // An OK answer may come without a list.
                if (purchases != null) {
                    // No de-duplication: a purchase reported again by a later owned-purchases
                    // query is appended and verified again.
                    for (Purchase purchase : purchases) {
                        this.purchases.add(purchase);
                        verifyPurchase(purchase);
                    }
                }
                break;
            // USER_CANCELED.
            case 1:
                showToast(R.string.error_billing_user_canceled);
                break;
            // BILLING_UNAVAILABLE.
            case 3:
                showToast(R.string.error_billing_unavailible);
                break;
            // ERROR.
            case 6:
                showToast(R.string.error_try_later);
                break;
            // SERVICE_UNAVAILABLE.
            case 2:
                showToast(R.string.unable_to_connect);
                break;
            // Any other code, e.g. ITEM_ALREADY_OWNED (7) or SERVICE_DISCONNECTED (-1), gets the
            // generic system-error toast.
            default:
                showToast(R.string.error_system);
                break;
        }
    }

    /**
     * productId must be in the last product query result, or the system-error toast shows.
     * context must be an Activity, because launchBillingFlow takes one.
     */
    public void launchPurchaseFlow(final String productId) {
        // Runs after connecting when needed, so the product lookup happens only once the client is
        // ready.
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                ProductDetails product = findProduct(productId);
                // An id missing from the last product query cannot be bought.
                if (product == null) {
                    showToast(R.string.error_system);
                    return;
                }
                ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        new ArrayList<>();
                productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(product)
                                .build());
                BillingFlowParams billingFlowParams =
                        BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();
                // The outcome arrives later through onPurchasesUpdated, not as a return value
                // here.
                billingClient.launchBillingFlow((Activity) context, billingFlowParams);
            }
        });
    }

    /**
     * Ends and drops the client only when it reports ready; a client that is not ready is kept,
     * and the connected flag is left as it was.
     */
    public void disconnect() {
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    public void consumePurchase(String orderId) {
        String token = null;
        // The first purchase whose order id equals orderId wins; the list holds what the last
        // owned-purchases query and later purchase updates reported.
        for (int i = 0; i < purchases.size(); i++) {
            Purchase purchase = purchases.get(i);
            if (purchase.getOrderId().equals(orderId)) {
                token = purchase.getPurchaseToken();
                break;
            }
        }

        // An order id absent from the list ends with the system-error toast and no consume call.
        if (token == null) {
            showToast(R.string.error_system);
            return;
        }

        // Guards against consuming the same token twice while a request is pending; a repeat call
        // returns silently.
        if (consumingTokens == null) {
            consumingTokens = new HashSet<>();
        } else if (consumingTokens.contains(token)) {
            return;
        }

        consumingTokens.add(token);

        final ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        // Only an OK answer frees the token; the purchases list is left unchanged
                        // and is rebuilt by the next product query.
                        if (billingResult.getResponseCode() == 0) {
                            consumingTokens.remove(purchaseToken);
                        }
                    }
                });
            }
        });
    }

    /**
     * Calls startConnection on every call, even when already connected; the session runs from the
     * asynchronous setup callback, not before this method returns.
     */
    public void initClient(final Runnable beginSession) {
        Log.d("PELMELIN", "billing initClient");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == 0) {
                    connected = true;

                    if (beginSession != null) {
                        beginSession.run();
                    }
                } else {
                    connected = false;
                    showToast(R.string.error_system);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Makes the next runWhenConnected call reconnect before running its session.
                connected = false;
            }
        });
    }

    /**
     * data holds product ids; each entry is read with optString, so a missing entry becomes the
     * empty string. Null or empty data sends no query, so neither prices nor owned purchases are
     * refreshed.
     */
    public void requestProductDetails(final JSONArray data) {
        Log.d("PELMELIN", "billing request");
        if (data == null || data.length() == 0) {
            Log.d("PELMELIN", "billing empty data");
            return;
        }

        // productIds keeps request order for ProductDetailsListener, which emits prices in this
        // order rather than response order: asking for [a, b, c] and getting details for b and a
        // yields a then b, with c left out.
        final ArrayList<String> productIds = new ArrayList<>();
        final ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();


        for (int i = 0; i < data.length(); i++) {
            Log.d("PELMELIN", "billing data(" + i + "): " + data.optString(i));
            productIds.add(data.optString(i));
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(data.optString(i))
                            .setProductType("inapp")
                            .build());
        }

        runWhenConnected(new ProductDetailsTask(this, products, productIds));
    }

    /**
     * Builds and shows the toast on the calling thread; an exception from it, such as on a thread
     * without a Looper, is caught and printed so the caller goes on.
     */
    protected void showToast(final int message) {
        try {
            Runnable showing = new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(context, context.getResources().getString(message), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            };
            showing.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always opens a fresh connection and then requests product details; the request finds
     * connected set and runs at once, starting the chain that ends in the price list and the
     * owned-purchases check.
     */
    public void startBilling(final JSONArray data) {
        Log.d("PELMELIN", "billing start");
        initClient(new Runnable() {
            @Override
            public void run() {
                requestProductDetails(data);
            }
        });
    }
}

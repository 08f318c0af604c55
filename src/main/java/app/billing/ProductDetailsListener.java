/*
 * Handles the answer to a product details query started by ProductDetailsTask: stores the details
 * on the manager, turns the requested products into a JSON price list for the shop screen, then
 * clears the manager's purchase list and re-queries owned purchases.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.pelmelin.durak.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class ProductDetailsListener implements ProductDetailsResponseListener {
    final ProductDetailsTask task;

    @Override
    public void onProductDetailsResponse(BillingResult result, List<ProductDetails> list) {
        // On failure the previous productDetails stay, but purchases are still cleared and
        // re-queried.
        if (result.getResponseCode() != 0 || list == null) {
            task.manager.showToast(R.string.error_try_later);
            task.manager.purchases.clear();
            task.manager.queryPurchases();
            return;
        }
        task.manager.productDetails = list;
        JSONArray array = new JSONArray();

        for (int i = 0; i < task.productIds.size(); i++) {
            try {
                final ProductDetails product = task.manager.findProduct((String) task.productIds.get(i));
                if (product != null) {
                    JSONObject data = new JSONObject();
                    data.put("productId", product.getProductId());
                    // getOneTimePurchaseOfferDetails may return null; the exception is caught and
                    // only that product is left out.
                    data.put("price_currency_code", product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                    data.put("price", product.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    data.put("title", product.getTitle());

                    array.put(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        task.manager.sendProductsToGame(array);
        // Cleared before the query so its answer rebuilds the list rather than adding to it.
        task.manager.purchases.clear();
        task.manager.queryPurchases();
    }

    ProductDetailsListener(ProductDetailsTask task) {
        this.task = task;
    }
}

/*
 * Runnable that queries details for the in-app products built by requestProductDetails, handing
 * the answer to a ProductDetailsListener that also reads productIds and manager.
 */
package app.billing;

import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;

class ProductDetailsTask implements Runnable {
    final BillingManager manager;
    final ArrayList productIds;
    final ArrayList products;

    @Override
    public void run() {
        final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        // Requires manager.billingClient to be non-null when run.
        manager.billingClient.queryProductDetailsAsync(params, new ProductDetailsListener(this));
    }

    ProductDetailsTask(BillingManager manager, ArrayList products, ArrayList productIds) {
        this.manager = manager;
        this.products = products;
        this.productIds = productIds;
    }
}

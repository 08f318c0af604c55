// Stand-in for Play Billing's BillingFlowParams (com.android.billingclient:billing), not served here.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    private final List<ProductDetailsParams> productDetailsParamsList;

    private BillingFlowParams(List<ProductDetailsParams> list) {
        this.productDetailsParamsList = list;
    }

    /** The product bought: the first entry's details, or null. */
    ProductDetails getProductDetails() {
        if (productDetailsParamsList.isEmpty()) {
            return null;
        }
        return productDetailsParamsList.get(0).productDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<ProductDetailsParams> list = new ArrayList<>();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            this.list = new ArrayList<>(list);
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(list);
        }
    }

    public static final class ProductDetailsParams {
        private final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                // Builds even without product details, which launchBillingFlow then answers with
                // DEVELOPER_ERROR; the library's builder rejects a missing ProductDetails.
                return new ProductDetailsParams(productDetails);
            }
        }
    }
}

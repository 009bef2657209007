// Stand-in for Google Play Billing (the served client needs the Play Store's billing service, absent here): which product type to list purchases for.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        /**
         * Ignored here; Play Billing keeps the type.
         */
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}

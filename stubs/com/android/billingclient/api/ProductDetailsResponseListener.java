// Stand-in for Google Play Billing (the served client needs the Play Store's billing service, absent here): callback ProductDetailsResponseListener.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}

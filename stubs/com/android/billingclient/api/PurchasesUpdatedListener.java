// Stand-in for Google Play Billing (the served client needs the Play Store's billing service, absent here): purchase-flow callback (purchases may be null).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

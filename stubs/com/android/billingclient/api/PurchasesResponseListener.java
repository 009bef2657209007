// Stand-in for Google Play Billing (the served client needs the Play Store's billing service, absent here): callback PurchasesResponseListener.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}

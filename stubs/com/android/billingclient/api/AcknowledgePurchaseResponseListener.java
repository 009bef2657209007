// Stand-in for Google Play Billing (not served here): callback AcknowledgePurchaseResponseListener.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}

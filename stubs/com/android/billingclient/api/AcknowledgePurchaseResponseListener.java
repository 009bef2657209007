// Stand-in for Google Play Billing (the served client needs the Play Store's billing service, absent here): callback AcknowledgePurchaseResponseListener.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}

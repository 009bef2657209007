// Stand-in for Google Play Billing (the served client needs the Play Store's billing service, absent here): connection callback.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}

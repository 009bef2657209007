// Stand-in for Google Play Billing (the served client needs the Play Store's billing service, absent here): the result code of a billing call.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}

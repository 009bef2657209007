// Stand-in for Google Play Billing (the served client needs the Play Store's billing service, absent here): a purchase; only tests create one
// (see BillingClient.addTestPurchase).
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final String productId;
    private final String purchaseToken;
    private final long purchaseTime;
    private int acknowledgeCount;

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    public Purchase(String productId, String purchaseToken, long purchaseTime) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public String getOrderId() {
        return "GPA.test-" + purchaseToken;
    }

    public List<String> getProducts() {
        return List.of(productId);
    }

    /**
     * Always PURCHASED here; Play Billing can also report PENDING or UNSPECIFIED_STATE.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public synchronized boolean isAcknowledged() {
        return acknowledgeCount > 0;
    }

    /** Test hook: how often acknowledgePurchase was called for this purchase. */
    public synchronized int getAcknowledgeCount() {
        return acknowledgeCount;
    }

    synchronized void acknowledge() {
        acknowledgeCount++;
    }
}

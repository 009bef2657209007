// Stand-in for the Play Billing connection-state callback (the real library is not served here).
package billing;

import com.android.billingclient.api.BillingResult;

public interface BillingSetupListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}

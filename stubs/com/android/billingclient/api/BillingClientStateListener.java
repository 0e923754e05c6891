/* Stand-in for the Play Billing library (not served here; the store app is not on these machines): connection events. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}

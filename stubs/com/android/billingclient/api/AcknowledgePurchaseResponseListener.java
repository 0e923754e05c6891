/* Stand-in for the Play Billing library (not served here; the store app is not on these machines): acknowledge results. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}

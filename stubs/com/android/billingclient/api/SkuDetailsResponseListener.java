/* Stand-in for the Play Billing library (not served here; the store app is not on these machines): item query results. */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details);
}

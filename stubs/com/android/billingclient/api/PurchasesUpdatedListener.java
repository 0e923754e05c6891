/* Stand-in for the Play Billing library (not served here; the store app is not on these machines): purchase flow results. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}

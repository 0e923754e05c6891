/* Stand-in for the Play Billing library (not served here; the store app is not on these machines): purchase query results. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}

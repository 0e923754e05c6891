/* Stand-in for the Play Billing library (not served here; the store app is not on these machines): the item a purchase flow is for
 * (this client ends every flow unpaid, so the item is not kept). */
package com.android.billingclient.api;

public final class BillingFlowParams {
    private BillingFlowParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) { return this; }

        public BillingFlowParams build() { return new BillingFlowParams(); }
    }
}

/* Stand-in for the Play Billing library (not served here; the store app is not on these machines): the purchase to acknowledge
 * (this client acknowledges any token, so it is not kept). */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    private AcknowledgePurchaseParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        public Builder setPurchaseToken(String purchaseToken) { return this; }

        public AcknowledgePurchaseParams build() { return new AcknowledgePurchaseParams(); }
    }
}

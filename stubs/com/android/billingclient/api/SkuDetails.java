/* Stand-in for the Play Billing library (not served here; the store app is not on these machines): one item's display price. */
package com.android.billingclient.api;

public final class SkuDetails {
    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() { return price; }
}

/* Stand-in for the Play Billing library (not served here; the store app is not on these machines): one item's id and display price. */
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() { return sku; }

    public String getPrice() { return price; }
}

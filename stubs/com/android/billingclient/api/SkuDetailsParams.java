/* Stand-in for the Play Billing library (not served here; the store app is not on these machines): which items to query. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
    private final List<String> skus;

    private SkuDetailsParams(List<String> skus) { this.skus = skus; }

    public static Builder newBuilder() { return new Builder(); }

    List<String> getSkusList() { return skus; }

    public static final class Builder {
        private List<String> skus = new ArrayList<>();

        public Builder setSkusList(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        /** Only in-app items exist here, so the type is not kept. */
        public Builder setType(String type) { return this; }

        public SkuDetailsParams build() { return new SkuDetailsParams(skus); }
    }
}

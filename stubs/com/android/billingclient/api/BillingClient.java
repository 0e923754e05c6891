/* Stand-in for the Play Billing library (not served here; the store app is not on these machines): a client that connects, lists each asked-for
 * item at a fixed price, finds no purchases and ends every purchase flow unpaid (user cancelled).
 * It has no paid mode. All answers are posted to the main thread. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {}
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {}
    }

    static final String PRICE = "$1.99";

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() { return new BillingClient(listener); }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * Setup always succeeds and the disconnect callback is never called, because this stub binds
     * no billing service as Play Billing does.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> stateListener.onBillingSetupFinished(ok()));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) details.add(new SkuDetails(PRICE));
        post(() -> responseListener.onSkuDetailsResponse(ok(), details));
    }

    /**
     * Play Billing opens its purchase screen; this stub shows nothing, returns OK and posts
     * USER_CANCELED with a null purchase list to the listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult cancelled = new BillingResult(BillingResponseCode.USER_CANCELED, "purchase not completed");
        if (listener != null) post(() -> listener.onPurchasesUpdated(cancelled, null));
        return ok();
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        post(() -> responseListener.onQueryPurchasesResponse(ok(), new ArrayList<>()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        post(() -> responseListener.onAcknowledgePurchaseResponse(ok()));
    }
}

/*
 * Wraps the Play Billing client for the remove-ads product named by SkuTypes.standardSku, keeping
 * purchase state in BillingPrefs. Construction may open the connection. A successful setup loads
 * the product details, rechecks a pending purchase and retries an unfinished acknowledgement.
 * Results from the purchase flow (onPurchasesUpdated) and from queryPurchases go to
 * onResultListener, a single slot that each purchase or queryPurchases call overwrites. The
 * companion functions build the remove-ads dialog on the shared App.billingHelper and turn results
 * into toasts.
 */
package zennetro.croptrimimage.utilities.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import zennetro.croptrimimage.App
import zennetro.croptrimimage.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class BillingHelper(context: Context) : PurchasesUpdatedListener {

    /**
     * setListener(this) sends purchase-flow results to onPurchasesUpdated; enablePendingPurchases
     * lets PENDING purchases arrive there.
     */
    private val billingClient: BillingClient =
        BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build()
    private val sharedPrefs = BillingPrefs(context)

    /**
     * Set only by a successful SKU query after an OK connection; it stays null if the connection
     * was skipped or the query returned nothing.
     */
    var skuRemoveAdsDetails: SkuDetails? = null

    /**
     * Only the most recent caller of purchase or queryPurchases receives results, because each
     * call replaces this value.
     */
    var onResultListener: ((PurchaseResult) -> Unit)? = null

    init {
        // Connect only while ads are shown or a purchase still needs handling
        if (!BillingPrefs.isAdsDisabled(context) || sharedPrefs.isPendingPurchase || !sharedPrefs.isAcknowledged(sharedPrefs.token)) {
            // When the condition above is false the client never connects, so skuRemoveAdsDetails
            // stays null and both dialog functions refuse to open.
            log("starting billing connection")
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                    log("billing disconnected")
                }

                override fun onBillingSetupFinished(p0: BillingResult) {
                    log("billing connected: ${p0.debugMessage}, isOK: ${p0.responseCode == 0}")
                    // All follow-up work depends on an OK setup; on any other code the product
                    // details stay null.
                    if (p0.responseCode == BillingResponseCode.OK) {
                        querySkuDetails()
                        if (sharedPrefs.isPendingPurchase) {
                            // Called without a listener, so this also sets onResultListener to
                            // null.
                            queryPurchases()
                        }
                        if (!sharedPrefs.isAcknowledged(sharedPrefs.token)) {
                            log("need acknowledge")
                            // Retries with the token that onPurchasesUpdated or queryPurchases
                            // saved, so an acknowledgement that failed earlier is attempted again
                            // on each new construction.
                            acknowledgePurchase()
                        }
                    }
                }
            })
        }
    }

    fun isConnected() = skuRemoveAdsDetails != null

    private fun acknowledgePurchase() {
        // Without a saved token there is nothing to acknowledge, and it returns silently.
        val token = sharedPrefs.token ?: return
        billingClient.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()
        ) {
            if (it.responseCode == BillingResponseCode.OK) {
                // On a non-OK response nothing is recorded, which leaves the init check true for
                // the next start.
                sharedPrefs.setIsAcknowledged(token)
            }
        }
    }

    private fun log(data: String) {
        Log.d("Billing", data)
    }

    private fun querySkuDetails() {
        log("querying sku details")
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(SkuTypes.standardSku))
            .setType(BillingClient.SkuType.INAPP)
            .build()

        billingClient.querySkuDetailsAsync(params) { p0, p1 ->
            log("finished sku query, message: ${p0.debugMessage}, resultOK: ${p0.responseCode == BillingResponseCode.OK}")
            // p1 can be null on error; only one SKU was requested, so the first entry is the
            // remove-ads product.
            skuRemoveAdsDetails = p1?.firstOrNull()
        }
    }

    override fun onPurchasesUpdated(p0: BillingResult, p1: MutableList<Purchase>?) {
        log("purchases updated")
        // Non-OK codes, such as a cancelled flow, and a null list are ignored without invoking
        // onResultListener.
        if (p0.responseCode == BillingResponseCode.OK && p1 != null) {
            // Only the first purchase carrying a supported SKU is considered; other purchases in
            // the list are skipped.
            val purchase = p1.find { purchase ->
                purchase.skus.any { SkuTypes.isSupportedSKUType(it) }
            }

            // Its token, or null when no purchase matched, is passed to saveToken before the state
            // is checked.
            sharedPrefs.saveToken(purchase?.purchaseToken)

            when {
                purchase != null && purchase.purchaseState == Purchase.PurchaseState.PENDING -> {
                    // Recording the pending state makes the next construction run queryPurchases
                    // to see whether it completed.
                    sharedPrefs.savePendingPurchase()
                    onResultListener?.invoke(PurchaseResult.Pending)
                }

                purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED -> {
                    // The listener hears Purchased before ads are disabled and before
                    // acknowledgement finishes. If the acknowledgement fails, the token saved
                    // above is still unacknowledged, so init retries it on the next start.
                    onResultListener?.invoke(PurchaseResult.Purchased)
                    sharedPrefs.setAdsDisabled()
                    if (!purchase.isAcknowledged) {
                        billingClient.acknowledgePurchase(
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken).build()
                        ) { billingResult ->
                            if (billingResult.responseCode == BillingResponseCode.OK) {
                                sharedPrefs.setIsAcknowledged(purchase.purchaseToken)
                            }
                        }
                    }
                }

                else -> {
                    // Reached when no supported purchase was found or its state is neither PENDING
                    // nor PURCHASED.
                    onResultListener?.invoke(PurchaseResult.Unsuccessful)
                }
            }
        }
    }

    fun purchase(activity: Activity, skuDetails: SkuDetails, listener: (PurchaseResult) -> Unit) {
        onResultListener = listener
        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        billingClient.launchBillingFlow(activity, flowParams)
    }

    fun queryPurchases(listener: ((PurchaseResult) -> Unit)? = null) {
        log("querying purchases")
        // Omitting the listener clears the slot, so later results from a purchase flow are not
        // delivered until one is set again.
        onResultListener = listener
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResult, list ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                // Only a supported SKU in PURCHASED state counts. A purchase that is still pending
                // yields NotFound.
                val purchased = list.any { purchase ->
                    purchase.skus.any { SkuTypes.isSupportedSKUType(it) } && purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                }
                if (purchased) {
                    log("found purchase")
                    sharedPrefs.setAdsDisabled()
                    // Results are posted through MainScope on Dispatchers.Main because the
                    // listeners in the dialog change view state.
                    MainScope().launch(Dispatchers.Main) {
                        onResultListener?.invoke(PurchaseResult.Restored)
                    }
                } else {
                    MainScope().launch(Dispatchers.Main) {
                        onResultListener?.invoke(PurchaseResult.NotFound)
                    }
                }
                // The pending flag is cleared only when no purchase of any SKU is pending.
                if (list.none { it.purchaseState == Purchase.PurchaseState.PENDING }) {
                    sharedPrefs.setNotPending()
                }
                // Acknowledges every purchased, unacknowledged item regardless of SKU. Each one
                // overwrites the saved token, so with two such items only the second token stays
                // stored.
                list.forEach { purchase ->
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                        sharedPrefs.saveToken(purchase.purchaseToken)
                        billingClient.acknowledgePurchase(
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken).build()
                        ) {
                            if (it.responseCode == BillingResponseCode.OK)
                                sharedPrefs.setIsAcknowledged(purchase.purchaseToken)
                        }
                    }
                }
            }
        }
    }

    companion object {
        fun isNeedToShowHint(activity: Activity): Boolean {
            // The default of true means the hint has not been shown yet.
            return activity.getPreferences(Context.MODE_PRIVATE).getBoolean("ra_hint", true)
        }

        fun showRemoveAdsHint(
            activity: Activity,
            callback: (Boolean) -> Unit,
        ) {
            // Returning here leaves the flag untouched, so the hint is offered again on a later
            // call once details are loaded.
            if (!App.billingHelper.isConnected()) return
            val pref = activity.getPreferences(Context.MODE_PRIVATE)
            val shown =
                pref.getBoolean("ra_hint", true)
            if (shown) {
                // The flag is cleared before the dialog opens, so the hint appears at most once
                // per activity preferences.
                pref.edit().putBoolean("ra_hint", false).apply()
                showRemoveAdsDialog(activity, callback)
            }
        }

        fun showRemoveAdsDialog(context: Activity, callback: (Boolean) -> Unit) {
            if (!App.billingHelper.isConnected()) {
                context.toast(context.getString(R.string.unable_conn))
                return
            }
            // Declared before the click listeners so they can dismiss the dialog that is only
            // created at the end.
            var alertDialog: AlertDialog? = null
            val builder: AlertDialog.Builder =
                AlertDialog.Builder(context, R.style.SuccessDialog)
            val dialogView: View = View.inflate(context, R.layout.dialog_view_ads, null)
            // The isConnected check guarantees the details, and so the price, were loaded when the
            // dialog opened.
            dialogView.findViewById<TextView>(R.id.adsMessage).text =
                context.getString(R.string.remove_ads_message_tmp, App.billingHelper.skuRemoveAdsDetails?.price)
            val removeAdsButton = dialogView.findViewById<Button>(R.id.remove_ads)
            // The button is disabled until a result arrives, to stop a second flow from starting.
            // Pending and Purchased both close the dialog and report success. Any other result
            // reports false and keeps the dialog open.
            removeAdsButton.setOnClickListener { _ ->
                removeAdsButton.isEnabled = false
                App.billingHelper.purchase(
                    context,
                    App.billingHelper.skuRemoveAdsDetails!!
                ) { purchaseResult ->
                    removeAdsButton.isEnabled = true
                    consumeResult(context, purchaseResult)
                    if (purchaseResult is PurchaseResult.Pending || purchaseResult is PurchaseResult.Purchased) {
                        alertDialog?.dismiss()
                        callback(true)
                    } else {
                        callback(false)
                    }
                }
            }

            val restorePurchase = dialogView.findViewById<Button>(R.id.restore_purch)
            restorePurchase.setOnClickListener {
                restorePurchase.isEnabled = false
                // NotFound re-enables the button and shows a toast but leaves the dialog open.
                // Only Restored closes it.
                App.billingHelper.queryPurchases { purchaseResult ->
                    restorePurchase.isEnabled = true
                    consumeResult(context, purchaseResult)
                    if (purchaseResult is PurchaseResult.Restored) {
                        callback(true)
                        alertDialog?.dismiss()
                    }
                }
            }

            builder.setTitle(R.string.remove_ads)
            builder.setView(dialogView)
            alertDialog = builder.create()
            alertDialog.show()
        }

        /**
         * Unsuccessful has no branch, so a failed purchase shows no toast.
         */
        private fun consumeResult(context: Context, result: PurchaseResult) {
            when (result) {
                is PurchaseResult.Pending -> {
                    context.toast(context.getString(R.string.ra_pending))
                }
                is PurchaseResult.Restored -> {
                    context.toast(context.getString(R.string.ra_restored))
                }
                is PurchaseResult.NotFound -> {
                    context.toast(context.getString(R.string.ra_not_found))
                }
                is PurchaseResult.Purchased -> {
                    context.toast(context.getString(R.string.ra_purchased))
                }
            }
        }
    }
}

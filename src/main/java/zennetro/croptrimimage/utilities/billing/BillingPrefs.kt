package zennetro.croptrimimage.utilities.billing

import android.content.Context

/**
 * The purchase state kept between starts: whether ads are disabled, a pending purchase, the last
 * purchase token and whether it was acknowledged.
 */
class BillingPrefs(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val isPendingPurchase: Boolean
        get() = prefs.getBoolean(KEY_PENDING, false)

    val token: String?
        get() = prefs.getString(KEY_TOKEN, null)

    /** With no token there is nothing to acknowledge. */
    fun isAcknowledged(token: String?) = token == null || prefs.getBoolean(KEY_ACKNOWLEDGED + token, false)

    fun saveToken(token: String?) = prefs.edit().putString(KEY_TOKEN, token).apply()

    fun savePendingPurchase() = prefs.edit().putBoolean(KEY_PENDING, true).apply()

    fun setNotPending() = prefs.edit().putBoolean(KEY_PENDING, false).apply()

    fun setAdsDisabled() = prefs.edit().putBoolean(KEY_ADS_DISABLED, true).apply()

    fun setIsAcknowledged(token: String) = prefs.edit().putBoolean(KEY_ACKNOWLEDGED + token, true).apply()

    companion object {
        private const val PREFS_NAME = "BillingPrefs"
        private const val KEY_PENDING = "pending_purchase"
        private const val KEY_TOKEN = "purchase_token"
        private const val KEY_ACKNOWLEDGED = "acknowledged_"
        private const val KEY_ADS_DISABLED = "ads_disabled"

        fun isAdsDisabled(context: Context) =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ADS_DISABLED, false)
    }
}

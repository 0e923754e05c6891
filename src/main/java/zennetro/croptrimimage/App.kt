/*
 * Builds one BillingHelper when the application starts and exposes it through the companion's
 * lateinit property.
 */
package zennetro.croptrimimage

import android.app.Application
import zennetro.croptrimimage.utilities.billing.BillingHelper

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        billingHelper = BillingHelper(this)
    }

    companion object {
        lateinit var billingHelper: BillingHelper
    }
}

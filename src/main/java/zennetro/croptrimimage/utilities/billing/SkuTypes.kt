package zennetro.croptrimimage.utilities.billing

/** The store items this app sells: only the remove-ads item. */
object SkuTypes {
    const val standardSku = "remove_ads"

    fun isSupportedSKUType(sku: String) = sku == standardSku
}

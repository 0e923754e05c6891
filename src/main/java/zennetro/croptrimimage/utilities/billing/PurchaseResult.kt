package zennetro.croptrimimage.utilities.billing

/** What a purchase or a restore ended with; callers match only the results they handle. */
abstract class PurchaseResult {
    object Pending : PurchaseResult()
    object Purchased : PurchaseResult()
    object Unsuccessful : PurchaseResult()
    object Restored : PurchaseResult()
    object NotFound : PurchaseResult()
}

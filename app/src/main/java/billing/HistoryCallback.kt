package billing

import android.content.Context
import android.util.Log

/** Kind 1: runs once the purchase history of a query arrived, and logs how much was recorded. */
class HistoryCallback(
    @JvmField val version: BillingClientVersion,
    @JvmField val context: Context,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            1 -> Log.d("PurchaseLogger", "purchase history (" + version.name + "): " + PurchaseLogger.history.size)
        }
    }
}

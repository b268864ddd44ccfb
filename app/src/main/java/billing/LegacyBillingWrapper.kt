/*
 * Holds a legacy billing client reached by reflection, with its client and listener classes and
 * its history query method, and hands each purchase history query to a TaskDispatcher of kind 4.
 */
package billing

import app.dispatch.TaskDispatcher
import java.lang.reflect.Method

/** A billing client of library versions 2 to 4: queryPurchaseHistoryAsync(type, listener). */
class LegacyBillingWrapper(
    @JvmField val billingClient: Any?,
    @JvmField val clientClass: Class<*>,
    @JvmField val listenerClass: Class<*>,
    @JvmField val queryHistoryMethod: Method?,
) : BillingClientWrapper {
    override fun queryPurchaseHistory(type: ProductType, callback: Runnable) {
        // The dispatcher's run is called directly, so its work starts on the caller's thread; this
        // method passes the callback to it rather than running it.
        TaskDispatcher(this, type, callback, 4).run()
    }
}

/*
 * Wraps a billing client object together with reflected Class and Method handles for its history
 * query, its params builder and the listener type. queryPurchaseHistory does no reflection itself:
 * it hands all of this to a TaskDispatcher.
 */
package billing

import app.dispatch.TaskDispatcher
import java.lang.reflect.Method

/**
 * A billing client of library versions 5 and later: queryPurchaseHistoryAsync(params, listener),
 * with params built by newBuilder().setProductType(type).build().
 */
class ModernBillingWrapper(
    @JvmField val billingClient: Any?,
    @JvmField val clientClass: Class<*>,
    @JvmField val listenerClass: Class<*>,
    @JvmField val queryHistoryMethod: Method?,
    @JvmField val paramsClass: Class<*>,
    @JvmField val newBuilderMethod: Method?,
    @JvmField val paramsBuilderClass: Class<*>,
    @JvmField val setProductTypeMethod: Method?,
    @JvmField val buildMethod: Method?,
) : BillingClientWrapper {
    override fun queryPurchaseHistory(type: ProductType, callback: Runnable) {
        // Kind 5 selects the dispatcher's branch, and run() is called directly on the caller's
        // thread.
        TaskDispatcher(this, type, callback, 5).run()
    }
}

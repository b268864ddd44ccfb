package billing

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

/**
 * The purchase history listener of a modern client; [args] holds the product type and the
 * Runnable to run once the records are read.
 */
class ModernHistoryHandler(private val wrapper: ModernBillingWrapper, private val args: Array<Any>) : InvocationHandler {
    override fun invoke(proxy: Any, method: Method, callArgs: Array<out Any?>?): Any? {
        if (method.name == "onPurchaseHistoryResponse") {
            HistoryRecords.record(callArgs?.getOrNull(1))
            (args[1] as Runnable).run()
        }
        return null
    }
}

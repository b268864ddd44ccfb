package billing

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

/**
 * The purchase history listener of a legacy client: onPurchaseHistoryResponse(result, records)
 * records each record's JSON, then runs [done].
 */
class LegacyHistoryHandler(
    private val wrapper: LegacyBillingWrapper,
    private val type: ProductType,
    private val done: Runnable,
) : InvocationHandler {
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        if (method.name == "onPurchaseHistoryResponse") {
            HistoryRecords.record(args?.getOrNull(1))
            done.run()
        }
        return null
    }
}

/** Reads purchase history records (getOriginalJson) into [PurchaseLogger.history]. */
internal object HistoryRecords {
    fun record(records: Any?) {
        (records as? List<*>)?.forEach { record ->
            val json = try {
                record?.javaClass?.getMethod("getOriginalJson")?.invoke(record) as? String
            } catch (e: ReflectiveOperationException) {
                null
            }
            if (json != null) PurchaseLogger.history.add(json)
        }
    }
}

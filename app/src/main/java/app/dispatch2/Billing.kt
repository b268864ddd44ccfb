package app.dispatch2

import billing.ProductType
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

/** Builds the params a billing client's details query takes. */
fun interface ParamsBuilder {
    fun build(type: ProductType, skuIds: ArrayList<*>): Any?
}

/** A billing client with the SKU-details query of the older billing library. */
class BillingBridge(
    @JvmField val client: Any?,
    @JvmField val clientClass: Class<*>,
    @JvmField val listenerClass: Class<*>,
    @JvmField val queryMethod: Method?,
    @JvmField val paramsBuilder: ParamsBuilder
)

/** A billing client with the product-details query of the newer billing library. */
class AppFlushHelper(
    @JvmField val client: Any?,
    @JvmField val clientClass: Class<*>,
    @JvmField val listenerClass: Class<*>,
    @JvmField val queryMethod: Method?,
    private val paramsBuilder: ParamsBuilder
) {
    fun createQueryParams(type: ProductType, skuIds: ArrayList<*>): Any? = paramsBuilder.build(type, skuIds)
}

/**
 * The listener the billing client calls back: the details it is given are kept in [details],
 * then the waiting callback runs (directly, or the first element of the array).
 */
class BillingInvocationHandler private constructor(private val owner: Any, private val callback: Any?) : InvocationHandler {
    constructor(bridge: BillingBridge, callback: Runnable) : this(bridge as Any, callback)

    constructor(helper: AppFlushHelper, callbacks: Array<Any?>) : this(helper as Any, callbacks)

    val details = ArrayList<Any?>()

    override fun invoke(proxy: Any?, method: Method, args: Array<out Any?>?): Any? {
        if (method.declaringClass == Any::class.java) {
            return when (method.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                else -> "BillingListener($owner)"
            }
        }
        (args?.lastOrNull() as? List<*>)?.let { details.addAll(it) }
        val runnable = if (callback is Array<*>) callback.firstOrNull() as? Runnable else callback as? Runnable
        runnable?.run()
        return null
    }
}

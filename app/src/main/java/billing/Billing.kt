package billing

import java.lang.reflect.Method

/** A Play Billing product type, by the name the billing client takes. */
enum class ProductType(val typeName: String) {
    INAPP("inapp"),
    SUBS("subs"),
}

/** Calls into the billing client, which the app reaches only by reflection. */
object ReflectionHelper {
    /** [method] of [owner] called on [target]; null when there is no method or the call fails. */
    @JvmStatic
    fun invoke(owner: Class<*>, method: Method?, target: Any?, vararg args: Any?): Any? {
        if (method == null || (target != null && !owner.isInstance(target))) return null
        return try {
            method.invoke(target, *args)
        } catch (e: ReflectiveOperationException) {
            null
        }
    }

    @JvmStatic
    fun invokeMethod(owner: Class<*>, method: Method?, target: Any?, vararg args: Any?): Any? = invoke(owner, method, target, *args)
}

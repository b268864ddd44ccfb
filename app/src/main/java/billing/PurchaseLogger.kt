package billing

/** Purchase history entries (their JSON) seen by the billing wrappers, to be logged as app events. */
object PurchaseLogger {
    @JvmField
    val history: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
}

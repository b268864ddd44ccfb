package y1

/** The app events of one session, with the device identifiers and anonymous id they are sent with. */
class x_2(@JvmField val identifiers: Any, @JvmField val anonymousId: String) {
    @JvmField
    val c = ArrayList<e_2>()

    @Synchronized
    fun a(event: e_2) {
        c.add(event)
    }
}

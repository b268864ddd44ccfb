package n

/** A menu presenter: its root menu [c], its callback [e] and the id of the open sub menu [D]. */
class k_2(@JvmField val c: m.l_2?, @JvmField val e: m.j?) {
    @JvmField
    var D = 0

    /** Whether the overflow menu is showing. */
    @JvmField
    var showing = false

    fun p(): Boolean = showing
}

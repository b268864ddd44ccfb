package n

/** A callback with one action. */
interface d0_2 {
    fun e()
}

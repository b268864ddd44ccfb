package locks

/** A lock taken and released by its holder; each lock2 needs an unlock2 on the same thread. */
interface LockHandle {
    fun lock2()

    fun unlock2()
}

package f3

/** The target of [n.d0_2.e]: runs its one pending action. */
class q_2(private val action: Runnable) {
    fun h() = action.run()
}

package androidx.fragment.app

/** The end of one special-effect animation: d() tells the operation it is done. */
class d_2(private val operation: W_2) {
    fun d() {
        operation.b()
    }
}

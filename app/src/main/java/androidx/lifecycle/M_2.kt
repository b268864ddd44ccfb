package androidx.lifecycle

/** A view model factory. */
interface M_2 {
    fun s(modelClass: Class<*>, extras: k0.d_2): ViewModel
}

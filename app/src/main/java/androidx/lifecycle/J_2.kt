package androidx.lifecycle

/** The view model a [M_2] factory creates. */
class J_2 : ViewModel()

package androidx.fragment.app

import android.view.ViewGroup

/** A pending view operation of the fragment container [a]; [g] carries it out. */
abstract class h_2(@JvmField val a: ViewGroup) {
    abstract fun g()
}

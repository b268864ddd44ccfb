package u0

import android.view.View

/** Bounds of a list's children and of their parent. */
interface b0_2 {
    fun C(index: Int): View?
    fun t(): Int
    fun x(): Int
    fun F(view: View): Int
    fun i(view: View): Int
}

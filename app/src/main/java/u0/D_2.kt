package u0

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A list's layout manager: children by index, width [n] and horizontal padding. */
abstract class D_2 : RecyclerView.LayoutManager() {
    val n: Int get() = width

    fun u(index: Int): View? = getChildAt(index)

    fun E(): Int = paddingLeft

    fun F(): Int = paddingRight
}

package u0

import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView

/** A list child's layout params with its decoration insets [b]. */
class E_2(width: Int, height: Int) : RecyclerView.LayoutParams(width, height) {
    @JvmField
    val b = Rect()
}

package overlay

import android.content.Context
import android.view.View

/** A view drawing items kept by id, each with its extras. */
open class IndexedOverlayView(context: Context) : View(context) {
    val itemsById = HashMap<Int, Any?>()
    val extrasById = HashMap<Int, Any?>()
}

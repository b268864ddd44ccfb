package pager

import android.content.Context
import android.widget.FrameLayout
import com.facebook.react.uimanager.events.EventDispatcher

/** A React pager view: page scrolls reach JS through its event dispatcher. */
open class PagerHostView(context: Context) : FrameLayout(context) {
    var reactEventDispatcher: EventDispatcher? = null
}

package drawable

import android.graphics.drawable.Drawable

/** A drawable whose paint is rebuilt on the next draw once a style change marks it [dirty]. */
abstract class StyledDrawable : Drawable() {
    var dirty = false
}

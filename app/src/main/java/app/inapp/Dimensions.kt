package app.inapp

import android.content.Context

/**
 * Every value is read from resources in pixels for the current display, once at construction.
 */
class Dimensions(context: Context) {
    val edgeMargin: Float = context.resources.getDimension(2131099734)
    val edgeGap: Float = context.resources.getDimension(2131099733)

    init {
        context.resources.getDimension(2131099747)
        context.resources.getDimension(2131100489)
        context.resources.getDimension(2131100487)
        context.resources.getDimension(2131100488)
        context.resources.getDimension(2131099776)
        context.resources.getDimension(2131099775)
    }

    /**
     * A drag released closer than this to the delete button triggers the listener instead of
     * snapping back.
     */
    val dragThreshold: Float = context.resources.getDimension(2131099777)
    val extraTop: Float = context.resources.getDimension(2131100272)
    val extraBottom: Float = context.resources.getDimension(2131100270)
}

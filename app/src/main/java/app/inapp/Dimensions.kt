package app.inapp

import android.content.Context
import com.minevel.aiqua.sdk.R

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

    /** The icon's size and its gap to the screen edge, under the names the badge layout uses. */
    val width: Float get() = edgeMargin
    val margin: Float get() = edgeGap
    /** The message bubble's arrow and the space between bubble and icon. */
    val tail: Float = context.resources.getDimension(R.dimen.expandable_badge_message_arrow_size)
    val padding: Float = context.resources.getDimension(R.dimen.expandable_badge_message_text_padding)
}

package app.inapp

import android.content.Context
import com.minevel.aiqua.sdk.R

/**
 * Every value is read from resources in pixels for the current display, once at construction.
 */
class Dimensions(context: Context) {
    /** The badge icon's size; a collapsed badge is this tall. */
    val iconSize: Float = context.resources.getDimension(R.dimen.expandable_badge_icon_size)
    val edgeGap: Float = context.resources.getDimension(R.dimen.expandable_badge_edge_gap)

    /**
     * A drag released closer than this to the delete button triggers the listener instead of
     * snapping back.
     */
    val dragThreshold: Float = context.resources.getDimension(R.dimen.inapp_delete_threshold)
    val extraTop: Float = context.resources.getDimension(R.dimen.inapp_extra_top)
    val extraBottom: Float = context.resources.getDimension(R.dimen.inapp_extra_bottom)

    /** The message bubble's arrow and the space between bubble and icon. */
    val tail: Float = context.resources.getDimension(R.dimen.expandable_badge_message_arrow_size)
    val padding: Float = context.resources.getDimension(R.dimen.expandable_badge_message_text_padding)
}

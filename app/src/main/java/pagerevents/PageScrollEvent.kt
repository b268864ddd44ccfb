package pagerevents

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/** "topPageScroll": the pager's scroll offset (0..1) and whether it is at an edge (1 start, 2 end, 3 between). */
class PageScrollEvent(
    surfaceId: Int,
    viewId: Int,
    val offset: Float,
    val fromUser: Boolean,
    val animated: Boolean,
    val edgeState: Short,
) : Event<PageScrollEvent>(surfaceId, viewId) {
    override fun getEventName() = "topPageScroll"

    override fun getEventData(): WritableMap = Arguments.createMap().apply {
        putDouble("offset", offset.toDouble())
        putBoolean("fromUser", fromUser)
        putBoolean("animated", animated)
        putInt("edgeState", edgeState.toInt())
    }
}

/*
 * Tells React Native that a drawer finished opening or closing, and sends an empty data map.
 */
package events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/** A drawer finished opening (code 2) or closing (code 1). */
class DrawerEvent(surfaceId: Int, viewId: Int, val code: Int) : Event<DrawerEvent>(surfaceId, viewId) {
    /**
     * Any code other than 2 is sent as a close.
     */
    override fun getEventName(): String = if (code == 2) "topDrawerOpen" else "topDrawerClose"

    override fun getEventData(): WritableMap = Arguments.createMap()
}

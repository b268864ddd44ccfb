/*
 * A React Native view event named "topDrawerSlide" whose payload holds the drawer's slide offset.
 */
package drawer2

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import events.ViewEvent

class DrawerSlideEvent(viewId: Int, surfaceId: Int, val offset: Float) :
    ViewEvent(viewId, surfaceId) {
    override val eventName: String
        get() = "topDrawerSlide"

    override val eventData: WritableMap
        get() {
            val map = Arguments.createMap()
            // WritableMap stores numbers as doubles, so the Float offset is widened first: 0.5f is
            // sent as 0.5.
            map.putDouble("offset", offset.toDouble())
            return map
        }
}

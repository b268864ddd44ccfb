package drawerstate

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/** A drawer's drag state changed to [state]: 0 idle, 1 dragging, 2 settling. [kind] 0 is the only kind built. */
class DrawerStateEvent(surfaceId: Int, viewId: Int, val state: Int, val kind: Int) : Event<DrawerStateEvent>(surfaceId, viewId) {
    override fun getEventName(): String = "topDrawerStateChanged"

    override fun getEventData(): WritableMap = Arguments.createMap().apply { putInt("drawerState", state) }
}

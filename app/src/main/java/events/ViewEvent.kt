package events

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/** An event a view sends to JS: its name and data, and the view and surface it comes from. */
abstract class ViewEvent(val viewTag: Int, val surfaceId: Int) {
    abstract val eventName: String
    abstract val eventData: WritableMap

    fun internal_getEventNameCompat(): String = eventName

    /** The same event in the form React Native's event dispatcher takes. */
    fun toReactEvent(): Event<*> = ReactEvent(this)

    private class ReactEvent(private val source: ViewEvent) : Event<ReactEvent>(source.surfaceId, source.viewTag) {
        override fun getEventName(): String = source.eventName

        override fun getEventData(): WritableMap = source.eventData
    }
}

package encoding

import transport.EventContext

/** A transport backend's step that turns an event context into what is stored. */
interface Encoder {
    fun decorate(context: EventContext): Any
}

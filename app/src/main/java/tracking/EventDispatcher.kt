package tracking

/** Hands CymeNia events to their listener, the controller. */
class EventDispatcher {
    var listener: Any? = null
}

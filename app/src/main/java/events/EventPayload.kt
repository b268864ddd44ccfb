package events

/** A view event as the JS side registers it: its native name and its registration name. */
interface EventPayload {
    fun getEventName(): String

    fun getRegistrationName(): String
}

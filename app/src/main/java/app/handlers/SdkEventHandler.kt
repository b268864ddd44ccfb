package app.handlers

import app.sdkevents.SdkEvent

/** Receives SDK events. */
interface SdkEventHandler {
    fun handle(event: SdkEvent)
}

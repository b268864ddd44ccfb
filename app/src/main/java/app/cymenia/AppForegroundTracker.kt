/*
 * Forwards app state changes to a behavior logger once the foreground flag is set: onStateChanged
 * skips repeated states, and reportState reports FOREGROUND as visible and any other state as
 * hidden. On a non-foreground state it also hands the logger's queued JSONArray to the logger's
 * socket for dispatch, then gives the logger an empty array.
 */
package app.cymenia

import androidx.emoji2.text.m_2
import runtime.AppState
import logging.SdkLogger
import runtime.StateTracker
import app.dispatch3.DispatchRunnable
import app.http.TaskRunnable
import org.json.JSONArray

class AppForegroundTracker(val socketClient: SocketClient,
                           val behaviorLogger: m_2) : StateTracker() {

    var foreground = false

    val stateListener = TaskRunnable(this, 13)


    override fun onStateChanged(oldState: AppState, newState: AppState) {
        if (newState == oldState) {
            return
        }
        reportState(newState)
    }

    fun reportState(newState: AppState?) {
        if (newState == null) {
            return
        }
        // Until foreground is set, every state change is dropped.
        if (!foreground) {
            return
        }
        val logger = behaviorLogger
        if (newState === AppState.FOREGROUND) {
            SdkLogger.info("APP foreground")
            logger.a(Visibility.VISIBLE)
        } else {
            SdkLogger.info("APP background")
            logger.a(Visibility.HIDDEN)
            // Flush the queued behaviors when going to background
            if ((logger.c as JSONArray).length() != 0) {
                val queue: JSONArray = logger.c as JSONArray
                val c: SocketClient = logger.b as SocketClient
                c.dispatch(DispatchRunnable(12, c, queue))
                // The dispatched runnable keeps the old array, and the logger gets a new one, so
                // each queued batch is sent once.
                logger.c = JSONArray()
            }
        }
    }
}

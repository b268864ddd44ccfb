package app.http

import app.compat.util.SdkCoordinator
import app.cymenia.AppForegroundTracker
import app.cymenia.SocketClient
import app.dispatch3.DispatchRunnable
import app.util2.AppUtils
import logging.SdkLogger
import org.json.JSONArray
import org.json.JSONObject
import runtime.ActivityTracker

/**
 * CymeNia steps: kind 11 shows a campaign the socket pushed through the in-app code (main thread),
 * kind 12 marks that the next connect sends init, kind 13 stops the session (queued behaviours
 * are sent first).
 */
class TaskRunnable(val target: Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            11 -> {
                val manager = SdkCoordinator.instance?.inAppManager
                if (manager == null) {
                    SdkLogger.warn("show external campaign but in-app not ready")
                    return
                }
                manager.displayCampaign(ActivityTracker.instance.activityRef?.get(), AppUtils.parseNotification(target as JSONObject), true, null, null)
            }
            12 -> (target as SocketClient).initPending = true
            13 -> {
                val tracker = target as AppForegroundTracker
                val queue = tracker.behaviorLogger.c as JSONArray
                val socket = tracker.socketClient
                if (queue.length() != 0) {
                    socket.dispatch(DispatchRunnable(12, socket, queue))
                    tracker.behaviorLogger.c = JSONArray()
                }
                socket.dispatch(Runnable { socket.client.disconnect() })
            }
            else -> throw IllegalStateException("unknown kind $kind")
        }
    }
}

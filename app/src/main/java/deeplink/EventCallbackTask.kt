/*
 * Delivers one event JSON to every listener in the owning AnalyticsTracker's callbacks list when
 * run. A kind of 0 logs the event as sent, and any other value logs it as added; the two paths
 * otherwise behave alike. A listener that throws is logged, and the remaining listeners still run.
 */
package deeplink

import logging.SdkLogger as Logger
import org.json.JSONObject

class EventCallbackTask(val event: JSONObject, val owner: AnalyticsTracker, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                Logger.debug("event sent: %s", event)
                for (callback in owner.callbacks) {
                    try {
                        callback.invoke(event)
                    } catch (t: Throwable) {
                        Logger.error(t, "event sent callback failed: %s", callback)
                    }
                }
            }
            else -> {
                Logger.debug("event added: %s", event)
                for (callback in owner.callbacks) {
                    try {
                        callback.invoke(event)
                    } catch (t: Throwable) {
                        Logger.error(t, "event added callback failed: %s", callback)
                    }
                }
            }
        }
    }
}

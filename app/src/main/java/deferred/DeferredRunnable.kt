package deferred

import app.compat.util.SdkCoordinator
import org.json.JSONObject

/** Kind 7: matches a stored event against the in-app campaigns, later than the event itself. */
class DeferredRunnable(
    private val coordinator: SdkCoordinator,
    private val eventName: String,
    private val properties: JSONObject?,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            7 -> coordinator.inAppManager?.matchAndDisplay(eventName, properties)
            else -> throw IllegalStateException("unknown kind $kind")
        }
    }
}

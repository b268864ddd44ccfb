/*
 * Turns a failed in-app campaign into a failure report and then a cleanup, both through the view's
 * controller manager; any kind other than 10 does nothing.
 */
package task

import app.compat.util.CampaignError
import app.compat.util.InAppCleanupTask
import app.compat.util.InAppManager
import app.compat.util.InAppMessageView

/** Kind 10: a shown campaign failed; it is reported and taken off the screen. */
class UpdateTask(
    val view: InAppMessageView,
    val error: CampaignError,
    val params: LinkedHashMap<String?, Any>,
    val kind: Int,
    val flag: Boolean,
) : Runnable {
    override fun run() {
        when (kind) {
            10 -> {
                val manager = view.controller.manager as InAppManager
                // Keys become strings, so a null key is sent as "null".
                manager.reportFailure(view.message.id, error, LinkedHashMap(params.mapKeys { it.key.toString() }))
                InAppCleanupTask(manager, 0).run()
            }
        }
    }
}

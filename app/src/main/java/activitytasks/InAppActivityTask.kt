package activitytasks

import android.app.Activity
import app.compat.util.InAppManager
import app.dispatch.TaskDispatcher

/** Kind 15: an activity came to the front; the current campaign is shown on it again. */
class InAppActivityTask(val kind: Int, val activity: Activity, val manager: InAppManager) : Runnable {
    constructor(manager: InAppManager, activity: Activity) : this(15, activity, manager)

    override fun run() {
        when (kind) {
            15 -> {
                if (!InAppManager.canShowOn(activity)) return
                manager.refreshCampaignState()
                manager.currentView?.let { TaskDispatcher(manager, activity, it, 8).run() }
            }
        }
    }
}

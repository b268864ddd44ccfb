package callback

import app.compat.util.CampaignCallback
import app.compat.util.CampaignError
import app.compat.util.InAppCleanupTask
import app.compat.util.InAppManager
import app.compat.util.InAppMessageView
import app.inapp.InAppLayout
import app.inapp.InAppView
import app.view.CampaignView

/**
 * A campaign view's reports. Kinds 8 and 9 (target InAppMessageView) pass them to the in-app
 * manager; kinds 14 (InAppView) and 15 (InAppLayout) are the badge's: a dismiss toggles the view,
 * the rest goes on to the view's own callback.
 */
class ViewCallback(@JvmField val target: Any, val kind: Int) : CampaignCallback {
    val value get() = target
    val actionHandler get() = target
    val messageView get() = target

    private val outer: ViewCallback?
        get() = when (kind) {
            14 -> (target as InAppView).listener
            15 -> (target as InAppLayout).listener
            else -> null
        }

    /** A view reports a failed setup as a CampaignView carrying the error key. */
    override fun display(view: CampaignView) {
        outer?.let { return it.display(view) }
        val error = CampaignError.values().firstOrNull { it.key == view.key } ?: CampaignError.DISPLAY_CAMPAIGN_ERROR
        InAppMessageView.dispatchOnMainThread(target as InAppMessageView, error, linkedMapOf<String?, Any>("code" to view.code))
    }

    override fun dismiss() {
        when (kind) {
            14 -> (target as InAppView).setExpanded(true)
            15 -> (target as InAppLayout).toggleExpanded(true)
            else -> {
                val view = target as InAppMessageView
                InAppCleanupTask(view.controller.manager as InAppManager, 1).run()
            }
        }
    }

    override fun reportError(error: CampaignError, details: LinkedHashMap<String?, Any>) {
        outer?.let { return it.reportError(error, details) }
        InAppMessageView.dispatchOnMainThread(target as InAppMessageView, error, details)
    }

    fun reportError(error: CampaignError, details: Map<String, String>) = reportError(error, LinkedHashMap<String?, Any>(details))

    /** The page is set up: the campaign counts as shown. */
    fun onSetupCompleted() {
        outer?.let { return it.onSetupCompleted() }
        val view = target as InAppMessageView
        view.controller.onCampaignShown(view.message.id, view.message.type)
    }

    fun onViewStarted() = onSetupCompleted()
}

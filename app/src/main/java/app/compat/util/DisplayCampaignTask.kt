/*
 * A Runnable that shows a campaign on an activity. When checkDuplicates is set, it skips a
 * campaign whose id, variant and key all match the current view's message, and it drops types it
 * does not know. Control-group campaigns are only tracked and marked as shown. Any other campaign
 * is parsed into an in-app message, wrapped in a full-size InAppMessageView, and attached to the
 * activity's content view only when the manager is ready. Any throwable posts cleanup task 0, maps
 * the exception message to a CampaignError, reports the failure and asks the manager to rematch.
 */
package app.compat.util

import model.Campaign
import model.CampaignType
import logging.SdkLogger
import threading.ThreadUtils as MainThread
import threading.ThreadUtils
import app.util2.AppUtils
import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import org.json.JSONObject

/**
 * Displays a campaign on an activity.
 *
 * @param manager [InAppManager]
 * @param campaign [Campaign]
 * @param activity [Activity]
 */
internal class DisplayCampaignTask(
    private val manager: InAppManager,
    private val campaign: Campaign,
    private val activity: Activity?,
    private val messageId: String,
    private val payload: JSONObject,
    private val checkDuplicates: Boolean,
) : Runnable {
    /**
     * Displays a campahn on an activity.
     */
    override fun run() {
        try {
            manager.currentView?.let {
                val message = it.message
                // If any one of id, variant or key differs, the campaign is displayed again.
                if (message != null && checkDuplicates &&
                    message.id == campaign.id &&
                    message.variant == campaign.variant &&
                    message.key == campaign.key) {
                    SdkLogger.d("display campaign but same: %s", message)
                    return
                }
            }
            val campaignType = CampaignType.values()
            campaignType.firstOrNull { it.value == campaign.type }.let {
                if (it == null) {
                    SdkLogger.d("display campaign but invalid type: %s", campaign)
                    return
                }
                if (it == CampaignType.CONTROL_GROUP) {
                    // nothing to display for control group
                    SdkLogger.d("display campaign (control group): %s, %s", activity, campaign)
                    // Only the listener call is posted to the main handler; markCampaignShown and
                    // clearing controlCampaign run here at once.
                    MainThread.handler.post { manager.campaignListener.trackCampaignDisplay(campaign) }
                    manager.markCampaignShown(campaign)
                    manager.controlCampaign = null
                } else {
                    displayCampaign(campaign)
                }
            }
        } catch (tr: Throwable) {
            SdkLogger.e(tr, "Exception in displaying campaign [%d].", campaign.id)
            ThreadUtils.runOnMainThread(InAppCleanupTask(manager, 0))
            val data = tr.message
            var details: Map<String, Any?>? = null
            // A message equal to some error key is reported as that error without details; any
            // other message falls back to DISPLAY_CAMPAIGN_EXCEPTION, with details built from the
            // activity and the exception.
            val error = CampaignError.values().firstOrNull { it.key == data } ?: run {
                val message = "Exception in displaying campaign."
                SdkUtils.buildErrorDetails(activity, Exception(message, tr))
                    ?.let { details = app.text.JsUtils.toMap(it) }
                CampaignError.DISPLAY_CAMPAIGN_EXCEPTION
            }
            val campaignId = campaign.id
            manager.reportFailure(campaignId, error, details?.let { LinkedHashMap(it) })
            // Rematching happens after every failure caught here, unlike the asset check, which
            // first compares the matched campaign.
            manager.rematchAndDisplay(campaignId, messageId, payload)
        }
    }

    /**
     * Displays the campaign.
     *
     * @param campaign [Campaign]
     */
    private fun displayCampaign(campaign: Campaign) {
        val inAppMessage = AppUtils.parseNotification(campaign.toJson())
        // A null activity throws here, and run's catch reports it as a display failure.
        val activity = activity!!
        val view = InAppMessageView(activity, inAppMessage, messageId, payload, manager.campaignListener)
        // The message is shown on the view before the ready check, so the view is built even when
        // it is never attached.
        view.showMessage(checkDuplicates)
        view.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT)

        ThreadUtils.runOnMainThread(InAppCleanupTask(manager, 2))

        if (manager.ready) {
            SdkLogger.d("display campaign: %s, %s", activity, inAppMessage)
            // currentView is set before the content lookup, so it points to this view even when no
            // content view is found to attach it to.
            manager.currentView = view

            activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
                .let { content ->
                    if (content != null) {
                        content.addView(view)
                    } else {
                        SdkLogger.d("attach in-app view but not content view: %s", activity)
                    }
                }
        } else {
            SdkLogger.d("display campaign but campaign invisible: %s, %s", activity, inAppMessage)
        }
    }
}

/*
 * Handles display events for an InAppManager held as Any. onCampaignShown looks the id up in the
 * manager's campaign map, then in its matched campaign, sends a notification_displayed event, and
 * only then marks the campaign shown. update stores a new position under the manager's lock and
 * saves the campaigns.
 */
package app.task

import app.compat.util.InAppManager
import app.compat.util.SdkCoordinator
import model.Campaign
import org.json.JSONObject
import kotlin.concurrent.withLock

/** Counts a shown campaign and reports its display. */
class CampaignListener(inAppManager: InAppManager) {
    val manager: Any = inAppManager

    fun onCampaignShown(id: Long, type: Int) {
        val m = manager as InAppManager
        // If the id is in neither place, the method returns without tracking or marking.
        val campaign = m.campaigns?.get(id) ?: m.matchedCampaign?.takeIf { it.id == id } ?: return
        trackCampaignDisplay(campaign)
        m.markCampaignShown(campaign)
    }

    /** Keeps where the campaign's badge was left, for its next display. */
    fun update(id: Long, position: Int) {
        val m = manager as InAppManager
        m.lock.withLock {
            val campaign = m.campaigns?.get(id) ?: return
            campaign.position = position
            m.saveCampaigns()
        }
    }

    fun trackCampaignDisplay(campaign: Campaign) {
        val m = manager as InAppManager
        SdkCoordinator.getInstance(m.context).trackEvent(
            "notification_displayed",
            JSONObject().put("notificationId", campaign.id).put("type", campaign.type),
        )
    }
}

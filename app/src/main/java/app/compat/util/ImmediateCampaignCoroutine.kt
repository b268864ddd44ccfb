package app.compat.util

import model.Campaign
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Caches and matches an immediate in-app campaign, then displays it immediately.
 *
 * @param manager [InAppManager]
 * @param campaign [Campaign]
 */
internal suspend fun immediateCampaignCoroutine(
    manager: InAppManager,
    campaign: Campaign,
) {
    // Caching finishes on IO before matching, so the match sees the campaign.
    withContext(Dispatchers.IO) {
        cacheCampaignCoroutine(manager, campaign)
    }
    val payload = JSONObject().put("display", "immediately")
    manager.tryMatchAndDisplay("aiq_immediate_campaign", payload, null)
}

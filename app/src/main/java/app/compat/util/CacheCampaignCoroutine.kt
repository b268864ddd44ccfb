/*
 * Downloads the campaign's icon and reports a failure when none comes back. It then hands the
 * manager a list with the new campaign first, followed by the stored campaigns.
 */
package app.compat.util

import model.Campaign
import image.cache.AssetManager
import java.util.LinkedHashMap
import kotlin.concurrent.withLock

/**
 * Caches a campaign together with the stored ones.
 *
 * @param campaign [Campaign]
 */
internal suspend fun cacheCampaignCoroutine(
    manager: InAppManager,
    campaign: Campaign,
) {
    AssetManager.downloader.let {
        if (it.downloadFile(manager.context, campaign.icon) == null) {
            manager.reportFailure(campaign.id, CampaignError.INVALID_CAMPAIGN_ICON, null)
        }
        LinkedHashMap<Long, Campaign>().apply {
            put(campaign.id, campaign)
            manager.lock.withLock {
                // If the stored map already has this id, putAll replaces the new campaign's value,
                // but that entry keeps first place in the order.
                manager.campaigns?.let { putAll(it) }
            }
        }.values.toList().let { list ->
            manager.updateCampaigns(list)
        }
    }
}

/*
 * Downloads a campaign's icon (skipped for control-group campaigns) and its body image through the
 * shared AssetManager downloader, and reports each download that returns null to the InAppManager
 * as a campaign failure. If any download fails, the manager is asked to rematch and display, but
 * only while the failing campaign is still its matched campaign. Otherwise tryDisplay runs on the
 * main dispatcher. The AssetCheckCoroutine wrapper packages this as a lambda for a caller to
 * launch, and swaps a null payload for an empty JSONObject.
 */
package app.compat.util

import model.Campaign
import model.CampaignType
import logging.SdkLogger
import image.cache.AssetManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The asset check as a coroutine body, for a caller that launches it. */
fun AssetCheckCoroutine(
    campaign: Campaign,
    manager: InAppManager,
    messageId: String,
    payload: JSONObject?,
): suspend CoroutineScope.() -> Unit = { assetCheckCoroutine(campaign, manager, messageId, payload ?: JSONObject()) }

/**
 * Checks assets of a campaign coroutine.
 *
 * @param campaign [Campaign]
 */
internal suspend fun assetCheckCoroutine(
    campaign: Campaign,
    manager: InAppManager,
    messageId: String,
    payload: JSONObject,
) {
    var reportFailure = false
    val campaignType = CampaignType.values()
    // A type string that matches no CampaignType gives null, which is not CONTROL_GROUP, so the
    // icon is still checked.
    val type = campaignType.firstOrNull { it.value == campaign.type }
    AssetManager.downloader.let {
        val campaignId = campaign.id
        if (type != CampaignType.CONTROL_GROUP) {
            // icon check not needed for the control group campaigns
            campaign.icon.let { iconUrl ->
                manager.context.let { applicationContext ->
                    if (it.downloadFile(applicationContext, iconUrl) == null) {
                        SdkLogger.d("display campaign but invalid icon: %s", iconUrl)
                        manager.reportFailure(campaignId, CampaignError.INVALID_CAMPAIGN_ICON, null)
                        // Set by either failed download; at the end it picks between rematching
                        // and displaying.
                        reportFailure = true
                    }
                }
            }
        }
        // A null anywhere in this chain skips the image check, so a campaign without a body image
        // can still be displayed.
        campaign.content?.body?.image?.source?.url?.let { imageUrl ->
            val context = manager.context
            if (it.downloadFile(context, imageUrl) == null) {
                SdkLogger.d("display campaign but invalid image: %s", imageUrl)
                manager.reportFailure(campaignId, CampaignError.INVALID_CAMPAIGN_IMAGE, null)
                reportFailure = true
            }
        }

        if (reportFailure) {
            // When no campaign is matched, or a different one is, a failed check ends here with
            // nothing displayed.
            manager.matchedCampaign?.let { matchedCampaign ->
                if (matchedCampaign.id == campaignId) {
                    manager.rematchAndDisplay(campaignId, messageId, payload)
                }
            }
        } else {
            // tryDisplay is reached only when both checks passed.
            withContext(Dispatchers.Main) {
                manager.tryDisplay(payload, campaign, messageId, true)
            }
        }
    }
}

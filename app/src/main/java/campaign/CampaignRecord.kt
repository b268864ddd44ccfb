package campaign

import model.Campaign

/** One entry of the user-details `inapp.campaigns` list. */
class CampaignRecord(
    val rno: Int,
    val campaign: Campaign,
    val notificationId: Long,
    val source: String,
    val type: String,
    val ttl: Long,
) {
    override fun toString(): String = "CampaignRecord(rno=$rno, notificationId=$notificationId, campaign=$campaign)"
}

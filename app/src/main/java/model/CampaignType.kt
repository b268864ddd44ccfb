package model

/** The campaign kinds by the server's `type` value. */
enum class CampaignType(val value: Int) {
    CONTROL_GROUP(0), FLOATING(1), IMAGE(2), SIZED(3), INBOX(4), HTML(5), CREATIVE_STUDIO(6);

    companion object {
        val CAMPAIGN_GROUP_CONTROL get() = CONTROL_GROUP
    }
}

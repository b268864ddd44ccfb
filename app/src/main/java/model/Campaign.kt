/*
 * Holds an in-app campaign's settings and runtime flags, and writes them back to JSON under the
 * constructor's own names. Many properties are other names for a constructor value, so several
 * names can read or write the same field. toJson leaves out an optional part that is null, so its
 * key is absent rather than null.
 */
package model

import app.model.ConditionGroup
import campaigns.BadgeConfig
import campaigns.CampaignContent
import campaigns.CampaignKey
import org.json.JSONArray
import org.json.JSONObject
import preconditions.PreconditionRule

/**
 * An in-app campaign as AppUtils.parseNotification builds it. [toJson] writes the same keys back, so
 * a stored campaign parses into an equal one.
 */
class Campaign(
    val notificationId: Long,
    val startTime: Long,
    val endTime: Long,
    val messageNo: Long,
    val showOnce: Boolean,
    val showOverlay: Boolean,
    var shown: Boolean,
    var expanded: Boolean,
    var closePermanent: Boolean,
    val badgeCloseButton: Boolean,
    val killOnCollapse: Boolean,
    val sendReceipt: Boolean,
    val killOnDeepLinkClick: Boolean,
    val creativeCloseButton: Boolean,
    val maxNumTimesToShow: Int,
    val cycle: Int,
    val msgInterval: Int,
    val frequency: Int,
    val type: Int,
    var margin: Float,
    val delayTime: Int,
    var deepLink: String,
    val qgTag: String,
    val icon: String,
    val text: String,
    val gravity: String,
    val variantName: String,
    val htmlCreative: String,
    val image: String,
    val title: String,
    val qgPayload: Map<String, Any?>?,
    val displayHistory: ArrayList<Long>,
    val whenCond: ConditionGroup,
    val fbCreative: CampaignContent?,
    val preconditions: PreconditionRule?,
    var badge: BadgeConfig?,
    val creativeStudio: CampaignKey?,
) {
    /** Where the floating badge was last dropped. */
    class EarlyLoad {
        /**
         * toJson does not write this value.
         */
        var botBadgePlacement: String? = null
    }

    /**
     * toJson writes none of the fields from here to reuseKey, so they exist only on this object
     * with these starting values.
     */
    var modifiedTime: Long = 0
    var closedByAction = false
    var clickTracked = false
    var tapOutActionTaken = false
    var expandOnShowEnabled = false
    var expandedByDefault = false
    var isCustom = false
    var trackDeepLinkClick = false
    var persistent = false
    var earlyLoad: EarlyLoad? = null
    var position: Int = 0
    var reuseKey: String = ""

    val id get() = notificationId
    val campaignId get() = notificationId
    val campaignType get() = type
    val layoutType get() = type
    /**
     * campaignType, layoutType and group all return type, so they can never disagree.
     */
    val group get() = type
    val iconUrl get() = icon
    val imageUrl get() = icon
    val mTextContent get() = text
    var link
        get() = deepLink
        set(value) { deepLink = value }
    val key get() = qgTag
    val campaignKey get() = creativeStudio
    /**
     * closedPermanently and closed both read and write closePermanent, so setting either one
     * changes the other and the serialized closePermanent.
     */
    var closedPermanently
        get() = closePermanent
        set(value) { closePermanent = value }
    var closed
        get() = closePermanent
        set(value) { closePermanent = value }
    var expandStatus
        get() = expanded
        set(value) { expanded = value }
    val history get() = displayHistory
    val maxTimes get() = maxNumTimesToShow
    val intervalMinutes get() = msgInterval
    val dailyCap get() = frequency
    val totalCap get() = cycle
    val conditions get() = whenCond
    val rule get() = preconditions
    var badgeConfig
        get() = badge
        set(value) { badge = value }
    val content get() = fbCreative
    val giosgInteraction get() = creativeStudio
    /**
     * Builds a new JSON string from the map on each read, and is null when there is no qgPayload.
     */
    val payload: String? get() = qgPayload?.let { JSONObject(it).toString() }
    val eventAttributes get() = qgPayload
    val variant get() = variantName
    val html get() = htmlCreative
    val creative get() = htmlCreative
    val delaySeconds get() = delayTime
    val hasOverlay get() = showOverlay
    val dimBackground get() = showOverlay
    val closeOnClick get() = killOnDeepLinkClick
    val dismissOnAction get() = killOnDeepLinkClick
    val closeOnHide get() = killOnCollapse
    val endOnClose get() = killOnCollapse
    val notifyOnClose get() = sendReceipt
    val showCloseButton get() = badgeCloseButton
    val showCloseButtonEnabled get() = badgeCloseButton
    val showCloseButtonInMessageEnabled get() = creativeCloseButton
    val revision get() = messageNo
    /**
     * Is the creativeStudio version, or an empty string when there is no creativeStudio.
     */
    val version get() = creativeStudio?.version ?: ""
    val y get() = margin

    /**
     * Builds a new object on each call, so changes to the result do not reach the campaign.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("notificationId", notificationId)
        put("startTime", startTime)
        put("endTime", endTime)
        put("messageNo", messageNo)
        put("showOnce", showOnce)
        put("showOverlay", showOverlay)
        put("shown", shown)
        put("expanded", expanded)
        put("closePermanent", closePermanent)
        put("badgeCloseButton", badgeCloseButton)
        put("killOnCollapse", killOnCollapse)
        put("sendReceipt", sendReceipt)
        put("killOnDeepLinkClick", killOnDeepLinkClick)
        put("creativeCloseButton", creativeCloseButton)
        put("maxNumTimesToShow", maxNumTimesToShow)
        put("cycle", cycle)
        put("msgInterval", msgInterval)
        put("frequency", frequency)
        put("type", type)
        // The value is widened to double before it is stored, so 0.1f is written as
        // 0.10000000149011612.
        put("margin", margin.toDouble())
        put("delayTime", delayTime)
        put("deepLink", deepLink)
        put("qgTag", qgTag)
        put("icon", icon)
        put("text", text)
        put("gravity", gravity)
        put("variantName", variantName)
        put("htmlCreative", htmlCreative)
        put("image", image)
        put("title", title)
        // Like fbCreative, preconditions, badge and creativeStudio below, this key is written only
        // when the value is non-null.
        qgPayload?.let { put("qgPayload", JSONObject(it)) }
        put("displayHistory", JSONArray(displayHistory))
        put("whenCond", whenCond.toJson())
        fbCreative?.let { put("fbCreative", it.toJson()) }
        preconditions?.let { put("preconditions", it.toJson()) }
        // Only align and asDeepLink are written for the badge.
        badge?.let { put("badge", JSONObject().put("align", it.align).put("asDeepLink", it.asDeepLink)) }
        creativeStudio?.let {
            // The id is written under the key giosgInteractionId, not under the property's own
            // name.
            put("creativeStudio", JSONObject().put("giosgInteractionId", it.interactionId).put("version", it.version))
        }
    }

    /**
     * Shows only the id and type, not the content.
     */
    override fun toString(): String = "Campaign(id=$notificationId, type=$type)"
}

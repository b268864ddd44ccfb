/*
 * Holds one sponsored product ad and converts it to and from JSON with snake_case keys. The six
 * constructor values are fixed, while the four tracking fields are var and default to null, so
 * they can be set after construction.
 */
package adsapi

import org.json.JSONObject

/** A sponsored product ad of an ads response; tracking fields come with the ad when the server sends them. */
open class ProductAd(
    val advertiserId: String?,
    val campaignId: Int,
    val adId: String?,
    val title: String?,
    val position: Int,
    val misc: String?,
    var productId: String? = null,
    var trackingId: String? = null,
    var details: JSONObject? = null,
    var extras: String? = null,
) {
    /**
     * JSONObject.put removes the key when the value is null, so a null optional field leaves no
     * key rather than a JSON null.
     */
    open fun toJson(): JSONObject =
        JSONObject()
            .put("advertiser_id", advertiserId)
            .put("campaign_id", campaignId)
            .put("ad_id", adId)
            .put("title", title)
            .put("position", position)
            .put("misc", misc)
            .put("product_id", productId)
            .put("tracking_id", trackingId)
            .put("details", details)
            .put("extras", extras)

    override fun toString() = "ProductAd(adId=$adId, productId=$productId, position=$position)"

    companion object {
        /**
         * Missing or empty strings become null and missing numbers 0; for example {"ad_id":""}
         * gives adId null and campaignId 0.
         */
        fun fromJson(o: JSONObject): ProductAd =
            ProductAd(
                o.optString("advertiser_id").ifEmpty { null },
                o.optInt("campaign_id"),
                o.optString("ad_id").ifEmpty { null },
                o.optString("title").ifEmpty { null },
                o.optInt("position"),
                o.optString("misc").ifEmpty { null },
                o.optString("product_id").ifEmpty { null },
                o.optString("tracking_id").ifEmpty { null },
                o.optJSONObject("details"),
                o.optString("extras").ifEmpty { null },
            )
    }
}

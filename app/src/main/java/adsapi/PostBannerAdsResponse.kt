/*
 * Holds the banner placements returned for one request, together with the request and response
 * ids. It turns them into nested JSON whose ads come from ImageAd.toJson. Equality, hashing and
 * toString cover the same three fields.
 */
package adsapi

import org.json.JSONArray
import org.json.JSONObject

class PostBannerAdsResponse(val requestId: String?, val responseId: String?, val placements: ArrayList<BannerAdsPlacement>) {
    /**
     * Copies any List into a new ArrayList. An ArrayList argument resolves to the primary
     * constructor instead, so that same instance is kept.
     */
    constructor(requestId: String?, responseId: String?, placements: List<BannerAdsPlacement>) : this(requestId, responseId, ArrayList(placements))

    /** The same shape as PostProductAdsResponse.toJson, with banner ads. */
    fun toJson(): JSONObject =
        JSONObject()
            .put("placements", JSONArray().also { array ->
                placements.forEach { placement ->
                    array.put(JSONObject().put("placement_id", placement.placementId)
                        .put("ads", JSONArray().also { ads -> placement.ads.forEach { ads.put(it.toJson()) } }))
                }
            })
            .put("request_id", requestId)
            .put("response_id", responseId)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PostBannerAdsResponse) return false

        if (placements != other.placements) return false
        if (requestId != other.requestId) return false
        if (responseId != other.responseId) return false

        return true
    }

    /**
     * Folds the fields together with multiplier 31, counting a null id as 0, so responses that are
     * equal under equals share a hash.
     */
    override fun hashCode(): Int {
        var result = placements.hashCode()
        result = 31 * result + (requestId?.hashCode() ?: 0)
        result = 31 * result + (responseId?.hashCode() ?: 0)
        return result
    }

    override fun toString() = "PostBannerAdsResponse(placements=$placements, requestId=$requestId, responseId=$responseId)"
}

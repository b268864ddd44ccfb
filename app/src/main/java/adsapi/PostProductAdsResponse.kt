/*
 * Product-ad counterpart of the banner response: it keeps the request id, the response id and
 * placements of ProductAd. Each placement is serialized with its placement id and the ads' own
 * toJson output. Equality, hashing and toString use the same three fields.
 */
package adsapi

import org.json.JSONArray
import org.json.JSONObject

class PostProductAdsResponse(val requestId: String?, val responseId: String?, val placements: ArrayList<ProductAdsPlacement>) {
    /**
     * Builds placements first, then request_id and response_id; a null id leaves its key out of
     * the object.
     */
    fun toJson() =
            JSONObject()
                    .put("placements",
                            JSONArray().also { placementsArray ->
                                placements.forEach { placement ->
                                    JSONObject()
                                            .put("placement_id", placement.placementId)
                                            .put("ads",
                                                    JSONArray().also { adsArray ->
                                                        placement.ads.forEach { ad -> adsArray.put(ad.toJson()) }
                                                    })
                                            .also {
                                                // Each placement object is appended only after it is
                                                // fully built, so the array keeps the order of
                                                // placements.
                                                placementsArray.put(it)
                                            }
                                }
                            })
                    .put("request_id", requestId)
                    .put("response_id", responseId)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PostProductAdsResponse) return false

        // List equality compares placements in order. ProductAdsPlacement is a data class, so it
        // compares its id and its ad list.
        if (placements != other.placements) return false
        if (requestId != other.requestId) return false
        if (responseId != other.responseId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = placements.hashCode()
        result = 31 * result + (requestId?.hashCode() ?: 0)
        result = 31 * result + (responseId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PostProductAdsResponse(placements=$placements, requestId=$requestId, responseId=$responseId)"
    }
}

/*
 * Turns an ads HTTP response into a result object and hands it back through the React host bridge.
 * A null body is reported as InvalidResponse; kind 1 goes to the banner parser with the request
 * id, every other kind to the product-ad parser; a throw from either parser is reported as the
 * error instead of a result.
 */
package responses

import adsapi.PostProductAdsResponse
import adsapi.ProductAd
import adsapi.ProductAdsPlacement
import app.reactnative.ReactHostBridge
import app.tracking.InvalidResponse
import callbacks.AsyncResultCallback
import error.report.ErrorUtils
import org.json.JSONObject

/** Parses an ads response: kind 1 banners, kinds 2 and 3 product ads; the result goes to the callback on the UI thread. */
class SuccessListener(
    val kind: Int,
    val bridge: ReactHostBridge,
    val callback: AsyncResultCallback,
) : (JSONObject?, Map<String?, String?>?) -> Unit {
    override fun invoke(json: JSONObject?, headers: Map<String?, String?>?) {
        if (json == null) {
            bridge.notifyError(callback, InvalidResponse)
            return
        }
        val result: Any? = try {
            when (kind) {
                1 -> ErrorUtils.parseBannerResponse(json.optString("request_id"), json)
                else -> parseProductAds(json)
            }
        } catch (t: Throwable) {
            bridge.notifyError(callback, t)
            return
        }
        ReactHostBridge.postCallbacks(bridge, callback, result)
    }

    private fun parseProductAds(json: JSONObject): PostProductAdsResponse {
        val placements = ArrayList<ProductAdsPlacement>()
        val array = json.optJSONArray("placements")
        // A missing placements array means zero iterations and an empty placement list; entries
        // that are not JSON objects are skipped, and the same holds for ads inside a placement.
        for (i in 0 until (array?.length() ?: 0)) {
            val placement = array!!.optJSONObject(i) ?: continue
            val adsArray = placement.optJSONArray("ads")
            val ads = ArrayList<ProductAd>()
            for (j in 0 until (adsArray?.length() ?: 0)) {
                adsArray!!.optJSONObject(j)?.let { ads.add(ProductAd.fromJson(it)) }
            }
            // optInt gives 0 when placement_id is absent or cannot be read as a number.
            placements.add(ProductAdsPlacement(placement.optInt("placement_id"), ads))
        }
        return PostProductAdsResponse(json.optString("request_id"), json.optString("response_id"), placements)
    }
}

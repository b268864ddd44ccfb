/*
 * Wraps a caller's callback for a sponsored-ads request and, on success, reports tracking for each
 * placement in the response. onStart records the clock that onSuccess later hands to
 * SponsoredAdsClient.putProductIds, so onStart must run first for that timing to mean anything. In
 * each placement, only ads that have both a trackingId and details are kept. Each kept ad sends an
 * impression through the owner's checkoutTracker, and one sponsored_ads_showed event is logged
 * with the kept ads and the request id.
 */
package ads.tracking

import adsapi.ImageAd
import adsapi.PostBannerAdsResponse
import adsapi.PostProductAdsResponse
import adsapi.ProductAd
import android.content.Context
import callbacks.AsyncResultCallback
import core.AdsSdk

/**
 * Kind 0 expects a PostBannerAdsResponse of ImageAd items. Other kinds expect a
 * PostProductAdsResponse of ProductAd items. Each super call also forwards to delegate.
 */
class SponsoredAdsCallback(
    callback: AsyncResultCallback,
    val owner: SponsoredAdsClient,
    val placement: Int,
    val context: Context,
    val kind: Int,
) : AsyncResultCallback(callback) {

    // Time at which the request was started.
    var startTime: Long = 0

    override fun onStart() {
        // All three kinds behave the same here: call through to super, then record the clock.
        when (kind) {
            0 -> {
                super.onStart()
                startTime = System.currentTimeMillis()
            }
            1 -> {
                super.onStart()
                startTime = System.currentTimeMillis()
            }
            else -> {
                super.onStart()
                startTime = System.currentTimeMillis()
            }
        }
    }

    override fun onSuccess(v: Any?) {
        when (kind) {
            0 -> {
                // A null response is still passed to super, and all tracking is then skipped.
                val result = v as PostBannerAdsResponse?
                super.onSuccess(result)
                if (result != null) {
                    // The loop variable shadows the placement property, which is why the event
                    // data below reads this.placement.
                    for (placement in result.placements) {
                        val products = placement.ads
                        val checkoutTrackers =
                            (products as Iterable<*>).filter { product -> (product as ImageAd).trackingId != null && (product.details != null) }
                        for (product in checkoutTrackers) {
                            val checkoutTracker = (product as ImageAd).trackingId
                            // trackingId is read again after the filter, so it is checked again
                            // here.
                            if (checkoutTracker != null) {
                                owner.checkoutTracker.sendImpression(context, checkoutTracker, product.extras)
                            }
                        }
                        // A missing request id is sent as an empty string, so the event is still
                        // logged.
                        val requestId = result.requestId ?: ""
                        val data = owner.baseEventInfo(this.placement, requestId)
                        SponsoredAdsClient.putProductIds(
                            owner,
                            data,
                            checkoutTrackers,
                            startTime
                        )
                        // One event is logged per placement, so a response with two placements
                        // logs two events.
                        AdsSdk.requireInstance().events.logEvent("sponsored_ads_showed", data)
                    }
                }
            }
            1 -> {
                // Same flow as kind 0, but the response and its ads are product ads.
                val result = v as PostProductAdsResponse?
                super.onSuccess(result)
                if (result != null) {
                    for (placement in result.placements) {
                        val products = placement.ads
                        val checkoutTrackers =
                            (products as Iterable<*>).filter { product -> (product as ProductAd).trackingId != null && (product.details != null) }
                        for (product in checkoutTrackers) {
                            val checkoutTracker = (product as ProductAd).trackingId
                            if (checkoutTracker != null) {
                                owner.checkoutTracker.sendImpression(context, checkoutTracker, product.extras)
                            }
                        }
                        val requestId = result.requestId ?: ""
                        val data = owner.baseEventInfo(this.placement, requestId)
                        SponsoredAdsClient.putProductIds(
                            owner,
                            data,
                            checkoutTrackers,
                            startTime
                        )
                        AdsSdk.requireInstance().events.logEvent("sponsored_ads_showed", data)


                    }
                }
            }
            else -> {
                // Any kind other than 0 or 1 is handled exactly like kind 1.
                val result = v as PostProductAdsResponse?
                super.onSuccess(result)
                if (result != null) {
                    for (placement in result.placements) {
                        val products = placement.ads
                        var checkoutTrackers =
                            (products as Iterable<*>).filter { product -> (product as ProductAd).trackingId != null && (product.details != null) }
                        for (product in checkoutTrackers) {
                            val checkoutTracker = (product as ProductAd).trackingId
                            if (checkoutTracker != null) {
                                owner.checkoutTracker.sendImpression(context, checkoutTracker, product.extras)
                            }
                        }
                        val requestId = result.requestId ?: ""
                        val data = owner.baseEventInfo(this.placement, requestId)
                        SponsoredAdsClient.putProductIds(
                            owner,
                            data,
                            checkoutTrackers,
                            startTime
                        )
                        AdsSdk.requireInstance().events.logEvent("sponsored_ads_showed", data)
                    }
                }
            }
        }
    }
}

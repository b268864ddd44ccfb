/*
 * Implements Rmn by turning each call into a Runnable aimed at an AdsEventListener and handing it
 * to a post function. The configured client delegates to Calls with its SponsoredAdsClient and a
 * single-thread executor, so fetches and tracking run one at a time, in call order, off the
 * caller's thread. EmptyRmn reuses Calls with a no-op listener and runs each task inline. Null
 * checks and argument conversions happen inside the Runnable, that is when the task runs, not when
 * the call is made.
 */
package rmnimpl

import ads.events.AdsEventListener
import ads.tracking.SponsoredAdsClient
import adsapi.Product
import adsapi.ProductAd
import adsapi.SaleItem
import android.app.Application
import callbacks.AsyncResultCallback
import rmn.Rmn
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The configured RMN client: each call runs on the SDK's single RMN queue against the ads client. */
class RmnSdk private constructor(
    val marketPlaceId: Int,
    val queue: ExecutorService,
    val client: SponsoredAdsClient,
) : Rmn by Calls(client, { queue.submit(it) }) {

    // Each RmnSdk created this way owns a new single-thread executor and a new ads client bound to
    // marketPlaceId.
    constructor(application: Application, marketPlaceId: Int) :
        this(marketPlaceId, Executors.newSingleThreadExecutor(), SponsoredAdsClient(application, marketPlaceId))

    /** Hands the calls on to [target]; EmptyRmn passes the not-initialised listener. */
    open class Calls(val target: AdsEventListener, val post: (Runnable) -> Unit) : Rmn {
        // Every method returns what post returns, which is Unit; for RmnSdk the Future from
        // queue.submit is dropped, so a throw inside a task stays in that Future and nothing here
        // reads it.
        override fun getBannerAds(placementId: Int, resultCount: Int, callback: AsyncResultCallback) =
            post(Runnable { target.getBanners(placementId, resultCount, callback) })

        override fun getProductAds(placementId: String, resultCount: Int, adCount: Int, products: ArrayList<Product>, callback: AsyncResultCallback) =
            post(Runnable { target.getProductsByCategory(placementId, resultCount, adCount, products, callback) })

        override fun searchProductAds(placementId: String, resultCount: Int, adCount: Int, products: ArrayList<Product>, callback: AsyncResultCallback) =
            post(Runnable { target.searchProducts(placementId, resultCount, adCount, products, callback) })

        // The null check runs inside the task, so a call with a null ad still queues a task that
        // then does nothing.
        override fun logProductAdAddedToCart(ad: ProductAd?, position: Int, placementId: String) =
            post(Runnable { if (ad != null) target.trackAdAddedToCart(ad, position, placementId) })

        override fun logProductAdAddedToWishlist(ad: ProductAd?, position: Int, placementId: String) =
            post(Runnable { if (ad != null) target.trackAdAddedToWishlist(ad, position, placementId) })

        override fun logProductAdClicked(ad: ProductAd?, position: Int, placementId: String) =
            post(Runnable { if (ad != null) target.trackAdClicked(ad, position, placementId) })

        override fun logProductAddedToCart(product: Product?) =
            post(Runnable { if (product != null) target.trackProductAddedToCart(product) })

        override fun logProductAddedToWishlist(product: Product?) =
            post(Runnable { if (product != null) target.trackProductAddedToWishlist(product) })

        // A null searchId reaches the listener as an empty string.
        override fun logProductAdsImpression(placementId: Int, searchId: String?, ads: ArrayList<ProductAd>) =
            post(Runnable { target.trackAdsViewed(placementId, searchId ?: "", ads) })

        override fun logProductSales(campaignId: String, couponCode: String?, commission: Float, products: ArrayList<*>) =
            post(Runnable {
                // Entries that are not SaleItem are dropped; e.g. a list of two SaleItems and one
                // String reaches the listener as a new list holding just the two SaleItems.
                target.trackCheckoutCompleted(campaignId, couponCode ?: "", commission, ArrayList(products.filterIsInstance<SaleItem>()))
            })

        override fun logProductSearched(keyword: String, productIds: ArrayList<String>) =
            post(Runnable { target.trackSearch(keyword, ArrayList<Any?>(productIds)) })

        override fun logProductsImpression(products: ArrayList<Product>) =
            post(Runnable { target.trackProductViewed(products) })

        override fun logSearchedProductClicked(keyword: String, productId: String) =
            post(Runnable { target.trackSearchClicked(keyword, productId) })
    }
}

/*
 * Stands in for the ads listener when the SDK has not been set up. Every call warns through
 * AdsSdk.warnNotInitialized. The three fetch methods also fail their callback with
 * ModuleNotInitialized and then finish it, so callers waiting on a result are released. Arguments
 * are ignored, and the products lists passed in are left untouched.
 */
package ads.tracking

import ads.events.AdsEventListener
import adsapi.Product
import adsapi.ProductAd
import callbacks.AsyncResultCallback
import core.AdsSdk
import adsapi.SaleItem
import bridge.BridgeError

class NoOpAdListener : AdsEventListener {

    override fun getBanners(
        page: Int,
        limit: Int,
        asyncResult: AsyncResultCallback,
    ) {
        reportNotInitialized()
        // onError runs before onFinish, so callers see the failure before the request is treated
        // as complete, and both description and throwable are null.
        asyncResult.onError(BridgeError.ModuleNotInitialized, null, null)
        asyncResult.onFinish()
    }

    override fun getProductsByCategory(
        category: String,
        page: Int,
        limit: Int,
        products: ArrayList<Product>,
        asyncResult: AsyncResultCallback,
    ) {
        reportNotInitialized()
        asyncResult.onError(BridgeError.ModuleNotInitialized, null, null)
        asyncResult.onFinish()
    }

    override fun searchProducts(
        keyword: String,
        page: Int,
        limit: Int,
        products: ArrayList<Product>,
        asyncResult: AsyncResultCallback,
    ) {
        reportNotInitialized()
        asyncResult.onError(BridgeError.ModuleNotInitialized, null, null)
        asyncResult.onFinish()
    }

    /**
     * Tracking calls have no callback, so the warning is their only effect.
     */
    override fun trackAdsViewed(action: Int, requestId: String, productAds: ArrayList<ProductAd>) {
        reportNotInitialized()
    }

    override fun trackAdClicked(productAd: ProductAd, action: Int, requestId: String) {
        reportNotInitialized()
    }

    override fun trackProductViewed(products: ArrayList<Product>) {
        reportNotInitialized()
    }

    override fun trackProductAddedToCart(product: Product) {
        reportNotInitialized()
    }

    override fun trackProductAddedToWishlist(product: Product) {
        reportNotInitialized()
    }

    override fun trackAdAddedToCart(productAd: ProductAd, action: Int, requestId: String) {
        reportNotInitialized()
    }

    override fun trackAdAddedToWishlist(productAd: ProductAd, action: Int, requestId: String) {
        reportNotInitialized()
    }

    override fun trackSearch(keyword: String, productIds: ArrayList<Any?>) {
        reportNotInitialized()
    }

    override fun trackSearchClicked(keyword: String, productId: String) {
        reportNotInitialized()
    }

    /**
     * Revenue, currency and sales are dropped like every other tracked value here.
     */
    override fun trackCheckoutCompleted(
        orderId: String,
        orderCurrency: String,
        revenue: Float,
        sales: ArrayList<SaleItem>,
    ) {
        reportNotInitialized()
    }

    companion object {
        @JvmStatic
        fun reportNotInitialized() {
            AdsSdk.warnNotInitialized()
        }
    }
}

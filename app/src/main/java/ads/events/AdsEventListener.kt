/*
 * Declares the ads client's calls: three ad requests that answer through an AsyncResultCallback,
 * and tracking calls that report ad and product events without a result. Each ad tracking call
 * takes the placementId and requestId of the request that returned the ad, so every view, click,
 * cart or wishlist add carries the request it came from.
 */
package ads.events

import adsapi.Product
import adsapi.ProductAd
import adsapi.SaleItem
import callbacks.AsyncResultCallback

/** The ads client: ad requests and ad/shopping events. */
interface AdsEventListener {
    fun getBanners(placementId: Int, maxAds: Int, callback: AsyncResultCallback)
    fun getProductsByCategory(category: String, placementId: Int, maxAds: Int, productsArray: ArrayList<Product>, callback: AsyncResultCallback)
    fun searchProducts(keyword: String, placementId: Int, maxAds: Int, productsArray: ArrayList<Product>, callback: AsyncResultCallback)
    /**
     * Views are reported as a batch for one request, unlike the single-ad click, cart and wishlist
     * calls.
     */
    fun trackAdsViewed(placementId: Int, requestId: String, adsArray: ArrayList<ProductAd>)
    fun trackAdClicked(ad: ProductAd, placementId: Int, requestId: String)
    fun trackAdAddedToCart(ad: ProductAd, placementId: Int, requestId: String)
    fun trackAdAddedToWishlist(ad: ProductAd, placementId: Int, requestId: String)
    fun trackProductViewed(productsArray: ArrayList<Product>)
    fun trackProductAddedToCart(product: Product)
    fun trackProductAddedToWishlist(product: Product)
    fun trackSearch(keyword: String, productsArray: ArrayList<Any?>)
    fun trackSearchClicked(keyword: String, productId: String)
    fun trackCheckoutCompleted(orderId: String, currency: String, price: Float, saleItems: ArrayList<SaleItem>)
}

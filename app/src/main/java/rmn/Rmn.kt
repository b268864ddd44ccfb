/*
 * Declares the retail-media calls the React Native module makes: banner and product-ad fetches and
 * a product-ad search that answer through an AsyncResultCallback, plus logging of ad and product
 * interactions, impressions, searches and sales. The logging methods return nothing, so callers
 * get no sign of whether an event was recorded.
 */
package rmn

import adsapi.Product
import adsapi.ProductAd
import callbacks.AsyncResultCallback

/** The retail-media API the "Rmn" React Native module calls. */
interface Rmn {
    fun getBannerAds(placementId: Int, resultCount: Int, callback: AsyncResultCallback)
    fun getProductAds(placementId: String, resultCount: Int, adCount: Int, products: ArrayList<Product>, callback: AsyncResultCallback)
    fun searchProductAds(placementId: String, resultCount: Int, adCount: Int, products: ArrayList<Product>, callback: AsyncResultCallback)
    /**
     * The ad and product parameters are nullable; in RmnSdk.Calls a null one makes the queued task
     * do nothing.
     */
    fun logProductAdAddedToCart(ad: ProductAd?, position: Int, placementId: String)
    fun logProductAdAddedToWishlist(ad: ProductAd?, position: Int, placementId: String)
    fun logProductAdClicked(ad: ProductAd?, position: Int, placementId: String)
    fun logProductAddedToCart(product: Product?)
    fun logProductAddedToWishlist(product: Product?)
    fun logProductAdsImpression(placementId: Int, searchId: String?, ads: ArrayList<ProductAd>)
    /**
     * products is untyped; RmnSdk.Calls keeps only its SaleItem entries.
     */
    fun logProductSales(campaignId: String, couponCode: String?, commission: Float, products: ArrayList<*>)
    fun logProductSearched(keyword: String, productIds: ArrayList<String>)
    fun logProductsImpression(products: ArrayList<Product>)
    fun logSearchedProductClicked(keyword: String, productId: String)
}

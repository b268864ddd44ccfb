/*
 * Implements the ads event listener: it turns shopping and ad interactions into named JSON events
 * sent through the SDK core's event tracker, and it issues ad requests to the proxy ads endpoint.
 * Each event carries a user_agent value, which is a JSON string built from stored SDK preferences,
 * Build fields and AppInfo. The ad-interaction and checkout methods also report clicks or sales
 * through an EventClient, and they stop early when the application context is gone. The three
 * request methods notify the callback through the dispatcher, build a payload, resolve the base
 * URL, and then pass everything with the SDK request queue to a_2.b, with success and error
 * listeners tied to the callback.
 */
package ads.tracking

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.a_2
import analytics.EventClient
import app.cymenia.MixedCallback
import sdk.AppInfo
import app.compat.util.SdkUtils
import app.reactnative.ReactHostBridge
import app.sdk.SdkManager as SdkCore
import adsapi.Product
import adsapi.ProductAd
import adsapi.SaleItem
import callbacks.AsyncResultCallback
import app.listeners.ErrorListener
import logging.SdkLogger
import responses.SuccessListener
import notify.NotifyRunnable
import ads.events.AdsEventListener
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference

class SponsoredAdsClient(
    application: Application,
    val marketplaceId: Int,
) : AdsEventListener {

    val bridgeHelper = MixedCallback(this@SponsoredAdsClient)

    /**
     * The application is held weakly, so every use goes through appContext, which may return null.
     */
    val contextRef = WeakReference<Application>(application)

    val dispatcher = ReactHostBridge()
        .apply {
            // The delegate is set to a Handler on the main looper before any method uses the
            // dispatcher.
            delegate = Handler(Looper.getMainLooper())
        }

    val appContext: Context?
        get() {
            // Each read fetches the context again; when it is missing, the SDK core is told
            // through onContextUnavailable, and null is returned so that callers can return early.
            val context = contextRef.get()
                ?.applicationContext

            if (context == null) {
                SdkCore.holder.onContextUnavailable()
            }

            return context
        }

    /**
     * Unlike contextRef, this client gets the application directly, along with the dispatcher; it
     * is used only for sendClick and sendSale.
     */
    val checkoutTracker = EventClient(application, dispatcher)

    override fun trackSearch(keyword: String, productsArray: ArrayList<Any?>) {

        // JSONArray wraps the raw list elements as they are, so the product ids keep whatever
        // types the caller passed.
        val params = JSONObject()
            .put("searched_keyword", keyword)
            .put("product_ids", JSONArray(productsArray))
            .put("user_agent", buildUserAgent())

        SdkCore.holder.getInstance().eventTracker.trackEvent("searched", params)
    }
    override fun trackSearchClicked(keyword: String, productId: String) {
        val params = JSONObject()
            .put("searched_keyword", keyword)
            .put("product_id", productId)
            .put("user_agent", buildUserAgent())

        SdkCore.holder.getInstance().eventTracker.trackEvent("search_clicked", params)
    }

    override fun trackProductAddedToCart(product: Product) {
        val params = product.toJson()
            .put("user_agent", buildUserAgent())

        SdkCore.holder.getInstance().eventTracker.trackEvent("product_added_to_cart", params)
    }

    override fun trackProductAddedToWishlist(product: Product) {
        val params = product.toJson()
            .put("user_agent", buildUserAgent())

        SdkCore.holder.getInstance().eventTracker.trackEvent("product_added_to_wishlist", params)
    }

    /**
     * Sends one product_viewed event per product and rebuilds the user agent each time; an empty
     * list sends nothing.
     */
    override fun trackProductViewed(productsArray: ArrayList<Product>) {
        productsArray.forEach { product ->
            val params = product.toJson()
                .put("user_agent", buildUserAgent())

            SdkCore.holder.getInstance().eventTracker.trackEvent("product_viewed", params)
        }
    }

    override fun trackAdAddedToCart(ad: ProductAd, placementId: Int, requestId: String) {
        // Without a context, neither the click nor the event is sent.
        val context = this.appContext ?: return
        // The click is reported only when adId is non-null, but the event below is still tracked.
        ad.adId?.let { checkoutTracker.sendClick(context, it, ad.misc) }
        // baseEventInfo supplies the shared fields, and putProductAdInfo adds the ad's fields in
        // place; org.json drops any key whose value is null.
        val params = this.baseEventInfo(placementId, requestId)
            .also { putProductAdInfo(it, ad) }

        SdkCore.holder.getInstance().eventTracker.trackEvent("sponsored_ad_added_to_cart", params)
    }

    /**
     * Same order as trackAdAddedToCart: a context check, then a click, then the event, here named
     * sponsored_ad_clicked.
     */
    override fun trackAdClicked(ad: ProductAd, placementId: Int, requestId: String) {
        val context = this.appContext ?: return
        ad.adId?.let { checkoutTracker.sendClick(context, it, ad.misc) }
        val params = this.baseEventInfo(placementId, requestId)
            .also { putProductAdInfo(it, ad) }

        SdkCore.holder.getInstance().eventTracker.trackEvent("sponsored_ad_clicked", params)
    }

    /**
     * Same pattern again, tracked as sponsored_ad_added_to_wishlist.
     */
    override fun trackAdAddedToWishlist(ad: ProductAd, placementId: Int, requestId: String) {
        val context = this.appContext ?: return
        ad.adId?.let { checkoutTracker.sendClick(context, it, ad.misc) }
        val params = this.baseEventInfo(placementId, requestId)
            .also { putProductAdInfo(it, ad) }

        SdkCore.holder.getInstance().eventTracker.trackEvent("sponsored_ad_added_to_wishlist", params)
    }

    override fun trackCheckoutCompleted(
        orderId: String,
        currency: String,
        price: Float,
        saleItems: ArrayList<SaleItem>
    ) {
        val context = this.appContext ?: return
        // The context is checked first, then the items; an empty list sends neither the sale nor
        // the checkout_completed event.
        if (saleItems.isEmpty()) {
            return
        }

        // The sale is reported before the event is built, so a failure while building the JSON
        // below happens after the sale has been sent.
        checkoutTracker.sendSale(context, orderId, saleItems)
        val params = JSONObject()
            .put(
                "checkout_products", JSONArray().apply {
                    // Each sale item becomes one object. For example, productId p1, quantity 2,
                    // unitPrice 9.99, currency USD and no category gives
                    // {"id":"p1","quantity":2,"price":{"value":9.99,"currency":"USD"}}.
                    saleItems.map {
                        JSONObject().put("id", it.productId)
                            .put("quantity", it.quantity)
                            .put(
                                "price",
                                JSONObject()
                                    .put("value", it.unitPrice)
                                    .also { price ->
                                        if (!it.currency.isNullOrEmpty()) {
                                            price.put(
                                                "currency",
                                                it.currency
                                            )
                                        }
                                    }
                            ).also { product ->
                                if (!it.category.isNullOrEmpty()) {
                                    // category, brand and advertiser_id are added only when
                                    // non-empty, so empty strings are left out rather than sent.
                                    product.put("category", it.category)
                                }

                                if (!it.brand.isNullOrEmpty()) {
                                    product.put("brand", it.brand)
                                }

                                if (!it.advertiserId.isNullOrEmpty()) {
                                    product.put("advertiser_id", it.advertiserId)
                                }
                            }
                    }.forEach { put(it) }
                }
            )
            .put("order_currency", currency)
            .put("order_price", price)
            .put("user_agent", buildUserAgent())
            .apply {
                // An empty orderId leaves order_id out, while the order price and currency are
                // always sent.
                if (orderId.isNotEmpty()) {
                    put("order_id", orderId)
                }
            }

        SdkCore.holder.getInstance().eventTracker.trackEvent("checkout_completed", params)
    }

    /**
     * The three ad requests share one endpoint and one payload shape. They differ in eventType,
     * the NotifyRunnable code, the listener codes and the category or search field.
     */
    override fun getProductsByCategory(
        category: String,
        placementId: Int,
        maxAds: Int,
        productsArray: ArrayList<Product>,
        callback: AsyncResultCallback
    ) {
        // With no context, the method returns before the callback is notified or called.
        val context = this.appContext ?: return
        val jsonCallback = SponsoredAdsCallback(
            callback = callback,
            owner = this,
            placement = placementId,
            context = context,
            kind = 1
        )

        // The notification is posted before the payload is built, so it fires even if the payload
        // or URL step fails later.
        dispatcher.runOnUiThread(NotifyRunnable(jsonCallback, 26))

        val headers = linkedMapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json"
        )

        val payload = JSONObject()

        try {
            // The marketplace comes from whatever listener the SDK core holds, not from this
            // instance; if that listener is not a SponsoredAdsClient, the value is null and
            // org.json leaves the key out.
            payload.put(
                "marketplace_id",
                (SdkCore.holder.getInstance().listener as? SponsoredAdsClient)?.marketplaceId
            )
            // Always asks for the first page, with a single placement.
            payload.put("page_number", 1)
            payload.put(
                "placements",
                JSONArray().apply {
                    put(JSONObject().put("placement_id", placementId))
                }
            )
            // A zero or negative maxAds leaves max_ads out of the payload.
            if (maxAds > 0) {
                payload.put("max_ads", maxAds)
            }
            payload.put("category", category)
            payload.put(
                "products",
                JSONArray().apply {
                    // Each product adds its category path and id, so an empty list sends an empty
                    // products array.
                    productsArray.forEach {
                        put(
                            JSONObject().put("category", it.getCategoryPath())
                                .put("id", it.productId)
                        )
                    }
                }
            )
            // The same user id serves as both session_id and customer_id.
            val sessionId = SdkUtils.getUserId(context).toString()
            payload.put("session_id", sessionId)
            payload.put(
                "customer",
                JSONObject().put("customer_id", sessionId)
                    .put("device_type", "android")
            )
        } catch (t: Throwable) {
            // Any throwable raised while building the payload goes to the callback through
            // notifyError, and no request is made.
            dispatcher.notifyError(jsonCallback, t)
            return
        }

        // The callback is passed along with the context; a null URL ends the call without a
        // request.
        val baseUrl = dispatcher.getApiUrl(context, jsonCallback)
            ?: return

        SdkLogger.debug("getProducts: %s, %s", payload, jsonCallback)
        // This posts to baseUrl/v0/proxy/ads, with listener codes 2 and 11 that are specific to
        // category requests.
        a_2.b(
            SdkCore.holder.getInstance().requestQueue,
            "$baseUrl/v0/proxy/ads",
            headers,
            payload,
            SuccessListener(2, dispatcher, jsonCallback),
            ErrorListener(11, dispatcher, jsonCallback)
        )
    }

    override fun searchProducts(
        keyword: String,
        placementId: Int,
        maxAds: Int,
        productsArray: ArrayList<Product>,
        callback: AsyncResultCallback
    ) {
        // Mirrors getProductsByCategory, except for kind 2, notification code 25, the search field
        // and listener codes 3 and 12.
        val context = this.appContext ?: return
        val jsonCallback = SponsoredAdsCallback(
            callback = callback,
            owner = this,
            placement = placementId,
            context = context,
            kind = 2
        )

        dispatcher.runOnUiThread(NotifyRunnable(jsonCallback, 25))

        val headers = linkedMapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json"
        )

        val payload = JSONObject()

        try {
            payload.put(
                "marketplace_id",
                (SdkCore.holder.getInstance().listener as? SponsoredAdsClient)?.marketplaceId
            )
            payload.put("page_number", 1)
            payload.put(
                "placements",
                JSONArray().apply {
                    put(JSONObject().put("placement_id", placementId))
                }
            )
            if (maxAds > 0) {
                payload.put("max_ads", maxAds)
            }
            // The keyword goes under search, where the category request uses category.
            payload.put("search", keyword)
            payload.put(
                "products",
                JSONArray().apply {
                    productsArray.forEach {
                        put(
                            JSONObject().put("category", it.getCategoryPath())
                                .put("id", it.productId)
                        )
                    }
                }
            )
            val sessionId = SdkUtils.getUserId(context).toString()
            payload.put("session_id", sessionId)
            payload.put(
                "customer",
                JSONObject().put("customer_id", sessionId)
                    .put("device_type", "android")
            )
        } catch (t: Throwable) {
            dispatcher.notifyError(jsonCallback, t)
            return
        }

        val baseUrl = dispatcher.getApiUrl(context, jsonCallback)
            ?: return

        SdkLogger.debug("searchProducts: %s, %s", payload, jsonCallback)
        a_2.b(
            SdkCore.holder.getInstance().requestQueue,
            "$baseUrl/v0/proxy/ads",
            headers,
            payload,
            SuccessListener(3, dispatcher, jsonCallback),
            ErrorListener(12, dispatcher, jsonCallback)
        )
    }

    /**
     * Builds the smallest payload of the three: there is no category, search or products field.
     */
    override fun getBanners(
        placementId: Int,
        maxAds: Int,
        callback: AsyncResultCallback
    ) {
        // Uses kind 0, notification code 24 and listener codes 1 and 10; the steps otherwise match
        // the other requests.
        val context = this.appContext ?: return
        val jsonCallback = SponsoredAdsCallback(
            callback = callback,
            owner = this,
            placement = placementId,
            context = context,
            kind = 0
        )

        dispatcher.runOnUiThread(NotifyRunnable(jsonCallback, 24))

        val headers = linkedMapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json"
        )

        val payload = JSONObject()

        try {
            payload.put(
                "marketplace_id",
                (SdkCore.holder.getInstance().listener as? SponsoredAdsClient)?.marketplaceId
            )
            payload.put("page_number", 1)
            payload.put(
                "placements",
                JSONArray().apply {
                    put(JSONObject().put("placement_id", placementId))
                }
            )
            if (maxAds > 0) {
                payload.put("max_ads", maxAds)
            }
            val sessionId = SdkUtils.getUserId(context).toString()
            payload.put("session_id", sessionId)
            payload.put(
                "customer",
                JSONObject().put("customer_id", sessionId)
                    .put("device_type", "android")
            )
        } catch (t: Throwable) {
            dispatcher.notifyError(jsonCallback, t)
            return
        }

        val baseUrl = dispatcher.getApiUrl(context, jsonCallback)
            ?: return

        SdkLogger.debug("getBanners: %s, %s", payload, jsonCallback)
        a_2.b(
            SdkCore.holder.getInstance().requestQueue,
            "$baseUrl/v0/proxy/ads",
            headers,
            payload,
            SuccessListener(1, dispatcher, jsonCallback),
            ErrorListener(10, dispatcher, jsonCallback)
        )
    }

    override fun trackAdsViewed(
        placementId: Int,
        requestId: String,
        adsArray: ArrayList<ProductAd>
    ) {
        // Builds four parallel arrays aligned by index, so two ads at positions 1 and 2 give
        // positions [1,2] with ids in the same order. There is no context check here, so
        // user_agent becomes an empty string when the context is gone.
        val params = this.baseEventInfo(placementId, requestId)
            .put("product_ids", JSONArray(adsArray.map { it.productId }))
            .put("ad_ids", JSONArray(adsArray.map { it.adId }))
            .put("advertiser_ids", JSONArray(adsArray.map { it.advertiserId }))
            .put("positions", JSONArray(adsArray.map { it.position }))

        SdkCore.holder.getInstance().eventTracker.trackEvent("sponsored_ads_viewed", params)
    }

    /**
     * A null requestId leaves request_id out, because org.json removes keys whose value is null.
     */
    fun baseEventInfo(placementId: Int, requestId: String?): JSONObject =
        JSONObject()
            .put("request_id", requestId)
            .put("marketplace_id", marketplaceId)
            .put("placement_id", placementId)
            .put("user_agent", buildUserAgent())

    fun buildUserAgent(): String {
        // Returns an empty string when the context is gone; otherwise it returns a JSON object
        // serialized to text, with sdk_type, sdk_version, os_version, model, app_version and
        // target_sdk_version.
        val context = this.appContext ?: return ""
        return JSONObject().put(
            "sdk_type",
            SdkUtils.getStringPreferenceWithDefault(context, "aiq_sdk_sub_type", "")
        )
            .put(
                "sdk_version",
                SdkUtils.getStringPreferenceWithDefault(context, "aiq_sdk_sub_version", "")
            )
            .put("os_version", Build.VERSION.SDK_INT)
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("app_version", AppInfo.appVersion)
            .put("target_sdk_version", AppInfo.targetSdkVersion)
            .toString()
    }

    companion object {
        /**
         * Casts each element to ProductAd, which throws ClassCastException for any other element,
         * then delegates to the overload below.
         */
        fun putProductIds(owner: SponsoredAdsClient, obj: JSONObject, ads: List<*>, timestamp: Long): JSONObject =
            putProductIds(obj, ArrayList(ads.map { it as ProductAd }), timestamp)

        /**
         * Writes the ad's fields into obj in place and returns it for chaining; null fields drop
         * their keys.
         */
        fun putProductAdInfo(obj: JSONObject, ad: ProductAd): JSONObject {
            return obj.put("product_id", ad.productId)
                .put("advertiser_id", ad.advertiserId)
                .put("ad_id", ad.adId)
                .put("position", ad.position)
                .put("misc", ad.misc)
        }

        fun putProductIds(
            obj: JSONObject,
            ads: ArrayList<ProductAd>,
            timestamp: Long
        ): JSONObject {
            // Writes six arrays that run parallel to ads, plus the req_ts timestamp, so index i in
            // every array describes the same ad.
            return obj.put(
                "campaign_ids",
                JSONArray(ads.map { it.campaignId })
            ).put(
                "product_ids",
                JSONArray(ads.map { it.productId }),
            ).put(
                "req_ts",
                timestamp
            ).put(
                "ad_ids",
                JSONArray(ads.map { it.adId })
            ).put(
                "advertiser_ids",
                JSONArray(ads.map { it.advertiserId })
            ).put(
                "positions",
                JSONArray(ads.map { it.position })
            ).put(
                "miscs",
                JSONArray(ads.map { it.misc })
            )
        }
    }
}

/*
 * Exposes methods to JavaScript in a WebView that request sponsored ads and report ad clicks,
 * impressions and sales. Construction registers an EventListener in the shared
 * BaseBridge.processors list under BaseBridge.lock. Request methods forward to the SDK listener
 * from AdSdk.holder with a RecommendationCallback that carries the caller's promiseId and a kind
 * (0 banners, 1 category, 2 keyword search); product lists arrive as Base64 JSON decoded by
 * parseProducts. Tracking methods need a live context and forward to checkoutTracker only when the
 * listener is a SponsoredAdsClient.
 */
package ads.tracking

import adsapi.Product
import android.content.Context
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import adsapi.SaleItem
import core.AdsSdk as AdSdk
import bridge.BaseBridge
import logging.SdkLogger as Logger
import java.lang.ref.WeakReference
import org.json.JSONArray

class SponsoredProductsBridge(
    view: WebView
) : BaseBridge() {
    /**
     * Both references are weak, so this bridge does not keep the WebView or context alive; the
     * context kept is the application context, not the view's own.
     */
    val contextRef: WeakReference<Context> = WeakReference(view.context.applicationContext)
    val viewRef: WeakReference<WebView> = WeakReference(view)

    /** The registered processor, held while this bridge lives: the shared list holds it weakly. */
    private var processor: EventListener? = null

    init {
        // Register the event parameters processor once, pruning collected references on the way
        val processor = EventListener()
        synchronized(BaseBridge.lock) {
            var registered = false
            val iterator = BaseBridge.processors.iterator()
            // The whole scan runs under the lock so concurrent constructions see a consistent
            // list. Entries whose referent was collected are removed, and the scan stops at the
            // first match, leaving later entries unpruned.
            while (iterator.hasNext()) {
                val existing = (iterator.next() as WeakReference<*>).get() as EventListener?
                if (existing == null) {
                    iterator.remove()
                    continue
                }
                // Matching uses equals, so an equal listener already in the list is reused and the
                // new one is discarded instead of being added twice.
                if (existing == processor) {
                    registered = true
                    this.processor = existing
                    break
                }
            }
            if (registered) {
                Logger.writer.log("register event parameters processor (registered): %s", processor)
            } else {
                Logger.writer.log("register event parameters processor: %s", processor)
                BaseBridge.processors.add(WeakReference(processor))
                this.processor = processor
            }
        }
    }

    /**
     * Returns null, with a log line, once the WebView has been collected, so callers must handle
     * null.
     */
    fun getWebView(): WebView? {
        val view = viewRef.get()
        if (view == null)
            Logger.writer.log("WebView does not existed")
        return view
    }

    fun getContext(): Context? {
        val context = contextRef.get()
        if (context == null)
            Logger.writer.log("Context does not existed")
        return context
    }

    @JavascriptInterface
    fun getBanners(promiseId: String, w: Int, h: Int) {
        Logger.writer.log("get banners: %s, %d, %d", promiseId, w, h)
        AdSdk.holder.get().listener.getBanners(w, h, RecommendationCallback(this, promiseId, 0))
    }

    @JavascriptInterface
    fun logProductAdClick(product: String?, extras: String?) {
        // Returns silently if the context is gone; a null or empty product is logged and dropped,
        // and null extras are sent as an empty string.
        val context = getContext() ?: return
        if (product.isNullOrEmpty()) {
            Logger.writer.log("log productAd click but no data")
            return
        }
        Logger.writer.log("log productAd click: %s, %s", product, extras)
        // Nothing is sent when the SDK listener is not a SponsoredAdsClient or has no
        // checkoutTracker.
        val checkoutTracker = (AdSdk.holder.get().listener as? SponsoredAdsClient)?.checkoutTracker
        checkoutTracker?.sendClick(context, product, extras ?: "")
    }

    @JavascriptInterface
    fun logProductAdImpression(product: String?, extras: String?) {
        val context = getContext() ?: return
        if (product.isNullOrEmpty()) {
            Logger.writer.log("log productAd impression but no data")
            return
        }
        Logger.writer.log("log productAd impression: %s, %s", product, extras)
        val checkoutTracker = (AdSdk.holder.get().listener as? SponsoredAdsClient)?.checkoutTracker
        checkoutTracker?.sendImpression(context, product, extras ?: "")
    }

    @JavascriptInterface
    fun logProductAdSales(sales: String?, extras: String?) {
        val context = getContext() ?: return
        if (sales.isNullOrEmpty()) {
            Logger.writer.log("log productAd sales but no data")
            return
        }
        Logger.writer.log("log productAd sales: %s, %s", extras, sales)
        val list = ArrayList<SaleItem>()
        try {
            // Entries that are not JSON objects are skipped; if parsing throws partway, items
            // already parsed are kept and still sent.
            val array = JSONArray(sales)
            var i = 0
            val count = array.length()
            while (i < count) {
                val item = array.optJSONObject(i)
                if (item != null) list += SaleItem.fromJson(item)
                i++
            }
        } catch (e: Throwable) {
            Logger.writer.logError(e, "parse sales array failed")
        }
        // A sale is sent only when at least one item parsed; extras are passed as given, possibly
        // null, unlike the click and impression paths.
        if (list.isNotEmpty()) {
            val checkoutTracker = (AdSdk.holder.get().listener as? SponsoredAdsClient)?.checkoutTracker
            checkoutTracker?.sendSale(context, extras, list)
        }
    }

    @JavascriptInterface
    fun recommendSponsoredProducts(promiseId: String, category: String, w: Int, h: Int, base64ProductsJsonArray: String) {
        Logger.writer.log("recommend sponsored products: %s, %s, %d, %d, %s", promiseId, category, w, h, base64ProductsJsonArray)
        AdSdk.holder.get().listener.getProductsByCategory(category, w, h, parseProducts(base64ProductsJsonArray), RecommendationCallback(this, promiseId, 1))
    }

    @JavascriptInterface
    fun searchSponsoredProducts(promiseId: String, keyword: String, w: Int, h: Int, base64ProductsJsonArray: String) {
        Logger.writer.log("search sponsored products: %s, %s, %d, %d, %s", promiseId, keyword, w, h, base64ProductsJsonArray)
        AdSdk.holder.get().listener.searchProducts(keyword, w, h, parseProducts(base64ProductsJsonArray), RecommendationCallback(this, promiseId, 2))
    }

    companion object {
        const val initialValue = 0

        fun parseProducts(encoded: String): ArrayList<Product> {
            var json: String = encoded
            val products: ArrayList<Product> = ArrayList<Product>()
            try {
                // Flag 2 is Base64.NO_WRAP. If decoding fails, json keeps the raw input, so a
                // plain JSON array string is still parsed below.
                val decode = Base64.decode(encoded, 2)
                json = String(decode, Charsets.UTF_8)
            } catch (e: Throwable) {
                Logger.writer.logError(e, "decode base64 failed: %s", encoded)
            }
            try {
                val array = JSONArray(json)
                var i: Int = 0
                val count: Int = array.length()
                while (i < count) {
                    try {
                        // A non-object entry yields null here, so optString throws, the catch logs
                        // the index and that entry is skipped.
                        val product = array.optJSONObject(i)
                        val productId = product.optString("id")
                        val category = product.optString("category")
                        val categories = ArrayList<String>()
                        // Categories are split on '>' and trimmed: "Home > Kitchen>Cups" gives
                        // [Home, Kitchen, Cups], and an absent category gives one empty string.
                        for (SingleCategory in category.split(">")) {
                            categories.add(SingleCategory.trim())
                        }
                        // Only id and categories come from the input; the other fields are blanks
                        // and zeros.
                        products += Product(productId, "", "", "", categories, 0.0f, 0.0f, "", "", "")
                    } catch (e: Throwable) {
                        Logger.writer.log("convert to product failed: %d", i)
                    }
                    i++
                }
            } catch (e: Throwable) {
                // Invalid JSON text leaves the list empty, so the caller receives no products
                // rather than an error.
                Logger.writer.log("convert to products failed: %s", json)
            }
            return products
        }
    }
}

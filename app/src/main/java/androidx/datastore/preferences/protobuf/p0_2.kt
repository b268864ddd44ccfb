package androidx.datastore.preferences.protobuf

import app.common.DataCollectorParser
import app.remoteconfig.Airis
import app.remoteconfig.Analytics
import app.remoteconfig.CymeNiaConfig
import app.remoteconfig.Endpoints
import app.remoteconfig.RemoteConfig
import app.remoteconfig.RmnConfig
import app.remoteconfig.RollbarConfig
import android.content.Context
import app.compat.util.CampaignCallback
import app.compat.util.CampaignError
import app.compat.util.SdkCoordinator
import app.compat.util.SdkUtils
import model.Campaign
import org.json.JSONException
import org.json.JSONObject

object p0_2 {
    /**
     * Decodes a remote config, as served or as stored by ConfigFetchCallback. Absent sections are
     * null; text that is not JSON, or a section without its required field, throws JSONException.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun a(json: String): RemoteConfig {
        val o = JSONObject(json)
        return RemoteConfig(
            o.optBoolean("enablePushBooster", false),
            o.optLong("pbFetchInterval", 0L),
            o.optInt("pbMaxCampaigns", 0),
            o.optJSONObject("endpoints")?.let {
                Endpoints(str(it, "dback"), str(it, "user"), str(it, "personalization"), str(it, "recommendation"), str(it, "cstudio"))
            },
            o.optJSONObject("analytics")?.let { a ->
                Analytics(
                    a.optJSONObject("airis")?.let { Airis(str(it, "api"), str(it, "domain"), it.getLong("aggregation")) },
                    a.optJSONObject("rollbar")?.let { RollbarConfig(str(it, "api")) }
                )
            },
            o.optJSONObject("cymeNia")?.let { CymeNiaConfig(str(it, "apiKey"), str(it, "socketHost"), str(it, "apiHost")) },
            o.optJSONObject("retailMediaNetwork")?.let { RmnConfig(it.getInt("marketPlaceId"), str(it, "api"), str(it, "event")) },
            o.optJSONObject("dataCollector")?.let { DataCollectorParser.parse(it.toString()) }
        )
    }

    /** The window's display metrics, as React Native's pixel conversions use them. */
    @JvmStatic
    fun F(): android.util.DisplayMetrics = com.facebook.react.uimanager.DisplayMetricsHolder.getWindowDisplayMetrics()

    private fun str(o: JSONObject, key: String): String? = if (o.isNull(key)) null else o.optString(key)

    /** A product from JS (`productId` required; categories as an array of strings). */
    @JvmStatic
    fun n(m: com.facebook.react.bridge.ReadableMap): adsapi.Product {
        val o = JSONObject(m.toHashMap())
        val categories = o.optJSONArray("productCategories")?.let { a -> (0 until a.length()).map { a.getString(it) } }
        return adsapi.Product(
            o.getString("productId"), str(o, "name"), str(o, "brand"), str(o, "category"), categories,
            o.optDouble("price", 0.0).toFloat(), o.optDouble("salePrice", 0.0).toFloat(),
            str(o, "currency"), str(o, "productLink"), str(o, "productImage")
        )
    }

    /** A product ad from JS, as an ads response delivered it; null for a null map. */
    @JvmStatic
    fun o(m: com.facebook.react.bridge.ReadableMap?): adsapi.ProductAd? {
        val o = JSONObject((m ?: return null).toHashMap())
        return adsapi.ProductAd(
            str(o, "advertiserId"), o.optInt("campaignId"), str(o, "adId"), str(o, "title"), o.optInt("position"),
            str(o, "misc"), str(o, "productId"), str(o, "trackingId"), o.optJSONObject("details"), str(o, "extras")
        )
    }

    @JvmStatic
    fun p(a: com.facebook.react.bridge.ReadableArray): ArrayList<adsapi.Product> =
        ArrayList((0 until a.size()).map { n(a.getMap(it)!!) })

    /** Sale items from JS (`productId`, `quantity`, `unitPrice`, `currency`, `category`, `brand`, `advertiserId`). */
    @JvmStatic
    fun q(a: com.facebook.react.bridge.ReadableArray): ArrayList<adsapi.SaleItem> =
        ArrayList((0 until a.size()).map {
            val o = JSONObject(a.getMap(it)!!.toHashMap())
            adsapi.SaleItem(
                str(o, "productId"), o.optInt("quantity"), o.optDouble("unitPrice", 0.0).toFloat(), str(o, "currency"),
                str(o, "category"), str(o, "brand"), str(o, "advertiserId")
            )
        })

    /** Reports an in-app campaign's creative opened or closed ([action] "open"/"close"). */
    @JvmStatic
    fun b(campaignId: Long, ctx: Context, action: String) {
        SdkCoordinator.getInstance(ctx).trackEvent("qg_inapp_$action", JSONObject().put("notificationId", campaignId))
    }

    /** Op 3 dismisses the campaign through its callback; op 2 reports [error]. */
    @JvmStatic
    fun c(listener: kotlin.Any?, error: CampaignError?, op: Int) {
        val callback = listener as CampaignCallback
        when (op) {
            3 -> callback.dismiss()
            2 -> callback.reportError(error!!, LinkedHashMap())
        }
    }

    /** An action button of a campaign was tapped ([position] counts from 1). */
    @JvmStatic
    fun d(ctx: Context, notificationId: Long, position: Int, actionId: String) {
        SdkCoordinator.getInstance(ctx).trackEvent(
            "notification_clicked",
            JSONObject().put("notificationId", notificationId).put("position", position).put("actionId", actionId)
        )
    }

    /** A tap on a campaign: counted once as a click, then its deep link, if any, is opened. */
    @JvmStatic
    @Throws(JSONException::class)
    fun e(ctx: Context, campaign: Campaign) {
        if (!campaign.clickTracked) {
            campaign.clickTracked = true
            SdkCoordinator.getInstance(ctx).trackEvent("notification_clicked", JSONObject().put("notificationId", campaign.id))
        }
        if (campaign.deepLink.isNotEmpty()) SdkUtils.openDeepLink(ctx, campaign.deepLink, null)
    }

    /** Logs [eventName] from a campaign with the campaign's attributes as parameters. */
    @JvmStatic
    @Throws(JSONException::class)
    fun f(ctx: Context, eventName: String, attrs: kotlin.Any?, extra: kotlin.Any? = null) {
        val params = (attrs as Map<*, *>?)?.let { JSONObject(it) }
        SdkCoordinator.getInstance(ctx).trackEvent(eventName, params)
    }
}

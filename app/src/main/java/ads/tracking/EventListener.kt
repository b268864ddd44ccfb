package ads.tracking

import core.AdsSdk
import org.json.JSONObject

/** Fills the ads client's user agent into event parameters that ask for it. */
class EventListener {
    fun process(params: JSONObject?) {
        if (params != null && params.has("user_agent")) {
            (AdsSdk.holder.get().listener as? SponsoredAdsClient)?.let { params.put("user_agent", it.buildUserAgent()) }
        }
    }

    override fun equals(other: Any?) = other is EventListener

    override fun hashCode() = EventListener::class.hashCode()
}

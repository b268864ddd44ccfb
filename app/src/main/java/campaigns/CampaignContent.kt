/*
 * Models a campaign's card creative as nested read-only classes and writes them back to JSON. Each
 * toJson builds its object field by field, omits nullable parts when they are null, and writes
 * Float fields as doubles. ContentBody writes alert, hero and body inline, and delegates actions
 * and image sources to their own toJson. The extra getters, such as image, deepLink or position,
 * only return existing fields.
 */
package campaigns

import org.json.JSONArray
import org.json.JSONObject

/** The card creative of a campaign (`fbCreative`): its payload and its card. */
class CampaignContent(val fbPushPayload: Map<String, Any?>?, val fbPushCard: ContentBody?) {
    val body get() = fbPushCard
    val payload get() = fbPushPayload

    /**
     * The keys fb_push_payload and fb_push_card are left out when their values are null; the
     * payload map is wrapped in a JSONObject.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        fbPushPayload?.let { put("fb_push_payload", JSONObject(it)) }
        fbPushCard?.let { put("fb_push_card", it.toJson()) }
    }
}

class ContentBody(
    val size: String,
    val alert: ContentAlert?,
    val contentInset: Float,
    val hero: ContentImage?,
    val body: ContentBlock?,
    val actions: ContentActions?,
    val version: String,
    val backdropColor: String,
    val cornerRadius: Float,
) {
    val image get() = hero
    val buttonBar get() = actions

    fun toJson(): JSONObject = JSONObject().apply {
        put("size", size)
        // The alert is written as an object with body and title.
        alert?.let { put("alert", JSONObject().put("body", it.body).put("title", it.title)) }
        // A Float widens to Double, so 0.1f is written as 0.10000000149011612.
        put("contentInset", contentInset.toDouble())
        hero?.let {
            put("hero", JSONObject().apply {
                it.background?.let { b -> put("background", b.toJson()) }
                // The content is put as it is, with no conversion.
                it.content?.let { c -> put("content", c) }
                put("height", it.height.toDouble())
                put("contentAlign", it.contentAlign)
            })
        }
        body?.let {
            put("body", JSONObject().apply {
                it.background?.let { b -> put("background", b.toJson()) }
                // The body block carries only background and content; either is omitted when null.
                it.content?.let { c -> put("content", c) }
            })
        }
        actions?.let { put("actions", it.toJson()) }
        put("version", version)
        put("backdropColor", backdropColor)
        put("cornerRadius", cornerRadius.toDouble())
    }
}

class ContentAlert(val body: String, val title: String)

class ContentImage(val background: ImageSource?, val content: Any?, val height: Float, val contentAlign: String) {
    val source get() = background
}

class ContentBlock(val background: ImageSource?, val content: Any?)

class ContentActions(
    val background: ImageSource?,
    val inset: Float,
    val style: String,
    val layoutStyle: String,
    val topInset: Float,
    val height: Float,
    val cornerRadius: Float,
    val actions: List<ActionItem>,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        background?.let { put("background", it.toJson()) }
        // The property inset is written under the key contentInset, the same key ContentBody uses.
        put("contentInset", inset.toDouble())
        put("style", style)
        put("layoutStyle", layoutStyle)
        put("topInset", topInset.toDouble())
        put("height", height.toDouble())
        put("cornerRadius", cornerRadius.toDouble())
        // Actions are written in list order. An empty list gives an empty array, never a missing
        // key.
        put("actions", JSONArray().apply {
            actions.forEach {
                put(JSONObject().apply {
                    put("backgroundColor", it.backgroundColor)
                    put("borderWidth", it.borderWidth.toDouble())
                    put("borderColor", it.borderColor)
                    put("qgTag", it.qgTag)
                    // Content is the only optional key of an action; the other five are always
                    // written.
                    it.content?.let { c -> put("content", c) }
                    put("url", it.url)
                })
            }
        })
    }
}

class ActionItem(
    val backgroundColor: String,
    val borderWidth: Float,
    val borderColor: String,
    val qgTag: String,
    val content: Any?,
    val url: String,
) {
    val deepLink get() = url
    val actionId get() = qgTag
}

class ImageSource(val type: String, val rgbaHex: String, val url: String?) {
    val imageUrl get() = url

    /**
     * The url is written only when non-null, while _type and rgbaHex are always present.
     */
    fun toJson(): JSONObject = JSONObject().put("_type", type).put("rgbaHex", rgbaHex).apply { url?.let { put("url", it) } }
}

/** Where the badge sits (`align`) and whether a tap on it opens the deep link. */
class BadgeConfig(val align: String, val asDeepLink: Boolean) {
    val position get() = align
    val persist get() = asDeepLink
}

/** The creative-studio interaction of a campaign. */
class CampaignKey {
    /**
     * Both start empty and are set after construction.
     */
    var interactionId: String = ""
    var version: String = ""
    val id get() = interactionId
}

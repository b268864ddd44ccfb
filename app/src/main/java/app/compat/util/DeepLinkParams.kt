package app.compat.util

/** Query parameters read from deep links and copied into events. */
object DeepLinkParams {
    /** Copied from a `dl` document location that carries `utm_source`. */
    @JvmField
    val UNIVERSAL_ANALYTICS_LINK_TRACK_PARAMS = listOf("utm_source", "utm_medium", "utm_campaign", "utm_content", "utm_term")

    /** Kept from a deep link and sent with `aiq_deep_link_redirected`. */
    @JvmField
    val DEEP_LINK_TRACK_PARAMS = listOf(
        "utm_source", "utm_medium", "utm_campaign", "utm_content", "utm_term",
        "utm_id", "utm_source_platform", "gclid", "gclsrc", "asi",
    )

    /** The attribution of recent deep links. */
    @JvmField
    val DEEP_LINK_ATTRIBUTION_PARAMS = listOf("utm_source", "utm_medium", "utm_campaign", "utm_content", "utm_term", "asi")

    /** Attribution values added to each event; [ADS_KEYS] go into its "ads" object. */
    @JvmField
    val ATTRIBUTION_KEYS = listOf("utm_source", "utm_medium", "utm_campaign", "asi", "asi_timestamp")

    @JvmField
    val ADS_KEYS = listOf("asi", "asi_timestamp")

    /** The LINE parameters sent with `qg_line_click`. */
    @JvmField
    val LINE_PARAMS = listOf("_lnuid", "_lnchid", "aiqua_attr", "aiq_id_line_not_follower", "qg_not_follower")

    /** Push types this SDK does not display; they only get a receipt. */
    @JvmField
    val unsupportedPushTypes = arrayOf("rating", "timer", "video")

    /** qgPayload keys the SDK reads itself (copy code, toast); stored notifications leave them out. */
    @JvmField
    val systemPayloadKeys = arrayOf("qgTextToCopy", "qgToast")
}

/*
 * Rejects a pending JavaScript promise in the bridge's WebView with an error code and message,
 * after logging the failure. The action value picks which window.rmnMobileSdk reject function is
 * called: 1 for recommended sponsored products, 0 for banners, and any other value for search
 * sponsored products. As a Runnable, it does nothing until a caller runs it. Each branch does
 * nothing at all when the bridge returns no WebView.
 */
package ads.tracking

import bridge.BridgeError
import logging.SdkLogger
import app.text.JsUtils

/**
 * errno supplies the numeric code through its errno property, and promiseId is placed inside a
 * double-quoted JavaScript string literal.
 */
class RejectPromiseTask(
    val bridge: SponsoredProductsBridge,
    val throwable: Throwable?,
    val errno: BridgeError,
    val errmsg: String?,
    val promiseId: String,
    val action: Int,
) : Runnable {

    override fun run() {
        when (action) {
            1 -> {
                // With no WebView, nothing is logged and no script runs, so the promise stays
                // pending.
                bridge.getWebView()?.let {
                    // When a throwable is present, it is logged at error level with its stack
                    // trace; when it is null, the Elvis branch logs the same text at debug level.
                    throwable?.let { t ->
                        SdkLogger.error(
                            t,
                            "recommend sponsored products error: %s, %s",
                            errno,
                            errmsg,
                        )
                    } ?: SdkLogger.debug(
                        "recommend sponsored products error: %s, %s",
                        errno,
                        errmsg,
                    )

                    // Escaping keeps the message valid inside the double-quoted script string; a
                    // null message becomes the literal text Unknown error.
                    val msg = errmsg?.let(JsUtils::escapeJs) ?: "Unknown error"
                    // The result callback is null, so the script's return value is ignored.
                    it.evaluateJavascript(
                        """
                            window.rmnMobileSdk.rejectRecommendSponsoredProducts(
                                "$promiseId",
                                ${errno.errno},
                                "$msg"
                            );
                        """.trimIndent(),
                        null,
                    )
                }
            }

            // Same steps as the branch above, but it calls rejectGetBanners.
            0 -> {
                bridge.getWebView()?.let {
                    throwable?.let { t ->
                        SdkLogger.error(
                            t,
                            "get banners error: %s, %s",
                            errno,
                            errmsg,
                        )
                    } ?: SdkLogger.debug("get banners error: %s, %s", errno, errmsg)

                    val msg = errmsg?.let(JsUtils::escapeJs) ?: "Unknown error"
                    it.evaluateJavascript(
                        """
                            window.rmnMobileSdk.rejectGetBanners(
                                "$promiseId",
                                ${errno.errno},
                                "$msg"
                            );
                        """.trimIndent(),
                        null,
                    )
                }
            }

            else -> {
                // Any action other than 0 or 1 lands here and rejects a search request.
                bridge.getWebView()?.let {
                    throwable?.let { t ->
                        SdkLogger.error(
                            t,
                            "search sponsored products error: %s, %s",
                            errno,
                            errmsg,
                        )
                    } ?: SdkLogger.debug(
                        "search sponsored products error: %s, %s",
                        errno,
                        errmsg,
                    )

                    val msg = errmsg?.let(JsUtils::escapeJs) ?: "Unknown error"
                    it.evaluateJavascript(
                        """
                            window.rmnMobileSdk.rejectSearchSponsoredProducts(
                                "$promiseId",
                                ${errno.errno},
                                "$msg"
                            );
                        """.trimIndent(),
                        null,
                    )
                }
            }
        }
    }
}

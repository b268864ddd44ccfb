/*
 * Turns the asynchronous result of an ads request into a reply to the JavaScript promise
 * identified by promiseId. The kind picks the route. Kinds 0, 1 and 2 are set by getBanners,
 * recommendSponsoredProducts and searchSponsoredProducts; they cast the target to
 * SponsoredProductsBridge and post a DispatchTask or RejectPromiseTask to the main thread. Any
 * other kind treats the target as a JsBridge and resolves or rejects the
 * recommendation-by-scenario promise by evaluating script directly.
 */
package ads.tracking

import adsapi.PostBannerAdsResponse
import adsapi.PostProductAdsResponse
import app.compat.util.JsBridge
import app.dispatch2.DispatchTask
import bridge.BaseBridge
import callbacks.AsyncResultCallback
import bridge.BridgeError
import org.json.JSONObject
import threading.ThreadUtils

class RecommendationCallback(
    val target: BaseBridge,
    val promiseId: String,
    val kind: Int
) : AsyncResultCallback() {

    override fun onSuccess(o: Any?) {
        // Each kind expects its own response type, so a mismatched kind and payload fails with
        // ClassCastException on the cast; each DispatchTask also gets a distinct trailing code per
        // kind.
        when(kind) {
            0 -> ThreadUtils.runOnMainThread(DispatchTask(target as SponsoredProductsBridge, o as PostBannerAdsResponse, this, promiseId, 10))
            1 -> ThreadUtils.runOnMainThread(DispatchTask(target as SponsoredProductsBridge, o as PostProductAdsResponse, this, promiseId, 11))
            2 -> ThreadUtils.runOnMainThread(DispatchTask(target as SponsoredProductsBridge, o as PostProductAdsResponse, this, promiseId, 12))
            else -> {
                val response = o as JSONObject?
                if (response == null)
                    (target as JsBridge).evaluateScript("aiqMobileSdk.rejectGetRecommendationByScenario(`$promiseId`, `Error getting recommendations`);")
                else {
                    // Escape the JSON text so it can be embedded in the script's quoted argument
                    val json = response.toString()
                    val escaped = StringBuilder()
                    // Backtick and dollar are escaped because the argument is a JavaScript
                    // template literal: an unescaped backtick would close it and ${ would start
                    // interpolation. For example, the text {"p":"a$b"} becomes {\"p\":\"a\$b\"}.
                    for (i in 0 until json.length) {
                        when (val ch = json[i]) {
                            '\u0000' -> escaped.append("\\0")
                            '"' -> escaped.append("\\\"")
                            '/' -> escaped.append("\\/")
                            '\\' -> escaped.append("\\\\")
                            '\u000C' -> escaped.append("\\f")
                            '\r' -> escaped.append("\\r")
                            '\b' -> escaped.append("\\b")
                            '\t' -> escaped.append("\\t")
                            '\n' -> escaped.append("\\n")
                            '`' -> escaped.append("\\`")
                            '$' -> escaped.append("\\\$")
                            else -> escaped.append(ch)
                        }
                    }
                    (target as JsBridge).evaluateScript("aiqMobileSdk.resolveGetRecommendationByScenario(`$promiseId`, `$escaped`);")
                }
            }
        }
    }

    override fun onError(error: BridgeError, message: String?, cause: Throwable?) {
        when {
            // Unlike the success path, the kind itself (0, 1 or 2) is passed through as the last
            // argument.
            kind == 0 -> ThreadUtils.runOnMainThread(RejectPromiseTask(target as SponsoredProductsBridge, cause, error, message, promiseId, 0))
            kind == 1 -> ThreadUtils.runOnMainThread(RejectPromiseTask(target as SponsoredProductsBridge, cause, error, message, promiseId, 1))
            kind == 2 -> ThreadUtils.runOnMainThread(RejectPromiseTask(target as SponsoredProductsBridge, cause, error, message, promiseId, 2))
            else -> (target as JsBridge).evaluateScript("aiqMobileSdk.rejectGetRecommendationByScenario(`$promiseId`, `Error getting recommendations`);")
        }
    }
}

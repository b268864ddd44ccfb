/*
 * Gives an in-app web view two sets of page hooks, chosen by mode. In mode 0, each page start gets
 * a script bridge: the page calls window.qg or window.minevel, and the result comes back through a
 * promise table keyed by id. Links to other hosts are taken out of the web view, any
 * recommendation click is logged, the tracking parameters are removed, and the link is opened
 * through an intent. In any other mode, a finished page has its viewport fixed and a click handler
 * added, and then the host's animation task runs. The casts on webView and host depend on the mode
 * and type pairing in the class doc; a mismatch throws ClassCastException.
 */
package app.inapp

import android.content.Intent
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import app.compat.util.SdkCoordinator
import logging.SdkLogger as SdkLog
import threading.ThreadUtils

/**
 * In mode 0, webView is an OverlayWebView and host is a MutableContextWrapper. In any other mode,
 * webView is an InAppWebView and host is an OverlayAnimationTask.
 */
class ContentWebViewClient(
    val webView: WebView,
    val host: Any,
    val mode: Int
) : WebViewClient() {
    /**
     * In the non-zero modes the order is flag, viewport script, click script, then the host task,
     * so the task runs only after both scripts are queued on the page.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        when (mode) {
            // Mode 0 only logs here; its bridge is injected earlier, in onPageStarted.
            0 -> SdkLog.logger.debug("onPageFinished: %s", url)
            else -> {
                // Marked finished before the scripts are injected and the animation task runs.
                val webView = this.webView as InAppWebView
                webView.onPageFinished = true
                // Adds a viewport meta tag that fixes the scale at 0.95 and disables zoom.
                webView.loadUrl(
                    "javascript:var meta = document.createElement('meta');" +
                            "meta.setAttribute('name', 'viewport');" +
                            "meta.setAttribute('content', 'width=device-width, initial-scale=0.95, maximum-scale=0.95, user-scalable=no');" +
                            "document.getElementsByTagName('head')[0].appendChild(meta);"
                )
                // Every click has its default action prevented. The target's aiq-deeplink,
                // aiq-event-name, aiq-close and aiq-close-kill attributes are passed to
                // aiqMobileSdk.sendData.
                webView.loadUrl(
                    "javascript:document.addEventListener('click',function(e) {" +
                            "e.preventDefault();" +
                            "var target = e.target || e.srcElement;" +
                            "var dl = \"\";" +
                            "if (target.hasAttribute(\"aiq-deeplink\")) {dl = target.getAttribute('aiq-deeplink');}" +
                            "var close = target.hasAttribute(\"aiq-close\");" +
                            "var closePermanent = target.hasAttribute('aiq-close-kill');" +
                            "var eventName = \"\";" +
                            "if (target.hasAttribute(\"aiq-event-name\")) {" +
                            "eventName = target.getAttribute(\"aiq-event-name\");" +
                            "}" +
                            "aiqMobileSdk.sendData(dl, eventName, close, closePermanent);" +
                            "},false);"
                )
                (host as OverlayAnimationTask).run()
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        when (mode) {
            0 -> {
                SdkLog.logger.debug("onPageStarted: %s", url)
                view?.let {
                    // Posted, so the script runs after onPageStarted returns. The window.qg guard
                    // makes it define window.qg, window.minevel and the promise table only once per
                    // page.
                    ThreadUtils.post {
                        it.evaluateJavascript("if (!window.qg) {\n    var self = MinevelSdk;\n    \n    var minevelSdk = function() {\n        if (!arguments || arguments.length == 0) {\n            console.log('qg is called but invalid');\n            return;\n        }\n\n        var method = arguments[0];\n        console.log('qg is called:', method, arguments.length);\n        if (method == 'getRecommendationByScenario') {\n            if (arguments.length >= 3) {\n                var options = JSON.stringify(arguments[1]);\n                var callback = arguments[2];\n                var {promiseId, promise} = self.newPromise()\n                promise.then(result => {\n                    var recItems = result[0];\n                    var recId = result[1];\n                    var scenarioId = result[2];\n                    var modelId = result[3];\n\n                    var items = JSON.parse(decodeURIComponent(escape(atob(recItems)))).map(item => {\n                        if (item.url.indexOf('?') !== -1) {\n                            item.url += '&';\n                        } else {\n                            item.url += '?';\n                        }\n                        item.url += 'MinevelSdkRecId=' + encodeURI(recId);\n                        item.url += '&MinevelSdkScenarioId=' + encodeURI(scenarioId);\n                        item.url += '&MinevelSdkModelId=' + encodeURI(modelId);\n                        item.url += '&MinevelSdkProductId=' + encodeURI(item.productId);\n                        return item;\n                    });\n                    callback(null, items);\n                }).catch(error => {\n                    callback(error, null);\n                })\n\n                self.getRecommendationByScenario(promiseId, options);\n            }\n        }\n    }\n    \n    window.qg = minevelSdk;\n    window.minevel = minevelSdk;\n\n    self.promises = {};\n\n    self.newPromise = function() {\n        const promiseId = performance.now().toString();\n        console.log('promise id:', promiseId);\n        const promise = new Promise((resolve, reject) => {\n            self.promises[promiseId] = {resolve: resolve, reject: reject};\n        });\n        return {promiseId: promiseId, promise: promise};\n    }\n    \n    self.takePromise = function(promiseId) {\n        const promise = self.promises[promiseId];\n        delete self.promises[promiseId];\n        return promise;\n    }\n    \n    self.resolve = function(promiseId, result) {\n        console.log('resolve:', promiseId, result)\n        var promise = self.takePromise(promiseId);\n        if (promise) {\n            promise.resolve(result);\n        }\n    }\n\n    self.reject = function(promiseId, error) {\n        console.log('reject:', promiseId, error)\n        var promise = self.takePromise(promiseId);\n        if (promise) {\n            promise.reject(error);\n        }\n    }\n}", null)
                    }
                }
            }
            else -> super.onPageStarted(view, url, favicon)
        }
    }

    /**
     * Mode 0 returns true on every path. Other modes defer to the default WebViewClient behaviour.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, uri: String?): Boolean {
        return when (mode) {
            0 -> {
                // With a null URI the request is consumed and nothing loads.
                if (uri != null) {
                    // The parsed Uri is used for the query reads and for the rebuild. The host is
                    // read again, separately, inside its own try.
                    val url = Uri.parse(uri)
                    // A URI whose host cannot be read gives null and falls through to the ignore
                    // branch.
                    val targetHost = try {
                        Uri.parse(uri).host
                    } catch (ex: Throwable) {
                        SdkLog.logger.error(ex, "parse url failed: %s", uri)
                        null
                    }
                    // Only links to a host other than the page's own are opened, and outside the
                    // web view. Every branch in mode 0 returns true, so the web view itself never
                    // navigates.
                    if (targetHost != null && targetHost != (webView as OverlayWebView).uri?.host) {
                        // The logging is wrapped on its own, so a failure there still lets the
                        // link be rewritten and opened.
                        try {
                            // getQueryParameter gives the decoded value, or null when the key is
                            // absent. The four reads here are the parameters added by the bridge
                            // script on page start.
                            val productId = url.getQueryParameter("MinevelSdkProductId")
                            val recId = url.getQueryParameter("MinevelSdkRecId")
                            val scenarioId = url.getQueryParameter("MinevelSdkScenarioId")
                            val modelId = url.getQueryParameter("MinevelSdkModelId")
                            // A recommendation click is logged only when all four parameters are
                            // present and non-empty.
                            if (productId != null && productId.isNotEmpty()
                                && recId != null && recId.isNotEmpty()
                                && scenarioId != null && scenarioId.isNotEmpty()
                                && modelId != null && modelId.isNotEmpty()
                            ) {
                                SdkLog.logger.debug("log recommendation click: %s, %s, %s, %s",
                                    productId, recId, scenarioId, modelId)
                                // The arguments are passed in the order scenario, model, product,
                                // rec, which differs from the order they are read above.
                                SdkCoordinator.logRecommendationClicked(
                                    scenarioId, modelId,
                                    productId, recId
                                )
                            } else {
                                // An ordinary external link with none of the parameters also lands
                                // here and is only logged.
                                SdkLog.logger.debug("not recommendation click: %s, %s, %s, %s",
                                    productId, recId, scenarioId, modelId)
                            }
                        } catch (ex: Throwable) {
                            SdkLog.logger.error(ex, "log recommendation click failed: %s", url)
                        }
                        // Produces the same URL with the four tracking keys removed. Other keys
                        // are regrouped by first appearance: "?a=1&MinevelSdkRecId=r&b=2&a=3"
                        // becomes "?a=1&a=3&b=2".
                        val urlToLoad = try {
                            val recommendationParameters = listOf("MinevelSdkProductId", "MinevelSdkRecId", "MinevelSdkScenarioId", "MinevelSdkModelId")
                            // Android throws UnsupportedOperationException here for a
                            // non-hierarchical URI such as a mailto: link, and the catch then
                            // falls back to the original URL.
                            val parameterKeys = url.queryParameterNames
                            // clearQuery keeps the scheme, authority, path and fragment, and only
                            // the query is rebuilt below.
                            val urlBuilder = url.buildUpon().clearQuery()
                            for (parameterKey in parameterKeys) {
                                // The check is an exact, case-sensitive match on the key, so
                                // "minevelsdkrecid" would be kept.
                                if (!recommendationParameters.contains(parameterKey)) {
                                    // Every value of a repeated key is kept, in order.
                                    for (value in url.getQueryParameters(parameterKey)) urlBuilder.appendQueryParameter(parameterKey, value)
                                }
                            }
                            urlBuilder.build().also { newUrl ->
                                SdkLog.logger.debug("remove recommendation parameters: %s -> %s", url, newUrl)
                            }
                        } catch (ex: Throwable) {
                            SdkLog.logger.error(ex, "remove recommendation parameters failed: %s", url)
                            // If rebuilding fails, the original URL is opened unchanged.
                            url
                        }
                        // Logs the URL being opened next to the URL that was intercepted, so any
                        // rewrite can be seen.
                        SdkLog.logger.debug("shouldOverrideUrlLoading (redirect): %s (%s)", urlToLoad, url)
                        try {
                            // Opened through a VIEW intent from the host context. A failed start
                            // is only logged and still returns true.
                            val context = host as MutableContextWrapper
                            val intent = Intent(Intent.ACTION_VIEW)
                            // Starting an activity from a context that is not an Activity requires
                            // this flag.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.data = urlToLoad
                            // Throws ActivityNotFoundException when no app can handle the URI, and
                            // the catch below absorbs it.
                            context.startActivity(intent)
                            true
                        } catch (ex: Throwable) {
                            SdkLog.logger.error(ex, "redirect failed")
                            true
                        }
                    } else {
                        // Links to the page's own host end here as well, so same-host navigation
                        // is dropped rather than loaded.
                        SdkLog.logger.debug("shouldOverrideUrlLoading (ignore): %s", uri)
                        true
                    }
                } else {
                    SdkLog.logger.debug("shouldOverrideUrlLoading (ignore)")
                    true
                }
            }
            else -> super.shouldOverrideUrlLoading(view, uri)
        }
    }
}

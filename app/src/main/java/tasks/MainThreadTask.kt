package tasks

import ads.tracking.SponsoredProductsBridge
import android.webkit.WebView
import app.compat.util.JsBridge
import com.facebook.react.bridge.Promise
import com.facebook.react.uimanager.UIManagerHelper
import com.minevel.rn.RNWebViewModule

/**
 * Work of the "MinevelWebView" module that must run on the main thread. Kind 4: find the WebView
 * inside the view of React tag [tag] and attach the SDK's JS bridges to it; the promise resolves
 * true when attached, false when the tag has no WebView, and rejects when the lookup fails.
 */
class MainThreadTask(
    private val module: RNWebViewModule,
    private val tag: Int,
    private val kind: Int,
    private val promise: Promise,
) : Runnable {

    override fun run() {
        when (kind) {
            4 -> try {
                val context = module.reactContext
                val view = UIManagerHelper.getUIManagerForReactTag(context, tag)?.resolveView(tag)
                val webView: WebView? = view?.let { module.findWebViewInside(it) }
                if (webView == null) {
                    promise.resolve(false)
                } else {
                    webView.addJavascriptInterface(JsBridge(webView), "aiqMobileSdkNative")
                    webView.addJavascriptInterface(SponsoredProductsBridge(webView), "rmnMobileSdkNative")
                    promise.resolve(true)
                }
            } catch (e: Exception) {
                promise.reject(RNWebViewModule.TAG, e)
            }
        }
    }
}

package app.inapp

import android.webkit.WebView
import android.webkit.WebViewClient

/** Kind 0: marks the sized campaign's page as loaded, so a later layout can reuse it as it is. */
class InAppWebViewClient(private val webView: InAppLayoutWebView, private val kind: Int) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        when (kind) {
            0 -> webView.onPageFinished = true
        }
    }
}

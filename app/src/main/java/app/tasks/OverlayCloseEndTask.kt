package app.tasks

import android.view.View
import app.inapp.InAppView
import app.inapp.InAppWebView

/** Kind 24: the html campaign's close fade ended; the page is hidden and the badge shown. */
class OverlayCloseEndTask(private val kind: Int, private val webView: InAppWebView, private val view: InAppView) : Runnable {
    override fun run() {
        when (kind) {
            24 -> {
                webView.visibility = View.GONE
                view.backdrop.visibility = View.GONE
                view.badge.visibility = View.VISIBLE
            }
        }
    }
}

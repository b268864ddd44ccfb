package app.http

import android.webkit.WebView
import host.ReactInstanceController

/**
 * Kind 9 lets the WebView run the page scripts the CymeNia bridge talks to; kind 15 starts a
 * React context creation that waited for the one just finished.
 */
class BridgeRunnable private constructor(private val target: Any, private val kind: Int) : Runnable {
    constructor(webView: WebView, kind: Int) : this(webView as Any, kind)

    constructor(queue: ReactInstanceController, kind: Int) : this(queue as Any, kind)

    override fun run() {
        when (kind) {
            9 -> (target as WebView).settings.javaScriptEnabled = true
            15 -> (target as ReactInstanceController).let { queue ->
                queue.pendingInitParams?.let {
                    queue.pendingInitParams = null
                    queue.startContextCreation(it)
                }
            }
        }
    }
}

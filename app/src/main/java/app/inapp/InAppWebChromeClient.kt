package app.inapp

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/** Keeps the campaign page's console messages out of the app's log. */
class InAppWebChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean = true
}

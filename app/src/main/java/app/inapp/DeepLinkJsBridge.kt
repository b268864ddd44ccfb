/*
 * Receives actions from page JavaScript, finds the InAppView that holds the cached WebView, and
 * posts the work on that view; if there is no such parent, it returns silently.
 */
package app.inapp

import android.webkit.JavascriptInterface

class DeepLinkJsBridge {
   @JavascriptInterface
   fun sendData(deepLink:String, eventName:String, sendEvent:Boolean, closeAfter:Boolean) {
      val reference = InAppView.cachedWebView
      val webView = reference?.get()
      val viewParent = webView?.parent
      val customInAppView =if(viewParent is InAppView) viewParent else return

      customInAppView.post(CustomInAppSendTask(customInAppView, sendEvent, deepLink, closeAfter, eventName))
   }
}

/*
 * Exposes methods to the in-app page's JavaScript under the name Android. Each call finds the live
 * layout through the shared web view's parent and does nothing when there is none. Calls arrive on
 * a WebView background thread, so view changes are posted to the layout's UI thread. Setup results
 * go to the listener directly, on the calling thread.
 */
package app.inapp

import android.net.Uri
import android.webkit.JavascriptInterface
import androidx.datastore.preferences.protobuf.p0_2
import image.cache.AssetManager
import app.compat.util.CampaignError
import logging.SdkLogger as Logger
import app.tasks.UiTaskRunnable

class JsBridge {

    /**
     * Returns a file URI string for a local copy of the image. Returns null when the url is null,
     * no layout is found, neither download gives a file, or an exception is thrown and logged. The
     * download blocks the bridge thread.
     */
    @JavascriptInterface
    fun getImageUrl(url: String?): String? {
        return findLayout()?.let { layout ->
            if (url == null) {
                return@let null
            } else {
                try {
                    val downloader = AssetManager.downloader
                    val file = downloader.downloadFile(layout.context, url)
                    // A returned file that exists on disk is used at once.
                    if (file?.exists() == true) {
                        Logger.log("getImageUrl (cached): %s -> %s", url, file)
                        return@let Uri.fromFile(file).toString()
                    }
                    val downloaded = downloader.downloadFile(layout.context, url)
                    if (downloaded != null) {
                        Logger.log("getImageUrl (downloaded): %s -> %s", url, downloaded)
                        val result = Uri.fromFile(downloaded).toString()
                        return@let result
                    }
                    Logger.log("getImageUrl (invalid): %s", url)
                    return@let null
                } catch (e: Throwable) {
                    Logger.error(e, "getImageUrl failed: %s", url)
                }
            }
            null
        }
    }

    @JavascriptInterface
    fun onPageLoaded() {
        // Posts the loaded step, which shows the badge and opens the web view if the campaign
        // starts expanded.
        findLayout()?.let { it.post(ViewAction(it, 0)) }
    }

    @JavascriptInterface
    fun onClose() {
        // Posts the close step, which closes with animation only while expanded.
        findLayout()?.let { it.post(ViewAction(it, 5)) }
    }

    @JavascriptInterface
    fun onSetupCreativeCompleted() {
        findLayout()?.let {
            Logger.log("setup creative completed: %d", it.campaign.id)
            it.listener.onSetupCompleted()
        }
    }

    @JavascriptInterface
    fun onSetupCreativeFailed(message: String?, name: String?) {
        findLayout()?.let {
            Logger.log("setup creative failed: %d, %s, %s", it.campaign.id, message, name)
            // The name is matched against each CampaignError key. An unknown or null name is
            // reported as a setup exception, with the message and name joined in the details.
            val target = CampaignError.values().firstOrNull { error -> error.key == name }
            if (target == null) {
                it.listener.reportError(CampaignError.SETUP_CAMPAIGN_EXCEPTION, mapOf("msg" to "$message: $name"))
            } else {
                p0_2.c(it.listener, target, 2)
            }
        }
    }

    @JavascriptInterface
    fun onActionButtonClicked(id: Int) {
        findLayout()?.apply {
            // Posted to the UI thread with the button id the page passed.
            post(UiTaskRunnable(this, id, 1))
        }
    }

    companion object {

        @JvmStatic
        fun findLayout(): InAppLayout? {
            // Null when the web view has been collected, is detached, or has a parent other than
            // an InAppLayout.
            return ((InAppLayout.cachedWebView?.get()?.parent as? InAppLayout))
        }
    }
}

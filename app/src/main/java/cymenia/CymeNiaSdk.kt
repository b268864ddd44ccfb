package cymenia

import android.app.Activity
import android.app.Application
import android.view.View
import android.webkit.WebView
import app.cymenia.CymeNiaController
import app.dispatch.TaskDispatcher
import app.dispatch3.DispatchRunnable
import app.events.ViewEvent
import collection.KeyedMap
import collection.WeakReferenceList
import features.AiDealFeature
import logging.SdkLogger
import java.util.concurrent.Executors
import threading.ThreadUtils

/**
 * The CymeNia page tracker: holds the configured controller, and the web views, screens and actions
 * that asked for tracking before it was configured (replayed by the configure task).
 */
class CymeNiaSdk : AiDealFeature {
    @Volatile
    var apiKey: String? = null
    @Volatile
    var socketHost: String? = null
    @Volatile
    var apiHost: String? = null
    @Volatile
    var controller: CymeNiaController? = null

    override val instance: Any? get() = controller
    val dependencies = CymeNiaDependencies(this)

    val pendingWebViews = WeakReferenceList<WebView>()
    val pendingActivities = KeyedMap()
    val pendingSupportFragments = KeyedMap()
    val pendingFragments = KeyedMap()
    val pendingActions = ArrayList<Any>()

    private val worker = Executors.newSingleThreadExecutor()

    fun configure(application: Application, apiKey: String, socketHost: String, apiHost: String) {
        worker.execute(app.config.ConfigureTask(socketHost, apiHost, this, apiKey, application))
    }

    /** Starts tracking the screen of [activity], with its [scrollView] if any; queued until configured. */
    @JvmOverloads
    fun startLogging(activity: Activity, scrollView: View? = null) = ThreadUtils.post(
        if (scrollView == null) DispatchRunnable(7, this, activity) else TaskDispatcher(this, activity, scrollView, 22)
    )

    @JvmOverloads
    fun startLogging(fragment: androidx.fragment.app.Fragment, scrollView: View? = null) = ThreadUtils.post(
        if (scrollView == null) DispatchRunnable(8, this, fragment) else TaskDispatcher(this, fragment, scrollView, 23)
    )

    @JvmOverloads
    fun startLogging(fragment: android.app.Fragment, scrollView: View? = null) = ThreadUtils.post(
        if (scrollView == null) DispatchRunnable(10, this, fragment) else TaskDispatcher(this, fragment, scrollView, 21)
    )

    /** Binds the CymeNiaMobileSDK bridge to [webView], whose pages then report themselves. */
    fun startLogging(webView: WebView) = ThreadUtils.post(DispatchRunnable(9, this, webView))

    fun logAction(event: ViewEvent) = ThreadUtils.post(DispatchRunnable(11, this, event))

    /** Ends the session: the socket is closed, the reset receiver unregistered and the keys cleared. */
    fun reset() {
        val c = controller
        controller = null
        apiKey = null
        socketHost = null
        apiHost = null
        if (c == null) return
        SdkLogger.debug("reset CymeNia")
        c.socket.close()
        try {
            c.application.unregisterReceiver(c.resetReceiver)
        } catch (e: Throwable) {
            SdkLogger.warn(e, "unregister reset receiver failed")
        }
    }
}

package cymenia

import android.app.Application
import android.webkit.WebView
import app.cymenia.CymeNiaController
import collection.KeyedMap
import collection.WeakReferenceList
import features.AiDealFeature
import logging.Logger3
import java.util.concurrent.Executors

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

    val sdk: CymeNiaController? get() = controller
    val session: CymeNiaController? get() = controller
    val client: CymeNiaController? get() = controller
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

    /** Ends the session: the socket is closed, the reset receiver unregistered and the keys cleared. */
    fun reset() {
        val c = controller
        controller = null
        apiKey = null
        socketHost = null
        apiHost = null
        if (c == null) return
        Logger3.debug("reset CymeNia")
        c.socket.close()
        try {
            c.application.unregisterReceiver(c.resetReceiver)
        } catch (e: Throwable) {
            Logger3.warn(e, "unregister reset receiver failed")
        }
    }
}

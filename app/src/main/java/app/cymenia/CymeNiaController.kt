/*
 * Holds one tracking session's state; the lateinit collaborators are assigned from outside before
 * use. Setting pageInfo rebuilds the init data, and startLogging, handleConversion and emit each
 * hand a task to the socket's worker queue rather than acting on the calling thread. Reading
 * status or calling any of those before socket is assigned throws
 * UninitializedPropertyAccessException.
 */
package app.cymenia

import android.app.Application
import android.webkit.WebView
import androidx.emoji2.text.m_2
import app.dispatch2.DispatchTask
import app.dispatch3.DispatchRunnable
import config.ConfigHolder
import io.socket.client.Ack
import logging.SdkLogger
import model.InitData
import org.json.JSONArray
import org.json.JSONObject
import pages.PageInfo
import screens.ScreenType
import tracking.EventDispatcher
import tracking.LocalCacheStorage

/** One configured CymeNia session: the cache, the socket, the page being tracked and its init data. */
class CymeNiaController {
    val eventQueue = JSONArray()
    lateinit var cymeNiaCacheStorage: LocalCacheStorage
    lateinit var socket: SocketClient
    lateinit var connection: m_2
    lateinit var dispatcher: EventDispatcher
    lateinit var application: Application
    lateinit var sessionManager: AppForegroundTracker
    lateinit var resetReceiver: CymeNiaResetReceiver

    @Volatile
    var dataCollectionEnabled = true

    /**
     * Connected outranks connecting, so a socket reporting both reads as "connected".
     */
    val status: String
        get() = when {
            socket.connected -> "connected"
            socket.isConnecting -> "connecting"
            else -> "disconnected"
        }

    val webViewBridge = WebBridge().also { it.controller = this }

    @Volatile
    var currentTarget: TrackTarget? = null

    /** The page the web view reported; its ids and prices become the init data sent on connect. */
    var pageInfo: PageInfo? = null
        set(v) {
            field = v
            // Setting null clears initData too; screen types are keyed by typeName, with the last
            // of any duplicates kept, and the page url is copied on afterwards.
            initData = v?.let {
                InitData(it.uuid, it.usid, it.sid, it.screenTypes.orEmpty().associateBy { t -> t.typeName }, it.isLogin, it.itemPrice, it.cartPrice)
                    .also { data -> data.url = it.url }
            }
        }
    var screenTypes: ArrayList<ScreenType>? = null
    val pageTypes: Map<String, ScreenType>? get() = screenTypes?.associateBy { it.typeName }

    /** Answers the page's init call with the socket's reply. */
    var dispatchListener: DispatchListener? = null
    /**
     * Setting an Ack that is not a DispatchListener throws ClassCastException.
     */
    var pendingListener: Ack?
        get() = dispatchListener
        set(v) { dispatchListener = v as DispatchListener? }
    var pendingReply: Any? = null
    var initData: InitData? = null

    val socketListener = ConfigHolder(this)

    /** Makes [target] the tracked page and connects the socket session. */
    fun startLogging(target: TrackTarget) {
        // With collection off, neither the target nor the cache changes.
        if (!dataCollectionEnabled) {
            SdkLogger.debug("start logging but data collection not enabled")
            return
        }
        currentTarget = target
        // The target is made current and cached before the connect task is queued.
        cymeNiaCacheStorage.put("cymeNiaCurrentPage", 7200, target.hashCode())
        socket.enqueue(DispatchRunnable(13, socket, socketListener))
    }

    fun handleConversion(webView: WebView?, data: String) {
        // The string is parsed on the caller's thread, so malformed JSON throws JSONException here
        // and nothing is queued.
        socket.dispatch(DispatchRunnable(14, socket, JSONObject(data)))
    }

    fun emit(webView: WebView?, event: String, data: Any?, ack: Ack?) {
        socket.enqueue(DispatchTask(event, data, ack, socket, 9))
    }
}

/*
 * Runs one of many unrelated deferred jobs from a single Runnable, picking the job by the integer
 * kind and casting target and argument to the types that job expects. A caller builds an instance
 * with a kind and a matching pair, then posts it to whatever thread or executor the job needs.
 * Some jobs post further instances of this class, so work moves across threads. Kind 3 loads
 * settings and hands them to kind 4 on the UI thread, and kind 17 builds a React context and hands
 * it to kind 18 on the native-modules thread. No state lives here beyond the three immutable
 * fields.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.dispatch3

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.profileinstaller.ProfileInstallerInitializer
import app.cymenia.SocketClient
import app.cymenia.TrackTarget
import app.cymenia.WebBridge
import app.appevents.AccessTokenAppId
import app.appevents.AppEvent
import app.appevents.AppEventQueue
import app.appevents.AppEventStore
import app.appevents.FlushBehavior
import app.appevents.FlushReason
import app.appevents.FlushSettings
import app.appevents.SessionEvents
import callbacks.AsyncResultCallback
import app.campaign.CampaignTask
import threading.ThreadUtils
import app.text.JsUtils
import config.ConfigHolder
import app.delivery.Priority
import bridge.BridgeError
import app.thread.Threads as EventLoop
import app.events.ViewEvent
import app.handlers.SdkEventHandler
import app.heartbeat.HeartbeatTask
import app.http.BridgeRunnable
import app.http.HttpException
import loading.ContextInitParams as ReactLoader
import app.locks.LockHolder
import logging.SdkLogger as LogWriter
import app.login.WebBridgeSender
import androidx.core.os.HandlerCompat as HandlerFactory
import app.profile.ContextRunnable
import host.ReactInstanceController as ReactQueue
import app.requests.BatchCallback
import app.requests.RequestBatch
import app.requests.RequestCallback
import app.requests.RequestOwner
import app.requests.RequestResponse
import app.runtime.DeliveryContext
import app.runtime.DeliveryRuntime
import cymenia.CymeNiaSdk
import app.sdkevents.SdkEvent
import app.session.SessionRegistry
import app.settings.ViewSettings
import app.settings.ViewSettingsLoader
import io.socket.client.Ack as SocketListener
import app.socket.SocketTask
import app.storage.KeyValueStore
import X2.a_2 as CrashGuard
import app.webview.WebViewHolderOwner
import app.widget.AppEventSink
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.JavaScriptExecutorFactory
import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.ReactMarkerConstants
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.common.futures.SimpleSettableFuture
import com.facebook.react.fabric.mounting.SurfaceMountingManager
import com.facebook.react.uimanager.ReactRoot
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.messaging.q_2
import java.util.ArrayList
import java.util.Random
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.Callable
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs one of several deferred jobs, chosen by [kind], on [target] with [argument].
 */
class DispatchRunnable : Runnable {
    /**
     * Selects the branch in run(): kinds 0 to 28 each have their own branch, and any other value
     * falls through to persisting session events.
     */
    val kind : Int
    /**
     * The meaning of target and argument depends on kind, and each branch casts them unchecked, so
     * a pair that does not match its kind throws ClassCastException only when run() executes.
     */
    val target : Any?
    val argument : Any?

    constructor(kind: Int, target: Any?, argument: Any?) {
        this.kind = kind
        this.target = target
        this.argument = argument
    }

    /**
     * Builds a kind 22 job whose target is the callable and whose argument is the future, the
     * reverse of the parameter order.
     */
    internal constructor(task: SimpleSettableFuture<*>, callable: Callable<*>) : this(22, callable, task)

    override fun run() {
        when (kind) {
            0 -> {
                // Kind 0 calls the callable to get a Task and forwards that task's outcome to the
                // campaign through the completion action.
                val callable = target as Callable<Task>
                val campaign = argument as CampaignTask
                val completion = TaskCompletionAction(campaign, 0)
                try {
                    val t = callable.call()
                    // The completion check and the callback registration sit under the task's
                    // lock, so other code holding that lock sees them as one step: the completion
                    // either runs now or is queued, never neither.
                    synchronized(t.lock) {
                        val done: Boolean
                        synchronized(t.lock) {
                            done = t.isCompleted
                        }
                        if (done) {
                            completion.run(t)
                        } else {
                            t.callbacks.add(completion)
                        }
                    }
                } catch (e: CancellationException) {
                    campaign.cancel()
                } catch (e: Exception) {
                    campaign.setError(e)
                }
            }
            1 -> {
                val sdk = target as WebBridgeSender
                val bundle = argument as Bundle
                // Kind 1 does nothing while the crash guard flags WebBridgeSender, and any
                // Throwable from logging goes to the guard instead of the caller.
                if (!CrashGuard.isObjectCrashing(WebBridgeSender::class.java)) {
                    try {
                        sdk.logger.logEvent("fb_mobile_login_heartbeat", bundle)
                    } catch (e: Throwable) {
                        CrashGuard.handleThrowable(e, WebBridgeSender::class.java)
                    }
                }
            }
            2 -> {
                val heartbeatTask = target as HeartbeatTask
                try {
                    // Kind 2 schedules the source's delivery at the highest priority and enqueues
                    // it, and every Exception from that is swallowed.
                    val request =
                        (heartbeatTask.source.context as DeliveryContext).schedule(Priority.HIGHEST)
                    DeliveryRuntime.getInstance().dispatcher.enqueue(request, 1)
                } catch (e: Exception) {
                }
                (argument as CountDownLatch).countDown()
            }
            3 -> {
                val appId = target as String
                val view = argument as AppEventSink
                // Kind 3 loads the settings on whichever thread runs this job, and only the view
                // update is moved to the activity's UI thread as kind 4.
                val setting = ViewSettingsLoader.load(appId, false)
                view.activity.runOnUiThread(DispatchRunnable(4, view, setting))
            }
            4 -> {
                val view = target as AppEventSink
                // Kind 4 binds only when the guard allows it, the settings are non-null and
                // enabled, and the view is VISIBLE; otherwise it does nothing.
                if (!CrashGuard.isObjectCrashing(view)) {
                    val setting = argument as ViewSettings?
                    if (setting != null) {
                        try {
                            if (setting.enabled) {
                                if (view.visibility == View.VISIBLE) {
                                    view.bind(setting.value)
                                }
                            }
                        } catch (e: Throwable) {
                            CrashGuard.handleThrowable(e, view)
                        }
                    }
                }
            }
            5 -> {
                // The root view takes the surface's id as its own, unless the surface has stopped.
                val manager = target as SurfaceMountingManager
                val rootView = argument as View
                if (!manager.isStopped) {
                    // The ReactRoot tag is set only when the view implements ReactRoot, while the
                    // plain id is set on any view.
                    rootView.id = manager.surfaceId
                    (rootView as? ReactRoot)?.setRootViewTag(manager.surfaceId)
                }
            }
            6 -> {
                val source = argument as TaskCompletionSource<Any?>
                val work = target as q_2
                try {
                    // Kind 6 completes the source with the work's result or with the Exception it
                    // threw; an Error is not caught and leaves the source unset.
                    source.setResult(work.b())
                } catch (e: Exception) {
                    source.setException(e)
                }
            }
            7 -> {
                val listener = target as CymeNiaSdk
                val activity = argument as Activity
                // Kinds 7, 8 and 10 share one pattern: with no controller yet, the target is
                // parked in a pending map with an empty pair, and otherwise logging starts at
                // once.
                if (listener.controller == null) {
                    LogWriter.logger.debug("start logging (cache): %s, %s", activity, null)
                    listener.pendingActivities.put(activity, Pair(null, null))
                } else {
                    LogWriter.logger.debug("start logging: %s, %s", activity, null)
                    listener.controller?.startLogging(TrackTarget(activity))
                }
            }
            8 -> {
                val pair = target as CymeNiaSdk
                // Kind 8 takes the AndroidX fragment and parks it in pendingSupportFragments,
                // while kind 10 takes the platform fragment and uses pendingFragments.
                val fragment = argument as androidx.fragment.app.Fragment
                if (pair.controller == null) {
                    LogWriter.logger.debug("start logging (cache): %s, %s", fragment, null)
                    pair.pendingSupportFragments.put(fragment, Pair(null, null))
                } else {
                    LogWriter.logger.debug("start logging: %s, %s", fragment, null)
                    pair.controller?.startLogging(TrackTarget(fragment))
                }
            }
            9 -> {
                val event = target as CymeNiaSdk
                val webView = argument as WebView
                // Kind 9 parks the WebView in a list while no controller exists, and otherwise
                // posts kind 9 of BridgeRunnable to the main thread before tracking it.
                if (event.controller == null) {
                    LogWriter.logger.debug("start logging (cache): %s", webView)
                    event.pendingWebViews.add(webView)
                } else {
                    val logger = LogWriter.logger
                    logger.debug("start logging: %s", webView)
                    SessionRegistry.holder.instance()
                    ThreadUtils.runOnMainThread(BridgeRunnable(webView, 9))
                    val sdk = event.controller
                    if (sdk != null) {
                        val trackTarget = TrackTarget()
                        trackTarget.webView = webView
                        // With data collection off, the view is neither made current nor bound to
                        // the bridge.
                        if (!sdk.dataCollectionEnabled) {
                            logger.debug("start logging but data collection not enabled")
                        } else {
                            val hashCode = trackTarget.hashCode()
                            val socket = sdk.socket
                            logger.debug("start logging: %b, %s, %d, %s, %s", socket.client.connected, sdk.status, hashCode, trackTarget, webView)
                            sdk.currentTarget = trackTarget
                            val storage = sdk.cymeNiaCacheStorage
                            // The current page is stored as the new target's hash code, with 7200
                            // passed along with it as the store expects.
                            storage.put("cymeNiaCurrentPage", 7200, hashCode)
                            val bridge = sdk.webViewBridge
                            // The bridge is bound only when DOM storage, JavaScript and database
                            // storage are all enabled; the checks run in that order, and only the
                            // first one that fails is logged.
                            if (!webView.settings.domStorageEnabled) {
                                logger.warn("DOM storage is not enabled for the WebView")
                            } else if (!webView.settings.javaScriptEnabled) {
                                logger.warn("JavaScript is not enabled for the WebView")
                            } else if (!webView.settings.databaseEnabled) {
                                logger.warn("Database storage is not enabled for the WebView")
                            } else {
                                logger.debug("bind WebView bridge: %s", webView)
                                // Removing the interface before adding it clears any object
                                // already bound under that name, so repeated calls leave one
                                // binding pointing at the current bridge.
                                webView.removeJavascriptInterface("CymeNiaMobileSDK")
                                webView.addJavascriptInterface(bridge, "CymeNiaMobileSDK")
                                bridge.webView = webView
                            }
                        }
                    }
                }
            }
            10 -> {
                val pair = target as CymeNiaSdk
                val supportFragment = argument as Fragment
                if (pair.controller == null) {
                    LogWriter.logger.debug("start logging (cache): %s, %s", supportFragment, null)
                    pair.pendingFragments.put(supportFragment, Pair(null, null))
                } else {
                    LogWriter.logger.debug("start logging: %s, %s", supportFragment, null)
                    pair.controller?.startLogging(TrackTarget(supportFragment))
                }
            }
            11 -> {
                val event = target as CymeNiaSdk
                val viewEvent = argument as ViewEvent
                // Kind 11 parks the action while no controller exists, and otherwise emits only
                // CART, and only when a current target is set; every other action is dropped.
                if (event.controller == null) {
                    LogWriter.logger.debug("log action (cache): %s", viewEvent)
                    event.pendingActions.add(viewEvent)
                } else {
                    LogWriter.logger.debug("log action: %s", viewEvent)
                    val sdk = event.controller
                    if (sdk != null) {
                        if (sdk.currentTarget != null) {
                            when (viewEvent) {
                                ViewEvent.CART -> {
                                    val socket = sdk.socket
                                    socket.emit("cart_button_click", null, null)
                                }
                                else -> {}
                            }
                        }
                    }
                }
            }
            12 -> {
                val socket = target as SocketClient
                // Kind 12 sends the JSON array as one user_behavior event with no acknowledgement.
                socket.emit("user_behavior", argument as JSONArray, null)
            }
            13 -> {
                val web = target as SocketClient
                val config = argument as ConfigHolder
                // Kind 13 replaces the listener even while a connection attempt is running, but
                // starts a new connect task on the event loop only when none is in progress.
                web.listener = config
                if (web.connecting) {
                    LogWriter.logger.debug("connect but is connecting: %s", config)
                } else {
                    LogWriter.logger.debug("connect: %s", config)
                    val client = web.client
                    EventLoop.exec(SocketTask(client, 0))
                }
            }
            14 -> {
                val web = target as SocketClient
                val jsonObject = argument as JSONObject
                // Kind 14 keeps the conversion as pending and sends and clears it only when
                // connected; otherwise a later call overwrites it, so only the latest unsent
                // conversion survives.
                web.pendingConversion = jsonObject
                if (web.connected) {
                    val jsonObject = web.pendingConversion
                    if (jsonObject != null) {
                        web.emit("conversion", jsonObject, null)
                        web.pendingConversion = null
                    }
                }
            }
            15 -> {
                // Kind 15 spreads the argument array as the acknowledgement's varargs.
                val vals = argument as Array<Any?>
                (target as SocketListener).call(*vals)
            }
            16 -> {
                val webBridge = target as WebBridge
                val js = argument as String
                // Kind 16 base64-encodes the script and wraps it in eval(atob(...)), so the script
                // text is not spliced raw into the javascript: URL; nothing runs when the bridge
                // has no WebView.
                webBridge.webView?.let { it.loadUrl("javascript: " + "eval(atob('${JsUtils.toBase64(js)}'))") }
            }
            17 -> {
                val queue = target as ReactQueue
                val loader = argument as ReactLoader
                ReactMarker.logMarker(ReactMarkerConstants.REACT_CONTEXT_THREAD_END)
                // Wait until a running teardown has finished.
                synchronized(queue.destroying) {
                    // The loop re-checks the flag after each wake-up, and an interrupt simply
                    // resumes waiting, so this job never proceeds while a teardown is marked as
                    // running.
                    while (queue.destroying == true) {
                        try {
                            (queue.destroying as Object).wait()
                        } catch (e: InterruptedException) {
                            continue
                        }
                    }
                }
                // The initializing flag is set before the context is created, and on failure the
                // catch below resets both it and the pending init, so a failed start leaves no
                // stale state.
                queue.initializing = true
                val bridgeContext = try {
                    // Raises this thread's priority before the JavaScript VM is created.
                    android.os.Process.setThreadPriority(-4)
                    ReactMarker.logMarker(ReactMarkerConstants.VM_INIT)
                    queue.createContext(
                        (loader.executorFactory as JavaScriptExecutorFactory).create(),
                        loader.bundleLoader as JSBundleLoader
                    )
                } catch (e: Exception) {
                    queue.initializing = false
                    queue.pendingInit = null
                    queue.exceptionHandler.handleException(e)
                    return
                }
                try {
                    // On success, setup is posted to the context's native-modules thread as kind
                    // 18, and BridgeRunnable kind 15 is posted separately to the UI thread; an
                    // Exception while posting goes to the exception handler.
                    queue.pendingInit = null
                    ReactMarker.logMarker(ReactMarkerConstants.PRE_SETUP_REACT_CONTEXT_START)
                    val completion = BridgeRunnable(queue, 15)
                    bridgeContext.runOnNativeModulesQueueThread(DispatchRunnable(18, queue, bridgeContext))
                    UiThreadUtil.runOnUiThread(completion)
                } catch (e: Exception) {
                    queue.exceptionHandler.handleException(e)
                }
            }
            18 -> {
                val bridgeReactContext = argument as BridgeReactContext
                val queue = target as ReactQueue
                try {
                    // Kind 18 runs context setup on the native-modules thread and sends any
                    // Exception to the controller's handler instead of crashing that thread.
                    queue.setupContext(bridgeReactContext)
                } catch (e: Exception) {
                    queue.exceptionHandler.handleException(e)
                }
            }
            19 -> {
                val handler = target as WebViewHolderOwner
                val view = handler.view
                val url = view.url
                // Kind 19 dispatches the argument string together with the view's current URL,
                // read at the moment the job runs.
                view.dispatch(argument as String, url)
            }
            20 -> (target as SdkEventHandler).handle(argument as SdkEvent)
            21 ->{
                val handler = target as LockHolder
                val runnable = argument as Runnable
                try {
                    // Kind 21 releases the holder in finally, so the release happens even when the
                    // wrapped runnable throws; the throw still propagates to the caller.
                    runnable.run()
                } finally {
                    handler.release()
                }
            }

            22 -> (argument as SimpleSettableFuture<Any?>).let {
                // The callable's result, or what it threw, settles the future.
                try {
                    it.set((target as Callable<*>).call())
                } catch (e: Exception) {
                    it.setException(e)
                }
            }
            // Kind 23 passes the argument through unchanged as the success value, and it may be
            // null.
            23 -> (target as AsyncResultCallback).onSuccess(argument)
            24 -> {
                val throwable = target as Throwable?
                val kind : BridgeError

                var message : String
                val callback : AsyncResultCallback = argument as AsyncResultCallback

                if (throwable is HttpException) {
                    val exception = throwable as HttpException
                    val code = exception.statusCode
                    // An HTTP status with no matching BridgeError code maps to Unknown.
                    kind = BridgeError.values().firstOrNull { it.code == code }?: BridgeError.Unknown
                    // The message falls back from the exception message to the localized message,
                    // then to the status text, then to the error name. For example, an unmatched
                    // code with an empty message, an empty localized message and an empty status
                    // reports "Unknown (Unknown)".
                    if(!exception.message.isNullOrEmpty()) {
                        message = exception.message!!
                    } else {
                        val localizedMessage = exception.localizedMessage
                        if(!localizedMessage.isNullOrEmpty()) {
                            message = localizedMessage
                        } else {
                            message = exception.status
                            if(message.length <= 0) message = kind.name
                        }
                    }
                    callback.onFailure(kind, kind.name +  " (" + message.trim() + ")", throwable)
                } else {
                    kind = BridgeError.Unknown
                    if (throwable != null) {
                        callback.onFailure(BridgeError.Unknown, throwable.message, throwable)
                    } else {
                        callback.onFailure(BridgeError.Unknown, null, null)
                    }
                }
            }
            25 -> {
                target as ProfileInstallerInitializer
                val handler = HandlerFactory.createAsync(Looper.getMainLooper())
                // Kind 25 posts the context job after 5000 ms plus a random 0 to 999 ms, because
                // max(1000, 1) is 1000, so the delay falls between 5000 and 5999 ms.
                val nextInt = Random().nextInt(max(1000, 1))
                val context = argument as Context
                handler.postDelayed(
                    ContextRunnable(context, 3),
                    (nextInt + 5000).toLong()
                )
            }
            26 -> {
                val requestOwner = target as RequestOwner
                // Kind 26 passes the store to the owner's accept.
                requestOwner.accept(argument as KeyValueStore)
            }
            27 -> {
                val queue = target as ArrayList<android.util.Pair<*, *>>
                val request = argument as RequestBatch
                // Kind 27 first completes each request callback with its paired response, in list
                // order, and only then notifies every batch callback with the whole batch.
                for (onProgressCallback2 in queue) {
                    (onProgressCallback2.first as RequestCallback)
                        .onCompleted(onProgressCallback2.second as RequestResponse)
                }
                val callbacks = request.callbacks
                for (callback in callbacks) {
                    (callback as BatchCallback).onBatchCompleted(request)
                }
            }
            28 -> {
                val key = target as AccessTokenAppId
                val event = argument as AppEvent
                if (!CrashGuard.isObjectCrashing(AppEventQueue::class.java)) {
                    try {
                        val store = AppEventQueue.store
                        synchronized(store) {
                            // Kind 28 adds the event under the store's lock; when no session
                            // events exist for the key, the event is dropped without notice.
                            store.getSessionEvents(key)?.addEvent(event)
                        }
                        // Above 100 stored events, the queue flushes at once unless flushing is
                        // explicit-only. Otherwise a single flush is scheduled 15 s out if none is
                        // pending, which also happens under explicit-only. For example, at 101
                        // events with automatic flushing, it flushes immediately.
                        if (FlushSettings.getFlushBehavior() !== FlushBehavior.EXPLICIT_ONLY
                            && AppEventQueue.store.eventCount() > 100
                        ) {
                            AppEventQueue.flush(FlushReason.EVENT_THRESHOLD)
                        } else if (AppEventQueue.scheduledFuture === null) {
                            AppEventQueue.scheduledFuture = AppEventQueue.executor.schedule(
                                AppEventQueue.flushRunnable,
                                15L,
                                TimeUnit.SECONDS
                            )
                        }
                    } catch (e: Throwable) {
                        CrashGuard.handleThrowable(e, AppEventQueue::class.java)
                    }
                }
            }
            else -> {
                val key = target as AccessTokenAppId
                val events = argument as SessionEvents
                if (!CrashGuard.isObjectCrashing(AppEventQueue::class.java)) {
                    try {
                        // Every unlisted kind persists the key's session events, skipped while the
                        // guard flags the queue class, with any Throwable handed to the guard.
                        AppEventStore.persistEvents(key, events)
                    } catch (e: Throwable) {
                        CrashGuard.handleThrowable(e, AppEventQueue::class.java)
                    }
                }
            }
        }
    }
}

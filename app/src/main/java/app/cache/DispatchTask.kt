/*
 * Runs one small job per instance, chosen by kind, and casts payload to whatever type that job
 * needs; a mismatched pair fails with a ClassCastException when run() is called. The jobs cover
 * analytics background and upload setup, event batching and sending, socket and engine timeouts,
 * pings and transport upgrades, wake-lock release, auto-scrolling, drawable invalidation,
 * bottom-sheet settling and fragment or activity callbacks. Some jobs hand work on to other
 * DispatchTask instances: kind 21 wraps this in a kind 20 task, kind 18 runs a nested task inline,
 * and kind 22 reposts itself on the view until scrolling stops. The private extensions at the end
 * give kind 24 access to BottomSheetBehavior internals through reflection and property access.
 */
package app.cache

import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import app.callbacks.CallbackTask
import app.client.SocketIO
import app.client.TimeoutTask
import runtime.ActivityTracker
import runtime.AppState
import logging.SdkLogger
import app.compat.util.FocusListener
import app.compat.util.InAppMessageView
import app.compat.util.ResponseCallback
import app.compat.util.SdkUtils
import config.ConfigHolder
import app.drag.DragHelper
import app.engine.EngineIO
import app.engine.PingTask
import app.engine.TransportHolder
import app.engine.TransportState
import app.engine.UpgradeTask
import app.errors.SocketError
import app.events.RequestFailureCallback
import app.holders.SocketHolder
import app.http.ResultDispatcher as HttpQueue
import app.inapp.ImageState
import app.listeners.ErrorListener
import app.network.ConnectivityReceiver
import app.parser.Packet
import app.power.WakeLockHolder
import app.sheet.SheetHolder
import app.tasks.CompositeTask
import app.thread.Threads
import app.tracking.EventBatcher
import app.tracking.InvalidUrlError
import app.transport.PollingState
import app.transport.ProbeHolder
import app.transport.ProbeState
import app.widget.ScrollHolder
import com.minevel.aiqua.sdk.QuickReplyActivity
import androidx.customview.widget.ViewDragHelper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.net.MalformedURLException
import java.net.URL
import java.util.logging.Level
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs one of several small tasks against [payload], selected by [kind].
 */
class DispatchTask(@JvmField val payload: Any?, @JvmField val kind: Int) : Runnable {

    /**
     * Pins kind 0, so run() will flush the upload task's worker; the Boolean is ignored and only
     * selects this overload.
     */
    constructor(task: UploadTask, unused: Boolean) : this(task, 0)

    /**
     * Pins kind 4, the full upload-controller initialization; the options argument is not stored.
     */
    constructor(controller: Checks, options: ControllerOptions) : this(controller, 4)

    /**
     * Each branch casts payload on entry, so the kind and the payload type must be chosen together
     * by whoever builds the task.
     */
    override fun run() {
        when (kind) {
            0 -> (payload as UploadTask).worker.flush()

            1 -> {
                val service = (payload as ServiceHolder).service
                val context = (service.services as AppServices).context
                // Binds the service to the measurement service component, resolved against the
                // service's own context.
                MeasurementService.bind(
                    service,
                    ComponentName(context, "com.google.android.gms.measurement.AppMeasurementService")
                )
            }

            2 -> {
                // Payload is a CompositeTask whose second element must be a ServiceHolder; the
                // work is reposted on the scheduler as a ClientTask of kind 2 rather than done
                // here.
                val service = ((payload as CompositeTask).second as ServiceHolder).service
                val scheduler = (service.services as AppServices).scheduler
                AppServices.checkInitialized(scheduler)
                scheduler.post(ClientTask(service, 2))
            }

            // Background transition: log it, persist the backgrounded flag, mark the manager, stop
            // the timer when config is inactive, log the timestamp, notify the service and finally
            // schedule a batch upload if the flag allows it.
            3 -> {
                val sw = payload as ServiceWrapper
                val manager = sw.monitor.tracker as SessionManager
                manager.ensureInitialized()
                val owner = manager.services as AppServices
                val log = owner.log
                AppServices.checkInitialized(log)
                log.info.log("Application going to the background")
                val preferences = owner.preferences
                AppServices.checkComponent(preferences)
                preferences.appBackgrounded.setValue(true)
                manager.ensureInitialized()
                manager.backgrounded = true
                val config = owner.config
                // The timer is stopped and its task cancelled only when config reports inactive;
                // otherwise both keep running through the background transition.
                if (!config.isActive()) {
                    val elapsed = sw.elapsedTime
                    val timer = manager.timer
                    timer.stop(false, false, elapsed)
                    (timer.task as Tracker).cancel()
                }
                val backgroundLog = owner.log
                AppServices.checkInitialized(backgroundLog)
                backgroundLog.verbose.logValue(sw.timestamp, "Application backgrounded at: timestamp_millis")
                val frontend = owner.frontend
                AppServices.checkModule(frontend)
                frontend.ensureInitialized()
                frontend.ensureStarted()
                val frontendServices = frontend.services as AppServices
                val client = frontendServices.serviceClient()
                client.ensureInitialized()
                client.ensureStarted()
                // The labelled block lets the version check skip only the service call while the
                // batch-upload scheduling below still runs.
                run serviceCall@{
                    if (client.usesService()) {
                        val utils = (client.services as AppServices).utils
                        AppServices.checkComponent(utils)
                        // The bound service is too old for this call
                        if (utils.getServiceVersion() < 242600) {
                            return@serviceCall
                        }
                    }
                    val serviceClient = frontendServices.serviceClient()
                    serviceClient.ensureInitialized()
                    serviceClient.ensureStarted()
                    // App info is built fresh and handed to the service as a ServiceCall of kind
                    // 2.
                    val appInfo = serviceClient.buildAppInfo(true)
                    serviceClient.runOnService(ServiceCall(serviceClient, appInfo, 2))
                }
                if (config.isEnabled(null, ResultsHolder.batchUploadFlag)) {
                    val utils = owner.utils
                    AppServices.checkComponent(utils)
                    val context = owner.context
                    // An override for this package forces a fixed 1000 ms latency; otherwise the
                    // configured per-package upload latency is used, for example 30000 ms if that
                    // is what config returns.
                    val delay = if (utils.hasOverride(context.packageName, config.settings)) 1000L
                    else config.getLong(context.packageName, ResultsHolder.uploadLatency)
                    AppServices.checkInitialized(backgroundLog)
                    backgroundLog.notice.logValue(delay, "[sgtm] Scheduling batch upload with minimum latency in millis")
                    AppServices.checkService(owner.uploadScheduler)
                    owner.uploadScheduler.schedule(delay)
                }
            }

            4 -> {
                // Creates and initializes the upload components in a fixed order, each receiving
                // the controller, before the controller is marked initialized.
                val ctrl = payload as Checks
                ctrl.workerThread().ensureInitialized()
                ctrl.delegate = UploadDelegate(ctrl)
                ctrl.store = AppFlushHelper(ctrl).apply { initialize() }
                val config = ctrl.getConfig()
                val provider = ctrl.provider
                com.google.android.gms.common.internal.Preconditions.checkNotNull(provider)
                config.provider = provider
                ctrl.taskFactory = ServiceTaskFactory(ctrl).apply { initialize() }
                ctrl.cacheStorage = CacheStorage(ctrl).apply { initialize() }
                ctrl.campaigns = CampaignHolder(ctrl, 1).apply { initialize() }
                ctrl.eventListener = EventListener(ctrl).apply { initialize() }
                ctrl.uploadTask = UploadTask(ctrl)
                // A mismatch between created and initialized component counts is only logged;
                // initialization goes on and the controller is still flagged ready.
                if (ctrl.componentsCreated != ctrl.componentsInitialized) {
                    ctrl.getLog().error.logValues(
                        "Not all upload components initialized",
                        ctrl.componentsCreated,
                        ctrl.componentsInitialized
                    )
                }
                ctrl.initialized.set(true)
                ctrl.getLog().notice.log("UploadController is now fully initialized")
                ctrl.workerThread().ensureInitialized()
                val store = ctrl.store
                Checks.requireInitialized(store)
                // Store maintenance runs before the stale trigger-uri cleanup that follows.
                store.maintain()
                val current = ctrl.store
                Checks.requireInitialized(current)
                current.ensureInitialized()
                current.ensureStarted()
                if (current.isAvailable()) {
                    val maxAge = ResultsHolder.triggerUriMaxAge
                    // A max age of 0 turns the cleanup off.
                    if (maxAge.get(null) as Long != 0L) {
                        val db = current.getDatabase()
                        val owner = current.services as AppServices
                        // Deletes rows whose timestamp is farther from now than max age in either
                        // direction; with now 10000 and max age 3000, rows at 6000 or 14000 go and
                        // a row at 8000 stays.
                        val rows = db.delete(
                            "trigger_uris",
                            "abs(timestamp_millis - ?) > cast(? as integer)",
                            arrayOf(
                                owner.clock.currentTimeMillis().toString(),
                                maxAge.get(null).toString()
                            )
                        )
                        if (rows > 0) {
                            val log = owner.log
                            AppServices.checkInitialized(log)
                            log.notice.logValue(rows, "Deleted stale trigger uris. rowsDeleted")
                        }
                    }
                }
                // The first-seen time is written only while it is still 0, so later
                // initializations keep the original value.
                if (ctrl.taskFactory.firstSeenTime.get() == 0L) {
                    val firstSeen = ctrl.taskFactory.firstSeenTime
                    firstSeen.set(ctrl.clock().currentTimeMillis())
                }
                // Flushing runs only after every component above exists.
                ctrl.flush()
            }

            5 -> {
                val owner = payload as AppServices
                val utils = owner.utils
                AppServices.checkComponent(utils)
                utils.ensureInitialized()
                // Only a status of exactly 1 starts the trigger work; any other value is logged as
                // not eligible.
                if (utils.triggerApiStatus() == 1L) {
                    val frontend = owner.frontend
                    AppServices.checkModule(frontend)
                    frontend.ensureInitialized()
                    // Any existing trigger callback is disposed before a new FrontendTask of kind
                    // 3 starts on its own thread.
                    frontend.triggerCallback?.dispose()
                    AppServices.checkModule(frontend)
                    Thread(FrontendTask(frontend, 3)).start()
                } else {
                    val log = owner.log
                    AppServices.checkInitialized(log)
                    log.warn.log("registerTrigger called but app not eligible")
                }
            }

            6 -> {
                val receiver = payload as ConnectivityReceiver
                val owner = receiver.owner as AppServices
                AppServices.checkService(owner.uploadScheduler)
                // The upload delay is read from ResultsHolder each time, so a changed value
                // applies to the next connectivity event.
                owner.uploadScheduler.schedule(ResultsHolder.uploadDelay.get(null) as Long)
            }

            7 -> {
                val listener = payload as FocusListener
                (listener.target as QuickReplyActivity).window.setSoftInputMode(5)
            }

            8 -> {
                val holder = payload as ConfigHolder
                val view = holder.value as InAppMessageView
                // Tells the controller the message's id and current position.
                view.controller.update(view.message.id, view.message.position)
            }

            // flushFailed acts as an in-progress guard: it is set before building the payload and
            // cleared only when nothing needs to be sent.
            9 -> {
                val batcher = payload as EventBatcher
                if (batcher.flushFailed) {
                    // While a send is pending, a second call only updates flushing, which becomes
                    // true when the batch interval is 0 seconds.
                    batcher.flushing = batcher.batchIntervalSeconds == 0L
                } else {
                    batcher.flushFailed = true
                    val lock = batcher.lock
                    // The lock covers reading unsent events, copying profile and user details, and
                    // clearing the batcher, so these are seen as one snapshot.
                    lock.lock()
                    val data = try {
                        val events = JSONArray()
                        for (event in batcher.dbAdapter.unsentEvents()) {
                            events.put(JSONObject(event))
                        }
                        val profile = JSONObject().also { o ->
                            batcher.profile.keys().forEach { k -> o.put(k, batcher.profile.opt(k)) }
                        }
                        val userDetails = JSONObject().also { o ->
                            batcher.userDetails.keys().forEach { k -> o.put(k, batcher.userDetails.opt(k)) }
                        }
                        // When there are no events, profile keys or user-detail keys, an empty
                        // object is returned and the batcher is not cleared.
                        if (events.length() + profile.length() + userDetails.length() == 0) {
                            JSONObject()
                        } else {
                            JSONObject().apply {
                                put("userId", SdkUtils.getUserId(batcher.context))
                                put("device", "android")
                                put("events", events)
                                put("profiles", profile)
                                put("user_details", userDetails)
                                // aaid is added only for a non-null, non-empty advertising id.
                                batcher.advertisingId?.let { if (it.isNotEmpty()) put("aaid", batcher.advertisingId) }
                                // The batcher is cleared inside the lock once its data has been
                                // copied into the payload.
                                batcher.clear()
                            }
                        }
                    } catch (t: Throwable) {
                        SdkLogger.e(t, "merge unsent data failed")
                        JSONObject()
                    } finally {
                        lock.unlock()
                    }
                    // size counts top-level keys, not events: a populated payload has 5, or 6 with
                    // aaid, whatever the number of events.
                    val size = data.length()
                    if (size == 0) {
                        batcher.flushFailed = false
                    } else {
                        SdkLogger.log("Sending data to server: %d", size)
                        val ok = ErrorListener(2, batcher, data)
                        val err = RequestFailureCallback(batcher, 7)
                        val client = batcher.profileService
                        val config = client.config as ConfigHolder
                        // The URL is parsed only to validate it; on failure the stored error count
                        // goes up by one, the failure callback gets InvalidUrlError, and run()
                        // returns without sending.
                        try {
                            URL(client.url())
                        } catch (e: MalformedURLException) {
                            val message = if (client.url().length == 0) "Empty URL" else "Invalid URL"
                            SdkLogger.d(message)
                            SdkUtils.setLongPreference(client.errorCount() + 1L, config.value as Context, "errors")
                            err.invoke(InvalidUrlError)
                            return
                        }
                        // The appSecret header is a SHA-256 digest of the app id joined with the
                        // salt for this context; a null digest is sent as an empty string.
                        val secret = SdkUtils.digest("SHA-256", (config.appId() + SdkUtils.secretSalt(client.context as Context)).toByteArray())
                        val packageName = (client.context as Context).packageName
                        val headers = mapOf(
                            "Content-Type" to "application/json",
                            "appSecret" to secret.orEmpty(),
                            "algorithm" to "SHA256",
                            "Package-Name" to packageName
                        )
                        val url = client.url()
                        // Response and error callbacks both wrap err, and the response callback
                        // also gets ok, so either outcome reaches the batcher.
                        val onResponse = ResponseCallback(client, err, ok, 1)
                        val onError = ErrorListener(1, client, err)
                        android.support.v4.media.session.a_2.b(
                            client.restClient as HttpQueue,
                            url,
                            headers,
                            data,
                            onResponse,
                            onError,
                            32
                        )
                    }
                }
            }

            10 -> {
                val tracker = payload as WakeLockHolder
                val lock = tracker.syncLock
                // The check and the release happen under the holder's sync lock, so another thread
                // cannot take or drop the lock halfway through.
                synchronized(lock) {
                    if (tracker.isHeld()) {
                        Log.e("WakeLock", "${tracker.tag} ** IS FORCE-RELEASED ON TIMEOUT **")
                        tracker.release()
                        // If one release leaves the lock held, the count is forced to 1 and
                        // releaseFully drops what remains.
                        if (tracker.isHeld()) {
                            tracker.refCount = 1
                            tracker.releaseFully()
                        }
                    }
                }
            }

            11 -> {
                val th = payload as TimeoutTask
                val n = th.timeout
                SocketIO.logger.fine(String.format("connect attempt timed out after %d", n))
                // The pending connect handle is destroyed before the engine gets the PingTask of
                // kind 4 and the error and connect_timeout events.
                th.handle.destroy()
                val engine = th.engine
                Threads.execute(PingTask(engine, 4))
                engine.emit("error", SocketError("timeout", 2))
                th.manager.emitArgs("connect_timeout", n)
            }

            12 -> {
                val holder = payload as SocketHolder
                val ref = holder.target as SocketIO
                // skipReconnect is checked again after the reconnect events are emitted, so a
                // change made during them stops the attempt.
                if (!ref.skipReconnect) {
                    SocketIO.logger.fine("attempting reconnect")
                    val attempt = ref.backoff.attempts
                    ref.emitArgs("reconnect_attempt", attempt)
                    ref.emitArgs("reconnecting", attempt)
                    if (!ref.skipReconnect) {
                        // The callback wraps this task, so the same kind 12 job can run again for
                        // a later attempt.
                        val callback = CallbackTask(this, 10)
                        Threads.execute(CompositeTask(ref, callback, 26, false))
                    }
                }
            }

            13 -> {
                val eio = (payload as PingTask).engine
                // Closes with reason "ping timeout" unless the engine's readyState is already 4.
                if (eio.readyState != 4) eio.onClose("ping timeout", null)
            }

            14 -> {
                val eio = (payload as PingTask).engine
                if (EngineIO.logger.isLoggable(Level.FINE)) {
                    EngineIO.logger.fine("writing ping packet - expecting pong within ${eio.pingTimeout}ms")
                }
                // The ping is written through a PingTask of kind 2 on the shared executor, then
                // the timeout is rearmed for pingTimeout milliseconds so a missing pong triggers
                // kind 13.
                Threads.execute(PingTask(eio, 2))
                val delay = eio.pingTimeout
                EngineIO.resetPingTimeout(eio, delay)
            }

            15 -> (payload as PingTask).engine.emit("ping")

            16 -> {
                val ts = (payload as TransportHolder).target as TransportState
                // The single-element arrays are shared with the probe code; the swap proceeds only
                // if the probe has not failed and the engine's readyState is not 4.
                if (!ts.failed[0] && 4 != ts.engine.readyState) {
                    EngineIO.logger.fine("changing transport and sending upgrade packet")
                    // Cleanup runs before the transport is swapped, so the probe listeners come
                    // off the new transport first.
                    ts.cleanup[0].run()
                    EngineIO.setTransport(ts.engine, ts.transport[0])
                    val arr = arrayOf(Packet(null, "upgrade"))
                    val next = ts.transport[0]
                    Threads.execute(UpgradeTask(2, next, arr))
                    ts.engine.emit("upgrade", ts.transport[0])
                    // The slot is cleared and upgrading reset before flushBuffer, so buffered
                    // packets go out over the new transport.
                    ts.transport[0] = null
                    ts.engine.upgrading = false
                    ts.engine.flushBuffer()
                }
            }

            17 -> {
                val ps = payload as PollingState
                ps.writable = true
                ps.emit("drain")
            }

            // Runs the nested DispatchTask on the current thread, with its own kind.
            18 -> ((payload as TransportHolder).target as DispatchTask).run()

            19 -> {
                val pe = (payload as ProbeHolder).transport
                // Sets readyState to 3 before emitting close, so close listeners see the new
                // state.
                pe.readyState = 3
                pe.emit("close")
            }

            20 -> {
                // Payload is the kind 21 task itself, so its own payload must be a ProbeState.
                val ps = (payload as DispatchTask).payload as ProbeState
                ps.writable = true
                ps.emit("drain")
            }

            // Defers the drain to a scheduled kind 20 task that wraps this one, rather than
            // emitting it now.
            21 -> Threads.schedule(DispatchTask(this, 20))

            22 -> {
                val h = payload as ScrollHolder
                if (h.animating) {
                    val scroller = h.scroller
                    // On the first frame after a reset, start and delta times are set to now and
                    // the stop time to -1 so the ramp-down check below cannot stop the scroll yet.
                    if (h.needsReset) {
                        h.needsReset = false
                        val start = AnimationUtils.currentAnimationTimeMillis()
                        scroller.startTime = start
                        scroller.stopTime = -1L
                        scroller.deltaTime = start
                        scroller.stopValue = 0.5f
                    }
                    // Scrolling stops once the ramp-down after a set stop time has passed, or when
                    // the holder says it should not animate.
                    if (scroller.stopTime > 0L &&
                        AnimationUtils.currentAnimationTimeMillis() > scroller.stopTime + scroller.rampDownDuration.toLong() ||
                        !h.shouldAnimate()
                    ) {
                        h.animating = false
                    } else {
                        val v = h.target
                        // A synthetic event is fed to the target's onTouchEvent once, at the
                        // current uptime, and then recycled.
                        if (h.needsCancel) {
                            h.needsCancel = false
                            val t = SystemClock.uptimeMillis()
                            val cancel = MotionEvent.obtain(t, t, 3, 0f, 0f, 0)
                            v.onTouchEvent(cancel)
                            cancel.recycle()
                        }
                        if (scroller.deltaTime == 0L) {
                            throw RuntimeException("Cannot compute scroll delta before calling start()")
                        }
                        val time = AnimationUtils.currentAnimationTimeMillis()
                        val f = scroller.valueAt(time)
                        val dt = time - scroller.deltaTime
                        scroller.deltaTime = time
                        // The factor 4f(1 - f) peaks at 1 when f is 0.5 and is 0 at 0 and 1; with
                        // f 0.5, dt 16 ms and deltaY 2 the list moves by 32.
                        val delta = (dt * (-4f * f * f + 4f * f) * scroller.deltaY).toInt()
                        h.listView.scrollListBy(delta)
                        // Reposting this runnable on the next animation frame keeps scrolling
                        // until the stop condition above is met.
                        v.postOnAnimation(this)
                    }
                }
            }

            23 -> {
                val st = payload as ImageState
                val d = st.drawable
                if (d != null) {
                    val ref = st.viewRef
                    if (ref != null) {
                        // Nothing is invalidated if the reference has been cleared or the drawable
                        // is null.
                        val cb = ref.get() as Drawable.Callback?
                        cb?.invalidateDrawable(d)
                    }
                }
            }

            24 -> {
                val bsb = payload as SheetHolder
                // Cleared first so that another settle runnable can be posted while this one is
                // still running.
                bsb.isPosted = false
                val sheet = bsb.behavior as BottomSheetBehavior<*>
                val dragger = sheet.M
                // isSettling moves the drag helper one step, so this check also advances the
                // settle, and continueSettling is called again while it has not arrived.
                if (dragger != null && dragger.isSettling()) {
                    bsb.continueSettling(bsb.targetState)
                } else if (sheet.L == 2) {
                    sheet.H(bsb.targetState)
                }
            }

            25 -> (payload as DragHelper).setDragState(0)

            26 -> ActivityTracker.updateState(payload as ActivityTracker, AppState.BACKGROUND)

            27 -> {
                try {
                    // Only these two exceptions with these exact messages are swallowed; any other
                    // exception, or a different message, is rethrown.
                    androidx.activity.j.b(payload as androidx.activity.j)
                } catch (e: IllegalStateException) {
                    if (!TextUtils.equals(e.message, "Can not perform this action after onSaveInstanceState")) {
                        throw e
                    }
                } catch (e: NullPointerException) {
                    if (!TextUtils.equals(
                            e.message,
                            "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference"
                        )
                    ) {
                        throw e
                    }
                }
            }

            28 -> {
                val dialogFragment = payload as androidx.fragment.app.l_2
                dialogFragment.e0.onDismiss(dialogFragment.m0)
            }

            else -> (payload as androidx.fragment.app.h_2).g()
        }
    }
}

// BottomSheetBehavior keeps its drag helper, state and state setter package-private; kind 24 reads
// them through these.
private val BottomSheetBehavior<*>.M: ViewDragHelper?
    get() = BottomSheetBehavior::class.java.getDeclaredField("viewDragHelper").let {
        it.isAccessible = true
        it.get(this) as ViewDragHelper?
    }

/**
 * Plain read of the public state, under the name kind 24 uses.
 */
private val BottomSheetBehavior<*>.L: Int
    get() = state

/**
 * Plain write of the public state, under the name kind 24 uses.
 */
private fun BottomSheetBehavior<*>.H(newState: Int) {
    state = newState
}

/** Moves the settling view one step; true while it has not arrived. */
private fun ViewDragHelper.isSettling(): Boolean = continueSettling(true)

/*
 * Runs one deferred job per instance, chosen by kind: each value from 0 to 27 selects a fixed job,
 * and any other value initializes an event store. The three untyped fields carry that job's
 * inputs. Each branch casts them to the types it expects, so the code that builds the dispatcher
 * must pair kind with matching arguments. The dispatcher holds no state of its own. Many branches
 * catch errors and pass them to a callback, a completion source or the logger instead of letting
 * them escape the thread that runs the task.
 */
package app.dispatch

import android.app.Activity
import android.app.Application
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.W_2
import billing.BillingClientVersion
import billing.BillingClientWrapper
import billing.HistoryCallback
import billing.LegacyBillingWrapper
import billing.LegacyHistoryHandler
import billing.ModernBillingWrapper
import billing.ModernHistoryHandler
import billing.ProductType
import billing.PurchaseLogger
import billing.ReflectionHelper
import com.facebook.cache.common.CacheKey
import config.ConfigHolder
import collection.KeyedMap
import com.minevel.internal.push.PushServiceManager
import appsflyer.AFa1tSDK
import appsflyer.AFd1uSDK
import appsflyer.AFi1aSDK
import appsflyer.AFj1sSDK
import com.facebook.imagepipeline.image.EncodedImage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.facebook.react.common.LifecycleState
import com.facebook.react.ReactInstanceEventListener as InstanceEventListener
import com.facebook.react.devsupport.interfaces.PausedInDebuggerOverlayManager
import com.facebook.react.devsupport.interfaces.DevSupportManager
import com.facebook.react.uimanager.b0_2
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.EnhancedIntentService
import common.AttributeStore
import common.BackgroundEmojiLoader
import crash.CrashReporter
import dialog.DialogHelper
import emoji.EmojiConfigs
import app.compat.util.InAppMessageView
import app.compat.util.SdkCoordinator as EngagementClient
import app.compat.util.InAppManager
import analytics.EventClient as EventStore
import app.minevel.token.MinevelTokenProvider as FcmPushHandler
import host.ReactInstanceController as InstanceManager
import host.TaskService
import java.lang.reflect.Proxy
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref
import loader.LoadCallback
import logging.SdkLogger as Logging
import login.LoginRequest
import login.NativeLoginHandler
import login.WebLoginHandler
import cymenia.CymeNiaSdk
import org.json.JSONArray
import org.json.JSONObject
import model.InitData
import platform.AppInstance
import provider.TokenProvider as PushHandler
import pushservice.PushService
import reporting.CrashReportingCore
import X2.a_2 as ShieldGuard
import sdk.SdkException
import sdk.ServiceException
import app.cymenia.DispatchListener
import app.cymenia.SocketClient
import app.cymenia.TrackTarget
import app.reactnative.ReactHostBridge
import state.InitState
import state.InitStatus
import app.events.EventTracker
import tasks.TaskConfig
import tasks.TaskContext

/**
 * Runnable that performs one of several deferred tasks; [kind] selects the task and
 * [first], [second] and [third] hold the objects it works on.
 */
class TaskDispatcher(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int
) : Runnable {
    /**
     * Each branch casts first, second and third before doing any work, so a kind paired with the
     * wrong arguments fails with ClassCastException and does nothing.
     */
    override fun run() {
        when (kind) {
            // Kind 0 writes the image to disk under the key. The finally block then removes the
            // key and image pair from the cache's store and closes the image, even if the write
            // threw.
            0 -> {
                val data = first as DiskImageCache
                val key = second as CacheKey
                val image = third as EncodedImage?
                try {
                    data.writeToDisk(key, image)
                } finally {
                    data.store.remove(key, image!!)
                    EncodedImage.closeSafely(image)
                }
            }
            // Kind 1 performs a one-time wake-up. The flag is set while the lock is held, so the
            // event is recorded even when no thread is waiting yet. A bare signal with no waiter
            // would be lost.
            1 -> {
                val flag = second as Ref.BooleanRef
                val cond = third as Condition
                val lock = first as ReentrantLock
                lock.lock()
                try {
                    // Because of this check, later runs with the same flag send no further signal.
                    // Only the first run wakes a waiter.
                    if (!flag.element) {
                        flag.element = true
                        cond.signal()
                    }
                } finally {
                    // Releasing in finally keeps the lock from staying held if signal throws.
                    lock.unlock()
                }
            }
            2 -> {
                (first as DialogHelper).showNewAlert(second as Bundle, third as Callback)
            }
            // Kind 2 only forwards its arguments. Kind 3 reads the ref's element at run time, not
            // when the task was built, so it uses whatever wrapper was stored there since. It
            // queries subscription purchase history with a HistoryCallback built from the product,
            // the context and 1.
            3 -> {
                val data = first as Ref.ObjectRef<*>
                val product = second as BillingClientVersion
                val context = third as Context
                // When the guard reports PurchaseLogger as crashing, the whole query is skipped.
                // Otherwise any throwable is reported against that class instead of escaping.
                if (!ShieldGuard.isObjectCrashing(PurchaseLogger::class.java)) {
                    try {
                        val state = data.element as BillingClientWrapper
                        state.queryPurchaseHistory(ProductType.SUBS, HistoryCallback(product, context, 1))
                    } catch (throwable: Throwable) {
                        ShieldGuard.handleThrowable(throwable, PurchaseLogger::class.java)
                    }
                }
            }
            // Kind 4 queries history through reflection. It builds a dynamic proxy that implements
            // the listener interface, and LegacyHistoryHandler receives the proxy's calls. The
            // proxy uses the listener class's own class loader so that it matches the interface
            // the client expects.
            4 -> {
                val data = first as LegacyBillingWrapper
                val type = second as ProductType
                val callback = third as Runnable
                if (!ShieldGuard.isObjectCrashing(LegacyBillingWrapper::class.java)) {
                    try {
                        val proxy = Proxy.newProxyInstance(
                            data.listenerClass.classLoader,
                            arrayOf(data.listenerClass),
                            LegacyHistoryHandler(data, type, callback)
                        )
                        val product = data.clientClass
                        val queryMethod = data.queryHistoryMethod
                        var client: Any? = null
                        // A failure while reading billingClient, or a guard flag on this wrapper
                        // instance, only leaves client null. The query is still invoked, and the
                        // failure is reported against the instance, not the class.
                        if (!ShieldGuard.isObjectCrashing(data)) {
                            try {
                                client = data.billingClient
                            } catch (throwable: Throwable) {
                                ShieldGuard.handleThrowable(throwable, data)
                            }
                        }
                        // The arguments are the declaring class, the method, the receiver, and
                        // then the method's arguments: the type's name and the proxy listener.
                        ReflectionHelper.invoke(product, queryMethod, client, type.typeName, proxy)
                    } catch (throwable: Throwable) {
                        ShieldGuard.handleThrowable(throwable, LegacyBillingWrapper::class.java)
                    }
                }
            }
            // Kind 5 follows the kind 4 pattern. The difference is that its handler receives the
            // type and callback packed in one array, and the query takes a parameters object
            // instead of a type name.
            5 -> {
                val data = first as ModernBillingWrapper
                val type = second as ProductType
                val callback = third as Runnable
                if (!ShieldGuard.isObjectCrashing(ModernBillingWrapper::class.java)) {
                    try {
                        val proxy = Proxy.newProxyInstance(
                            data.listenerClass.classLoader,
                            arrayOf(data.listenerClass),
                            ModernHistoryHandler(data, arrayOf(type, callback))
                        )
                        val product = data.clientClass
                        val queryMethod = data.queryHistoryMethod
                        var client: Any? = null
                        if (!ShieldGuard.isObjectCrashing(data)) {
                            try {
                                client = data.billingClient
                            } catch (throwable: Throwable) {
                                ShieldGuard.handleThrowable(throwable, data)
                                client = null
                            }
                        } else {
                            client = null
                        }
                        var params: Any? = null
                        // The parameters come from a chain of three reflective calls: a static
                        // newBuilder with a null receiver, then setProductType with the type name,
                        // then build. If any step throws, params stays null and the query still
                        // runs with null params.
                        if (!ShieldGuard.isObjectCrashing(data)) {
                            try {
                                val builder = ReflectionHelper.invoke(data.paramsClass, data.newBuilderMethod, null)
                                val withType = ReflectionHelper.invoke(data.paramsBuilderClass, data.setProductTypeMethod, builder, type.typeName)
                                params = ReflectionHelper.invoke(data.paramsBuilderClass, data.buildMethod, withType)
                            } catch (throwable: Throwable) {
                                ShieldGuard.handleThrowable(throwable, data)
                                params = null
                            }
                        }
                        ReflectionHelper.invoke(product, queryMethod, client, params, proxy)
                    } catch (throwable: Throwable) {
                        ShieldGuard.handleThrowable(throwable, ModernBillingWrapper::class.java)
                    }
                }
            }
            // Kind 6 copies the map into a fresh KeyValueStore, wraps it, and runs it on the crash
            // reporter's executor. It then completes the source with the outcome.
            6 -> {
                @Suppress("UNCHECKED_CAST")
                val map = first as HashMap<String, Any?>
                val values = second as AppInstance
                @Suppress("UNCHECKED_CAST")
                val source = third as TaskCompletionSource<Void>
                try {
                    val data2 = KeyValueStore()
                    data2.entries = HashMap()
                    // Only string, whole-number and double values are kept, all as strings
                    for ((k, v) in map) {
                        // For example, the input a=5, b=true, c=1.5, d=null yields a="5", c="1.5",
                        // d=null. Int goes through toLong first, and any type not listed, such as
                        // Boolean, is dropped without notice.
                        when (v) {
                            is String -> data2.entries!![k] = v
                            is Long -> data2.entries!![k] = v.toString()
                            is Int -> data2.entries!![k] = v.toLong().toString()
                            is Double -> data2.entries!![k] = v.toString()
                            null -> data2.entries!![k] = null
                        }
                    }
                    val value = CrashReporter.getInstance(values)
                    val request = b0_2(data2)
                    val callable = TaskCallable(9, value, request)
                    // Tasks.await blocks this thread until the callable finishes, and it throws if
                    // called on the main thread. A failure inside the callable arrives wrapped in
                    // an ExecutionException, which the catch below hands to the source.
                    Tasks.await(Tasks.call(value.executor, callable))
                    source.setResult(null)
                } catch (exception: Exception) {
                    source.setException(exception)
                }
            }
            // Kind 7 shows a matching in-app message only while displayImmediately is set. In
            // every other case the request is only logged, and a null inAppManager also does
            // nothing.
            7 -> {
                val data = first as EngagementClient
                val action = second as String
                val params = third as JSONObject
                if (data.displayImmediately) {
                    data.inAppManager?.matchAndDisplay(action, params)
                } else {
                    Logging.logger.debug("match and display but in background: %s, %s", action, params)
                }
            }
            // Kind 8 reads matchedCampaign when the task runs. It passes false, along with the
            // view's name and JSON, to displayCampaign.
            8 -> {
                val data = first as InAppManager
                val activity = second as Activity
                val activity2 = data.matchedCampaign
                val params = third as InAppMessageView
                data.displayCampaign(activity, activity2, false, params.name, params.json)
            }
            // Kind 9 stores a custom key on the controller's user metadata. An
            // IllegalArgumentException from setAttribute is rethrown only in the case described
            // below; otherwise it is logged and ignored.
            9 -> {
                val data = first as CrashReportingCore
                val key = second as String
                val value = third as String
                val data3 = data.controller

                try {
                    (data3.userMetadata.customKeys as AttributeStore).setAttribute(key, value)
                } catch (illegalArgumentException: IllegalArgumentException) {
                    val data5 = data3.context
                    // Flag 2 marks a debuggable app; only there is the error rethrown
                    if (data5 == null || (data5.applicationInfo.flags and 2) == 0) {
                        Log.e("FirebaseCrashlytics", "Attempting to set custom attribute with null key, ignoring.", null)
                        return
                    }
                    throw illegalArgumentException
                }
            }
            // Kind 10 calls processResult first. If it throws SdkException, onComplete receives a
            // null bundle and the error. Otherwise onComplete receives the bundle and a null
            // error.
            10 -> {
                val handler = first as WebLoginHandler
                val bus = second as LoginRequest
                val data = third as Bundle
                try {
                    handler.processResult(bus, data)
                    handler.onComplete(bus, data, null)
                } catch (throwable: SdkException) {
                    handler.onComplete(bus, null, throwable)
                }
            }
            // Kind 11 reports success only after processResult returns. A ServiceException is
            // caught first and reports its request error's type, message and code, with the code
            // turned into a string. Any other SdkException reports only its message.
            11 -> {
                val handler = first as NativeLoginHandler
                val bus = second as LoginRequest
                val data = third as Bundle
                try {
                    handler.processResult(bus, data)
                    handler.handleSuccess(bus, data)
                } catch (throwable2: ServiceException) {
                    val base = throwable2.requestError
                    handler.handleFailure(bus, base.errorType, base.errorMessage(), base.errorCode.toString())
                } catch (throwable3: SdkException) {
                    handler.handleFailure(bus, null, throwable3.message, null)
                }
            }
            // Kind 12 prepares emoji loading. A null default config means no font provider exists,
            // and that case takes the same failure path as any thrown error.
            12 -> {
                val data = first as BackgroundEmojiLoader
                val source = second as LoadCallback
                val executor = third as ThreadPoolExecutor
                try {
                    val config = EmojiConfigs.createDefault(data.context)
                    if (config == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    } else {
                        val state = config.b
                        val loader = state as androidx.emoji2.text.n_2
                        // The executor is stored on the loader while holding its lock, and before
                        // the call on config.b is made with the callback and executor.
                        synchronized(loader.d) {
                            loader.f = executor
                        }
                        config.b.a(androidx.emoji2.text.i(source, executor))
                    }
                } catch (throwable: Throwable) {
                    // Only on failure does this branch report to the callback and shut down the
                    // executor.
                    source.onFailed(throwable)
                    executor.shutdown()
                }
            }
            // Kind 13 checks contains before removing, so only the first run for a given entry
            // acts. Any repeat run does nothing.
            13 -> {
                @Suppress("UNCHECKED_CAST")
                val data = first as ArrayList<W_2>
                val value = second as W_2
                if (data.contains(value)) {
                    data.remove(value)
                    val layout = value.c.requireView()
                    val state = value.a
                    state.a(layout)
                }
            }
            // Kind 14 ends the view's transition through data.a first, and only after that calls d
            // on the second object.
            14 -> {
                val data = first as androidx.fragment.app.h_2
                val value = second as View
                val source2 = third as androidx.fragment.app.d_2
                val data4 = data.a
                data4.endViewTransition(value)
                source2.d()
            }
            // Kinds 15 to 17 pass their three arguments to static helpers on those classes without
            // any checks of their own.
            15 -> {
                val data = first as AFa1tSDK
                val value = second as Context
                val value2 = third as Intent
                AFa1tSDK.b(data, value, value2)
            }
            16 -> {
                val tracker = first as AFd1uSDK
                val stream = second as Throwable
                val message = third as String
                AFd1uSDK.a(tracker, stream, message)
            }
            17 -> {
                val data = first as AFj1sSDK
                val value = second as AFi1aSDK
                val action = third as Runnable
                AFj1sSDK.d(data, value, action)
            }
            // Kind 18 shows the paused-in-debugger overlay with the given message and command
            // listener.
            18 -> {
                val manager = first as PausedInDebuggerOverlayManager
                val action = second as String
                val listener = third as DevSupportManager.PausedInDebuggerOverlayCommandListener
                manager.showPausedInDebuggerOverlay(action, listener)
            }
            // Kind 19 completes the source in finally, so anything waiting on its task is released
            // even if handleIntent throws. That exception still leaves run.
            19 -> {
                val handler = first as EnhancedIntentService
                val intent = second as Intent
                @Suppress("UNCHECKED_CAST")
                val source = third as TaskCompletionSource<Void>
                try {
                    handler.handleIntent(intent)
                } finally {
                    source.setResult(null)
                }
            }
            // Kind 20 records a change when either the state differs from the tracker's current
            // state or the status differs from the last status. InitState.lastStatus is shared by
            // every tracker.
            20 -> {
                val data = first as InitState
                val edit = second as InitializationTrackerHolder.Tracker
                val stateData = edit.stateData
                val current = stateData.d()
                val status = third as InitStatus
                // For example, if the current state is S and S arrives with an unchanged status,
                // nothing happens. If S arrives with a new status, the change is logged,
                // lastStatus is updated, and j is called with S again.
                if (data != current || InitState.lastStatus != status) {
                    Logging.logger.debug("initialization state: %s -> %s, %s", stateData.d(), data, status)
                    InitState.lastStatus = status
                    stateData.j(data)
                }
            }
            // Kinds 21 to 23 share one logic for the platform Fragment, the Activity and the
            // androidx Fragment. With no controller, the view is stored with a null second value
            // in a pending map kept per target type. Otherwise logging starts right away.
            21 -> {
                val data = first as CymeNiaSdk
                val value = second as Fragment
                val value2 = third as View
                if (data.controller == null) {
                    Logging.logger.debug("start logging (cache): %s, %s, %s", value, value2, null)
                    val value6 = Pair(value2, null)
                    val cache = data.pendingFragments
                    (cache as KeyedMap).put(value, value6)
                } else {
                    Logging.logger.debug("start logging: %s, %s, %s", value, value2, null)
                    // The controller is read again here, and the safe call skips startLogging if
                    // it became null after the check above.
                    val session = data.controller
                    session?.startLogging(TrackTarget(value))
                }
            }
            // Kind 22 applies the same logic to an Activity, keyed in pendingActivities.
            22 -> {
                val data = first as CymeNiaSdk
                val value = second as Activity
                val value2 = third as View
                if (data.controller == null) {
                    Logging.logger.debug("start logging (cache): %s, %s, %s", value, value2, null)
                    val value6 = Pair(value2, null)
                    val cache = data.pendingActivities
                    (cache as KeyedMap).put(value, value6)
                } else {
                    Logging.logger.debug("start logging: %s, %s, %s", value, value2, null)
                    val session = data.controller
                    session?.startLogging(TrackTarget(value))
                }
            }
            // Kind 23 applies the same logic to an androidx Fragment, keyed in
            // pendingSupportFragments.
            23 -> {
                val data = first as CymeNiaSdk
                val value = second as androidx.fragment.app.Fragment
                val value2 = third as View
                if (data.controller == null) {
                    Logging.logger.debug("start logging (cache): %s, %s, %s", value, value2, null)
                    val value6 = Pair(value2, null)
                    val cache = data.pendingSupportFragments
                    (cache as KeyedMap).put(value, value6)
                } else {
                    Logging.logger.debug("start logging: %s, %s, %s", value, value2, null)
                    val session = data.controller
                    session?.startLogging(TrackTarget(value))
                }
            }
            // Kind 24 clears initPending before building and sending the init message.
            24 -> {
                val data = first as SocketClient
                val value = second as InitData
                val source2 = third as ConfigHolder
                data.initPending = false
                // With org.json, put with a null value removes the key, so any null field is left
                // out of the payload instead of being sent as null.
                val jsonObject = JSONObject()
                jsonObject.put("uuid", value.uuid)
                jsonObject.put("usid", value.usid)
                jsonObject.put("sid", value.sid)
                val entries = value.pageTypes
                // Only each entry's key goes into the page_types array.
                val list = entries.map { it.key }
                jsonObject.put("page_types", JSONArray(list))
                jsonObject.put("is_login", value.isLogin)
                jsonObject.put("item_price", value.itemPrice)
                jsonObject.put("cart_price", value.cartPrice)
                jsonObject.put("url", value.url)
                jsonObject.put("sdk_version", value.sdkVersion)
                val data6 = value.userAgent
                // user_agent nests two objects: device with type, model and vendor, and os with
                // version and name.
                val jsonObject5 = JSONObject()
                val data7 = data6.device
                val jsonObject6 = JSONObject()
                jsonObject6.put("type", data7.type)
                jsonObject6.put("model", data7.model)
                jsonObject6.put("vendor", data7.vendor)
                jsonObject5.put("device", jsonObject6)
                val data8 = data6.os
                val jsonObject7 = JSONObject()
                jsonObject7.put("version", data8.version)
                jsonObject7.put("name", data8.name)
                jsonObject5.put("os", jsonObject7)
                jsonObject.put("user_agent", jsonObject5)
                jsonObject.put("support_status", value.supportStatus)
                jsonObject.put("device", value.device)
                // The message is sent under the name init, with a DispatchListener built from 0,
                // the client and the config holder.
                data.send("init", jsonObject, DispatchListener(0, data, source2))
            }
            // Kind 25 takes the next task id and starts the task in one block synchronized on the
            // context. This makes ids follow the order in which tasks start. For example, if
            // lastTaskId is 4, the task gets 5.
            25 -> {
                val cache = first as TaskContext
                val key = second as TaskConfig
                val data = third as TaskService
                val taskId: Int
                synchronized(cache) {
                    val counter = cache.lastTaskId
                    taskId = counter.incrementAndGet()
                    cache.startTask(key, taskId)
                }
                // Adding the id to activeTasks happens outside that lock.
                data.activeTasks.add(taskId)
            }
            // Kind 26 checks the lifecycle and moves to resumed while holding the manager's
            // monitor. The listeners are notified after the lock is released, so their callbacks
            // do not run while it is held.
            26 -> {
                val data = first as InstanceManager
                @Suppress("UNCHECKED_CAST")
                val array = second as Array<InstanceEventListener?>
                val data2 = third as BridgeReactContext
                synchronized(data) {
                    if (data.lifecycleState == LifecycleState.RESUMED) {
                        data.moveToResumed(true)
                    }
                }
                // Null slots in the listener array are skipped.
                for (event in array) {
                    event?.onReactContextInitialized(data2)
                }
            }
            // Kind 27 fetches a push token using the service's parameters, which may be null. Any
            // throwable, including a failed cast of the handler, is logged and not rethrown.
            27 -> {
                val handler = first as PushHandler
                val service = second as PushService
                val context = third as Context
                try {
                    @Suppress("UNCHECKED_CAST")
                    val map = PushServiceManager.pushServiceParams.get(service) as Map<String, Any?>?
                    val token = (handler as FcmPushHandler).fetchToken(map)
                    // Only a non-null token is cached in deviceTokens and written to the profile.
                    // The token goes under gcmId and true goes under qgFcm.
                    if (token != null) {
                        val deviceTokens = PushServiceManager.deviceTokens
                        deviceTokens.put(service, token)
                        EngagementClient.getInstance(context).setProfileValue(token, "gcmId")
                        EngagementClient.getInstance(context).setProfileValue(true, "qgFcm")
                        Logging.logger.debug("logged device token [%s]: %s", service, token)
                    } else {
                        Logging.logger.debug("no device token [%s]", service)
                    }
                } catch (throwable: Throwable) {
                    Logging.logger.error(throwable, "handle message failed [%s]", service)
                }
            }
            else -> {
                // In this default branch, the event store is initialized in three steps. Each step
                // has its own try, so a failure in one step does not stop the next one or the
                // final onInitialized call.
                val data = first as EventStore
                val context = third as Application
                data.options = second as ReactHostBridge
                val data2 = data.sink as EventTracker
                try {
                    val sqLiteDatabase = data2.getDatabase(context)
                    // Events older than one day are dropped
                    val n = if (sqLiteDatabase != null) {
                        // The cutoff is the current time minus 86,400,000 ms. For example, at
                        // 1,000,000,000 ms the cutoff is 913,600,000 ms. A null database skips the
                        // delete and logs 0.
                        sqLiteDatabase.delete("events", "timestamp < ?", arrayOf((System.currentTimeMillis() - 24 * 60 * 60 * 1000).toString()))
                    } else {
                        0
                    }
                    Logging.logger.debug("delete expired: %d", n)
                } catch (throwable: Throwable) {
                    Logging.logger.error(throwable, "delete expired failed")
                }
                try {
                    // trimEvents runs after the expiry delete, so its count covers only events
                    // that were still left.
                    val n2 = data2.trimEvents(context)
                    Logging.logger.debug("delete overflowed: %d", n2)
                } catch (throwable2: Throwable) {
                    Logging.logger.error(throwable2, "delete overflowed failed")
                }
                try {
                    // If counting fails, eventCount keeps its previous value, and that value is
                    // what gets logged and used below.
                    data.eventCount = data2.countEvents(context)
                } catch (throwable3: Throwable) {
                    Logging.logger.error(throwable3, "get event count failed")
                }
                val count = data.eventCount
                Logging.logger.debug("initialize: count=%d", count)
                data.onInitialized(context)
            }
        }
    }
}

/*
 * Builds ad click, impression and sale events as JSON and hands them to an optional bridge, and
 * resends stored events on a loop that repeats every 15 seconds. Each of the three constructors
 * sets a different subset of the lateinit fields. The Application constructor sets the executor
 * and tracker, the URL constructor sets the retry count and the backoff Timer, and the Context
 * constructor sets the request queue and scheduler. A method only works on an instance whose
 * constructor set the fields that method reads. getInstance caches one instance built with the
 * Context constructor.
 */
package analytics

import adsapi.SaleItem
import android.app.Application
import android.content.Context
import android.util.Log
import com.google.android.gms.internal.cloudmessaging.zze
import com.google.android.gms.tasks.Task
import logging.SdkLogger
import threading.ThreadUtils as MainThread
import compat.RunnableWrapper
import app.compat.util.SdkUtils
import com.google.android.gms.common.util.concurrent.NamedThreadFactory
import app.dispatch.TaskDispatcher
import app.reactnative.ReactHostBridge
import app.http.ResultDispatcher
import org.json.JSONArray
import org.json.JSONObject
import app.events.EventTracker
import remoteconfig.RetryTask
import core.AdsSdk
import app.sdk.ConfigFetchCallback
import ads.tracking.LogEventCallback
import ads.tracking.SendEventCallback
import ads.tracking.SponsoredAdsClient
import java.util.Timer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

class EventClient {

    companion object {
        /**
         * Shared instance that getInstance creates on first call and returns from then on.
         */
        var instance: EventClient? = null

        /**
         * When the current ads listener is not a SponsoredAdsClient, marketplaceId is null, and
         * JSONObject.put with a null value removes the key, so the event has no marketplace_id.
         * session_id is the user id's toString form, and device_type is always "android".
         */
        fun buildBaseEvent(context: Context, eventType: String): JSONObject {
            return JSONObject()
                .put("event_type", eventType)
                .put(
                    "marketplace_id",
                    (AdsSdk.holder.current().getAdsListener() as? SponsoredAdsClient)?.marketplaceId
                )
                .put("session_id", SdkUtils.getUserId(context).toString())
                .put("device_type", "android")
        }

        fun scheduleRetry(
            client: EventClient,
            onSuccess: ConfigFetchCallback,
            onFailure: ConfigFetchCallback,
            attempt: Int,
            error: Throwable
        ) {
            // Retries only while attempt is below retryCount. With the URL constructor's count of
            // 3, attempts 0, 1 and 2 each schedule a RetryTask after 3000, 9000 and 27000 ms. At
            // attempt 3 the error goes to onFailure instead.
            if (attempt < client.retryCount) {
                // Exponential backoff: 3s, 9s, 27s, ...
                client.timer.schedule(
                    RetryTask(client, onSuccess, onFailure, attempt),
                    (Math.pow(3.0, (attempt + 1).toDouble()) * 1000).toLong()
                )
                // Returning here keeps onFailure from firing while a retry is still pending.
                return
            }
            onFailure.invoke(error)
        }

        @Synchronized
        fun getInstance(context: Context): EventClient {
            if (instance == null) {
                zze.zza()
                instance = EventClient(
                    context, Executors.unconfigurableScheduledExecutorService(
                        Executors.newScheduledThreadPool(
                            1,
                            NamedThreadFactory("MessengerIpcClient")
                        )
                    )
                )
            }
            return instance!!
        }
    }

    lateinit var url: String
    lateinit var restClient: ResultDispatcher
    var retryCount: Int = 0
    lateinit var sink: EventTracker
    lateinit var executor: ExecutorService
    var bridge: ReactHostBridge? = null
    /**
     * Alias that reads and writes bridge.
     */
    var options: ReactHostBridge?
        get() = bridge
        set(v) { bridge = v }
    /**
     * Alias that reads and writes retryCount.
     */
    var eventCount: Int
        get() = retryCount
        set(v) { retryCount = v }

    /** The store is ready: start resending the stored events. */
    fun onInitialized(context: Application) = execute2(ads.tracking.StartupTask(this, context, 1))

    /**
     * The executor must exist before execute2 runs, because execute2 synchronizes on it. The
     * bridge argument goes only into the dispatched TaskDispatcher and is not stored in bridge.
     */
    constructor(context: Application, restClient: ReactHostBridge) {
        this.executor = Executors.newSingleThreadExecutor()
        this.sink = EventTracker()
        this.execute2(TaskDispatcher(this, restClient, context, 28))
    }

    /**
     * Builds url from both parts: a base of "b" and an app id of "a" give "b/a.json". retryCount
     * of 3 sets the backoff limit used by scheduleRetry.
     */
    constructor(baseUrl: String, appId: String, restClient: ResultDispatcher) {
        this.restClient = restClient
        this.url = "$baseUrl/$appId.json"
        this.retryCount = 3
        this.timer = Timer()
    }

    lateinit var timer: Timer
    lateinit var queue: RequestQueue
    lateinit var context: Context
    lateinit var schedule: ScheduledExecutorService

    /**
     * Keeps the application context, so the client does not hold on to a shorter-lived context
     * such as an Activity.
     */
    constructor(context: Context, schedule: ScheduledExecutorService) {
        this.queue = RequestQueue(this)
        this.retryCount = 1
        this.schedule = schedule
        this.context = context.applicationContext
    }

    /** Retries the remote-config request after a failed attempt; see scheduleRetry. */
    fun retryWithBackoff(onSuccess: ConfigFetchCallback, onFailure: ConfigFetchCallback, attempt: Int, error: Throwable) =
        scheduleRetry(this, onSuccess, onFailure, attempt, error)

    /**
     * The shutdown check and the submit run under the executor's lock, so they happen together
     * with respect to other execute2 calls. Work sent after shutdown, or rejected by the executor,
     * is logged and dropped rather than thrown.
     */
    fun execute2(command: Runnable) {
        synchronized(executor) {
            if (executor.isShutdown || executor.isTerminated) {
                SdkLogger.info("execute but already destroyed")
                return
            }
            try {
                executor.execute(RunnableWrapper(1, command))
            } catch (throwable: Throwable) {
                SdkLogger.error(throwable, "execute failed")
            }
        }
    }

    /**
     * A null misc is sent as an empty string. If no bridge is set, the event is built and then
     * discarded.
     */
    fun sendClick(context: Context, adId: String, misc: String?) {
        val eventData =
            buildBaseEvent(context, "click").put("ad_id", adId).put("misc", misc ?: "")
        bridge?.logEvent(
            context,
            eventData,
            LogEventCallback(this, context, eventData)
        )
    }

    /**
     * Each sale item always carries product_id, quantity and unit_price. brand and advertiser_id
     * are added only when they are non-null and non-empty, and order_id follows the same rule at
     * the top level.
     */
    fun sendSale(context: Context, orderId: String?, sales: ArrayList<SaleItem>) {
        val eventData =
            buildBaseEvent(context, "sale")
                .put(
                    "sales",
                    JSONArray()
                        .also { jsonArray ->
                            sales.forEach {
                                jsonArray.put(
                                    JSONObject()
                                        .put("product_id", it.productId).put("quantity", it.quantity)
                                        .put("unit_price", it.unitPrice)
                                        .also { jsonObject ->
                                            if (it.brand?.isNotEmpty() == true) jsonObject.put(
                                                "brand",
                                                it.brand
                                            )
                                            if (it.advertiserId?.isNotEmpty() == true) jsonObject.put(
                                                "advertiser_id",
                                                it.advertiserId
                                            )
                                        }
                                )
                            }
                        }
                )
                .also {
                    if (orderId?.isNotEmpty() == true) it.put("order_id", orderId)
                }
        bridge?.logEvent(
            context,
            eventData,
            LogEventCallback(
                this,
                context,
                eventData
            )
        )
    }

    fun sendImpression(context: Context, adId: String, misc: String?) {
        val eventData =
            buildBaseEvent(context, "impression").put("ad_id", adId).put("misc", misc ?: "")
        bridge?.logEvent(
            context,
            eventData,
            LogEventCallback(this, context, eventData)
        )

    }

    /**
     * The finally block schedules the next pass 15 s later in every case: after success, after a
     * caught error, and after the early return when retryCount is 0. Once started, the loop never
     * stops by itself. sink must have been set, which only the Application constructor does.
     */
    fun sendUnsentEvents(context: Application) {
        try {
            val events = if (retryCount > 0) sink.loadEvents(context) else return
            sendEvents(context, events, true)
        } catch (e: Throwable) {
            SdkLogger.error(e, "handle unsent events failed")
        } finally {
            MainThread.postDelayed(Runnable {
                sendUnsentEvents(context)
            }, 15000L)
        }
    }

    /**
     * Each pair's first value must be a Number, and it becomes the id given to SendEventCallback
     * together with fromFile. Any other type throws ClassCastException partway through the list.
     * In sendUnsentEvents that exception is caught and logged.
     */
    fun sendEvents(context: Context, events: List<Pair<Any, JSONObject>>, fromFile: Boolean) {
        SdkLogger.info("start sending events: %d, %b", events.size, fromFile)
        events.forEach { event ->
            val id = (event.first as Number).toLong()
            bridge?.logEvent(
                context,
                event.second,
                SendEventCallback(this, context, id, fromFile)
            )
        }
    }

    /**
     * Synchronized, so the queue swap and the offer cannot interleave with other enqueue calls.
     * When the current queue refuses the request, a new RequestQueue replaces it and takes the
     * request; the result of that second offer is not checked. Debug level is 3.
     */
    @Synchronized
    fun enqueue(request: Request): Task<*> {
        if (Log.isLoggable("MessengerIpcClient", 3)) {
            Log.d("MessengerIpcClient", "Queueing " + request.toString())
        }
        if (!queue.offer(request)) {
            queue = RequestQueue(this).also {
                it.offer(request)
            }
        }
        return request.completion.task
    }

}

/*
 * Runs one deferred action per call, chosen by taskId, with its inputs taken from the four untyped
 * slots captured at construction. Each branch casts the slots to the types that action needs, so a
 * task must be built with arguments that match its id, or the cast throws before any work starts.
 * The actions include reflective billing queries, scheduling an in-app campaign, predicting app
 * events, persisting user data, scheduling transport events, dev-server progress and bundle
 * loading, page reports and socket emits, resolving ad promises inside a WebView, and a base64
 * image lookup. The task keeps no mutable state of its own, and every branch returns after one
 * action.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.dispatch2

import coroutines.Coroutines
import coroutines.Coroutines as DispatcherPool
import prediction.EventPredictor
import prediction.PredictionLogger
import prediction.PredictionUtils
import model.ModelInference
import model.ModelType
import callbacks.ResultCallback
import model.Campaign
import encoding.Encoder
import transport.EventContext
import transport.EventRecord
import support.InAppWebViewClient
import reports.EventSink
import scheduling.EventScheduler
import app.text.JsUtils as StringEscaper
import X2.a_2 as CrashGuard
import logging.SdkLogger as LogWriter
import logging.SdkLogger
import persistence.WorkQueue
import capping.CapEvaluator
import metadata.EventState
import work.WorkItem
import io.socket.client.Ack as AckCallback
import app.cymenia.DispatchListener
import app.cymenia.PostingListener as EmitAck
import app.cymenia.CymeNiaController
import app.cymenia.SocketClient
import app.compat.util.AssetCheckCoroutine
import app.compat.util.CampaignCountdownTimer
import app.compat.util.InAppManager
import app.dispatch3.DispatchRunnable
import app.http.TaskRunnable
import app.sdk.SdkManager
import billing.ProductType
import billing.ReflectionHelper as ReflectionBridge
import ads.tracking.RecommendationCallback
import ads.tracking.SponsoredProductsBridge
import adsapi.PostBannerAdsResponse
import adsapi.PostProductAdsResponse
import pages.PageInfo
import bridge.BridgeError
import screens.ScreenType
import sdkcore.AppContext
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.devsupport.DefaultDevLoadingViewImplementation
import com.facebook.react.devsupport.DevSupportManagerBase
import com.facebook.react.modules.camera.ImageStoreManager
import java.io.File
import java.lang.reflect.Proxy
import java.util.Locale
import java.util.concurrent.atomic.AtomicMarkableReference
import org.json.JSONArray
import org.json.JSONObject
import android.webkit.WebView

/**
 * Runs one of several deferred actions, selected by [taskId], with up to four captured arguments.
 */
class DispatchTask(val first: Any?, val second: Any?, val third: Any?, val fourth: Any?, val taskId: Int) : Runnable {
    /**
     * Each branch ends in return, so one call runs one action. Any id outside 0 to 12, negatives
     * included, falls through to the image-store branch.
     */
    override fun run() {
        when (this.taskId) {
            0 -> {
                val skus = this;
                // The casts sit outside the try, so a slot of the wrong type throws out of run and
                // is not reported to CrashGuard.
                val listener = skus.first as BillingBridge;
                val callback = skus.second as Runnable;
                val productType = skus.third as ProductType;
                val skuIds = skus.fourth as ArrayList<*>;
                // When CrashGuard flags the BillingBridge class, the task is skipped and the
                // callback is never reached.
                if (CrashGuard.isObjectCrashing(BillingBridge::class.java)) {
                    return
                };
                try {
                    // The dynamic proxy implements listenerClass and is loaded by that class's own
                    // loader. Calls made on the proxy go to BillingInvocationHandler, which holds
                    // the listener and the callback, so the reflective query can report back
                    // through it.
                    val type: Any? = Proxy.newProxyInstance(listener.listenerClass.getClassLoader(), arrayOf(listener.listenerClass), BillingInvocationHandler(listener, callback));
                    val params: Any? = listener.paramsBuilder.build(productType, skuIds);
                    val clientClass = listener.clientClass
                    val queryMethod = listener.queryMethod
                    var client: Any? = null
                    // The client getter is read only when this listener instance is not flagged.
                    // If it is flagged, or if the getter throws (reported against the instance),
                    // the client stays null and the reflective call still runs with a null
                    // receiver.
                    if (!CrashGuard.isObjectCrashing(listener)) {
                        try {
                            client = listener.client
                        } catch (th: Throwable) {
                            CrashGuard.handleThrowable(th, listener)
                        }
                    }
                    // Calls queryMethod on clientClass, with client as the receiver and the built
                    // params and the proxy as arguments.
                    ReflectionBridge.invokeMethod(clientClass, queryMethod, client, params, type)

                } catch (th: Throwable) {
                    // Anything thrown while building the proxy or params, or during the reflective
                    // call, is reported against the class. This differs from the instance-level
                    // report for the client getter.
                    CrashGuard.handleThrowable(th, BillingBridge::class.java);
                };
                return
            }

            1 -> {
                val aFlushHelper = first as AppFlushHelper
                val listener = second as Runnable;
                val type = third as ProductType;
                val skuIds = fourth as ArrayList<*>;
                if (CrashGuard.isObjectCrashing(AppFlushHelper::class.java)) {
                    return
                };
                try {
                    // Here the handler receives the runnable wrapped in a one-element array rather
                    // than the runnable itself.
                    val type2: Any? = Proxy.newProxyInstance(aFlushHelper.listenerClass.getClassLoader(), arrayOf(aFlushHelper.listenerClass), BillingInvocationHandler(aFlushHelper, arrayOf<Any?>(listener)));
                    val skuDetails: Any? = aFlushHelper.createQueryParams(type, skuIds);
                    // When createQueryParams yields null, no query is made and nothing signals the
                    // runnable.
                    if (skuDetails != null) {
                        val clientClass = aFlushHelper.clientClass
                        val queryMethod = aFlushHelper.queryMethod
                        var client: Any? = null
                        if (!CrashGuard.isObjectCrashing(aFlushHelper)) {
                            try {
                                client = aFlushHelper.client
                            } catch (th: Throwable) {
                                CrashGuard.handleThrowable(th, aFlushHelper)
                            }
                        }
                        ReflectionBridge.invokeMethod(clientClass, queryMethod, client, skuDetails, type2);
                    }
                } catch (th: Throwable) {
                    CrashGuard.handleThrowable(th, AppFlushHelper::class.java);
                }
                return
            }

            2 -> {
                val manager = first as InAppManager
                val inAppContent = second as Campaign
                val eventName = third as String
                val params = fourth as JSONObject?
                manager.timer?.cancel();
                // Multiplying by a Long literal gives milliseconds as a Long, e.g. delaySeconds 3
                // gives 3000.
                val delay = inAppContent.delaySeconds * 1000L;
                SdkLogger.log("arrange display matched campaign: %d, %s, %s, %s", delay, inAppContent, eventName, params);
                // A positive delay starts a countdown, with null params replaced by an empty
                // JSONObject. A zero or negative delay launches the asset check at once and passes
                // params through as they are, null included.
                if (delay > 0L) {
                    manager.timer = CampaignCountdownTimer(delay, manager, inAppContent, eventName, params ?: JSONObject()).start();
                } else {

                    // The scope is built on the worker dispatcher, so the asset check runs off the
                    // calling thread.
                    val launch = Coroutines.scopeOf(DispatcherPool.worker);

                    Coroutines.launchJob(launch, AssetCheckCoroutine(inAppContent, manager, eventName, params))

                }
                return
            }

            3 -> {
                val viewData = first as JSONObject
                val buttonText = second as String
                val eventPredictor = third as EventPredictor
                val pathID = fourth as String
                if (CrashGuard.isObjectCrashing(EventPredictor::class.java)) {
                    return
                };
                try {
                    try {
                        // The lowercased application name, using the default locale, serves as the
                        // screen name for both feature builders.
                        val screenName = InAppWebViewClient.appName(AppContext.applicationContext()).lowercase(Locale.getDefault());
                        // A null dense-feature result means no prediction is attempted, and
                        // nothing is logged.
                        val predEventCount =
                            PredictionUtils.denseFeatures(screenName, viewData)
                        val pageViewSequence =
                            PredictionUtils.textFeature(buttonText, eventPredictor.activityName, screenName)

                            if (predEventCount != null) {
                                // A single sample goes in as one-element arrays, so results[0] is
                                // the label for this view.
                                val results: Array<String?>? = ModelInference.predict(ModelType.MTML_APP_EVENT_PREDICTION, arrayOf(predEventCount), arrayOf(pageViewSequence));
                                if (results != null) {
                                    val predictedEvent = results[0]
                                    // Every prediction is logged under pathID, "other" included.
                                    // Only labels other than "other" are processed further.
                                    PredictionLogger.log(pathID, predictedEvent);
                                    if (predictedEvent != "other") {
                                        PredictionUtils.processPredictedEvent(predictedEvent, buttonText, predEventCount);
                                    }
                                }
                            }

                    } catch (e2: Exception) {
                        // a failed prediction is ignored
                    }

                } catch (th: Throwable) {
                    // Only Throwables that are not Exceptions, such as Errors, reach this handler,
                    // since the inner catch absorbs Exceptions.
                    CrashGuard.handleThrowable(th, EventPredictor::class.java)
                }
                return
            }

            4 -> {
                var state = first as EventState;
                // The user id is persisted only while the markable reference holds a non-null
                // value.
                val x = (state.userIdReference as AtomicMarkableReference<String?>).getReference();
                val string = second as String;
                val sink = state.sink as EventSink
                if (x != null) {
                    sink.persistUserId(string, (state.userIdReference as AtomicMarkableReference<String?>).getReference() as String)
                }
                val map = third as Map<String?, Any?>
                // An empty map or list is skipped, so the sink is called only when there is
                // something to write.
                if (!map.isEmpty()) {
                    sink.persistKeys(string, map, false)
                }
                val parameters = fourth as List<*>
                if (!parameters.isEmpty()) {
                    sink.persistEntries(string, parameters)
                }
                return
            }

            5 -> {
                val eventScheduler = first as EventScheduler
                val state = second as EventRecord
                val backendName = state.backendName;
                val callback = third as ResultCallback
                val fallbackContext = fourth as EventContext
                val logger = EventScheduler.logger
                try {
                    // The backend is looked up by the record's backend name. The callback receives
                    // exactly one result on each path: an IllegalArgumentException when no backend
                    // is registered, null after the work item is handed over, or the caught
                    // exception.
                    val backend = eventScheduler.backendRegistry.get(backendName)
                    if (backend == null) {
                        val message = "Transport backend '$backendName' is not registered"
                        logger.warning(message)
                        callback.onResult(IllegalArgumentException(message))
                    } else {
                        // The backend, as an Encoder, decorates the fallback context. The
                        // decorated result travels with the scheduler and record inside the
                        // WorkItem.
                        val decorated = (backend as Encoder).decorate(fallbackContext)
                        (eventScheduler.guard as WorkQueue).runGuarded(
                            WorkItem(
                                eventScheduler,
                                state,
                                decorated,
                                3
                            )
                        )
                        // Success is signalled as soon as runGuarded returns.
                        callback.onResult(null);
                    }

                } catch (e3: Exception) {
                    logger.warning("Error scheduling event " + e3.message);
                    callback.onResult(e3);
                }
                return
            }

            // The counts and view are cast to nullable types, so null values pass the casts. A
            // null view skips the update entirely.
            6 -> {
                // The loading view's progress text (done and total, then the status).
                (third as DefaultDevLoadingViewImplementation?)?.updateProgress(
                    fourth as String?,
                    first as Int?,
                    second as Int?
                );
                return
            }

            7 -> {
                // Downloads a split bundle from the dev server into the file, then hands the
                // callback a loader for it; a failure goes to the callback with the URL.
                val manager = first as DevSupportManagerBase
                val bundleUrl = second as String
                val bundleFile = third as File
                val callback = fourth as DevSupportManagerBase.CallbackWithBundleLoader
                try {
                    manager.downloadBundleResourceFromUrlSync(bundleUrl, bundleFile)
                    // The loader is created only after the download returns without throwing, and
                    // it points at the file's absolute path.
                    callback.onSuccess(JSBundleLoader.createCachedSplitBundleFromNetworkLoader(bundleUrl, bundleFile.absolutePath))
                } catch (e: Exception) {
                    callback.onError(bundleUrl, e)
                }
                return
            }

            8 -> {
                val pageTracker = first as CymeNiaController;
                val initDataString = third as String;

                // The report is handled only when the controller's current WebView equals the
                // given one; otherwise it is dropped silently. If both are null, the comparison
                // holds.
                if (pageTracker.currentTarget?.asWebView() == second as WebView?) {

                    // With collection disabled, the branch returns before parsing, so the stored
                    // page info and listener keep their earlier values.
                    if (!pageTracker.dataCollectionEnabled) {
                        SdkLogger.log("onPage but data collection disabled: %s, %s",
                            initDataString, fourth as DispatchListener?)
                        return;
                    }

                    // Malformed JSON makes this constructor throw a JSONException, which is not
                    // caught here and leaves run.
                    val pageArgs = JSONObject(initDataString);

                    var screenTypesArray = pageArgs.optJSONArray("page_types")
                    val screenTypes = ArrayList<ScreenType>();
                    if (screenTypesArray != null) {
                        val length = screenTypesArray.length()
                        for (i in 0..<length) {
                            val screenTypesStr: String = screenTypesArray.get(i).toString();
                            // reuse a predefined screen type object whose name matches
                            val matchingClass = ScreenType::class.nestedClasses.firstOrNull {
                                (it.objectInstance as ScreenType?)?.typeName == screenTypesStr
                            }

                            var screenType = matchingClass?.objectInstance as ScreenType? ?: ScreenType(screenTypesStr);
                            screenTypes.add(screenType);
                        }
                    };

                    // Missing string keys yield empty strings from optString, and a missing
                    // is_login yields false.
                    var uuid: String = pageArgs.optString("uuid");
                    var usid: String = pageArgs.optString("usid");
                    val pageSessionIdStr: String = pageArgs.optString("sid");
                    val isLogin: Boolean = pageArgs.optBoolean("is_login");
                    // getDouble throws for a missing or non-numeric value, so an absent price
                    // becomes null rather than 0.
                    val itemPrice = try { pageArgs.getDouble("item_price").toFloat() } catch (th2: Throwable) { null };
                    val totalPrice = try { pageArgs.getDouble("cart_price").toFloat() } catch (th2: Throwable) { null };
                    val url: String = pageArgs.optString("url");
                    val pageInfo = PageInfo(
                        uuid, usid, pageSessionIdStr, screenTypes, isLogin,
                        itemPrice, totalPrice, url);

                    // The page info and listener are stored before any event is logged or socket
                    // task queued.
                    pageTracker.pageInfo = pageInfo;
                    pageTracker.dispatchListener = fourth as DispatchListener?

                    val pageScreenTypes: java.util.ArrayList<ScreenType>? = pageInfo.screenTypes;
                    pageTracker.screenTypes = pageScreenTypes

                    // When screen types are present, mobile_screen_viewed is logged with their
                    // names before the caps are evaluated.
                    if (pageScreenTypes != null) {

                        val payload: JSONObject = JSONObject().put("screen_types",
                        JSONArray(pageScreenTypes.map { it.typeName }));
                        SdkManager.holder.getInstance().eventTracker.logEvent("mobile_screen_viewed", payload)
                        CapEvaluator.evaluate()
                    }

                    val logWriter: LogWriter = SdkLogger.writer
                    logWriter.log("onPage: %s %s, %s", pageTracker.screenTypes, initDataString, fourth as DispatchListener?)

                    // A missing socket throws only after the page info has already been stored.
                    // Two tasks are queued in order, TaskRunnable 12 and then DispatchRunnable 13
                    // with the socket listener, and the socket is read again for the second.
                    val dbUtil = pageTracker.socket ?: throw UninitializedPropertyAccessException("socket")
                    dbUtil.enqueue(TaskRunnable(dbUtil, 12))


                    val dbUtil2 = pageTracker.socket ?: throw UninitializedPropertyAccessException("socket")
                    dbUtil2.enqueue(DispatchRunnable(13, dbUtil2, pageTracker.socketListener))

                }
                return
            }

            9 -> {
                val event = first as String
                val ack = third as AckCallback?
                var trackingSocket = fourth as SocketClient
                val logWriter2: LogWriter = SdkLogger.writer
                logWriter2.log(
                    "send emit: %s, %s, %s",
                    event,
                    second,
                    ack
                )
                // Without an ack the event is sent as is. With one, EmitAck wraps the socket and
                // the ack so the server's reply can reach the caller. The payload in second may be
                // any value, null included.
                if (ack == null) {
                    val socket = trackingSocket.client
                    socket.emit(event, second)
                } else {
                    trackingSocket.client.emit(event, second, EmitAck(trackingSocket, ack))
                }

                return
            }

            10 -> {
                var sponsoredProductsBridge = first as SponsoredProductsBridge
                val callback = third as RecommendationCallback
                val promiseId = fourth as String
                val webView = sponsoredProductsBridge.getWebView()
                // Without a WebView, nothing happens: no log, no JavaScript, and no callback.
                if (webView != null) {
                    val logWriter3: LogWriter = SdkLogger.writer;
                    val response = second as PostBannerAdsResponse?
                    logWriter3.log(
                        "get banners success: %s",
                        response
                    )
                    // A null response goes to the callback as BridgeError.Unknown, and the promise
                    // is not resolved in the page.
                    if (response == null) {
                        callback.onError(
                            BridgeError.Unknown,
                            null,
                            null
                        )
                        return
                    }
                    // The payload has the shape {placements:[{placement_id, ads:[...]}],
                    // request_id, response_id}, with each ad serialized by its own toJson.
                    val result = JSONObject();
                    val placementsArray = JSONArray();
                    for (placement in response.placements) {
                        placementsArray.put(
                            JSONObject().put(
                                "placement_id",
                                placement.placementId
                            ).put("ads", JSONArray().apply {
                                for (imageAd in placement.ads) {
                                    put(imageAd.toJson())
                                }
                            })
                        )
                    };
                    result.put("placements", placementsArray)
                        .put("request_id", response.requestId)
                        .put(
                            "response_id",
                            response.responseId
                        );
                    val json: String = result.toString()
                    // The JSON is escaped so it can sit inside a double-quoted JavaScript string
                    // literal. The page's resolver receives the promise id and that string, and
                    // the evaluation result is ignored.
                    webView.evaluateJavascript(
                        """
                        window.rmnMobileSdk.resolveGetBanners(
                            "$promiseId",
                            "${StringEscaper.escape(json)}"
                        );
                        """.trimIndent(), null);
                }
                return
            }

            11 -> {
                var sponsoredProductsBridge = first as SponsoredProductsBridge
                val callback = third as RecommendationCallback
                val promiseId = fourth as String
                val webView = sponsoredProductsBridge.getWebView()
                // This follows the banner flow, except that the response serializes itself and the
                // recommend resolver is called.
                if (webView != null) {
                    val logWriter3: LogWriter = SdkLogger.writer;
                    val response = second as PostProductAdsResponse?
                    logWriter3.log(
                        "recommend sponsored products success: %s",
                        response
                    )
                    if (response == null) {
                        callback.onError(
                            BridgeError.Unknown,
                            null,
                            null
                        )
                        return
                    }
                    val json: String = response.toJson().toString()
                    webView.evaluateJavascript(
                        """
                        window.rmnMobileSdk.resolveRecommendSponsoredProducts(
                            "$promiseId",
                            "${StringEscaper.escape(json)}"
                        );
                        """.trimIndent(), null);
                }
                return
            }

            12 -> {
                var sponsoredProductsBridge = first as SponsoredProductsBridge
                val callback = third as RecommendationCallback
                val promiseId = fourth as String
                val webView = sponsoredProductsBridge.getWebView()
                // This is the same flow as the recommendation case, except that the search
                // resolver receives the result.
                if (webView != null) {
                    val logWriter3: LogWriter = SdkLogger.writer;
                    val response = second as PostProductAdsResponse?
                    logWriter3.log(
                        "search sponsored products success: %s",
                        response
                    )
                    if (response == null) {
                        callback.onError(
                            BridgeError.Unknown,
                            null,
                            null
                        )
                        return
                    }
                    val json: String = response.toJson().toString()
                    webView.evaluateJavascript(
                        """
                        window.rmnMobileSdk.resolveSearchSponsoredProducts(
                            "$promiseId",
                            "${StringEscaper.escape(json)}"
                        );
                        """.trimIndent(), null);
                }
                return
            }

            else -> {
                (first as ImageStoreManager?)?.getBase64ForTag(
                    second as String,
                    third as Callback,
                    fourth as Callback
                )
                // A null image store manager makes this branch a no-op; otherwise the tag is
                // looked up and passed to one of the two callbacks.
                return
            }
        }
    }
}

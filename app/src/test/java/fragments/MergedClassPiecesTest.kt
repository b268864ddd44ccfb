/*
 * Tests the roles that TaskBridge, TaskDispatcher, SpecialEffect and ActionHandler take on
 * depending on their constructor arguments, where for the two dispatchers a trailing kind number
 * picks the behaviour. The behaviours range over flow operators, bitmap pools, caches, XML and
 * config parsing, billing, login, crash keys and fragment effects. Tests build an instance, call
 * run() or a named method, mostly on the test thread, and read back the state it changed. Flow
 * tests collect through collected() under runBlocking. The helper types at the end provide an
 * ApplicationInfo override, an effect that counts broadcasts, and a billing client reached by
 * reflection.
 */
package fragments

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import android.util.SparseArray
import android.util.Xml
import android.widget.FrameLayout
import androidx.core.os.CancellationSignal
import androidx.fragment.app.Fragment
import androidx.fragment.app.W_2
import androidx.fragment.app.Y
import androidx.fragment.app.d_2
import androidx.fragment.app.h_2
import app.bitmappool.BitmapBucket
import app.bitmappool.BitmapPool
import app.bridge.TaskBridge
import app.common.Matcher
import app.constraints.ConstraintSetData
import app.dispatch.CacheStore
import app.dispatch.CacheTracker
import app.dispatch.DiskImageCache
import app.dispatch.InitializationTrackerHolder
import app.dispatch.TaskDispatcher
import app.flow.ChainedFlow
import app.flow.Collector
import app.flowops.CatchHandler
import app.flowops.FlowTransform
import app.lambdas.CollectorBlock
import app.lambdas.FlowBlock
import app.lambdas.IndexedBlock
import app.leaks.LeakHandler
import app.lru.BucketMap
import app.match.KeyMatcher
import app.measurement.MeasurementConfigs
import app.measurement.MeasurementHost
import app.measurement.TriggerRegistrar
import app.measurement.TriggerUriRecord
import app.minevel.token.ActionHandler
import app.receiver.SpecialEffect
import app.references.RefFactory
import app.refs.ResourceRef
import app.remoteconfig.ConfigCache
import app.remoteconfig.ConfigContainer
import app.rollouts.RolloutBuilder
import app.sdk.SdkManager
import appsflyer.AFa1tSDK
import appsflyer.AFd1uSDK
import appsflyer.AFi1aSDK
import appsflyer.AFj1sSDK
import billing.BillingClientVersion
import billing.HistoryCallback
import billing.LegacyBillingWrapper
import billing.ProductType
import billing.PurchaseLogger
import com.facebook.cache.common.CacheKey
import com.facebook.cache.common.SimpleCacheKey
import com.facebook.imagepipeline.image.EncodedImage
import com.facebook.soloader.NoBaseApkException
import com.facebook.soloader.recovery.BaseApkPathHistory
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.messaging.EnhancedIntentService
import com.swmansion.gesturehandler.react.RNGestureHandlerRootViewManager
import common.BackgroundEmojiLoader
import crash.CrashReporter
import h.w_2
import java.io.File
import java.io.FileInputStream
import java.io.StringReader
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import loader.LoadCallback
import login.LoginRequest
import login.NativeLoginHandler
import login.WebLoginHandler
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser
import platform.AppInstance
import state.InitState
import state.InitStatus

/** The library roles of TaskBridge, TaskDispatcher, SpecialEffect and ActionHandler. */
@RunWith(RobolectricTestRunner::class)
class MergedClassPiecesTest {

    /**
     * Robolectric's application, used as the Context for views, receivers, the disk cache and the
     * ApplicationInfo override.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Gathers every emitted value in order, and runBlocking lets the suspending collect run from a
     * plain test, so any exception from the flow surfaces to the caller.
     */
    private fun collected(flow: TaskBridge): List<Any?> {
        val out = ArrayList<Any?>()
        runBlocking {
            flow.collect(object : Collector {
                override suspend fun emit(value: Any?) {
                    out.add(value)
                }
            })
        }
        return out
    }

    /**
     * Kind 11 runs the CollectorBlock, which emits the given values in argument order.
     */
    private fun source(vararg values: Any?) = TaskBridge(11, object : CollectorBlock {
        override suspend fun invoke(collector: Collector) = values.forEach { collector.emit(it) }
    }, ChainedFlow(emptyList()))

    @Test
    fun flowOperatorsTransformIndexStopAndCatch() {
        // Kind 8 hands each upstream value to the transform, which may emit any number of times:
        // emitting twice turns 1, 2 into 1, 1, 2, 2.
        val twice = TaskBridge(8, source(1, 2), object : FlowTransform {
            override suspend fun invoke(collector: Collector, value: Any?) {
                collector.emit(value)
                collector.emit(value)
            }
        })
        assertEquals(listOf(1, 1, 2, 2), collected(twice))
        // Kind 13 passes a zero-based index with each value, so a and b become 0:a and 1:b.
        val indexed = TaskBridge(13, source("a", "b"), object : IndexedBlock {
            override suspend fun invoke(index: Int, value: Any?): Any? = "$index:$value"
        })
        assertEquals(listOf("0:a", "1:b"), collected(indexed))
        // Kind 20 emits while the predicate holds and stops at the first false: 1 and 2 pass, 3
        // fails, and the trailing 1 never arrives.
        val whileSmall = TaskBridge(20, source(1, 2, 3, 1), object : FlowBlock {
            override suspend fun invoke(value: Any?): Boolean = (value as Int) < 3
        })
        assertEquals(listOf(1, 2), collected(whileSmall))
        val failing = TaskBridge(11, object : CollectorBlock {
            override suspend fun invoke(collector: Collector) {
                collector.emit(1)
                throw IllegalStateException("boom")
            }
        }, ChainedFlow(emptyList()))
        // Kind 12 keeps what was already emitted (1) and then lets the handler emit in place of
        // the failure, giving caught boom.
        val caught = TaskBridge(12, failing, object : CatchHandler {
            override suspend fun handle(collector: Collector, failure: Throwable) = collector.emit("caught " + failure.message)
        })
        assertEquals(listOf(1, "caught boom"), collected(caught))
    }

    @Test
    fun bitmapPoolTakesFromItsBucketsAndHandsOutOnlyReusableBitmaps() {
        // The bucket map is wired by hand, with one bucket as both head and tail; 400 is the byte
        // size of a 10x10 ARGB_8888 bitmap at 4 bytes per pixel.
        val pool = TaskBridge()
        val buckets = pool.secondary as BucketMap
        val bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        val bucket = BitmapBucket(400).apply { values.add(bitmap) }
        buckets.buckets.put(400, bucket)
        buckets.head = bucket
        buckets.tail = bucket
        @Suppress("UNCHECKED_CAST")
        (pool.primary as HashSet<Any?>).add(bitmap)
        // The bitmap is in both the bucket and the primary set, so takeBitmap hands it out and
        // removes it from the set.
        assertSame(bitmap, pool.takeBitmap(400))
        assertFalse((pool.primary as HashSet<*>).contains(bitmap))
        // A copy that was never put into the primary set is not handed out, so the same size now
        // yields null.
        bucket.values.add(bitmap.copy(Bitmap.Config.ARGB_8888, false))
        assertNull(pool.takeBitmap(400))
        bucket.values.add(bitmap)
        // takeLastBitmap returns the bitmap from the tail bucket even though it left the set
        // earlier, and emptying that bucket removes the 400 entry from the map.
        assertSame(bitmap, pool.takeLastBitmap())
        assertNull(buckets.buckets.get(400))
        // Null is never reusable.
        assertFalse(TaskBridge.isReusable(null))

        // Creates a 10x5 bitmap from BitmapPool and wraps it in a reference from RefFactory; the
        // LeakHandler ignores leak reports.
        val ref = TaskBridge(BitmapPool(), RefFactory(object : LeakHandler { override fun reportLeak(ref: ResourceRef) {} })).createBitmap(10, 5, Bitmap.Config.ARGB_8888)
        val created = ref.get() as Bitmap
        assertEquals(10, created.width)
        assertEquals(5, created.height)
        // Closing the reference releases the bitmap, after which get() returns null.
        ref.close()
        assertNull(ref.get())
    }

    @Test
    fun memoryCacheLookupsAreCountedAsHitsAndMisses() {
        // A CacheStore backed by a map, which the cache under test uses for storage.
        val stored = HashMap<CacheKey?, ResourceRef?>()
        val store = object : CacheStore {
            override fun put(key: CacheKey?, ref: ResourceRef?): ResourceRef? = stored.put(key, ref)
            override fun get(key: CacheKey?): ResourceRef? = stored[key]
            override fun contains(matcher: KeyMatcher?): Boolean = stored.keys.any { matcher!!.matches(it) }
            override fun removeMatching(matcher: Matcher?): Int = stored.keys.filter { matcher!!.matches(it) }.onEach { stored.remove(it) }.size
        }
        val events = ArrayList<String>()
        val tracker = object : CacheTracker {
            override fun onCachePut(key: CacheKey?) { events.add("put") }
            override fun onCacheHit(key: CacheKey?) { events.add("hit") }
            override fun onCacheMiss(key: CacheKey?) { events.add("miss") }
        }
        // Kind 1 places the tracker around the store: each get reports a hit or a miss, and each
        // put reports a put.
        val cache = TaskBridge(1, store, tracker)
        val key = SimpleCacheKey("k")
        assertNull(cache.get(key))
        cache.put(key, ResourceRef.create("v", null, null))
        assertEquals("v", cache.get(key)!!.get())
        // The events come in call order: a miss on the empty store, the put, then the hit.
        assertEquals(listOf("miss", "put", "hit"), events)
        assertTrue(cache.contains(KeyMatcher { it == key }))
        // removeMatching returns how many entries it removed, here the single key.
        assertEquals(1, cache.removeMatching(Matcher { it == key }))
    }

    @Test
    fun constraintStatesStoreEveryEntryOfTheSet() {
        // Namespace processing is on so that android:id attributes resolve through the android
        // namespace URI.
        val xml = Xml.newPullParser().apply {
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            setInput(StringReader("""<ConstraintSet xmlns:android="http://schemas.android.com/apk/res/android" android:id="@12"><Guideline android:id="3"/>""" +
                """<Constraint android:id="4"><Layout android:layout_width="10"/></Constraint></ConstraintSet>"""))
            // nextTag moves the parser to the ConstraintSet start tag before parsing begins.
            nextTag()
        }
        // the layout's parser: the pull parser, with resource values read as numbers
        val parser = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmlResourceParser::class.java)) { _, method, args ->
            when (method.name) {
                "getAttributeResourceValue" -> xml.getAttributeValue(args[0] as String, args[1] as String)?.toInt() ?: args[2]
                "close" -> null
                else -> XmlPullParser::class.java.getMethod(method.name, *method.parameterTypes).invoke(xml, *args.orEmpty())
            }
        } as XmlResourceParser
        // Parsed sets are stored here by their id, so this set ends up under 12.
        val sets = SparseArray<ConstraintSetData>()
        // Kind 0 reads each Guideline and Constraint child of the set into its constraints map,
        // keyed by the child's id.
        TaskBridge(0, null, sets).parseConstraintStates(app, parser)
        val constraints = sets[12].constraints
        // A Guideline child gets a layout flagged as a guideline, and a Constraint keeps its
        // Layout attributes by name as raw strings.
        assertTrue(constraints[3]!!.layout.isGuideline)
        assertEquals("10", constraints[4]!!.layout.values["layout_width"])
    }

    @Test
    fun rolloutsTakeTheParameterValueFromTheActiveThenTheDefaultConfig() {
        val active = ConfigCache().apply { put(ConfigContainer(JSONObject().put("p1", "v1"), JSONArray(), 0)) }
        val metadata = JSONArray().put(JSONObject().put("rolloutId", "r1").put("variantId", "b").put("affectedParameterKeys", JSONArray().put("p2").put("p1")))
        val defaults = ConfigCache().apply { put(ConfigContainer(JSONObject().put("p2", "d2"), JSONArray(), 0)) }
        // Kind 2 reads the rollout metadata of the fetched container and resolves parameter values
        // from the active cache, then from the defaults.
        val state = TaskBridge(2, active, defaults).parseRolloutsState(ConfigContainer(JSONObject(), metadata, 7))
        // Of the two affected keys, the single rollout takes p2, whose value d2 comes from the
        // defaults because the active config lacks it, and whose version 7 comes from the fetched
        // container.
        val rollout = state.rollouts.single() as RolloutBuilder.Rollout
        assertEquals("p2", rollout.parameterKey)
        assertEquals("d2", rollout.parameterValue)
        assertEquals(7L, rollout.version)
        // An entry with no variantId and no affected keys makes parsing throw RemoteConfigError
        // instead of being skipped.
        val broken = JSONArray().put(JSONObject().put("rolloutId", "r1").put("affectedParameterKeys", JSONArray()))
        assertTrue(runCatching { TaskBridge(2, active, defaults).parseRolloutsState(ConfigContainer(JSONObject(), broken, 7)) }
            .exceptionOrNull() is app.configerrors.RemoteConfigError)
    }

    @Test
    fun triggerRegistrationFailuresAreDroppedRequeuedOrRetriedLater() {
        val host = MeasurementHost("app1")
        val registrar = TriggerRegistrar(host) {}
        val uri = TriggerUriRecord("https://t/1", 2, 1000L)
        // Kind 3 handles a failed registration: a SecurityException drops the URI, saving its
        // source 2 in the uriSources preference and queueing nothing for retry.
        TaskBridge(3, uri, registrar).handleRegistrationError(SecurityException("no permission"))
        assertEquals(listOf(2), host.store.uriSourcesPref.get()!!.getIntArray("uriSources")!!.toList())
        assertTrue(registrar.pendingUris().isEmpty())

        // A Background restricted message sets the restriction flag and requeues the URI with a
        // retry delay of 1 second.
        TaskBridge(3, uri, registrar).handleRegistrationError(IllegalStateException("Background restricted"))
        assertTrue(registrar.backgroundRestricted)
        assertEquals(listOf(uri), registrar.pendingUris())
        assertEquals(1, registrar.retryDelaySeconds)

        // Any other failure also retries, and the delay grows from 1 to 2.
        TaskBridge(3, uri, registrar).handleRegistrationError(RuntimeException("timeout"))
        assertEquals(2, registrar.retryDelaySeconds)

        val configs = MeasurementConfigs().apply { flagsByApp["app1"] = mapOf("f" to "1") }
        // Kind 4 looks up a flag in the configs of the app it was given, and an app with no
        // configs yields null.
        assertEquals("1", TaskBridge(4, "app1", configs).zza("f"))
        assertNull(TaskBridge(4, "app2", configs).zza("f"))
    }

    @Test
    fun gradientStopsTraceParamsSignatureErrorsAndApkRecovery() {
        // Two lists build gradient stops: the ints become an IntArray in primary and the positions
        // a FloatArray in secondary.
        val stops = TaskBridge(arrayListOf(1, 2, 3), arrayListOf(0f, .25f, 1f))
        assertEquals(listOf(1, 2, 3), (stops.primary as IntArray).toList())
        // Three int arguments get positions 0, 0.5 and 1.
        assertEquals(listOf(0f, .5f, 1f), (TaskBridge(1, 2, 3).secondary as FloatArray).toList())
        // Each added param is formatted as name: value and kept in the order added.
        val trace = TaskBridge("section").addIntParam(3, "count").addParam(true, "flag")
        assertEquals(listOf("count: 3", "flag: true"), trace.secondary)
        trace.flushLog()
        // Code 1 raises IllegalArgumentException naming valueParameters, while code 5 raises
        // IllegalStateException instead.
        val argument = runCatching { TaskBridge.throwNullArgument(1) }.exceptionOrNull()
        assertTrue(argument is IllegalArgumentException && argument.message!!.contains("'valueParameters'"))
        assertTrue(runCatching { TaskBridge.throwNullArgument(5) }.exceptionOrNull() is IllegalStateException)
        // A map argument becomes a lookup function held in secondary.
        assertEquals(1, (TaskBridge(mapOf("a" to 1)).secondary as (Any?) -> Any?).invoke("a"))

        val apk = File.createTempFile("base", ".apk")
        // When the base APK at sourceDir exists, recover returns false without throwing.
        assertFalse(TaskBridge(9, withApk(apk.path), BaseApkPathHistory(5)).recover(UnsatisfiedLinkError("x"), emptyArray()))
        val noApk = withApk("/missing/base.apk")
        // A missing base APK makes recover throw NoBaseApkException, and its message names the
        // path.
        val error = runCatching { TaskBridge(9, noApk, BaseApkPathHistory(5)).recover(UnsatisfiedLinkError("x"), emptyArray()) }.exceptionOrNull()
        assertTrue(error is NoBaseApkException && error.message!!.contains("/missing/base.apk"))
    }

    @Test
    fun encodedImageIsWrittenToDiskAndLeavesTheStagingArea() {
        val source = File.createTempFile("img", ".jpg").apply { writeText("jpeg bytes") }
        val cache = DiskImageCache(File(app.cacheDir, "images"))
        val key = SimpleCacheKey("https://x/1.jpg")
        // The encoded image reads its bytes from the temp file through this stream supplier.
        val image = EncodedImage({ FileInputStream(source) })
        cache.store.put(key, image)
        // Kind 0 writes the staged image to the key's file and then removes it from the store.
        TaskDispatcher(cache, key, image, 0).run()
        assertEquals("jpeg bytes", cache.fileFor(key).readText())
        assertNull(cache.store.get(key))
    }

    @Test
    fun purchaseHistoryIsQueriedThroughTheBillingClientByReflection() {
        // The logged history is shared between tests, so it is emptied before the query.
        PurchaseLogger.history.clear()
        val client = FakeBillingClient()
        val method = FakeBillingClient::class.java.getMethod("queryPurchaseHistoryAsync", String::class.java, HistoryListener::class.java)
        val wrapper = LegacyBillingWrapper(client, FakeBillingClient::class.java, HistoryListener::class.java, method)
        val done = HistoryCallback(BillingClientVersion("V2_V4"), app, 1)
        // The SUBS type reaches the client as subs, and the original JSON of each returned record
        // lands in PurchaseLogger.history.
        wrapper.queryPurchaseHistory(ProductType.SUBS, done)
        assertEquals("subs", client.queriedType)
        assertEquals(listOf("{\"productId\":\"gold\"}"), PurchaseLogger.history)
    }

    @Test
    fun loginResultsEndInSuccessOrInTheServiceError() {
        val request = LoginRequest("app", setOf("email"))
        val web = WebLoginHandler()
        // Kind 10 finishes a web login: an error entry gives an SdkException result, and an access
        // token gives the bundle itself.
        TaskDispatcher(web, request, Bundle().apply { putString("error", "denied") }, 10).run()
        assertTrue(web.result is sdk.SdkException)
        TaskDispatcher(web, request, Bundle().apply { putString("access_token", "t") }, 10).run()
        assertEquals("t", (web.result as Bundle).getString("access_token"))
        val native = NativeLoginHandler()
        val failed = Bundle().apply { putInt("error_code", 190); putString("error_type", "OAuthException"); putString("error_message", "expired") }
        // Kind 11 turns a native login's error bundle into type, message and code, with 190 as a
        // string.
        TaskDispatcher(native, request, failed, 11).run()
        assertEquals(listOf("OAuthException", "expired", "190"), native.result)
    }

    @Test
    fun crashKeysAreStoredAsStringsAndIntentTasksAlwaysComplete() {
        val done = TaskCompletionSource<Void>()
        // Values of mixed types: numbers must be stored as their string forms, such as 1.5 for the
        // Double, while null stays null.
        val keys = hashMapOf<String, Any?>("s" to "x", "n" to 5, "l" to 6L, "d" to 1.5, "gone" to null)
        // kind 6 waits for the reporter's executor, so it runs off the main thread
        Thread { TaskDispatcher(keys, AppInstance("crash-app"), done, 6).run() }.apply { start(); join() }
        assertTrue(done.task.isSuccessful)
        assertEquals(mapOf("s" to "x", "n" to "5", "l" to "6", "d" to "1.5", "gone" to null),
            CrashReporter.getInstance(AppInstance("crash-app")).customKeys.getAttributes())

        val handled = TaskCompletionSource<Void>()
        val service = object : EnhancedIntentService() {
            override fun handleIntent(intent: Intent) = throw IllegalStateException("bad intent")
        }
        // handleIntent throws and the failure escapes run(), yet the completion source is still
        // completed, so anything waiting on it is released.
        assertTrue(runCatching { TaskDispatcher(service, Intent("x"), handled, 19).run() }.isFailure)
        assertTrue(handled.task.isComplete)
    }

    @Test
    fun attributionInternalsStoreTheReferrerTrackFailuresAndRunTasksInOrder() {
        val receiver = AFa1tSDK()
        // Kind 15 copies the intent's referrer extra into the receiver.
        TaskDispatcher(receiver, app, Intent().putExtra("referrer", "utm_source=x"), 15).run()
        assertEquals("utm_source=x", receiver.referrer)
        val tracker = AFd1uSDK()
        val failure = RuntimeException("send failed")
        // Kind 16 keeps the failure object itself, not a copy or wrapper, as the tracker's last
        // failure.
        TaskDispatcher(tracker, failure, "upload", 16).run()
        assertSame(failure, tracker.lastFailure)
        val order = LinkedBlockingQueue<String>()
        // Kind 17 runs the task before the runnable; the queue is polled with a timeout, so the
        // test also passes if they run on another thread.
        TaskDispatcher(AFj1sSDK(), AFi1aSDK { order.add("task") }, Runnable { order.add("then") }, 17).run()
        assertEquals("task", order.poll(5, TimeUnit.SECONDS))
        assertEquals("then", order.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun emojiLoaderWithoutAFontProviderFailsAndStopsItsExecutor() {
        var failure: Throwable? = null
        val callback = object : LoadCallback {
            override fun onLoaded(metadata: Any?) {}
            override fun onFailed(throwable: Throwable) { failure = throwable }
        }
        val executor = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())
        // Kind 12, with no font provider available, reports a failure naming the font provider to
        // the callback and shuts the executor down.
        TaskDispatcher(BackgroundEmojiLoader(app), callback, executor, 12).run()
        assertTrue(failure!!.message!!.contains("font provider"))
        assertTrue(executor.isShutdown)
    }

    @Test
    fun specialEffectsEndTheirOperationAndReceiversComeAndGo() {
        val operation = W_2(Y.VISIBLE, Fragment())
        val signal = CancellationSignal()
        operation.e.add(signal)
        // Cancelling the signal that was added to the operation completes that operation.
        object : Effect(operation, signal) {}.cancelSignal()
        assertTrue(operation.isComplete)

        val container = FrameLayout(app)
        val transition = W_2(Y.GONE, Fragment())
        val holder = object : h_2(container) { override fun g() {} }
        // Kind 14 ends the transition for the view in the container, marking the operation
        // complete.
        TaskDispatcher(holder, android.view.View(app), d_2(transition), 14).run()
        assertTrue(transition.isComplete)

        val registrar = object : Effect(w_2(app)) {}
        registrar.register()
        app.sendBroadcast(Intent("fragments.SPECIAL_EFFECT"))
        // Idling the main looper delivers the broadcast before the effect unregisters, so only
        // this first broadcast is counted.
        shadowOf(Looper.getMainLooper()).idle()
        registrar.unregister()
        app.sendBroadcast(Intent("fragments.SPECIAL_EFFECT"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, registrar.received)

        val tracker = InitializationTrackerHolder.Tracker()
        // Kind 20 puts the state into the tracker's state data and records the status as
        // InitState.lastStatus.
        TaskDispatcher(InitState.INITIALIZED, tracker, InitStatus.SUCCEEDED, 20).run()
        assertEquals(InitState.INITIALIZED, tracker.stateData.d())
        assertEquals(InitStatus.SUCCEEDED, InitState.lastStatus)
    }

    @Test
    fun featureCallbacksSwitchTheirFeaturesOn() {
        // SdkManager is given the application before any callback runs.
        SdkManager.INSTANCE.application = app
        // Cleared first, so the assertions show that a(false) leaves it off and that only a(true)
        // sets it.
        x1.v_2.l = false
        ActionHandler(12).a(false)
        assertFalse(x1.v_2.l)
        ActionHandler(12).a(true)
        assertTrue(x1.v_2.l)

        // The settings of the current app carry a default entry that lists email, which handler 19
        // picks up.
        S2.E_2.settingsByApp[x1.v_2.b()] = S2.E_2.Settings().apply {
            u = JSONArray().put(JSONObject().put("key", "_MTSDK_Default_").put("value", JSONArray().put("email")))
        }
        J1.i.b = false
        ActionHandler(19).a(true)
        assertTrue(J1.i.c.contains("email"))
        assertTrue(J1.i.b)

        val urls = ArrayList<String>()
        // The transport records the URL and answers with an empty data array, and the finally
        // block clears it so no later code sees the override.
        x1.C_2.transport = x1.C_2.Transport { url, _, _ -> urls.add(url); JSONObject().put("data", JSONArray()) }
        try {
            ActionHandler(25).a(true)
        } finally {
            x1.C_2.transport = null
        }
        // Handler 25 makes exactly one request, to the cloudbridge_settings path, and keeps the
        // response.
        assertTrue(urls.single().endsWith("/cloudbridge_settings"))
        assertTrue(A1.c_2.cloudbridgeSettings!!.has("data"))
        // The DELEGATE constant makes get() return a gesture handler root view manager.
        assertTrue(ActionHandler(ActionHandler.DELEGATE).get() is RNGestureHandlerRootViewManager)
    }

    /**
     * Reports the given path as sourceDir, so recover treats it as the base APK.
     */
    private fun withApk(path: String): Context = object : ContextWrapper(app) {
        override fun getApplicationInfo(): ApplicationInfo = ApplicationInfo().apply { sourceDir = path }
    }

    /** A special effect that counts the broadcasts it receives. */
    private abstract class Effect : SpecialEffect {
        /**
         * Counts onReceive calls, one per delivered broadcast.
         */
        var received = 0

        /**
         * Used with a cancellation signal, while the delegate constructor below is used for
         * broadcast registration.
         */
        constructor(operation: W_2, signal: CancellationSignal) : super(operation, signal)

        constructor(delegate: w_2) : super(delegate)

        /**
         * Both register() and the test's broadcasts use this action, which is what ties them
         * together.
         */
        override fun getIntentFilter(): IntentFilter = IntentFilter("fragments.SPECIAL_EFFECT")

        override fun getRequestCode(): Int = 1

        override fun onReceive() {
            received++
        }
    }
}

/** Play Billing's purchase history listener, as the app reaches it by reflection. */
interface HistoryListener {
    fun onPurchaseHistoryResponse(result: Any?, records: List<Any?>?)
}

/** A purchase history record with its JSON. */
class FakePurchaseRecord(private val json: String) {
    fun getOriginalJson(): String = json
}

/** A billing client whose history holds one purchase. */
class FakeBillingClient {
    /**
     * Holds the type string the wrapper passed in, subs for SUBS.
     */
    var queriedType: String? = null

    fun queryPurchaseHistoryAsync(type: String, listener: HistoryListener) {
        queriedType = type
        // Answers synchronously with one record, so the history is complete once
        // queryPurchaseHistory returns.
        listener.onPurchaseHistoryResponse(null, listOf(FakePurchaseRecord("{\"productId\":\"gold\"}")))
    }
}

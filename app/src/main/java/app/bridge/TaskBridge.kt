/*
 * Lets one class serve many unrelated roles, picked by the integer kind each constructor sets,
 * with two untyped slots, primary and secondary, whose contents depend on that constructor. Each
 * method casts the slots to the types its role needs, so a method called on an instance built for
 * another role fails at the cast. The roles are a cache wrapper that reports puts, hits and misses
 * to a tracker, a release callback for counting-cache entries, a bitmap pool with size buckets in
 * LRU order, flow operators chosen by kind in collect, tracking-config and geofence preference
 * handling, a Firebase auth parameter bundle and token continuation, rollout parsing, measurement
 * trigger retry handling and constraint-set XML parsing. The only shared state across instances is
 * the pair of companion fields that updateGeofenceCapability compares and updates.
 */
package app.bridge

import app.authflow.LinkSettings
import app.authflow.LinkSettingsBuilder
import app.authflow.TokenResult
import app.authuser.SignedInUser
import app.bitmappool.BitmapBucket
import app.bitmappool.BitmapPool
import com.facebook.imagepipeline.memory.MemoryChunkPool as MemoryPool
import app.bitmaps.BitmapSizes
import com.facebook.cache.common.CacheKey
import app.callbacks.Callback
import com.facebook.common.internal.Preconditions as Checks
import app.common.Matcher
import app.configerrors.RemoteConfigError
import app.constraints.ConstraintEntry
import app.constraints.ConstraintSetData
import app.constraints.CustomAttributes
import app.core.AppInstance
import app.dispatch.CacheEntry
import app.dispatch.CacheStore
import app.dispatch.CacheTracker
import app.dispatch.CountingCache
import app.dispatch.CountingMap
import app.dispatch.SizeMeasurer
import app.flow.ChainedFlow
import app.flow.Collector
import app.flow.CountingCollector
import app.flow.FlowCatch
import app.flow.FlowSource
import app.flowinternal.AbortFlowError
import app.flowinternal.CheckedCollector
import app.flowops.CatchHandler
import app.flowops.FlowTransform
import app.flowops.ForwardingCollector
import geofence.GeofenceServiceHelper as GeofenceClient
import geofence.GeofenceProxy as GeofenceServiceProxy
import com.facebook.common.logging.FLog
import app.lambdas.CollectorBlock
import app.lambdas.FlowBlock
import app.lambdas.IndexedBlock
import app.leaks.LeakHandler
import app.listeners.EventListenerAdapter
import logging.SdkLogger as Logs
import app.lru.BucketMap
import app.match.KeyMatcher
import app.measurement.DelayedTask
import app.measurement.EventHook
import app.measurement.EventInterceptor
import app.measurement.Flags
import app.measurement.MeasurementComponent
import app.measurement.MeasurementConfigs
import app.measurement.MeasurementHost
import app.measurement.MeasurementLog
import app.measurement.MeasurementService
import app.measurement.TriggerRegistrar
import app.measurement.TriggerUriRecord
import app.measurementapi.MeasurementApi
import app.nullability.StateLookup
import app.permissions.PermissionChecker
import app.pool.SizedPool
import app.references.RefFactory
import app.refs.Releaser
import app.refs.ResourceRef
import app.remoteconfig.ConfigCache
import app.remoteconfig.ConfigContainer
import app.rollouts.RolloutBuilder
import app.rollouts.RolloutsSnapshot
import app.compat.util.SdkCoordinator
import app.compat.util.SdkUtils as SdkPrefs
import com.facebook.soloader.recovery.RecoveryStrategy as LinkErrorRecovery
import com.facebook.common.memory.PooledByteStreams
import com.facebook.soloader.recovery.BaseApkPathHistory
import app.storage.AppPrefsEditor
import prefs.PrefsFactory
import app.storagemanager.NamedStorage
import app.tasks.FlagTask
import app.text.JsUtils as Strings
import app.tracking.TrackingConfig
import app.types.TypeRef
import app.tracking.EventBatcher as UserDataStore
import app.compat.util.TaskExecutor
import error.report.ErrorUtils

import android.content.Context
import android.content.Intent
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.graphics.Color
import android.location.LocationManager
import android.os.Bundle
import android.os.Parcel
import android.os.RemoteException
import android.util.Log
import android.util.SparseArray
import android.util.Xml

import com.minevel.aiqua.sdk.NotificationJobIntentService
import com.facebook.soloader.NoBaseApkException
import com.facebook.soloader.SoSource
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.firebase_auth_api.zzaeu
import com.google.android.gms.internal.measurement.zzo
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Collections

import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref.IntRef

import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Implements many interfaces at once, but each interface method works only for the constructors
 * that put matching objects into primary and secondary; nothing checks kind before the casts
 * except collect.
 */
class TaskBridge : CacheStore, SizeMeasurer, Releaser, FlowSource, zzo, EventHook, LinkErrorRecovery, Callback, Continuation<
        Any?, Any?> {
    /**
     * Set once by every constructor; collect branches on it (8, 11, 12, 13, anything else), while
     * every other method ignores it and relies on the slot types instead.
     */
    @JvmField
    val kind: Int
    /**
     * Role-specific first slot, such as a delegate cache, a context, a bitmap pool, a section
     * name, a bundle or an upstream flow, depending on the constructor used.
     */
    @JvmField
    var primary: Any? = null
    /**
     * Role-specific second slot, such as a tracker, a weak context, a bucket map, a parameter list
     * or a second config cache; being a public var, callers can also set it after construction.
     */
    @JvmField
    var secondary: Any? = null
    /**
     * Leaves both slots null, so any method that casts them fails until they are assigned through
     * the public fields.
     */
    constructor(kind: Int) {
        this.kind = kind
        this.primary = null
        this.secondary = null
    }
    /**
     * General form used where the caller supplies both slots directly, for example the flow kinds
     * that collect dispatches on.
     */
    constructor(kind: Int, primary: Any?, secondary: Any?) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }
    /**
     * Kind 19 keeps the component in secondary and leaves primary null.
     */
    constructor(primary: MeasurementComponent) {
        this.kind = 19
        this.secondary = primary
    }
    /**
     * Kind 27 for tracking config: the context is held weakly, so once it is collected
     * loadTrackingConfig returns defaults and saveTrackingConfig skips the preference write.
     */
    constructor(context: Context, userStore: UserDataStore?) {
        this.kind = 27
        this.primary = userStore
        this.secondary = WeakReference(context)
    }
    /**
     * The slots are filled in swapped order: the first argument goes to secondary and the second
     * to primary.
     */
    constructor(other: Any?, value: Any?, kind: Int, flag: Boolean) {
        this.kind = kind
        this.secondary = other
        this.primary = value
    }
    /**
     * Kind 6 keeps the checker in secondary, registers a listener adapter wrapping this instance
     * with the api, and only then sets primary to an empty set.
     */
    constructor(api: MeasurementApi, checker: PermissionChecker) {
        this.kind = 6
        this.secondary = checker
        val listener = EventListenerAdapter(this, 0)
        api.registerListener(listener)
        this.primary = HashSet<Any?>()
    }

    /**
     * Kind 16: primary is the context whose preferences and coordinator updateGeofenceCapability
     * uses, secondary is the checker that supplies permission results and the location manager.
     */
    constructor(context: Context, locationManager: PermissionChecker) {
        this.kind = 16
        this.primary = context
        this.secondary = locationManager
    }

    /**
     * Kind 28 builds the parameter bundle in primary from the auth instance; the custom-parameters
     * bundle kept in secondary is the same object placed under KEY_PROVIDER_CUSTOM_PARAMS.
     */
    constructor(providerId: String?, auth: FirebaseAuth) {
        this.kind = 28
        val bundle = Bundle()
        this.primary = bundle
        val customParams = Bundle()
        this.secondary = customParams
        val app = auth.a
        app.ensureAlive()
        bundle.putString("com.google.firebase.auth.KEY_API_KEY", app.options.apiKey)
        bundle.putString("com.google.firebase.auth.KEY_PROVIDER_ID", providerId)
        bundle.putBundle("com.google.firebase.auth.KEY_PROVIDER_CUSTOM_PARAMS", customParams)
        bundle.putString("com.google.firebase.auth.internal.CLIENT_VERSION",
            zzaeu.zza().zzb()
        )
        bundle.putString("com.google.firebase.auth.KEY_TENANT_ID", auth.b())
        val currentApp = auth.a
        currentApp.ensureAlive()
        bundle.putString("com.google.firebase.auth.KEY_FIREBASE_APP_NAME", currentApp.name)
        bundle.putString("com.google.firebase.auth.KEY_CUSTOM_AUTH_DOMAIN", auth.B)
    }
    /**
     * Kind 25: primary is the section name that flushLog passes on, secondary collects the "key:
     * value" lines that addIntParam and addParam append.
     */
    constructor(sectionName: String) {
        this.kind = 25
        this.primary = sectionName
        this.secondary = ArrayList<String>()
    }
    /**
     * Kind 22 pairs a memory chunk pool with the pooled byte streams helper.
     */
    constructor(pool: MemoryPool, pooledByteStreams: PooledByteStreams) {
        this.kind = 22
        this.primary = pool
        this.secondary = pooledByteStreams
    }
    /**
     * Kind 0 backs createBitmap: primary is the pool the bitmaps come from, secondary the factory
     * whose leak handler goes into each returned reference.
     */
    constructor(bitmapPool: BitmapPool, closeableReferenceFactory: RefFactory) {
        this.kind = 0
        this.primary = bitmapPool
        this.secondary = closeableReferenceFactory
    }
    /**
     * Kind 21 backs takeBitmap and takeLastBitmap: primary is the set of values currently held,
     * secondary the size-keyed buckets kept in LRU order.
     */
    constructor() {
        this.kind = 21 // Bitmap Pool
        this.primary = HashSet<Any?>()
        this.secondary = BucketMap()
    }
    /**
     * Kind 26 keeps valueParameters in primary and an empty error list in secondary; returnType
     * and typeParameters are not stored.
     */
    constructor(returnType: TypeRef?, valueParameters: List<*>?, typeParameters: ArrayList<*>?) {
        this.kind = 26
        val signatureErrors: List<*>? = Collections.EMPTY_LIST
        // throwNullArgument always throws, so the NullPointerException after each call is never
        // reached; it only marks the branch as ending.
        if (returnType == null) {
            throwNullArgument(0)
            throw NullPointerException()
        }
        if (valueParameters == null) {
            throwNullArgument(1)
            throw NullPointerException()
        }
        // signatureErrors is set to the empty list just above, so this check cannot fail.
        if (signatureErrors == null) {
            throwNullArgument(3)
            throw NullPointerException()
        }
        this.primary = valueParameters
        this.secondary = signatureErrors
    }
    /**
     * Kind 24: primary is the states map, secondary a lookup memoized through a NamedStorage with
     * the given label.
     */
    constructor(states: Map<*, *>) {
        this.kind = 24
        this.primary = states
        this.secondary = NamedStorage("Java nullability annotation states").memoize(StateLookup(this, 6))
    }
    /**
     * Kind 15 copies the two lists into primitive arrays of the first list's size; endPositions
     * must have at least that many elements or the copy throws IndexOutOfBoundsException. For
     * example, positions [10, 20] with [0.0, 0.7] become IntArray [10, 20] and FloatArray [0.0,
     * 0.7].
     */
    constructor(position: ArrayList<Int>, endPositions: ArrayList<Float>) {
        this.kind = 15
        val arraySize = position.size
        this.primary = IntArray(arraySize)
        this.secondary = FloatArray(arraySize)
        for (i in 0 until arraySize) {
            (this.primary as IntArray)[i] = position[i]
            (this.secondary as FloatArray)[i] = endPositions[i]
        }
    }
    /**
     * Two values spread at the fractions 0 and 1, for example (5, 9) gives [5, 9] paired with
     * [0.0, 1.0].
     */
    constructor(position: Int, endPosition: Int) {
        this.kind = 15
        this.primary = intArrayOf(position, endPosition);
        this.secondary = floatArrayOf(0f, 1f);
    }
    /**
     * Three values spread evenly at 0, 0.5 and 1.
     */
    constructor(position: Int, endPositions: Int, test: Int) {
        this.kind = 15
        this.primary = intArrayOf(position, endPositions, test);
        this.secondary = floatArrayOf(0f, .5f, 1f);
    }

    /**
     * Both fields are shared by every instance and start as null, so the first
     * updateGeofenceCapability call with non-null ids always sees a change and pushes the profile
     * value.
     */
    companion object {
        @JvmField
        var lastProviderKey: String? = null
        @JvmField
        var lastConfigId: String? = null

        /** Throws the error for a null argument or a null return value of a propagated signature. */
        @JvmStatic
        fun throwNullArgument(i: Int) {
            // Indices 4 to 7 describe a null return value (two format arguments,
            // IllegalStateException); every other index, 0 included, describes a null constructor
            // argument (three format arguments, IllegalArgumentException).
            val isArgument = i != 4 && i != 5 && i != 6 && i != 7
            val format = if (isArgument)
                "Argument for @NotNull parameter '%s' of %s.%s must not be null"
            else
                "@NotNull method %s.%s must not return null"
            val args = arrayOfNulls<Any>(if (isArgument) 3 else 2)
            // For example, i = 1 produces "Argument for @NotNull parameter 'valueParameters' of
            // kotlin/.../SignaturePropagator$PropagatedSignature.<init> must not be null", while i
            // = 5 produces "@NotNull method ...PropagatedSignature.getValueParameters must not
            // return null".
            when (i) {
                1 -> args[0] = "valueParameters"
                2 -> args[0] = "typeParameters"
                3 -> args[0] = "signatureErrors"
                4, 5, 6, 7 -> args[0] = "kotlin/reflect/jvm/internal/impl/load/java/components/SignaturePropagator\$PropagatedSignature"
                else -> args[0] = "returnType"
            }
            when (i) {
                4 -> args[1] = "getReturnType"
                5 -> args[1] = "getValueParameters"
                6 -> args[1] = "getTypeParameters"
                7 -> args[1] = "getErrors"
                else -> args[1] = "kotlin/reflect/jvm/internal/impl/load/java/components/SignaturePropagator\$PropagatedSignature"
            }
            if (isArgument) {
                args[2] = "<init>"
            }
            val message = String.format(format, *args)
            throw if (isArgument) IllegalArgumentException(message) else IllegalStateException(message)
        }

        /**
         * Returns false for null, recycled or immutable bitmaps, logging a warning for the last
         * two cases; only a mutable, live bitmap can be erased and reconfigured for reuse.
         */
        @JvmStatic
        fun isReusable(bitmap: Bitmap?): Boolean {
            if (bitmap == null) {
                return false
            }
            if (bitmap.isRecycled) {
                FLog.w("BitmapPoolBackend", "Cannot reuse a recycled bitmap: %s", bitmap)
                return false
            }
            if (!bitmap.isMutable) {
                FLog.w("BitmapPoolBackend", "Cannot reuse an immutable bitmap: %s", bitmap)
                return false
            }
            return true
        }
    }

    /**
     * The tracker is told about the put before delegating, so it is notified even when the
     * underlying store rejects the value and returns null.
     */
    override fun put(key: CacheKey?, ref: ResourceRef?): ResourceRef? {
        (secondary as CacheTracker).onCachePut(key)
        return (primary as CacheStore).put(key, ref)
    }

    override fun contains(matcher: KeyMatcher?): Boolean {
        return (primary as CacheStore).contains(matcher)
    }

    /**
     * Kind with a CacheEntry in primary and a CountingCache in secondary: drops one client from
     * the entry. The nested synchronized blocks use the same monitor, so they re-enter the lock
     * already held. checkState throws if the count is already 0, which is what a second release of
     * the same reference would hit.
     */
    override fun release(value: Any?) {
        val cache = secondary as CountingCache
        val entry = primary as CacheEntry
        // The reference to close is computed under the cache lock but closed after the lock is
        // released, and the cache re-reads its limits and trims only after that. Example:
        // clientCount 1 drops to 0 on a non-orphan entry, so the entry goes back to the exclusive
        // map and becomes a candidate for trimming.
        val toClose = synchronized(cache) {
            synchronized(cache) {
                Checks.checkState(entry.clientCount > 0)
                entry.clientCount--
            }
            synchronized(cache) {
                // An entry no client uses any more goes back to the exclusive entries
                if (!entry.isOrphan && entry.clientCount == 0) {
                    (cache.exclusiveEntries as CountingMap).put(entry.key, entry)
                }
            }
            cache.closeableRefFor(entry)
        }
        ResourceRef.closeSafely(toClose)
        cache.refreshParams()
        cache.trimToLimits()
    }

    /**
     * The argument must be a CacheEntry; its wrapped value is read from valueRef and measured by
     * the delegate measurer in primary.
     */
    override fun sizeOf(value: Any?): Int {
        val entry = value as CacheEntry
        val inner = entry.valueRef.get()
        return (primary as SizeMeasurer).sizeOf(inner)
    }

    override fun removeMatching(matcher: Matcher?): Int {
        return (primary as CacheStore).removeMatching(matcher)
    }

    /**
     * A null result counts as a miss and any non-null reference as a hit; the reference is
     * returned unchanged either way.
     */
    override fun get(key: CacheKey?): ResourceRef? {
        val ref = (primary as CacheStore).get(key)
        val tracker = secondary as CacheTracker
        if (ref == null) {
            tracker.onCacheMiss(key)
            return ref
        }
        tracker.onCacheHit(key)
        return ref
    }

    /**
     * Builder-style: appends one line and returns this for chaining, for example addIntParam(3,
     * "count") adds "count: 3".
     */
    fun addIntParam(paramValue: Int, key: String): TaskBridge {
        (secondary as ArrayList<String>).add("$key: ${paramValue.toString()}")
        return this
    }
    fun addParam(paramValue: Any, key: String): TaskBridge{
        (secondary as ArrayList<String>).add("$key: ${paramValue.toString()}")
        return this
    }

    /**
     * Load the config of the tracking configuration from shared preference.
     *
     * @return the config of the tracking configuration
     */
    fun loadTrackingConfig(): TrackingConfig {
        // When the context has been collected this returns TrackingConfig() without reading
        // preferences; otherwise missing keys default to location off, aaid on and auto-tracking
        // of opened URIs on.
        val context = (secondary as WeakReference<Context>).get() ?: return TrackingConfig()
        return PrefsFactory.open(context, "com.quantumgraph.sdk.data_trackers").run {
            TrackingConfig(getBoolean("null.location", false),
                getBoolean("null.aaid", true), getBoolean("null.auto_track_uri_opened", true)
            )
        }

    }

    /**
     * If the base apk exists, this only logs and returns false. If it is missing, it throws
     * NoBaseApkException carrying the path and the stream diagnostics, with the link error as the
     * cause.
     */
    override fun recover(error: UnsatisfiedLinkError, sources: Array<SoSource>): Boolean {
        // Kind with a Context in primary and a BaseApkPathHistory in secondary; only the existence
        // of the application's sourceDir file is checked.
        val ctx = (primary as Context)
        val apkPath = ctx.applicationInfo.sourceDir
        if (File(apkPath).exists()) {
            Log.w(
                "soloader.recovery.CheckBaseApkExists",
                "Base apk exists: $apkPath"
            )
        } else {
            // toString is taken after report, so the exception message includes anything report
            // writes into the builder.
            val message = Strings.builderOf(
                "Base apk does not exist: ", apkPath, ". "
            )
            (secondary as BaseApkPathHistory).report(message)
            throw NoBaseApkException(message.toString(), error)
        }
        return false
    }

    /**
     * Save the tracking config to shared preference.
     *
     * @param config the tracking config to be saved
     */
    fun saveTrackingConfig(config: TrackingConfig) {
        // The previous config is read before the write so that a change of the aaid flag can be
        // detected afterwards.
        val prevConfig = loadTrackingConfig()
        val logger = Logs.main
        logger.debug("Set the tracking config: %s", config)
        // If the context is gone nothing is written, but the aaid comparison below still runs
        // against the defaults returned by loadTrackingConfig.
        val context = (secondary as WeakReference<Context>).get()
        if (context != null) {
            val editor = AppPrefsEditor(PrefsFactory.open(context, "com.quantumgraph.sdk.data_trackers"))
            editor.putBoolean("null.location", config.location)
            editor.putBoolean("null.aaid", config.aaid)
            editor.putBoolean("null.auto_track_uri_opened", config.autoTrackUriOpened)
            // commit writes synchronously and reports success; only after a successful write are
            // the stored user details cleared and a fresh fetch queued.
            if (editor.editor.commit()) {
                val userStore = SdkCoordinator.getInstance(context).eventQueue
                val lock = userStore.lock
                lock.lock()
                try {
                    // The details are replaced with an empty JSONObject while holding the queue's
                    // lock, so readers holding the same lock never see a half-updated value.
                    userStore.details = JSONObject()
                } finally {
                    lock.unlock()
                }
                // Queues a "get_user_details" job on NotificationJobIntentService so the details
                // are fetched again under the new settings.
                val fetch = Intent(context, NotificationJobIntentService::class.java)
                fetch.setAction("get_user_details")
                NotificationJobIntentService.enqueueWork(context, fetch)
            } else {
                logger.warn("Failed to commit PII config change to sharePreference")
            }
        }
        // Example: a previous aaid of true and a new value of false schedules FlagTask(true,
        // store, 3) on the executor; nothing runs if primary holds no store.
        if (prevConfig.aaid != config.aaid) {
            (primary as UserDataStore?)?.let {
                TaskExecutor.execute(FlagTask(true, it, 3))
            }
        }
    }

    /**
     * Capability is true only when all three location permissions are granted, the gps and network
     * providers are enabled and the geofence service reports itself available; the result is then
     * stored in preferences and, when changed, pushed to the profile.
     */
    fun updateGeofenceCapability(): Boolean {
        val checker = secondary as PermissionChecker
        var capability: Boolean
        if (checker.isGranted("android.permission.ACCESS_COARSE_LOCATION") &&
            checker.isGranted("android.permission.ACCESS_FINE_LOCATION") &&
            checker.isGranted("android.permission.ACCESS_BACKGROUND_LOCATION") &&
            (checker.locationManager as LocationManager).isProviderEnabled("gps") &&
            (checker.locationManager as LocationManager).isProviderEnabled("network")
        ) {
            // The shared client is read under its lock; the !! throws NullPointerException if no
            // instance has been created yet, before the try below can catch it.
            val client = synchronized(GeofenceClient.LOCK) { GeofenceClient.instance }!!
            capability = true
            // Asks the geofence service over its binder whether it is available
            val serviceAvailable = try {
                val service = client.service()
                if (service != null) {
                    val proxy = service as GeofenceServiceProxy
                    val data = Parcel.obtain()
                    val reply = Parcel.obtain()
                    try {
                        data.writeInterfaceToken("com.minevel.sdk.geofence.IGeofenceService")
                        proxy.remote.transact(2, data, reply, 0)
                        reply.readException()
                        reply.readInt() != 0
                    } finally {
                        reply.recycle()
                        data.recycle()
                    }
                } else {
                    false
                }
            } catch (e: Throwable) {
                Logs.main.error(e, "check play service available failed")
                false
            }
            if (!serviceAvailable) {
                capability = false
            }
        } else {
            capability = false
        }
        val context = primary as Context
        // The profile is updated only when the stored capability differs or the app id or minevel
        // id changed since the last push in this process; otherwise only the preference write
        // below happens.
        if (SdkPrefs.getBooleanPreference(
                context,
                "aiq_geofencing_capable",
                false
            ) != capability || SdkCoordinator.appId != lastProviderKey || SdkCoordinator.getInstance(context).minevelId != lastConfigId) {

            SdkCoordinator.getInstance(context).setProfileValue(capability, "aiq_geofencing_capable")
            lastProviderKey = SdkCoordinator.appId
            lastConfigId = SdkCoordinator.getInstance(context).minevelId
            Logs.main.debug(
                "update geofence capability: %s=%b, %s, %s", "aiq_geofencing_capable", capability,
                lastProviderKey, lastConfigId)
        }
        // Runs on every call, so the stored preference always matches the value returned.
        SdkPrefs.setBooleanPreference(context, "aiq_geofencing_capable", capability)
        return capability

    }
    /** Whether user details are fetched with geofences: the capability as updateGeofenceCapability finds it. */
    fun isGeofencingEnabled(): Boolean = updateGeofenceCapability()

    /**
     * Takes a pooled bitmap big enough for the request and reconfigures it in place. The check
     * throws IllegalStateException if the pooled allocation is smaller than bytesPerPixel times
     * width times height; for instance, with 4 bytes per pixel a 100 by 50 request needs at least
     * 20000 bytes. The pool is passed as the releaser of the returned reference.
     */
    fun createBitmap(width: Int, height: Int, config: Bitmap.Config): ResourceRef {
        val size = BitmapSizes.sizeInBytes(width, height, config)
        val pool: SizedPool = primary as BitmapPool
        val bitmapField = pool.get(size) as Bitmap
        check(bitmapField.allocationByteCount >= BitmapSizes.bytesPerPixel(config) * (width * height))
        bitmapField.reconfigure(width, height, config)
        return ResourceRef.create(
            bitmapField, pool, (secondary as RefFactory).leakHandler as LeakHandler
        )
    }
    /**
     * Passes the section name held in primary to ErrorUtils.beginTrace.
     */
    fun flushLog() {
        ErrorUtils.beginTrace((primary as String))
    }
    /**
     * Takes a value from the bucket for the given size and moves that bucket to the front of the
     * LRU list. Returns the value only if it is a bitmap that can be reused.
     */
    fun takeBitmap(stageSize: Int): Bitmap? {
        // Uses two locks in turn: the bucket map's lock for the bucket and LRU list, then this
        // object's lock for the set of held values.
        val recyclerCollection = secondary as BucketMap
        var value: Any? = null
        synchronized(recyclerCollection) {
            // A size with no bucket leaves the LRU order untouched and the method returns null.
            val bucket = (recyclerCollection.buckets as SparseArray<*>).get(stageSize) as BitmapBucket?
            if (bucket != null) {
                value = bucket.values.pollFirst()
                // Only a bucket that is not already the head is unlinked and relinked at the head;
                // an emptied bucket stays in the map here, unlike in takeLastBitmap.
                if (recyclerCollection.head as BitmapBucket? !== bucket) {
                    recyclerCollection.unlink(bucket)
                    val lruHead = recyclerCollection.head as BitmapBucket?
                    if (lruHead == null) {
                        recyclerCollection.head = bucket
                        recyclerCollection.tail = bucket
                    } else {
                        bucket.next = lruHead
                        lruHead.prev = bucket
                        recyclerCollection.head = bucket
                    }
                }
            }
        }
        // The taken value leaves the held set even if the reusability check below rejects it, so a
        // rejected bitmap is dropped from the pool.
        if (value != null) {
            synchronized(this) {
                (primary as HashSet<Any?>).remove(value)
            }
        }
        val result = value as Bitmap?
        if (result != null && isReusable(result)) {
            // A reused bitmap is cleared to transparent so that no earlier pixels show through.
            result.eraseColor(Color.TRANSPARENT)
            return result
        }
        return null
    }

    /**
     * Removes and returns a value from the least recently used bucket, or null if the pool is
     * empty.
     */
    fun takeLastBitmap(): Any? {
        // The tail is the least recently used bucket, and pollLast takes the last value of its
        // queue.
        val recyclerCollection = secondary as BucketMap
        var value: Any? = null
        synchronized(recyclerCollection) {
            val bucket = recyclerCollection.tail as BitmapBucket?
            if (bucket != null) {
                value = bucket.values.pollLast()
                // An emptied bucket is unlinked and removed from the SparseArray, so a later
                // takeBitmap for that size finds no bucket and returns null.
                if (bucket.values.isEmpty()) {
                    recyclerCollection.unlink(bucket)
                    (recyclerCollection.buckets as SparseArray<*>).remove(bucket.key)
                }
            }
        }
        // Both exits return the same value; the held set is only touched when something was taken.
        if (value != null) {
            synchronized(this) {
                (primary as HashSet<Any?>).remove(value)
            }
            return value
        }
        return value
    }

    /**
     * Kinds 8, 11, 12 and 13 are the named operators; any other kind falls to the else branch,
     * which treats primary as the upstream TaskBridge and secondary as the per-value block.
     */
    override suspend fun collect(collector: Collector) {
        when (kind) {
            // Kind 8 collects the upstream in primary through a forwarder applying the transform
            // held in secondary.
            8 -> (primary as TaskBridge).collect(ForwardingCollector(collector, secondary as FlowTransform, 0))
            11 -> {
                // Runs the start block through a checked collector, then collects the next flow
                val checked = CheckedCollector(collector, coroutineContext)
                try {
                    (primary as CollectorBlock).invoke(checked)
                } finally {
                    // The intercepted state is released even if the start block throws; the
                    // chained flow in secondary is collected only when the block completes
                    // normally.
                    checked.releaseIntercepted()
                }
                (secondary as ChainedFlow).collect(collector)
            }
            12 -> {
                // Hands a failure of the upstream flow to the catch handler
                val failure = FlowCatch.catchImpl(primary as FlowSource, collector)
                if (failure != null) {
                    (secondary as CatchHandler).handle(collector, failure)
                }
            }
            // Kind 13 counts emitted values in an IntRef starting at 0 and passes that index with
            // each value to the block in secondary.
            13 -> (primary as TaskBridge).collect(CountingCollector(IntRef(), collector, secondary as IndexedBlock))
            else -> {
                // The forwarder runs the block for each value and may end collection early by
                // throwing an AbortFlowError that carries itself as owner.
                val forwarder = ForwardingCollector(secondary as FlowBlock, collector)
                try {
                    (primary as TaskBridge).collect(forwarder)
                } catch (e: AbortFlowError) {
                    // Only the abort raised by this forwarder ends the collection quietly
                    if (e.owner !== forwarder) {
                        throw e
                    }
                }
            }
        }
    }

    /**
     * Builds the rollouts state from the rollout metadata of the given config. Each parameter's
     * value is taken from the first config cache, then from the second one, else empty.
     */
    @Throws(RemoteConfigError::class)
    fun parseRolloutsState(
        configContainer: ConfigContainer
    ): RolloutsSnapshot {
        // primary and secondary must both be ConfigCache instances; fetchTime is the container's
        // version and is stamped on every rollout built.
        val rolloutsMetadata = configContainer.rolloutsMetadata
        val fetchTime = configContainer.version
        val currentRollouts = HashSet<Any?>()
        return try {
            for (i in 0 until rolloutsMetadata.length()) {
                val rolloutMetadata = rolloutsMetadata.getJSONObject(i)
                val rolloutId = rolloutMetadata.getString("rolloutId")
                val affectedParameterKeys =
                    rolloutMetadata.getJSONArray("affectedParameterKeys")
                // Only the first affected key is used; with two or more keys a warning is logged
                // and the rest are ignored.
                if (affectedParameterKeys.length() > 1) {
                    Log.w(
                        "FirebaseRemoteConfig",
                        String.format(
                            "Rollout has multiple affected parameter keys." +
                                    "Only the first key will be included in RolloutsState. " +
                                    "rolloutId: %s, affectedParameterKeys: %s",
                            rolloutId,
                            affectedParameterKeys
                        )
                    )
                }
                // optString gives "" when the key array is empty, so such a rollout is built with
                // an empty parameter key.
                val affectedParameterKey = affectedParameterKeys.optString(0, "")
                var affectedParameterValue =
                    (primary as ConfigCache).peek()?.let {
                        try {
                            it.configs.getString(affectedParameterKey)
                        } catch (e: JSONException) {
                            null
                        }
                    }
                // Example: a key missing from the first cache but holding "blue" in the second
                // gives "blue"; missing from both gives "".
                if (affectedParameterValue == null) {
                    affectedParameterValue = (secondary as ConfigCache).peek()?.let {
                        try {
                            it.configs.getString(affectedParameterKey)
                        } catch (e: JSONException) {
                            null
                        }
                    } ?: ""
                }
                val rollout = RolloutBuilder()
                if (rolloutId == null) {
                    throw NullPointerException("Null rolloutId")
                }
                rollout.rolloutId = rolloutId
                val variantId = rolloutMetadata.getString("variantId")
                if (variantId == null) {
                    throw NullPointerException("Null variantId")
                }
                rollout.variantId = variantId
                if (affectedParameterKey == null) {
                    throw NullPointerException("Null parameterKey")
                }
                rollout.parameterKey = affectedParameterKey
                rollout.parameterValue = affectedParameterValue
                rollout.version = fetchTime
                rollout.setFlags = rollout.setFlags or 1
                currentRollouts.add(rollout.build())
            }
            RolloutsSnapshot(currentRollouts)
        } catch (jsonException: JSONException) {
            throw RemoteConfigError(
                "Exception parsing rollouts metadata to create RolloutsState.",
                jsonException
            )
        }
    }

    /**
     * Only RemoteException is caught and logged as a warning, and only when the service has a
     * host; any other exception from the interceptor reaches the caller.
     */
    fun interceptEvent(origin: String?, name: String?, bundle: Bundle?, timestamp: Long) {
        try {
            (primary as EventInterceptor).intercept(origin, name, bundle, timestamp)
        } catch (e: RemoteException) {
            val host = (secondary as MeasurementService).host
            if (host != null) {
                val log = host.log
                MeasurementHost.ensureLogReady(log)
                log.warn.log(e, "Event interceptor threw exception")
            }
        }
    }

    /**
     * Continuation step for a token task: task.result is read directly, so a failed task surfaces
     * its error here instead of a token.
     */
    override fun then(task: Task<Any?>): Any? {
        val tokenResult = task.result as TokenResult
        val firebaseAuth = FirebaseAuth.getInstance(AppInstance.forName(
            (secondary as SignedInUser).appName
        ))
        val token = tokenResult.token
        // A null or empty token throws here, before any settings are built or passed on.
        Preconditions.checkNotNull(token)
        Preconditions.checkNotEmpty(token)
        val authTag: String? = firebaseAuth.i_2
        // When the auth instance has a non-null i_2 it is copied into authTag, creating default
        // LinkSettings first if primary held none; with a null i_2 the settings in primary pass
        // through unchanged, even if null.
        var settings = primary as LinkSettings?
        if (authTag != null) {
            if (settings == null) {
                settings = LinkSettings(LinkSettingsBuilder())
            }
            settings.authTag = authTag
        }

        return firebaseAuth.e.zza(firebaseAuth.a, settings, token)
    }

    /**
     * Sorts the failure of one trigger registration into retry now, retry after a growing delay,
     * or drop. Without the classification flag, or with a null message, the category stays 2 and
     * the growing delay applies.
     */
    fun handleRegistrationError(e: Throwable) {
        val registrar = this.secondary as TriggerRegistrar
        registrar.ensureWorker()
        registrar.pending = false
        val host = registrar.host as MeasurementHost
        val classify = host.config.isEnabled(null, Flags.errorCategoriesFlag)
        // 1: retriable, 2: retry with growing delay, 3: drop the URI
        var sourceCategory = 2
        if (classify) {
            val message = e.message
            registrar.backgroundRestricted = false
            if (message != null) {
                // IllegalStateException, a "garbage collected" message or a
                // ServiceUnavailableException make the error retriable; otherwise only a
                // SecurityException whose message does not end in READ_DEVICE_CONFIG drops the
                // URI, and every other error keeps the growing delay.
                if (e !is IllegalStateException && !message.contains("garbage collected") &&
                    e.javaClass.simpleName != "ServiceUnavailableException"
                ) {
                    if (e is SecurityException && !message.endsWith("READ_DEVICE_CONFIG")) {
                        sourceCategory = 3
                    }
                } else {
                    if (message.contains("Background")) {
                        registrar.backgroundRestricted = true
                    }
                    sourceCategory = 1
                }
            }
        }
        // Shifts the category to 0, 1 or 2, which the branches below read as retriable, growing
        // delay and drop.
        sourceCategory--
        val uriSource = primary as TriggerUriRecord
        val log = host.log
        if (sourceCategory != 0) {
            // Dropping records the URI timestamp through persistUriSources, resets the delay to 1
            // and moves on to the next pending URI.
            if (sourceCategory != 1) {
                MeasurementHost.ensureLogReady(log)
                val appId = MeasurementLog.safeArg(host.identity().appId())
                log.error.log("registerTriggerAsync failed. Dropping URI. App ID, Throwable", appId, e)
                persistUriSources()
                registrar.retryDelaySeconds = 1
                registrar.processNext()
                return
            }
            // The URI goes back to the pending list; once the delay exceeds the configured
            // maximum, it is reset to 1 and no retry is scheduled.
            registrar.pendingUris().add(uriSource)
            if (registrar.retryDelaySeconds > (Flags.maxTriggerDelay.get(null) as Int)) {
                registrar.retryDelaySeconds = 1
                MeasurementHost.ensureLogReady(log)
                val appId = MeasurementLog.safeArg(host.identity().appId())
                val error = MeasurementLog.safeArg(e.toString())
                log.warn.log("registerTriggerAsync failed. May try later. App ID, throwable", appId, error)
                return
            }
            MeasurementHost.ensureLogReady(log)
            val appId = MeasurementLog.safeArg(host.identity().appId())
            val delayArg = MeasurementLog.safeArg(registrar.retryDelaySeconds.toString())
            val error = MeasurementLog.safeArg(e.toString())
            log.warn.log("registerTriggerAsync failed. App ID, delay in seconds, throwable", appId, delayArg, error)
            val delay = registrar.retryDelaySeconds
            if (registrar.retryTask == null) {
                registrar.retryTask = DelayedTask(registrar, host, 1)
            }
            // Schedules one retry after the current delay and doubles it, for example 1 s, then 2
            // s, then 4 s, until the value passes the maximum and the branch above resets it.
            registrar.retryTask!!.schedule(delay * 1000L)
            val current = registrar.retryDelaySeconds
            registrar.retryDelaySeconds = current + current
            return
        }
        // Retriable errors resend with no scheduled delay: the delay resets to 1 and the URI is
        // queued again for a later attempt.
        MeasurementHost.ensureLogReady(log)
        val appId = MeasurementLog.safeArg(host.identity().appId())
        val error = MeasurementLog.safeArg(e.toString())
        log.warn.log("registerTriggerAsync failed with retriable error. Will try later. App ID, throwable", appId, error)
        registrar.retryDelaySeconds = 1
        registrar.pendingUris().add(uriSource)
    }

    /**
     * Handles only the first "id" attribute, then stops scanning attributes; an element without
     * one stores nothing.
     */
    fun parseConstraintStates(context: Context?, parser: XmlResourceParser) {
        val stateSet = ConstraintSetData()
        val count = parser.attributeCount
        for (i in 0 until count) {
            val attributeName = parser.getAttributeName(i)
            if ("id" == attributeName) {
                val idString = parser.getAttributeValue(i)
                var id = -1
                // A resource-style id such as "@+id/header" is resolved by the name after the
                // slash, which needs a non-null context, or the !! throws.
                if (idString.contains("/")) {
                    id =
                        context!!.resources.getIdentifier(
                            idString.substring(idString.indexOf('/') + 1),
                            "id",
                            context.packageName
                        )
                }
                // Falls back to reading the text after the first character as a number, for
                // example "@12" gives 12; a non-numeric rest throws NumberFormatException, and a
                // single character only logs an error and leaves id at -1.
                if (id == -1) {
                    if (idString.length > 1) {
                        id = idString.substring(1).toInt()
                    } else {
                        Log.e("ConstraintLayoutStates", "error in parsing id")
                    }
                }
                try {
                    // Parsing starts from the parser's current event and runs until the matching
                    // ConstraintSet end tag or the document end.
                    var eventType = parser.eventType
                    var currentState: ConstraintEntry? = null
                    parsing@ while (eventType != XmlPullParser.END_DOCUMENT) {
                        when (eventType) {
                            XmlPullParser.START_DOCUMENT -> {
                                parser.name
                            }
                            XmlPullParser.START_TAG -> {
                                // Constraint, Guideline and Barrier open a new entry; PropertySet,
                                // Transform, Layout, Motion and CustomAttribute fill the open
                                // entry and throw RuntimeException with the line number when none
                                // is open. Other tags are skipped.
                                when (parser.name) {
                                    "Constraint"         -> {
                                        currentState = ConstraintSetData.fillFromAttributes(
                                            context,
                                            Xml.asAttributeSet(parser)
                                        )
                                    }
                                    "Guideline"          -> {
                                        currentState = ConstraintSetData.fillFromAttributes(
                                            context,
                                            Xml.asAttributeSet(parser)
                                        )
                                        currentState.layout.isGuideline = true
                                    }
                                    "Barrier"            -> {
                                        currentState = ConstraintSetData.fillFromAttributes(
                                            context,
                                            Xml.asAttributeSet(parser)
                                        )
                                        currentState.layout.helperType = 1
                                    }
                                    "PropertySet"        -> {
                                        if (currentState == null) {
                                            throw RuntimeException(
                                                "XML parser error must be within a Constraint "
                                                        + parser.lineNumber
                                            )
                                        }
                                        currentState.propertySet.fill(context, Xml.asAttributeSet(parser))
                                    }
                                    "Transform"          -> {
                                        if (currentState == null) {
                                            throw RuntimeException(
                                                "XML parser error must be within a Constraint "
                                                        + parser.lineNumber
                                            )
                                        }
                                        currentState.transform.fill(context, Xml.asAttributeSet(parser))
                                    }
                                    "Layout"             -> {
                                        if (currentState == null) {
                                            throw RuntimeException(
                                                "XML parser error must be within a Constraint "
                                                        + parser.lineNumber
                                            )
                                        }
                                        currentState.layout.fill(context, Xml.asAttributeSet(parser))
                                    }
                                    "Motion"             -> {
                                        if (currentState == null) {
                                            throw RuntimeException(
                                                "XML parser error must be within a Constraint "
                                                        + parser.lineNumber
                                            )
                                        }
                                        currentState.motion.fill(context, Xml.asAttributeSet(parser))
                                    }
                                    "CustomAttribute"    -> {
                                        if (currentState == null) {
                                            throw RuntimeException(
                                                "XML parser error must be within a Constraint "
                                                        + parser.lineNumber
                                            )
                                        }
                                        CustomAttributes.parse(
                                            context, parser,
                                            currentState.customAttributes
                                        )
                                    }
                                    else                 -> {}

                                }
                            }
                            XmlPullParser.END_TAG -> {
                                val name = parser.name
                                if ("ConstraintSet" == name) {
                                    break@parsing
                                }
                                // A closing Constraint, Guideline or Barrier stores the open entry
                                // under its view id. The `!!` fails when no entry is open.
                                if (name.equals("Constraint", ignoreCase = true) || name.equals("Guideline", ignoreCase = true) ||
                                    name.equals("Barrier", ignoreCase = true)
                                ) {
                                    val entry = currentState!!
                                    stateSet.constraints.put(entry.viewId, entry)
                                    currentState = null
                                }
                            }
                            else -> {}
                        }
                        eventType = parser.next()
                    }
                } catch (e: XmlPullParserException) {
                    // Parser and IO errors are only printed, so the set is still stored below with
                    // whatever entries were completed before the error.
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                (secondary as SparseArray<ConstraintSetData>).put(id, stateSet)
                break
            }
        }
    }

    /** Records this URI's timestamp and saves all URI sources and timestamps to the store. */
    fun persistUriSources() {
        // Kind with a TriggerUriRecord in primary and a TriggerRegistrar in secondary; the store
        // is made ready before each access.
        val host = (secondary as TriggerRegistrar).host as MeasurementHost
        val serviceTypedUriSources = host.store
        MeasurementHost.ensureStoreReady(serviceTypedUriSources)
        val typedValue = serviceTypedUriSources.uriTimestamps()
        val uriSource = primary as TriggerUriRecord
        // Keyed by source, so a newer timestamp for the same source replaces the older one.
        typedValue.put(uriSource.source, uriSource.timestamp)
        val store = host.store
        MeasurementHost.ensureStoreReady(store)
        // Flattens the map into two parallel arrays, for example entries {1: t1, 3: t3} give
        // uriSources [1, 3] and uriTimestamps [t1, t3], which are saved together in one bundle.
        val sourceTypes = IntArray(typedValue.size())
        val timestamps =
            LongArray(typedValue.size())
        for (i in 0 until typedValue.size()) {
            sourceTypes[i] = typedValue.keyAt(i)
            timestamps[i] = (typedValue.valueAt(i) as Long)
        }
        val b = Bundle()
        b.putIntArray("uriSources", sourceTypes)
        b.putLongArray("uriTimestamps", timestamps)
        store.uriSourcesPref.set(b)


    }

    /**
     * Looks up the table for the app id in primary among the configs' per-app flags and returns
     * the value for the key; a missing table, missing key or stored null all give null.
     */
    override fun zza(key: String?): String? {
        val table = (secondary as MeasurementConfigs).flagsByApp
            .get(primary as String?) as Map<*, *>?
        if (table != null && table.containsKey(key)) {
            return table[key] as String?
        }
        return null
    }
}

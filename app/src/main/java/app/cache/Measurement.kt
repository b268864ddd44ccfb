/*
 * Supplies the measurement service's parts; each is a Component that must be initialized before
 * ensureStarted or the check helpers accept it. AppServices builds one of each part for an app and
 * initializes them in its constructor, so they pass AppServices.checkInitialized from the start. A
 * flag keeps its default unless MeasurementConfig.settings holds a string under the flag's name.
 * ServiceClient holds calls in pending until a binder connects, then runs them in order. Checks
 * owns the upload components, and each UploadComponent raises one counter when built and another
 * when initialized.
 */
package app.cache

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/** A part of the measurement service: usable once initialized; [services] is its owner. */
open class Component(@JvmField val services: Any?) {
    /**
     * Set only by initialize; ensureInitialized and AppServices.checkInitialized read it.
     */
    var isInitialized = false
        private set
    /**
     * Set by ensureStarted; nothing here clears it.
     */
    var isStarted = false
        private set

    /**
     * Open so UploadComponent can count initializations; an override that skips super leaves
     * isInitialized false.
     */
    open fun initialize() {
        isInitialized = true
    }

    /**
     * Throws IllegalStateException when initialize has not run.
     */
    fun ensureInitialized() {
        check(isInitialized) { "Not initialized" }
    }

    /**
     * Checks first, so a part cannot be marked started before it is initialized; calling it again
     * keeps isStarted true.
     */
    fun ensureStarted() {
        ensureInitialized()
        isStarted = true
    }
}

/** One level of the measurement log. */
class LogLevel(private val priority: Int) {
    /**
     * Writes under the shared TAG at this level's priority.
     */
    fun log(message: String) {
        Log.println(priority, TAG, message)
    }

    /**
     * Same as logValue: the value comes first, then the message.
     */
    fun log(value: Any?, message: String) = logValue(value, message)

    /**
     * Appends the value after a colon, so message "rows" with value 3 prints "rows: 3".
     */
    fun logValue(value: Any?, message: String) {
        Log.println(priority, TAG, "$message: $value")
    }

    /**
     * Joins both values with a comma, as in "msg: 6, 5".
     */
    fun logValues(message: String, first: Any?, second: Any?) {
        Log.println(priority, TAG, "$message: $first, $second")
    }

    companion object {
        const val TAG = "FA"
    }
}

class MeasurementLog(services: Any?) : Component(services) {
    val verbose = LogLevel(Log.VERBOSE)
    val debug = LogLevel(Log.DEBUG)
    val info = LogLevel(Log.INFO)
    /**
     * Uses the same Log.INFO priority as info, so the log does not tell the two apart.
     */
    val notice = LogLevel(Log.INFO)
    val warn = LogLevel(Log.WARN)
    val error = LogLevel(Log.ERROR)
}

/** A measurement flag with its default; [get] ignores its argument, as flags are global. */
class Flag(val name: String, private val default: Any) {
    /**
     * Always returns the default; overrides come only through MeasurementConfig.
     */
    fun get(unused: Any?): Any = default
}

object ResultsHolder {
    /** The holder itself, as the flag readers name it. */
    @JvmField val results = this
    /**
     * Read through isEnabled, so it stays off unless settings holds "true" under its name.
     */
    @JvmField val batchUploadFlag = Flag("measurement.sgtm.batch_upload", false)
    /**
     * Read through MeasurementConfig.getLong, so a settings entry under this name replaces the
     * 5000 ms default.
     */
    @JvmField val uploadLatency = Flag("measurement.sgtm.upload_min_latency_millis", 5000L)
    /**
     * DispatchTask kind 4 reads this through get directly, not through MeasurementConfig, so a
     * settings entry does not change the value it sees.
     */
    @JvmField val triggerUriMaxAge = Flag("measurement.trigger_uri_max_age_millis", 0L)
    /**
     * DispatchTask kind 6 also reads this through get, so only the 1000 ms default applies there.
     */
    @JvmField val uploadDelay = Flag("measurement.upload.retry_time", 1000L)
}

/** Flag values, overridden per flag name by [settings]. */
class MeasurementConfig(services: Any?) : Component(services) {
    /**
     * Keyed by flag name with string values; ServiceUtils.hasOverride also looks up package names
     * in this map.
     */
    val settings = HashMap<String, String>()
    var active = false

    fun isActive(): Boolean = active

    /**
     * packageName is not read. toBoolean is true only for "true" in any case, so other stored text
     * turns the flag off instead of falling back to the default.
     */
    fun isEnabled(packageName: String?, flag: Flag): Boolean = settings[flag.name]?.toBoolean() ?: (flag.get(null) as Boolean)

    /**
     * Non-numeric text makes toLong throw NumberFormatException; a missing entry uses the default,
     * which must be a Long or the cast throws.
     */
    fun getLong(packageName: String, flag: Flag): Long = settings[flag.name]?.toLong() ?: (flag.get(null) as Long)
}

class BooleanPreference(private val services: AppServices, private val key: String) {
    fun setValue(value: Boolean) {
        // apply writes to disk asynchronously, but the in-memory value that getValue reads changes
        // at once.
        services.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
    }

    /**
     * A key that was never written reads as false.
     */
    fun getValue(): Boolean = services.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, false)

    companion object {
        // LongPreference uses this file too, so both kinds of preference share it.
        const val PREFS = "com.google.android.gms.measurement.prefs"
    }
}

class MeasurementPreferences(services: AppServices) : Component(services) {
    val appBackgrounded = BooleanPreference(services, "app_backgrounded")
}

/** Runs measurement work on the main looper. */
class Scheduler(services: Any?) : Component(services) {
    /**
     * Bound to the main looper, so posted tasks run on the main thread whichever thread posts
     * them.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun post(task: Runnable) {
        handler.post(task)
    }
}

/** When the next upload is due. */
class UploadScheduler(services: Any?) : Component(services) {
    /**
     * An absolute wall-clock time in ms; 0 until schedule is first called.
     */
    var nextUploadAt = 0L
        private set

    /**
     * Each call overwrites the last, so the latest delay wins even when it ends later than an
     * earlier one. With the clock at 10000 and delay 1000, it stores 11000.
     */
    fun schedule(delayMillis: Long) {
        nextUploadAt = System.currentTimeMillis() + delayMillis
    }
}

class Clock {
    fun currentTimeMillis(): Long = System.currentTimeMillis()
}

class ServiceUtils(services: AppServices) : Component(services) {
    /** The installed Google Play services version, 0 when there is none. */
    fun getServiceVersion(): Int = try {
        @Suppress("DEPRECATION")
        (services as AppServices).context.packageManager.getPackageInfo("com.google.android.gms", 0).versionCode
    } catch (e: Exception) {
        // Any exception, not only a missing package, reads as version 0.
        0
    }

    /** An override in [settings] under the package's name fixes the upload delay. */
    fun hasOverride(packageName: String, settings: Map<String, String>): Boolean = settings.containsKey(packageName)

    /** 1 where the trigger registration API exists (Android 13 and later), else 0. */
    fun triggerApiStatus(): Long = if (Build.VERSION.SDK_INT >= 33) 1L else 0L
}

/** Something that can be released. */
fun interface Disposable {
    fun dispose()
}

class Frontend(services: Any?) : Component(services) {
    /**
     * Replaced on each FrontendTask kind 3 run; DispatchTask kind 5 disposes the old one before
     * starting that run.
     */
    var triggerCallback: Disposable? = null
}

/** Kind 3 registers the app's trigger: the earlier registration is replaced by this one. */
class FrontendTask(private val frontend: Frontend, private val kind: Int) : Runnable {
    override fun run() {
        // Any other kind does nothing.
        if (kind == 3) {
            val log = (frontend.services as AppServices).log
            // The new callback only logs when it is disposed.
            frontend.triggerCallback = Disposable { log.debug.log("Trigger registration disposed") }
            log.debug.log("Trigger registered")
        }
    }
}

/** The connection to the measurement service; calls wait in [pending] until it is bound. */
class ServiceClient(services: Any?) : Component(services), ServiceConnection {
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; usesService tests it.
     */
    var binder: IBinder? = null
        private set
    /**
     * Calls queued while no binder is set, kept in arrival order.
     */
    val pending = ArrayList<Runnable>()

    fun usesService(): Boolean = binder != null

    /**
     * app_id is always set; the timestamp is added only when full is true.
     */
    fun buildAppInfo(full: Boolean): Bundle = Bundle().apply {
        val context = (services as AppServices).context
        putString("app_id", context.packageName)
        if (full) putLong("timestamp_millis", System.currentTimeMillis())
    }

    fun runOnService(call: Runnable) {
        // While bound, a call runs at once on the caller's thread.
        if (binder != null) call.run() else pending.add(call)
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        binder = service
        // Copied and cleared before any call runs, so pending is not iterated while it changes and
        // each queued call runs once.
        val calls = ArrayList(pending)
        pending.clear()
        calls.forEach { it.run() }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // Pending calls are kept; new calls queue until the next connection.
        binder = null
    }
}

/** Kind 2 sends the app info to the bound service. */
class ServiceCall(private val client: ServiceClient, private val appInfo: Bundle, private val kind: Int) : Runnable {
    override fun run() {
        // Only logs the app id; other kinds do nothing.
        if (kind == 2) {
            (client.services as AppServices).log.verbose.logValue(appInfo.getString("app_id"), "Sending app info to the service")
        }
    }
}

/** Kind 2 drops the connection after the app went to the background. */
class ClientTask(private val client: ServiceClient, private val kind: Int) : Runnable {
    override fun run() {
        // Clears the binder as if the system had disconnected; unbindService is not called.
        if (kind == 2) client.onServiceDisconnected(null)
    }
}

class ServiceHolder(@JvmField val service: ServiceClient)

object MeasurementService {
    /** Binds [client] to the service named by [component]. */
    @JvmStatic
    fun bind(client: ServiceClient, component: ComponentName) {
        val context = (client.services as AppServices).context
        // BIND_AUTO_CREATE starts the service if needed, and the binder then arrives in the
        // client's onServiceConnected.
        context.bindService(Intent().setComponent(component), client, Context.BIND_AUTO_CREATE)
    }
}

/** The measurement service's parts for one app. */
class AppServices(@JvmField val context: Context) {
    /**
     * Each part gets this object as its services and casts it back to AppServices.
     */
    val scheduler = Scheduler(this)
    val log = MeasurementLog(this)
    /**
     * Another name for log, not a second logger.
     */
    val logger: MeasurementLog get() = log
    val preferences = MeasurementPreferences(this)
    val config = MeasurementConfig(this)
    val frontend = Frontend(this)
    val utils = ServiceUtils(this)
    val uploadScheduler = UploadScheduler(this)
    val clock = Clock()
    /**
     * Private, so it is reached only through serviceClient().
     */
    private val client = ServiceClient(this)

    init {
        // Initialized in this order here; clock is not a Component and needs no initialization.
        listOf(scheduler, log, preferences, config, frontend, utils, uploadScheduler, client).forEach { it.initialize() }
    }

    fun serviceClient(): ServiceClient = client

    companion object {
        /** Throws unless [component] exists and is initialized. */
        @JvmStatic
        fun checkInitialized(component: Any?) {
            checkNotNull(component) { "Component not created" }
            // A non-null object that is not a Component passes, so Clock or a plain value only
            // needs to exist.
            if (component is Component) check(component.isInitialized) { "Component not initialized: ${component.javaClass}" }
        }

        /**
         * This and the three helpers below are aliases of checkInitialized and run the same
         * checks.
         */
        @JvmStatic
        fun checkComponent(component: Any?) = checkInitialized(component)

        @JvmStatic
        fun checkModule(component: Any?) = checkInitialized(component)

        @JvmStatic
        fun checkService(component: Any?) = checkInitialized(component)

        @JvmStatic
        fun ensureInitialized(component: Any?) = checkInitialized(component)
    }
}

class Tracker {
    var cancelled = false
        private set

    fun cancel() {
        cancelled = true
    }
}

/** The session's engagement timer; [task] is the pending end-of-session tracker. */
class SessionTimer {
    /**
     * Typed Any but holds a Tracker, which DispatchTask kind 3 casts and cancels.
     */
    var task: Any? = Tracker()
    var stoppedAt = 0L
        private set

    fun stop(report: Boolean, skip: Boolean, elapsed: Long) {
        // A later call overwrites the stored time.
        stoppedAt = elapsed
    }
}

class SessionManager(services: Any?) : Component(services) {
    /**
     * Set to true by DispatchTask kind 3; nothing here sets it back.
     */
    var backgrounded = false
    val timer = SessionTimer()
}

class ActivityMonitor(@JvmField val tracker: Any?)

/** The app going to the background: [elapsedTime] since boot and the wall-clock [timestamp]. */
class ServiceWrapper(@JvmField val monitor: ActivityMonitor, @JvmField val elapsedTime: Long, @JvmField val timestamp: Long)

class ControllerOptions

/** The upload controller and the components it creates. */
class Checks(@JvmField val services: AppServices) {
    val context: Context get() = services.context
    /**
     * Initialized in init, so workerThread().ensureInitialized() passes from construction on.
     */
    private val worker = Component(services)
    private val log = MeasurementLog(services)
    private val clock = Clock()
    private val config = UploadConfig()
    /**
     * These lateinit fields throw UninitializedPropertyAccessException if read before DispatchTask
     * kind 4 sets them.
     */
    lateinit var delegate: UploadDelegate
    lateinit var store: AppFlushHelper
    /**
     * Starts as the context; DispatchTask kind 4 copies it into the UploadConfig.
     */
    var provider: Any? = context
    lateinit var taskFactory: ServiceTaskFactory
    lateinit var cacheStorage: CacheStorage
    lateinit var campaigns: CampaignHolder
    lateinit var eventListener: EventListener
    lateinit var uploadTask: UploadTask
    /**
     * Each UploadComponent constructor raises this, and each initialize raises
     * componentsInitialized. DispatchTask kind 4 initializes five components but not the delegate,
     * so the counts end at 6 and 5.
     */
    var componentsCreated = 0
    var componentsInitialized = 0
    /**
     * Set to true by DispatchTask kind 4 after every component has been created.
     */
    val initialized = AtomicBoolean(false)
    /**
     * Only counts passes; nothing is sent from here.
     */
    var flushes = 0
        private set

    init {
        worker.initialize()
    }

    fun workerThread(): Component = worker

    fun getConfig(): UploadConfig = config

    fun getLog(): MeasurementLog = log

    fun clock(): Clock = clock

    /** Counts an upload pass. */
    fun flush() {
        flushes++
    }

    companion object {
        @JvmStatic
        fun requireInitialized(component: Any?) = AppServices.checkInitialized(component)

        @JvmStatic
        fun ensureInitialized(component: Any?) = AppServices.checkInitialized(component)
    }
}

class UploadConfig {
    var provider: Any? = null
}

/** A component of the upload controller, counted when made and when initialized. */
open class UploadComponent(@JvmField val controller: Checks) : Component(controller.services) {
    init {
        // Runs in the superclass constructor, before any subclass property is set.
        controller.componentsCreated++
    }

    override fun initialize() {
        // super runs first, so isInitialized is already true when the count rises.
        super.initialize()
        controller.componentsInitialized++
    }
}

class UploadDelegate(controller: Checks) : UploadComponent(controller)

/** The measurement database; [maintain] makes sure its tables exist. */
class AppFlushHelper(controller: Checks) : UploadComponent(controller) {
    /**
     * Opened on first use and then reused.
     */
    private var database: SQLiteDatabase? = null

    /**
     * Creates the file under the app's database path if it is missing. Every method below goes
     * through here, so any of them can open the database.
     */
    fun getDatabase(): SQLiteDatabase = database
        ?: SQLiteDatabase.openOrCreateDatabase(controller.context.getDatabasePath("google_app_measurement.db"), null).also { database = it }

    fun maintain() {
        // IF NOT EXISTS lets repeat calls pass. The columns match the delete in DispatchTask kind
        // 4, which compares timestamp_millis.
        getDatabase().execSQL("CREATE TABLE IF NOT EXISTS trigger_uris (app_id TEXT, trigger_uri TEXT, timestamp_millis INTEGER)")
    }

    /**
     * Opens the database first if needed, so this is true unless it was closed after opening.
     */
    fun isAvailable(): Boolean = getDatabase().isOpen
}

class LongPreference(private val context: Context, private val key: String) {
    /**
     * A missing key reads as 0, which DispatchTask kind 4 takes as not yet recorded.
     */
    fun get(): Long = context.getSharedPreferences(BooleanPreference.PREFS, Context.MODE_PRIVATE).getLong(key, 0L)

    fun set(value: Long) {
        context.getSharedPreferences(BooleanPreference.PREFS, Context.MODE_PRIVATE).edit().putLong(key, value).apply()
    }
}

class ServiceTaskFactory(controller: Checks) : UploadComponent(controller) {
    /**
     * Stored under first_open_time in the shared measurement preferences file.
     */
    val firstSeenTime = LongPreference(controller.context, "first_open_time")

}

class CacheStorage(controller: Checks) : UploadComponent(controller) {
}

/**
 * kind is only stored.
 */
class CampaignHolder(controller: Checks, val kind: Int) : UploadComponent(controller) {
}

class EventListener(controller: Checks) : UploadComponent(controller) {
}

/**
 * Not an UploadComponent, so it is not counted; its worker is the controller that DispatchTask
 * kind 0 flushes.
 */
class UploadTask(@JvmField val worker: Checks)

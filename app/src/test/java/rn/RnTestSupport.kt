package rn

import android.app.Application
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import android.os.Bundle
import android.os.Looper
import app.compat.util.SdkCoordinator
import app.notification.storage.NotReadyNotificationStorage
import app.sdk.SdkManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import eventdb.EventDatabase
import org.robolectric.RuntimeEnvironment
import push.EmptyPushImpl
import storage.DbAdapter
import org.robolectric.Shadows.shadowOf
import status.SdkState
import stubs.BackendServer

/** A JS promise as the test sees it: what it was resolved with, or the error it was rejected with. */
class JsPromise : Promise {
    var settled = false
    var value: Any? = null
    var error: Throwable? = null
    var code: String? = null

    override fun resolve(value: Any?) = settle(value, null, null)
    override fun reject(code: String, message: String?) = settle(null, code, Exception(message))
    override fun reject(code: String, throwable: Throwable?) = settle(null, code, throwable)
    override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, code, throwable)
    override fun reject(throwable: Throwable) = settle(null, null, throwable)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = settle(null, null, throwable)
    override fun reject(code: String, userInfo: WritableMap) = settle(null, code, null)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = settle(null, code, throwable)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = settle(null, code, Exception(message))
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
        settle(null, code, throwable)
    @Deprecated("as in Promise")
    override fun reject(message: String) = settle(null, null, Exception(message))

    private fun settle(value: Any?, code: String?, error: Throwable?) {
        check(!settled) { "settled twice" }
        settled = true
        this.value = value
        this.code = code
        this.error = error ?: if (code != null) Exception(code) else null
    }

    /** Runs the main thread until the promise is settled. */
    fun await(seconds: Long = 20): JsPromise {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!settled && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return this
    }
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** The manifest's meta-data as the package manager hands it to the app. */
fun metaData(app: Application): Bundle =
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData

/** Runs the main thread until [done] holds, [seconds] at most. */
fun waitFor(seconds: Long = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done() && System.currentTimeMillis() < end) {
        idleMain()
        Thread.sleep(20)
    }
    assertTrue(done())
}

/**
 * Starts this test with the SDK as a new process has it: its singletons outlive each test's
 * application, so they are pointed at this one and at [server], with nothing configured yet.
 */
fun resetSdk(server: BackendServer): Application {
    val app = RuntimeEnvironment.getApplication()
    val sdk = SdkManager.INSTANCE
    sdk.pendingJob?.cancel(null)
    idleMain()
    SdkManager.remoteConfigEndpoint = server.configEndpoint()
    metaData(app).putString("com.minevel.internal.remoteconfig.endpoint", server.configEndpoint())
    sdk.application = app
    sdk.remoteConfigFetcher.run {
        fetching = false
        successCallbacks.clear()
        failureCallbacks.clear()
    }
    sdk.pendingStore = NotReadyNotificationStorage()
    sdk.pushImpl = EmptyPushImpl()
    sdk.state.setValue(SdkState.Created)
    SdkCoordinator.instance = null
    SdkCoordinator.configHolder = null
    EventDatabase.instance = null
    DbAdapter.instance = null
    SdkCoordinator.getInstance(app)
    return app
}

/** Configures the SDK from the manifest as the app start does, with its backend at [server]; waits for Ready. */
fun configureSdk(server: BackendServer) {
    val sdk = SdkManager.INSTANCE
    sdk.configure(null)
    val end = System.currentTimeMillis() + 30_000
    while (sdk.state.d() != SdkState.Ready && System.currentTimeMillis() < end) {
        idleMain()
        Thread.sleep(50)
    }
    check(sdk.state.d() == SdkState.Ready) { "SDK not ready: ${sdk.state.d()}" }
    // the remote config wires the recommendation client and personalization once it is stored; a
    // fetch an earlier test left retrying against its closed server may have taken its callbacks,
    // then the coordinator's explicit initialization fetches again
    var retried = false
    while (SdkCoordinator.instance?.recommendation == null && System.currentTimeMillis() < end) {
        if (!retried && !sdk.remoteConfigFetcher.fetching) {
            SdkCoordinator.instance?.initialize(false)
            retried = true
        }
        idleMain()
        Thread.sleep(50)
    }
    check(SdkCoordinator.instance?.recommendation != null) { "no recommendation client" }
}

/** A test on a plain application with the SDK reset to [server] before each test and stopped after. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
abstract class SdkTest {
    protected val server = BackendServer()
    protected val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        resetSdk(server)
    }

    @After
    fun stop() {
        SdkManager.INSTANCE.pendingJob?.cancel()
        server.close()
    }
}

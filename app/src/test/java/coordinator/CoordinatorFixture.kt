package coordinator

import android.app.Application
import app.compat.util.SdkCoordinator
import app.sdk.SdkManager
import eventdb.EventDatabase
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import runtime.ActivityTracker
import runtime.AppState
import storage.DbAdapter
import stubs.BackendServer

/** The backend stand-in, a fresh coordinator per test (its singletons outlive the test's application). */
abstract class CoordinatorFixture {
    val server = BackendServer()
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        SdkManager.remoteConfigEndpoint = server.configEndpoint()
        SdkManager.INSTANCE.application = app
        // a configuration or fetch another test left running must not hold this test's fetch back
        SdkManager.INSTANCE.pendingJob?.cancel(null)
        SdkManager.INSTANCE.remoteConfigFetcher.run {
            fetching = false
            successCallbacks.clear()
            failureCallbacks.clear()
        }
        SdkCoordinator.instance = null
        SdkCoordinator.configHolder = null
        EventDatabase.instance = null
        DbAdapter.instance = null
        ActivityTracker.instance.listeners.clear()
        ActivityTracker.instance.state.set(AppState.BACKGROUND)
    }

    /** Leaves no coordinator bound to this test's application behind. */
    @After
    fun stop() {
        server.close()
        SdkCoordinator.instance = null
        SdkCoordinator.configHolder = null
        EventDatabase.instance = null
        DbAdapter.instance = null
    }

    /** Runs the main looper until [done] holds (10 s at most). */
    fun waitFor(done: () -> Boolean) = rn.waitFor(10, done)

    /** The events waiting for upload, decrypted. */
    fun stored(c: SdkCoordinator): List<JSONObject> = c.dataStore.unsentEvents().map { JSONObject(it) }

    fun names(c: SdkCoordinator): List<String> = stored(c).map { it.getString("eventName") }

    /** Starts the coordinator as the SDK does once the remote config of app "app1" is fetched. */
    fun initialized(): SdkCoordinator {
        SdkCoordinator.initializeSdk(app, "app1", "sender1", "android", "8.3.1")
        val c = SdkCoordinator.instance!!
        waitFor { c.recommendation != null && !SdkManager.INSTANCE.remoteConfigFetcher.fetching }
        return c
    }
}

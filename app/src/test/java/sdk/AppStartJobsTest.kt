package sdk

import android.os.Looper
import app.compat.util.SdkUtils
import app.inbox.InboxMessage
import app.sdk.SdkManager
import com.evribex.MainActivity
import com.evribex.MainApplication
import com.minevel.sdk.push.fcm.FcmContentProvider
import geofence.GeofenceServiceHelper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pushservice.PushRegistry
import pushservice.PushService
import rn.metaData
import rn.waitFor
import runtime.ActivityTracker
import runtime.AppState
import status.SdkError
import status.SdkState
import stubs.BackendServer

@RunWith(RobolectricTestRunner::class)
class AppStartJobsTest {
    private val server = BackendServer()
    private val app = RuntimeEnvironment.getApplication()
    private val sdk = SdkManager.INSTANCE

    @After
    fun stop() {
        settle()
        server.close()
    }

    /**
     * The SDK is one object per JVM: the configuration this test's app start launched is dropped,
     * and so is a fetch an earlier test's app start left running.
     */
    private fun settle() {
        sdk.pendingJob?.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        sdk.state.setValue(SdkState.Created)
        sdk.remoteConfigFetcher.run {
            fetching = false
            successCallbacks.clear()
            failureCallbacks.clear()
        }
    }

    /** Runs the main thread until configuration has ended, in Ready or Error. */
    private fun awaitEnd(seconds: Long = 20): Any? {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val state = sdk.state.d()
            if (state == SdkState.Ready || state == SdkState.Error) return state
            Thread.sleep(50)
        }
        return sdk.state.d()
    }

    @Test
    fun j1HostStartsMainApplicationWhichInitialisesTheSdkThenTheLauncher() {
        assertTrue(app is MainApplication)
        assertSame(app, sdk.application)
        assertTrue(ActivityTracker.instance.listeners.contains(sdk.lifecycleObserver))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertSame(activity, ActivityTracker.instance.activityRef!!.get())
        assertEquals(AppState.FOREGROUND, ActivityTracker.instance.state.get())
    }

    @Test
    fun j2ProviderSetsUpPushAndInboxWhenTheHostCreatesIt() {
        Robolectric.buildContentProvider(FcmContentProvider::class.java).create()
        assertNotNull(PushRegistry.services[PushService.Firebase])
        assertSame(app, InboxMessage.contextHolder!!.context)
        assertSame(app, GeofenceServiceHelper.instance.context)
    }

    @Test
    fun j3ConfigureReadsTheManifestFetchesTheConfigAndIsReady() {
        settle()
        metaData(app).putString("com.minevel.internal.remoteconfig.endpoint", server.configEndpoint())
        sdk.configure(null)
        assertEquals(SdkState.Ready, awaitEnd())
        // the coordinator's forced refresh, sent before Ready, is answered while this backend serves,
        // so no failing retries of it outlive this test and answer the next test's fetch
        waitFor { server.requestsTo("/mobile/evribex.json").size >= 2 && !sdk.remoteConfigFetcher.fetching }
        assertEquals(server.configEndpoint(), SdkManager.remoteConfigEndpoint)
        assertEquals("evribex", SdkUtils.getStringPreference(app, "appId"))
        assertEquals(server.baseUrl() + "/dback", SdkUtils.getStringPreferenceWithDefault(app, "dback_endpoint", null))
        assertTrue(server.requestsTo("/mobile/evribex.json").isNotEmpty())
    }

    @Test
    fun j3ErrorStatesAndTheRetryAfterAFailedFetch() {
        settle()
        // no app id: configuration stops before fetching
        metaData(app).remove("com.minevel.app_id")
        sdk.configure(null)
        assertEquals(SdkState.Error, awaitEnd())
        assertEquals(SdkError.AppIdNotSet, SdkState.lastError)
        assertEquals(0, server.requests.size)
        // backend down: the fetch fails after its retries
        metaData(app).putString("com.minevel.app_id", "evribex")
        metaData(app).putString("com.minevel.internal.remoteconfig.endpoint", server.configEndpoint())
        server.close()
        sdk.configure(null)
        assertEquals(SdkState.Error, awaitEnd(90))
        assertEquals(SdkError.FetchRemoteConfigFailed, SdkState.lastError)
        // ten minutes later configuration runs again; the failed fetch left an empty config to serve
        // (the last run's Error is cleared first, so only the retry's own end state is read)
        sdk.state.setValue(SdkState.Created)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertEquals(SdkState.Ready, awaitEnd())
    }
}

/*
 * Runs one cold launch the way the host starts the app: the manifest's remote-config endpoint is
 * pointed at the local backend, the push content provider is set up under its authority, and
 * MainActivity is built through resume. Once the SDK is ready and the first /user request has
 * arrived, that request must carry firstTime=1 and the queued events must be the two launch
 * events. The activity then goes to the background and back, which must add exactly one more /user
 * request and one app_launched event.
 */
package sdk

import android.os.Looper
import app.compat.util.SdkCoordinator
import app.sdk.SdkManager
import com.evribex.MainActivity
import com.minevel.sdk.push.fcm.FcmContentProvider
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rn.waitFor
import status.SdkState
import stubs.BackendServer

/** The app launched cold as the host launches it: one launch, so one test class of its own. */
@RunWith(RobolectricTestRunner::class)
class ColdLaunchTest {
    @Test
    fun launcherStartedBeforeReadyStartsTheFirstSessionInThatLaunch() {
        BackendServer().use { server ->
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
                .putString("com.minevel.internal.remoteconfig.endpoint", server.configEndpoint())
            Robolectric.setupContentProvider(FcmContentProvider::class.java, "com.evribex.fcmcontentprovider")
            val launcher = Robolectric.buildActivity(MainActivity::class.java).setup()
            waitFor(30) { SdkManager.INSTANCE.state.d() == SdkState.Ready && server.requestsTo("/user").isNotEmpty() }
            assertTrue(server.requestsTo("/user")[0].query.contains("firstTime=1"))
            val c = SdkCoordinator.instance!!
            fun names() = c.dataStore.unsentEvents().map { JSONObject(it).getString("eventName") }
            assertEquals(listOf("first_app_launched", "app_launched"), names())
            // back from the background: exactly one more session
            launcher.pause().stop()
            // One second of main-looper time passes while the activity is stopped, before it is
            // restarted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            launcher.restart().resume()
            waitFor(30) { server.requestsTo("/user").size == 2 }
            assertEquals(listOf("first_app_launched", "app_launched", "app_launched"), names())
        }
    }
}

package start

import android.app.Activity
import android.os.Looper
import com.minevel.sdk.push.fcm.FcmContentProvider
import app.compat.util.SdkCoordinator
import app.compat.util.SdkUtils
import app.sdk.SdkManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import status.SdkState
import stubs.BackendServer

/**
 * The README's start command: the app on Robolectric as the host starts it (the Application from
 * the manifest, its content provider, then the launcher activity), its backend the stand-in on 127.0.0.1. Not part of the
 * test suite (no Test suffix); run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        BackendServer().use { server ->
            val app = RuntimeEnvironment.getApplication()
            println("started: ${app.javaClass.name}")
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
                .putString("com.minevel.internal.remoteconfig.endpoint", server.configEndpoint())
            // the OS creates the manifest's content providers at start; Robolectric does not
            Robolectric.setupContentProvider(FcmContentProvider::class.java, "com.evribex.fcmcontentprovider")
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(launch.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(launcher, launch).setup().get()
            println("launcher: ${activity.javaClass.name}, resumed")
            val sdk = SdkManager.INSTANCE
            val end = System.currentTimeMillis() + 60_000
            while ((sdk.state.d() != SdkState.Ready && sdk.state.d() != SdkState.Error || server.requestsTo("/user").isEmpty()) &&
                System.currentTimeMillis() < end
            ) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            println("sdk state: ${sdk.state.d()} ${SdkState.lastError ?: ""}")
            println("requests: ${server.requests.map { "${it.method} ${it.path}" }}")
            val events = SdkCoordinator.instance?.dataStore?.unsentEvents().orEmpty()
            println("session events: ${events.map { org.json.JSONObject(it).getString("eventName") }}")
            for (key in listOf("appId", "dback_endpoint", "user_endpoint", "cymenia_config", "rmn_config")) {
                println("stored $key: ${SdkUtils.getStringPreferenceWithDefault(app, key, null)}")
            }
        }
    }
}

/*
 * Checks the notification store that the SDK exposes before and after it is configured, running
 * under Robolectric. Each test resets the SDK against its own BackendServer and installs a fresh
 * NotReadyNotificationStorage as sdk.pendingStore, so calls made before configure() go to that
 * object. Once configure() runs, the recorded settings show up in preferences and pendingStore
 * becomes a NotificationStorage. The second test drives the React Native module over pushes
 * delivered through JobDevice.
 */
package push

import app.compat.util.SdkUtils
import app.notification.storage.NotReadyNotificationStorage
import app.notification.storage.NotificationStorage
import app.sdk.SdkManager
import bridge.BridgeError
import callbacks.AsyncResultCallback
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.minevel.rn.RNMinevelModule
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import push.JobDevice.Companion.app
import push.JobDevice.Companion.qg
import rn.configureSdk
import rn.resetSdk
import stubs.BackendServer

/** The notification inbox, before and after the SDK is configured. */
@RunWith(RobolectricTestRunner::class)
class InboxJobsTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own server and its own
     * pending store.
     */
    private val server = BackendServer()
    /**
     * SdkManager.INSTANCE is process-wide, which is why start() replaces its pendingStore before
     * every test.
     */
    private val sdk = SdkManager.INSTANCE
    private val pending = NotReadyNotificationStorage()

    @Before
    fun start() {
        // what the app start launched is dropped; the SDK is configured anew against the stand-in
        resetSdk(server)
        sdk.pendingStore = pending
    }

    @After
    fun stop() {
        // Cancels work the SDK left pending so that it cannot run into the next test.
        sdk.pendingJob?.cancel()
        server.close()
    }

    private fun configure() = configureSdk(server)

    @Test
    fun j45SettingsMadeBeforeTheSdkIsReadyAreReplayed() {
        // These settings are given while the SDK is not ready, and the test checks later that they
        // survive configuration.
        pending.setMaxNumStoredNotifications(5)
        pending.enablePushNotificationStorage()
        var error: BridgeError? = null
        // A request made before the SDK is ready is refused through the callback's onError with
        // ModuleNotInitialized, and the test captures that error into the outer variable.
        pending.sendRequestForModel("s", "m", null, object : AsyncResultCallback() {
            override fun onError(error2: BridgeError, description: String?, throwable: Throwable?) {
                error = error2
            }
        })
        assertEquals(BridgeError.ModuleNotInitialized, error)
        // Before the SDK is ready, the stored-notification string reads back empty.
        assertEquals("", pending.getStoredNotificationString())
        configure()
        // After configuration the limit 5 is stored as a long preference and storage is switched
        // on. The pending store's own limit is cleared to null.
        assertEquals(5L, SdkUtils.getLongPreference(0L, app, "maxNumStoredNotifications"))
        assertTrue(SdkUtils.getBooleanPreference(app, "pushNotificationStorageEnabled", false))
        assertNull(pending.maxStoredNotifications)
        assertTrue(sdk.pendingStore is NotificationStorage)
    }

    @Test
    fun j18StoredPushesAreListedDeletedAndLimitedFromJs() {
        configure()
        // The module is built on a bridge context wrapped around the Robolectric application.
        val module = RNMinevelModule(BridgeReactContext(app))
        module.enablePushNotificationStorage()
        // The limit of 2 is set before any push arrives.
        module.setMaxNumStoredNotifications(2)
        // Builds a basic QG push intent with the given id and a matching title.
        fun push(id: Int) = qg(JSONObject().put("source", "QG").put("type", "basic").put("notificationId", id)
            .put("title", "T$id").put("message", "M").put("channelId", "po").toString())
        // Three pushes arrive in one job run. With the limit at 2, the oldest one (id 1) is
        // dropped and ids 2 and 3 remain.
        JobDevice().runNotificationWork(push(1), push(2), push(3))
        fun stored(): JSONArray {
            var result = ""
            // The test reads result straight after the call, so it expects the callback to have
            // run before getStoredNotifications returns.
            module.getStoredNotifications(Callback { args -> result = args[0] as String })
            return JSONArray(result)
        }
        assertEquals(listOf(2L, 3L), (0 until 2).map { stored().getJSONObject(it).getLong("notificationId") })
        // Deleting index 0 removes id 2, which leaves only id 3.
        module.deleteNotificationAtIndex(0)
        assertEquals(3L, stored().getJSONObject(0).getLong("notificationId"))
        // Index 5 is past the end of the list, so nothing is removed and the length stays 1.
        module.deleteNotificationAtIndex(5)
        assertEquals(1, stored().length())
        module.deleteStoredNotifications()
        assertEquals(0, stored().length())
    }
}

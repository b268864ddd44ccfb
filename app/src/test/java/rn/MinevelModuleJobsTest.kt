/*
 * Drives the React Native bridge module from the test side and checks what reaches the SDK's
 * preferences, its event profile, the stub backend and the JS promise or callback it was handed.
 * Each test runs on an `SdkTest` base that resets the SDK singletons to a fresh `BackendServer`
 * first. Tests that need a running SDK call `configureSdk` before touching the module. Results
 * come back asynchronously, so tests either idle the main looper through `JsPromise.await`,
 * `waitFor` and `idleMain`, or read a `JsCallback`'s arguments once the module has called it.
 */
package rn

import android.app.Application
import app.compat.util.SdkCoordinator
import app.compat.util.SdkUtils
import app.inbox.PersonalizationManager
import app.notification.storage.NotReadyNotificationStorage
import app.sdk.SdkManager
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.minevel.rn.RNMinevelModule
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.BackendServer

class MinevelModuleJobsTest : SdkTest() {
    private val module = RNMinevelModule(BridgeReactContext(app))

    /**
     * Looked up on every use rather than kept in a field, because `resetSdk` clears
     * `SdkCoordinator.instance` and builds a new coordinator for each test.
     */
    private fun coordinator() = SdkCoordinator.getInstance(app)

    /** A JS callback: the arguments of its one call. */
    private class JsCallback : Callback {
        // Stays null until the module calls back, so the `!!` reads in the tests fail with a null
        // pointer when no call came.
        var args: Array<out Any?>? = null
        override fun invoke(vararg args: Any?) {
            this.args = args
        }
    }

    @Test
    fun j11ConfigureFromJsStartsTheSdkWithTheAppIdAndFetchesItsConfig() {
        SdkManager.remoteConfigEndpoint = server.configEndpoint()
        val promise = JsPromise()
        module.configure("evribex", "1234567", "evribex-rn", promise)
        // `await` idles the main looper every 20 ms for up to 20 seconds, so `settled` is false
        // only if the promise never completed in that time.
        assertTrue(promise.await().settled)
        assertNull(promise.error)
        assertEquals("evribex", SdkUtils.getStringPreference(app, "appId"))
        // An empty default means an unset sub type fails the comparison, rather than passing a
        // null through it.
        assertEquals("react-native", SdkUtils.getStringPreferenceWithDefault(app, "aiq_sdk_sub_type", ""))
        // The config fetch runs after the promise settles, and its path is built from the app id
        // passed to `configure`.
        waitFor { server.requestsTo("/mobile/evribex.json").isNotEmpty() }
    }

    @Test
    fun j12ProfileSettersAndCustomKeysReachTheProfile() {
        module.setUserId("u-42")
        module.setEmail("a@example.com")
        module.setDayOfBirth(9)
        module.setCustomKeyLong("visits", 3.9)
        module.setCustomKeyBool("member", true)
        module.setCustomKeyNull("coupon")
        val profile = coordinator().eventQueue.profile
        assertEquals("u-42", profile.get("user_id"))
        assertEquals("a@example.com", profile.get("email"))
        assertEquals(9, profile.get("day_of_birth"))
        // A long custom key drops the fraction: 3.9 is stored as 3L.
        assertEquals(3L, profile.get("visits"))
        assertEquals(true, profile.get("member"))
        assertEquals(JSONObject.NULL, profile.get("coupon"))
    }

    @Test
    fun j13j14EventsFromJsAreStoredAndFlushedToTheBackend() {
        configureSdk(server)
        val promise = JsPromise()
        module.logEventWithParameters("purchase", JavaOnlyMap.of("sku", "p100", "qty", 2), promise)
        // This call settles before it returns, so no `await` is needed.
        assertTrue(promise.settled)
        assertNull(promise.error)
        module.logEventWithValueToSumAndCurrency("checkout", 19.5, "EUR")
        module.flush()
        // Waits only for the later `checkout` event. The bodies are then joined because the two
        // events may travel in separate requests.
        waitFor { server.requestsTo("/dback").any { it.body.contains("checkout") } }
        val body = server.requestsTo("/dback").joinToString { it.body }
        assertTrue(body, body.contains("purchase") && body.contains("p100") && body.contains("checkout"))
    }

    @Test
    fun j15AttributionWindowsAreStored() {
        module.setAttributionWindow(7200)
        module.setClickAttributionWindow(0)
        // A nonzero window is stored unchanged: 7200 stays 7200.
        assertEquals(7200L, SdkUtils.getLongPreference(0L, app, "attributionWindow"))
        // a window of zero falls back to one day
        assertEquals(86400L, SdkUtils.getLongPreference(0L, app, "clickAttributionWindow"))
    }

    @Test
    fun j16HybridPushIsRecognisedAndHandedToTheSdk() {
        SdkManager.INSTANCE.createPush(app)
        val push = JSONObject().put("source", "QG").put("type", "basic").put("message", "{}").toString()
        var answer: Any? = null
        // Uses the library's `PromiseImpl` with only a resolve callback, which keeps the first
        // argument it is resolved with.
        module.isMinevelPush(push, PromiseImpl(object : Callback {
            override fun invoke(vararg args: Any?) {
                answer = args[0]
            }
        }, null))
        assertEquals(true, answer)
        val other = JsPromise()
        // A payload without the fields built above resolves `false` rather than rejecting.
        module.isMinevelPush("{\"from\":\"elsewhere\"}", other)
        assertEquals(false, other.value)
        val handled = JsPromise()
        module.handlePushMessage(push, handled)
        assertTrue(handled.settled)
    }

    @Test
    fun j17MinevelIdIsReadAndRenewedKeepingTheAppId() {
        configureSdk(server)
        val first = JsPromise()
        module.getMinevelId(first)
        assertNotNull(first.value)
        val renewed = JsPromise()
        module.renewMinevelId(renewed)
        assertTrue(renewed.settled)
        val second = JsPromise()
        module.getMinevelId(second)
        // Renewal must produce a different id, but the stored app id below must survive it.
        assertNotEquals(first.value, second.value)
        assertEquals("evribex", SdkUtils.getStringPreference(app, "appId"))
    }

    @Test
    fun j19InAppCampaignsCanBeHiddenAndRemoved() {
        configureSdk(server)
        val hidden = JsPromise()
        module.setInAppCampaignVisible(false, hidden)
        val removed = JsPromise()
        module.removeInAppCampaign(removed)
        // Both promises are checked only after the main looper has run its posted work, since
        // either may settle from there.
        idleMain()
        assertTrue(hidden.settled && removed.settled)
        assertNull(hidden.error ?: removed.error)
    }

    @Test
    fun j20PersonalizedConfigsAreListedAndLookedUp() {
        PersonalizationManager.parseConfig(
            JSONObject("{\"home\":{\"data\":[{\"key\":\"title\",\"type\":\"string\",\"value\":{\"string\":\"Hi\"}}]}}")
        )
        val all = JsCallback()
        module.getAllPersonalizedConfigs(all)
        // Entries are keyed by group, type and key name, joined with the separator shown.
        assertEquals("Hi", (all.args!![0] as ReadableMap).getString("home``|``string``|``title"))
        assertNotNull(all.args!![1])
        val found = JsCallback()
        module.getPersonalizedConfig("title", "home", "string", "fallback", found)
        // the version name is joined to the type, so this type is not cached and the default comes back
        assertEquals("fallback", found.args!![0])
        module.setPersonalizationDisabledStatus(true)
        assertTrue(SdkUtils.getBooleanPreference(app, "AIQP_SETTINGS_DISABLE", false))
    }

    @Test
    fun j21RecommendationsComeFromTheRecommendationEndpointAndClicksAreLogged() {
        configureSdk(server)
        val result = JsPromise()
        // The `num` option of 5 is sent as the query parameter `num_items=5`, as checked below.
        module.getRecommendation("home", "p200", JavaOnlyMap.of("num", 5), result)
        result.await()
        val items = (result.value as ReadableMap).getArray("items")!!
        // Ids are read in the order the stub backend returns them.
        assertEquals(listOf("p100", "p300"), (0 until items.size()).map { items.getMap(it)!!.getString("id") })
        assertTrue(server.requestsTo("/recommendation/api/v1.0/app/evribex/scenarios/home/recommendation").single().query.contains("num_items=5"))
        val clicked = JsPromise()
        module.logRecommendationClicked("home", "12", "p100", "rec-home-1", clicked)
        assertTrue(clicked.settled)
    }

    @Test
    fun j22DataTrackingConfigIsSetFromBooleansOnlyAndReadBack() {
        configureSdk(server)
        val set = JsPromise()
        module.setDataTrackingConfig(JavaOnlyMap.of("collectLocation", true, "collectAaid", "no", "collectContacts", true), set)
        assertNull(set.error)
        val read = JsPromise()
        module.getDataTrackingConfig(read)
        val config = read.value as ReadableMap
        assertTrue(config.getBoolean("collectLocation"))
        // the string and the unknown key were skipped: the default stays
        assertTrue(config.getBoolean("collectAaid"))
    }

    @Test
    fun mapsJsCannotRepresentAsJsonRejectTheEventCall() {
        val promise = JsPromise()
        module.logEventWithParametersAndValueToSum("bad", JavaOnlyMap.of("ratio", Double.NaN), 1.0, promise)
        // `org.json` refuses non-finite numbers, so a NaN parameter makes the call reject with
        // `JSONException` instead of logging.
        assertTrue(promise.error is JSONException)
        val nested = JsPromise()
        // The same check reaches into arrays: an infinity nested inside a list also rejects.
        module.logEventWithParameters("nested", JavaOnlyMap.of("list", JavaOnlyArray.of(1, Double.POSITIVE_INFINITY)), nested)
        assertTrue(nested.error is JSONException)
    }

    @Test
    fun beforeTheSdkIsReadyTheModuleTalksToThePendingStore() {
        val sdk = SdkManager.INSTANCE
        val ready = sdk.pendingStore
        val pending = NotReadyNotificationStorage()
        // The original store is put back in `finally`, so a failed assertion here does not leave
        // later tests on the pending store.
        sdk.pendingStore = pending
        try {
            // settings are kept for when the SDK is ready
            module.setMaxNumStoredNotifications(3)
            module.enablePushNotificationStorage()
            assertEquals(3L, pending.maxStoredNotifications)
            assertEquals(true, pending.enablePushNotificationStorage)
            val listed = JsCallback()
            module.getStoredNotifications(listed)
            // With nothing stored yet, the callback gets an empty string rather than an empty
            // list.
            assertEquals("", listed.args!![0])
            // recommendations reject as not initialised; renewing skips the local reset but resolves
            val result = JsPromise()
            module.getRecommendation("home", "p1", null, result)
            assertEquals("ModuleNotInitialized", result.code)
            val renewed = JsPromise()
            module.renewMinevelId(renewed)
            assertTrue(renewed.settled)
            assertNull(renewed.error)
        } finally {
            sdk.pendingStore = ready
        }
    }

    @Test
    fun unknownScenarioAndBackendDownRejectTheRecommendation() {
        configureSdk(server)
        val unknown = JsPromise()
        module.getRecommendation("nope", "p1", null, unknown)
        assertNotNull(unknown.await().error)
        server.close()
        val down = JsPromise()
        module.getRecommendation("home", "p1", null, down)
        // Gives the request to the closed server 30 seconds instead of the default 20.
        assertNotNull(down.await(30).error)
    }
}

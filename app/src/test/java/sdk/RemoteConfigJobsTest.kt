/*
 * Exercises remote-config fetching and the HTTP and preference helpers beneath it, against a local
 * backend. Before each fetch, the backend's endpoint is written into the static
 * SdkManager.remoteConfigEndpoint. fetch() turns the callback-style RemoteConfigFetcher.fetch into
 * a blocking call through a latch, and fetcher() builds a fetcher whose listener records every
 * config it is told about. The cases cover storing a fetched config and its endpoints, serving the
 * stored copy during the cool-down, backup and restore, request headers, bodies, methods and
 * retries, and encoded preferences. The last case covers the failure path that back-dates the
 * fetch time.
 */
package sdk

import android.app.Application
import android.support.v4.media.session.a_2
import app.client.RemoteConfigListener
import app.compat.util.SdkUtils
import app.http.HttpException
import app.http.HttpRequest
import app.http.ResultDispatcher
import app.remoteconfig.RemoteConfig
import app.sdk.RemoteConfigFetcher
import app.sdk.SdkManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.BackendServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RemoteConfigJobsTest {
    private val server = BackendServer()
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.close()

    private fun fetch(fetcher: RemoteConfigFetcher, force: Boolean): Any? {
        val done = CountDownLatch(1)
        var result: Any? = null
        // A failure callback given a null error is stored as the string null error, so the result
        // is never null. The one-count latch opens on whichever callback runs first.
        fetcher.fetch(app, "app1", force, { result = it; done.countDown() }, { result = it ?: "null error"; done.countDown() })
        // Sixty seconds leaves room for the fetcher's own retries before the wait gives up.
        assertTrue(done.await(60, TimeUnit.SECONDS))
        return result
    }

    private fun fetcher(): Pair<RemoteConfigFetcher, MutableList<RemoteConfig>> {
        val told = mutableListOf<RemoteConfig>()
        return RemoteConfigFetcher(object : RemoteConfigListener {
            override fun invoke(config: RemoteConfig) {
                told += config
            }
        }) to told
    }

    @Test
    fun j71FetchStoresConfigAndEndpointsThenServesCacheDuringCoolDown() {
        SdkManager.remoteConfigEndpoint = server.configEndpoint()
        val (fetcher, told) = fetcher()
        val config = fetch(fetcher, false) as RemoteConfig
        assertEquals(server.baseUrl() + "/dback", config.endpoints!!.dbackEndpoint)
        assertEquals(1, told.size)
        assertEquals(server.baseUrl() + "/user", SdkUtils.getStringPreferenceWithDefault(app, "user_endpoint", null))
        // Each config section is stored as a JSON string under its own preference key and read
        // back here field by field.
        assertEquals("local-key", JSONObject(SdkUtils.getStringPreference(app, "cymenia_config")).getString("apiKey"))
        assertEquals(7, JSONObject(SdkUtils.getStringPreference(app, "rmn_config")).getInt("marketPlaceId"))
        assertEquals(86400L, JSONObject(SdkUtils.getStringPreference(app, "data_collector")).getLong("deepLinkAttributionWindow"))
        // the second, unforced fetch (once the first has ended) is answered from the stored config
        while (fetcher.fetching) Thread.sleep(10)
        val cached = fetch(fetcher, false) as RemoteConfig
        assertEquals(config.endpoints, cached.endpoints)
        // Only one request reached the config path, so the cached answer came without a second
        // trip to the backend.
        assertEquals(1, server.requestsTo("/mobile/app1.json").size)
        assertFalse(fetcher.fetching)
    }

    @Test
    fun j72BackupRestoresEndpointsAndSections() {
        SdkManager.remoteConfigEndpoint = server.configEndpoint()
        fetch(fetcher().first, true)
        val backup = RemoteConfigFetcher.save(app)
        // onFetchFailed with a null error clears the stored endpoints, and restore then brings
        // them back from the saved items.
        RemoteConfigFetcher.onFetchFailed(fetcher().first, app, null)
        assertNull(SdkUtils.getStringPreferenceWithDefault(app, "dback_endpoint", null))
        RemoteConfigFetcher.restore(app, backup)
        assertEquals(server.baseUrl() + "/dback", SdkUtils.getStringPreferenceWithDefault(app, "dback_endpoint", null))
        assertEquals(backup, RemoteConfigFetcher.readBackupItems(app))
    }

    @Test
    fun j87RequestCarriesHeadersAndBodyAndStatusSelectsTheCallback() {
        server.route("POST", "/echo") { r, _ -> BackendServer.Response(200, JSONObject().put("got", JSONObject(r.body)).toString()) }
        val queue = ResultDispatcher()
        // The latch counts two answers, one per request below, each through its success or failure
        // callback.
        val done = CountDownLatch(2)
        var json: JSONObject? = null
        var error: Throwable? = null
        a_2.b(queue, server.baseUrl() + "/echo", mapOf("X-App" to "app1"), JSONObject().put("a", 1), { j, _ -> json = j; done.countDown() }, { done.countDown() })
        a_2.c(queue, server.baseUrl() + "/missing", { _, _ -> done.countDown() }, { error = it; done.countDown() })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals(1, json!!.getJSONObject("got").getInt("a"))
        assertEquals("app1", server.requestsTo("/echo")[0].headers["X-app"]!![0])
        // The missing path gives 404, delivered as an HttpException carrying that status.
        assertEquals(404, (error as HttpException).statusCode)
        server.route("GET", "/file") { _, _ -> BackendServer.Response(200, "bytes") }
        assertEquals("bytes", String(SdkUtils.downloadWithRetry(server.baseUrl() + "/file")))
        // a request is sent with its own method
        HttpRequest(queue, "PUT", server.baseUrl() + "/echo", null, JSONObject(), { _, _ -> }, {}, null).execute()
        // The check reads the method of the last request recorded for the path, right after
        // execute() returns.
        assertEquals("PUT", server.requestsTo("/echo").last().method)
        // a failed answer is asked for again; failing every time is an error, not an empty body
        var asked = 0
        server.route("GET", "/flaky") { _, _ -> BackendServer.Response(if (asked++ == 0) 500 else 200, "bytes") }
        // The first answer is a 500 and later ones are 200, so the bytes arrive only because the
        // 500 was asked for again.
        assertEquals("bytes", String(SdkUtils.downloadWithRetry(server.baseUrl() + "/flaky")))
        server.answer("/flaky", 500, "")
        assertThrows(java.io.IOException::class.java) { SdkUtils.downloadWithRetry(server.baseUrl() + "/flaky") }
    }

    @Test
    fun j88PreferencesAreStoredUnderEncodedKeysWithEncryptedValues() {
        SdkUtils.setStringPreference(app, "appId", "app1")
        assertEquals("app1", SdkUtils.getStringPreferenceWithDefault(app, "appId", ""))
        val raw = SdkUtils.getPreferences(app).prefs.all
        // Neither the plain key nor the plain value appears anywhere in the raw SharedPreferences
        // map.
        assertFalse(raw.keys.contains("appId"))
        assertFalse(raw.values.any { it.toString().contains("app1") })
        val id = SdkUtils.getUserId(app)
        assertEquals(id, SdkUtils.getUserId(app))
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SdkUtils.digest("SHA-1", "abc".toByteArray()))
    }

    @Test
    fun failedFetchesBackDateTheTimeClearEndpointsAndRetry() {
        // malformed body: rejected and retried after 3 s
        SdkManager.remoteConfigEndpoint = server.configEndpoint()
        server.answer("/mobile/app1.json", 200, "not json")
        val (fetcher, _) = fetcher()
        // Both callbacks are null. After 4.5 s the first request and one retry are expected, and
        // this fetcher still reports fetching, so the fetches below use fresh fetchers.
        fetcher.fetch(app, "app1", true, null, null)
        Thread.sleep(4500)
        assertEquals(2, server.requestsTo("/mobile/app1.json").size)
        assertTrue(fetcher.fetching)
        // unreachable endpoint: after the retries the failure path runs
        SdkUtils.setStringPreference(app, "dback_endpoint", "x")
        SdkManager.remoteConfigEndpoint = "http://127.0.0.1:1/mobile"
        val before = SdkUtils.currentTimeSeconds()
        val error = fetch(fetcher().first, true)
        assertTrue(error is java.io.IOException)
        assertNull(SdkUtils.getStringPreferenceWithDefault(app, "dback_endpoint", null))
        val stored = SdkUtils.getPreferences(app).getLong("lastFetchRemoteConfigTime", 0)
        // The fetch time is stored back-dated by COOL_DOWN_SECONDS minus FALLBACK_SECONDS. For
        // example, with before at 1000 s, a cool-down of 600 and a fall-back of 60, about 460 is
        // stored. The 2 s tolerance covers time passing during the fetch.
        assertEquals((before - RemoteConfigFetcher.COOL_DOWN_SECONDS + RemoteConfigFetcher.FALLBACK_SECONDS).toDouble(), stored.toDouble(), 2.0)
        // within the fall-back time the stored empty config is served, with no endpoints
        assertNull((fetch(fetcher().first, false) as RemoteConfig).endpoints)
    }
}

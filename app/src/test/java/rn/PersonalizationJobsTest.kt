package rn

import android.app.Application
import app.compat.util.SdkUtils
import app.inbox.PersonalizationManager
import app.inbox.SettingsSyncTask
import app.sdk.SdkManager
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.BackendServer

class PersonalizationJobsTest : SdkTest() {

    /** The sync the SDK's start posts on the personalization thread, run here to its end. */
    private fun sync() = SettingsSyncTask(app).run()

    @Test
    fun sdkStartBeginsTheSyncWhichFetchesParsesCachesAndAnswersLookups() {
        configureSdk(server)
        // the start goes on from the recommendation client to the personalization init
        val end = System.currentTimeMillis() + 5_000
        while (PersonalizationManager.contextRef == null && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("AIQP_Thread", PersonalizationManager.handlerThread!!.name)
        sync()
        val request = server.requestsTo("/personalization").last()
        assertTrue(request.query, request.query.contains("appId=evribex") && request.query.contains("os=android"))
        assertEquals("Welcome back", PersonalizationManager.getConfigValue("home", "title", "string", "x"))
        assertEquals("true", PersonalizationManager.getConfigValue("checkout", "banner", "bool", "x"))
        assertTrue(SdkUtils.getPreferences(app).getString("AIQP_CONFIG", "{}")!!.contains("Welcome back"))
    }

    @Test
    fun malformedEntriesMissingKeysUnknownAppsAndADownEndpoint() {
        configureSdk(server)
        sync()
        // the entry without its typed value is skipped, the rest of its group loads
        assertEquals("dflt", PersonalizationManager.getConfigValue("checkout", "broken", "string", "dflt"))
        // in developer mode the missing key is reported, its app secret salted with the app's setting
        metaData(app).putString("com.minevel.app_secret_salt", "salt-2")
        PersonalizationManager.isDeveloperMode = true
        assertEquals("dflt", PersonalizationManager.getConfigValue("home", "missing", "string", "dflt"))
        PersonalizationManager.isDeveloperMode = false
        waitFor { server.requestsTo("/personalization/info").isNotEmpty() }
        val secret = server.requestsTo("/personalization/info")[0].headers["appSecret"]!![0]
        assertEquals(SdkUtils.digest("SHA-256", "evribexsalt-2".toByteArray()), secret)
        // the backend down: the stored config stays, the sync time is written
        server.close()
        SdkUtils.setLongPreference(0L, app, "AIQP_SETTINGS_LAST_SYNC_TIME")
        sync()
        assertEquals("Welcome back", PersonalizationManager.getConfigValue("home", "title", "string", "x"))
        assertTrue(SdkUtils.getLongPreference(0L, app, "AIQP_SETTINGS_LAST_SYNC_TIME") > 0)
        // an app without personalization gets 204, which clears cache and stored config
        SdkUtils.setStringPreference(app, "appId", "other-app")
        val other = BackendServer()
        SdkUtils.setStringPreference(app, "personalization_endpoint", other.baseUrl() + "/personalization")
        sync()
        other.close()
        assertTrue(PersonalizationManager.configCache.isEmpty())
        assertFalse(SdkUtils.getPreferences(app).getString("AIQP_CONFIG", "{}")!!.contains("Welcome"))
        SdkUtils.setStringPreference(app, "appId", "evribex")
    }

    @Test
    fun theOptOutSkipsTheSync() {
        configureSdk(server)
        SdkUtils.setBooleanPreference(app, "AIQP_SETTINGS_DISABLE", true)
        val before = server.requestsTo("/personalization").size
        sync()
        assertEquals(before, server.requestsTo("/personalization").size)
        SdkUtils.setBooleanPreference(app, "AIQP_SETTINGS_DISABLE", false)
    }
}

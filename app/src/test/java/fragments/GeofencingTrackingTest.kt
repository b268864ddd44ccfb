package fragments

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.location.LocationManager
import android.os.Binder
import android.os.Looper
import android.os.Parcel
import app.bridge.TaskBridge
import app.compat.util.CampaignPayloadHandler
import app.compat.util.SdkCoordinator
import app.compat.util.SdkUtils
import app.permissions.PermissionChecker
import com.minevel.sdk.push.fcm.FcmContentProvider
import coordinator.CoordinatorFixture
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import runtime.ActivityTracker

/** Geofencing through the bound geofence service, and the data-tracking config store (TaskBridge kinds 16 and 27). */
@RunWith(RobolectricTestRunner::class)
class GeofencingTrackingTest : CoordinatorFixture() {

    /** The geofence service's binder: transaction 2 tells whether it is available, 4 takes the user details. */
    private class GeofenceService(private val available: Boolean) : Binder() {
        val payloads = ArrayList<String>()

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            data.enforceInterface("com.minevel.sdk.geofence.IGeofenceService")
            when (code) {
                2 -> {
                    reply!!.writeNoException()
                    reply.writeInt(if (available) 1 else 0)
                }
                4 -> {
                    payloads.add(data.readString()!!)
                    reply!!.writeNoException()
                }
                else -> return false
            }
            return true
        }
    }

    /** The provider binds the service the way the app starts: through the app's own bind intent. */
    private fun bound(service: GeofenceService): GeofenceService {
        val intent = Intent("com.minevel.sdk.geofence.GeofenceService_BIND").setPackage(app.packageName)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app.packageName, "GeofenceService"), service)
        Robolectric.buildContentProvider(FcmContentProvider::class.java).create()
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    private fun locationProviders(enabled: Boolean) {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        )
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled)
    }

    /** The coordinator, created within 12 hours of the last user details fetch, so it starts no fetch itself. */
    private fun coordinator(): SdkCoordinator {
        SdkUtils.setLongPreference(SdkUtils.currentTimeSeconds(), app, "lastGetUserDetailsTime")
        return SdkCoordinator.getInstance(app)
    }

    /** The coordinator with the user server of the remote config pointing at the backend stand-in. */
    private fun coordinatorWithUserServer(): SdkCoordinator {
        SdkUtils.setStringPreference(app, "user_endpoint", server.baseUrl() + "/user")
        return coordinator()
    }

    private fun capable(): Boolean = SdkUtils.getBooleanPreference(app, "aiq_geofencing_capable", false)

    @Test
    fun j86CapabilityComesFromTheServiceAndIsPushedToTheProfile() {
        val c = coordinator()
        bound(GeofenceService(available = true))
        locationProviders(enabled = true)
        assertTrue(TaskBridge(app, PermissionChecker(app, 20)).updateGeofenceCapability())
        assertTrue(capable())
        assertEquals(true, c.eventQueue.profile.get("aiq_geofencing_capable"))
    }

    @Test
    fun j86WithoutALocationProviderOrAnAvailableServiceTheDeviceIsNotCapable() {
        coordinator()
        bound(GeofenceService(available = true))
        locationProviders(enabled = false)
        assertFalse(TaskBridge(app, PermissionChecker(app, 20)).updateGeofenceCapability())
        assertFalse(capable())

        // providers on, but the service says it is unavailable
        bound(GeofenceService(available = false))
        locationProviders(enabled = true)
        assertFalse(TaskBridge(app, PermissionChecker(app, 20)).isGeofencingEnabled())
    }

    @Test
    fun j86GeofencesOfTheUserDetailsAreForwardedToTheService() {
        val c = coordinator()
        val service = bound(GeofenceService(available = true))
        val geofences = JSONArray().put(JSONObject().put("id", "g1").put("lat", 35.0).put("lng", 139.0).put("radius", 100))
        // the user details response as the fetch hands it on (the fetch sets up the in-app manager first)
        SdkCoordinator.initInAppManager(app)
        CampaignPayloadHandler(c, null, 0).invoke(JSONObject().put("geofences", geofences))
        assertEquals("g1", JSONObject(service.payloads[0]).getJSONArray("geofences").getJSONObject(0).getString("id"))
    }

    @Test
    fun j86UserDetailsAreFetchedAgainWhenTheCapabilityTurnsOn() {
        // once the remote config is in, the coordinator's listener follows the activities
        val c = coordinatorWithUserServer()
        SdkCoordinator.initRecommendation(c, null, null)
        bound(GeofenceService(available = true))
        locationProviders(enabled = true)
        val before = server.requestsTo("/user").size
        assertFalse(capable())
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).create().get()
        // the coordinator's listener checks the capability on every resume
        ActivityTracker.instance.onActivityResumed(activity)
        assertTrue(capable())
        // the fetch is queued on the SDK's HTTP worker: once a marker queued after it has run, it was sent
        val sent = java.util.concurrent.CountDownLatch(1)
        c.restClient.queue.put(Runnable { sent.countDown() })
        assertTrue(sent.await(10, java.util.concurrent.TimeUnit.SECONDS))
        assertTrue(server.requestsTo("/user").size > before)
        assertTrue(server.requestsTo("/user").last().query.contains("geofencing=1"))
    }

    @Test
    fun j22TrackingConfigSavedThroughItsLoaderIsReadBack() {
        val c = coordinator()
        val config = c.inAppConfig
        assertFalse(config.location)
        assertTrue(config.aaid)
        config.location = true
        config.aaid = false
        (config.loader as TaskBridge).saveTrackingConfig(config)
        val again = c.inAppConfig
        assertTrue(again.location)
        assertFalse(again.aaid)
        assertEquals(0, c.eventQueue.details.length())
    }
}

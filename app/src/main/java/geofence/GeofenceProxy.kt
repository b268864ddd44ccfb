package geofence

import android.os.IBinder

/**
 * Client side of the geofence service's binder interface: calls go to [remote] as transactions
 * under the "com.minevel.sdk.geofence.IGeofenceService" token (2 asks whether the service is
 * available, 4 hands it the user details with the geofences).
 */
class GeofenceProxy(@JvmField val remote: IBinder)

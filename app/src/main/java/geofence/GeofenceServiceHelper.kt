/*
 * Holds the single shared binding to the geofence service. The connection callback wraps the
 * binder it receives in a GeofenceProxy and clears it on disconnect, and both accessors read that
 * field.
 */
package geofence

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder

/** The app's binding to its geofence service: [service] is the service's proxy while bound. */
class GeofenceServiceHelper {
    var context: Context? = null

    /**
     * Volatile because the connection callbacks write this field while other threads read it
     * through the accessors.
     */
    @Volatile
    private var binder: GeofenceProxy? = null

    fun service(): GeofenceProxy? = binder

    fun getService(): GeofenceProxy? = binder

    val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            binder = service?.let { GeofenceProxy(it) }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            binder = null
        }
    }

    companion object {
        @JvmField
        val lock = Any()

        @JvmField
        val LOCK = lock

        @JvmField
        val instance = GeofenceServiceHelper()
    }
}

package geofence

/** Service side of the geofence binder interface; the app holds no implementation of its own. */
object GeofenceStub {
    /** The implementation a failed transaction falls back to; none is set in this app. */
    @JvmField
    var fallbackCode: GeofenceProxy? = null
}

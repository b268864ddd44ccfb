package app.tracking

/** Which data the SDK may collect; [loader] is the bridge that loaded it, [listener] is told of changes. */
class TrackingConfig(
    var location: Boolean = false,
    var aaid: Boolean = true,
    var autoTrackUriOpened: Boolean = true
) {
    var loader: Any? = null

    var listener: Any? = null

    var collectLocation: Boolean
        get() = location
        set(value) {
            location = value
        }
    val locationEnabled: Boolean get() = location

    var collectAaid: Boolean
        get() = aaid
        set(value) {
            aaid = value
        }
    val advertisingInfoEnabled: Boolean get() = aaid

    /** Whether opened URIs are tracked from activity intents. */
    val enabled: Boolean get() = autoTrackUriOpened

    override fun toString() = "TrackingConfig(location=$location, aaid=$aaid, autoTrackUriOpened=$autoTrackUriOpened)"
}

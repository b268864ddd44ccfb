package push

/** Push settings read from the manifest at configuration. */
data class PushSetupParams(val useMinevelFcmKey: Boolean)

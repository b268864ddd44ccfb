package app.measurement

/** Flag values by app id, each a map of flag name to value. */
class MeasurementConfigs {
    @JvmField
    val flagsByApp: MutableMap<String?, Map<String, String?>> = HashMap()
}

package app.measurement

/** Measurement flags with their default values. */
object Flags {
    /** A named flag; get gives its value for an app id (the default, as no overrides are loaded). */
    class Flag(@JvmField val name: String, private val defaultValue: Any?) {
        fun get(appId: String?): Any? = defaultValue
    }

    @JvmField
    val errorCategoriesFlag = Flag("measurement.rb.attribution.improved_retry", true)

    /** The largest trigger registration retry delay, in seconds. */
    @JvmField
    val maxTriggerDelay = Flag("measurement.rb.max_trigger_registrations_per_day", 60)
}

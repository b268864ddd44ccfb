package app.flags

/** Gives the default value of a measurement flag. */
interface FlagDefaults {
    fun getDefaultInstance(): Any?

    companion object {
        /** Flag values set for this app by number; a flag not set is off (false, or 0). */
        @JvmField
        val values: MutableMap<Int, Any> = HashMap()

        @JvmStatic
        fun booleanFlag(number: Int): Boolean = values[number] as? Boolean ?: false

        @JvmStatic
        fun longFlag(number: Int): Long = values[number] as? Long ?: 0L
    }
}

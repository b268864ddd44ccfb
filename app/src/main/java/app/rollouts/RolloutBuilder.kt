/*
 * Collects a rollout's fields in public mutable fields, then turns them into an immutable Rollout,
 * failing when any of them is absent.
 */
package app.rollouts

/** Builds a [Rollout]; bit 1 of [setFlags] marks the version as set, which build requires. */
class RolloutBuilder {
    data class Rollout(
        val rolloutId: String,
        val variantId: String,
        val parameterKey: String,
        val parameterValue: String,
        val version: Long,
    )

    @JvmField
    var rolloutId: String? = null

    @JvmField
    var variantId: String? = null

    @JvmField
    var parameterKey: String? = null

    @JvmField
    var parameterValue: String? = null

    @JvmField
    var version: Long = 0

    @JvmField
    var setFlags: Int = 0

    fun build(): Rollout {
        // Gathers the name of every absent field so that one error lists them all, for example
        // "Missing required properties: variantId templateVersion". A version counts as set only
        // through bit 1 of setFlags, so a version left at 0 without that bit is reported as
        // missing.
        val missing = listOfNotNull(
            "rolloutId".takeIf { rolloutId == null },
            "variantId".takeIf { variantId == null },
            "parameterKey".takeIf { parameterKey == null },
            "parameterValue".takeIf { parameterValue == null },
            "templateVersion".takeIf { setFlags and 1 == 0 },
        )
        check(missing.isEmpty()) { "Missing required properties: " + missing.joinToString(" ") }
        return Rollout(rolloutId!!, variantId!!, parameterKey!!, parameterValue!!, version)
    }
}

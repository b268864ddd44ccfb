package app.remoteconfig

/**
 * The success handler rejects a config whose dback is null or blank.
 */
data class Endpoints(
    val dback: String?,
    val user: String?,
    val personalization: String?,
    val recommendation: String?,
    val cstudio: String?
)

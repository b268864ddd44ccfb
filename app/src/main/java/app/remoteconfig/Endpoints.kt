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
) {
    val dbackEndpoint: String? get() = dback
    val userEndpoint: String? get() = user
    val personalizationEndpoint: String? get() = personalization
    val recommendationEndpoint: String? get() = recommendation
    val cstudioEndpoint: String? get() = cstudio
}

/*
 * Holds the optional endpoint strings; the success handler rejects a config whose dbackEndpoint is
 * null or blank.
 */
package app.remoteconfig

data class Endpoints(
    val dbackEndpoint: String?,
    val userEndpoint: String?,
    val personalizationEndpoint: String?,
    val recommendationEndpoint: String?,
    val cstudioEndpoint: String?
)

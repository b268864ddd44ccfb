/*
 * Holds the values nested under the "airis" key of the analytics settings.
 */
package app.remoteconfig

data class Airis(
    val api: String?,
    val domain: String?,
    val aggregation: Long
)

/*
 * Holds one nullable api string, with data-class equality and copy.
 */
package app.remoteconfig

data class RollbarConfig(val api: String?)

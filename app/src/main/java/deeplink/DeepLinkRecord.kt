/*
 * One deep-link visit: its time, tracked parameters, full URL and attribution window in seconds.
 */
package deeplink

data class DeepLinkRecord(val timestamp: Long, val parameters: LinkedHashMap<String, String>, val url: String, val attributionWindow: Long)

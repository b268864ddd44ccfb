/*
 * Crash-report custom keys, kept in insertion order under the instance lock; getAttributes hands
 * out a copy, so later writes never show in it.
 */
package common

/** Custom keys of crash reports: at most 64, values cut to 1024 characters. */
class AttributeStore {
    private val attributes = LinkedHashMap<String, String?>()

    @Synchronized
    fun setAttribute(key: String?, value: String?) {
        requireNotNull(key) { "Custom attribute key must not be null." }
        val trimmedKey = key.trim().take(1024)
        // Once 64 keys exist, existing keys can still be updated, but new ones are dropped
        // silently.
        if (attributes.size >= 64 && !attributes.containsKey(trimmedKey)) {
            return
        }
        attributes[trimmedKey] = value?.trim()?.take(1024)
    }

    @Synchronized
    fun getAttributes(): Map<String, String?> = HashMap(attributes)
}

package encoding

import java.security.MessageDigest

/** Preference names are stored hashed, so the file does not show what it holds. */
object PrefKeyEncoder {
    @JvmStatic
    fun encode(key: String?): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(key.toString().toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    @JvmStatic
    fun encodeKey(key: String?): String = encode(key)
}

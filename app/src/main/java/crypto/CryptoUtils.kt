/*
 * Encrypts and decrypts stored strings with AES-GCM under one key per install. deriveKey loads or
 * creates that key and caches it for the process. encrypt emits the text-and-IV pair, and decrypt
 * reverses it, turning any failure into null.
 */
package crypto

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM for stored values. The key is random per install and kept in a private preferences file
 * of its own; values are written as `<base64 cipher text>:<base64 iv>`.
 */
object CryptoUtils {
    private const val KEY_FILE = "com.minevel.sdk.key"
    private const val KEY_NAME = "k"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    @Volatile
    private var cached: SecretKey? = null

    @JvmStatic
    @Synchronized
    fun deriveKey(ctx: Context?): SecretKey {
        // Once loaded, the cached key is returned whatever context is passed, including null.
        cached?.let { return it }
        val prefs = requireNotNull(ctx) { "no context for the preference key" }
            .applicationContext.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_NAME, null)
        val bytes = if (stored != null) {
            Base64.decode(stored, Base64.NO_WRAP)
        } else {
            ByteArray(32).also {
                SecureRandom().nextBytes(it)
                // commit writes synchronously, so the new 32-byte AES-256 key is stored before any
                // value is encrypted with it.
                prefs.edit().putString(KEY_NAME, Base64.encodeToString(it, Base64.NO_WRAP)).commit()
            }
        }
        return SecretKeySpec(bytes, "AES").also { cached = it }
    }

    @JvmStatic fun keyFor(ctx: Context?): SecretKey = deriveKey(ctx)

    @JvmStatic fun getEncryptionKey(ctx: Context?): SecretKey = deriveKey(ctx)

    @JvmStatic
    fun encrypt(plain: String, key: SecretKey): String {
        // Each value gets a new 12-byte IV, since GCM must not reuse an IV under one key. The 128
        // is the tag length in bits.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        val out = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(out, Base64.NO_WRAP) + ":" + Base64.encodeToString(iv, Base64.NO_WRAP)
    }

    /** The plain text, or null when the value is absent, malformed or made with another key. */
    @JvmStatic
    fun decrypt(cipherText: String?, key: SecretKey): String? {
        if (cipherText == null) return null
        return try {
            val parts = cipherText.split(':')
            // Base64 never contains ':', so a value from encrypt always splits into exactly two
            // parts.
            if (parts.size != 2) return null
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, Base64.decode(parts[1], Base64.NO_WRAP)))
            String(cipher.doFinal(Base64.decode(parts[0], Base64.NO_WRAP)), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun decrypt(cipherText: String, keyBytes: ByteArray): String? =
        try {
            // SecretKeySpec rejects an empty key array with IllegalArgumentException, which yields
            // null here.
            decrypt(cipherText, SecretKeySpec(keyBytes, "AES"))
        } catch (e: IllegalArgumentException) {
            null
        }
}

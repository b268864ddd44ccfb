package app.text

import android.util.Base64
import org.json.JSONObject

/** String helpers for building scripts and reading JSON. */
object JsUtils {
    @JvmStatic
    fun concat(vararg parts: String?): String = parts.joinToString("") { it.toString() }

    @JvmStatic
    fun join(vararg parts: Any?): String = parts.joinToString("") { it.toString() }

    @JvmStatic
    fun builderOf(vararg parts: String?): StringBuilder = StringBuilder(concat(*parts))

    @JvmStatic
    fun toBoolean(value: Int): Boolean = value != 0

    /** Escapes [s] for use inside a double-quoted JavaScript string literal. */
    @JvmStatic
    fun escapeJs(s: String): String {
        val out = StringBuilder(s.length + 16)
        for (c in s) {
            when (c) {
                '\\' -> out.append("\\\\")
                '"' -> out.append("\\\"")
                '\'' -> out.append("\\'")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\u2028' -> out.append("\\u2028")
                '\u2029' -> out.append("\\u2029")
                '<' -> out.append("\\u003C")
                '>' -> out.append("\\u003E")
                else -> out.append(c)
            }
        }
        return out.toString()
    }

    @JvmStatic
    fun escape(s: String): String = escapeJs(s)

    @JvmStatic
    fun toBase64(s: String): String = Base64.encodeToString(s.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** The string at [key], or null when absent or empty. */
    @JvmStatic
    fun optNonEmptyString(key: String, o: JSONObject): String? = if (o.isNull(key)) null else o.optString(key).ifEmpty { null }

    /** The objects of the array at [key]; empty when absent. */
    @JvmStatic
    fun optObjectList(key: String, o: JSONObject): ArrayList<JSONObject> {
        val list = ArrayList<JSONObject>()
        val array = o.optJSONArray(key) ?: return list
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let { list.add(it) }
        }
        return list
    }

    /** The object as a map, nested objects and arrays converted too; JSON null becomes null. */
    @JvmStatic
    fun toMap(o: JSONObject): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        o.keys().forEach { map[it] = plain(o.opt(it)) }
        return map
    }

    private fun plain(v: Any?): Any? = when (v) {
        JSONObject.NULL -> null
        is JSONObject -> toMap(v)
        is org.json.JSONArray -> (0 until v.length()).map { plain(v.opt(it)) }
        else -> v
    }
}

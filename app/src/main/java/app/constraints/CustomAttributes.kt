/*
 * Collects one custom attribute from the parser's current tag into the given map, keyed by its
 * attributeName and typed by which custom attribute carried the value.
 */
package app.constraints

import android.content.Context
import android.graphics.Color
import org.xmlpull.v1.XmlPullParser

/** Reads a CustomAttribute tag: its attributeName and its one typed value. */
object CustomAttributes {
    @JvmStatic
    fun parse(context: Context?, parser: XmlPullParser, into: HashMap<String, Any?>) {
        var name: String? = null
        var value: Any? = null
        for (i in 0 until parser.attributeCount) {
            val attribute = parser.getAttributeName(i)
            val text = parser.getAttributeValue(i)
            // The customColor check must come before the general custom prefix, or colors would be
            // stored as raw strings; when a tag has several value attributes, the last one read
            // wins, and a malformed number or color throws.
            when {
                attribute == "attributeName" -> name = text
                attribute.startsWith("customColor") -> value = Color.parseColor(text)
                attribute == "customIntegerValue" -> value = text.toInt()
                attribute == "customFloatValue" -> value = text.toFloat()
                attribute == "customBoolean" -> value = text.toBoolean()
                attribute.startsWith("custom") -> value = text
            }
        }
        // A tag without attributeName stores nothing, and a name with no value attribute stores
        // null.
        if (name != null) {
            into[name] = value
        }
    }
}

package config

import org.json.JSONObject

object ConfigParser {
    /** The content block of a card creative, kept as its own JSON object. */
    @JvmStatic
    fun parseContent(json: JSONObject): Any? = JSONObject(json.toString())

    /** A member's JVM signature: its class's name, a dot, then its name and descriptor. */
    @JvmStatic
    fun memberSignature(classDescriptor: descriptors.ClassDescriptor, jvmDescriptor: String): String =
        classDescriptor.getName().asString() + "." + jvmDescriptor
}

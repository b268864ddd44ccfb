/*
 * Builds JVM internal names from class ids. The private constructor leaves byClassId as the only
 * way to make one.
 */
package jvmnames

import names.ClassIdentifier

/** A class's JVM internal name, e.g. java/util/Map$Entry. */
class JvmClassName private constructor(@JvmField val internalName: String) {
    override fun toString(): String = internalName

    companion object {
        @JvmStatic
        fun byClassId(classId: ClassIdentifier): JvmClassName {
            val packagePart = classId.packageFqName.replace('.', '/')
            val classPart = classId.relativeClassName.replace('.', '$')
            // An empty package yields just the class part, with no leading slash.
            return JvmClassName(if (packagePart.isEmpty()) classPart else "$packagePart/$classPart")
        }
    }
}

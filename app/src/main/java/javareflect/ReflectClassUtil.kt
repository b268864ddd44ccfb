package javareflect

import names.ClassIdentifier

/** Class ids of Java classes read by reflection. */
object ReflectClassUtil {
    /** The package and the (nested) class name, e.g. java.util + Map.Entry. */
    @JvmStatic
    fun getClassId(klass: Class<*>): ClassIdentifier {
        val outer = klass.declaringClass
        return if (outer == null) {
            ClassIdentifier(klass.`package`?.name ?: "", klass.simpleName)
        } else {
            val parent = getClassId(outer)
            ClassIdentifier(parent.packageFqName, parent.relativeClassName + "." + klass.simpleName)
        }
    }
}

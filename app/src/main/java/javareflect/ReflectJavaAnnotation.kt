/*
 * Wraps an annotation so that equality and hashing defer to it, which makes wrappers of equal
 * annotations match in sets and maps.
 */
package javareflect

/** A Java annotation read by reflection. */
class ReflectJavaAnnotation(@JvmField val annotation: Annotation) {
    override fun equals(other: Any?): Boolean = other is ReflectJavaAnnotation && other.annotation == annotation

    override fun hashCode(): Int = annotation.hashCode()

    override fun toString(): String = javaClass.name + ": " + annotation
}

/*
 * Maps the name of a built-in Kotlin class to the Java class behind it. A small table covers
 * classes with a single Kotlin name. The collection mappings pair one Java interface with both its
 * read-only and its mutable Kotlin name. mapKotlinToJava checks the single-name table first and
 * then the collection mappings.
 */
package platform

import names.ClassIdentifier
import names.FqName

/** Which Java class a built-in Kotlin class maps to. */
object PlatformClassMap {
    /** A Java collection class with its read-only and mutable Kotlin names. */
    class Mapping(@JvmField val javaClassId: ClassIdentifier, @JvmField val kotlinReadOnly: FqName, @JvmField val kotlinMutable: FqName)

    /**
     * Builds the Java side of a mapping from its package and its class name within that package.
     */
    private fun java(packageName: String, name: String) = ClassIdentifier(packageName, name)

    /**
     * The relative name Map.Entry joins to java.util.Map.Entry through asSingleFqName.
     */
    @JvmField
    val MUTABILITY_MAPPINGS: List<Mapping> = listOf(
        Mapping(java("java.lang", "Iterable"), FqName("kotlin.collections.Iterable"), FqName("kotlin.collections.MutableIterable")),
        Mapping(java("java.util", "Iterator"), FqName("kotlin.collections.Iterator"), FqName("kotlin.collections.MutableIterator")),
        Mapping(java("java.util", "Collection"), FqName("kotlin.collections.Collection"), FqName("kotlin.collections.MutableCollection")),
        Mapping(java("java.util", "List"), FqName("kotlin.collections.List"), FqName("kotlin.collections.MutableList")),
        Mapping(java("java.util", "Set"), FqName("kotlin.collections.Set"), FqName("kotlin.collections.MutableSet")),
        Mapping(java("java.util", "ListIterator"), FqName("kotlin.collections.ListIterator"), FqName("kotlin.collections.MutableListIterator")),
        Mapping(java("java.util", "Map"), FqName("kotlin.collections.Map"), FqName("kotlin.collections.MutableMap")),
        Mapping(java("java.util", "Map.Entry"), FqName("kotlin.collections.Map.Entry"), FqName("kotlin.collections.MutableMap.MutableEntry")),
    )

    /**
     * These entries have no mutable form; kotlin.Nothing maps to java.lang.Void.
     */
    private val plain: Map<String, ClassIdentifier> = mapOf(
        "kotlin.Any" to java("java.lang", "Object"),
        "kotlin.String" to java("java.lang", "String"),
        "kotlin.CharSequence" to java("java.lang", "CharSequence"),
        "kotlin.Throwable" to java("java.lang", "Throwable"),
        "kotlin.Cloneable" to java("java.lang", "Cloneable"),
        "kotlin.Number" to java("java.lang", "Number"),
        "kotlin.Comparable" to java("java.lang", "Comparable"),
        "kotlin.Enum" to java("java.lang", "Enum"),
        "kotlin.Annotation" to java("java.lang.annotation", "Annotation"),
        "kotlin.Nothing" to java("java.lang", "Void"),
    )

    /** The Java class of a built-in Kotlin class name, or null when it has none. */
    @JvmStatic
    fun mapKotlinToJava(fqName: FqName): ClassIdentifier? {
        // kotlin.String is found here at once and gives java.lang.String.
        plain[fqName.asString()]?.let { return it }
        // A linear search that matches either Kotlin name through FqName text equality. For
        // example, kotlin.collections.MutableList matches the List entry and gives java.util.List.
        // A name found in neither table gives null.
        return MUTABILITY_MAPPINGS.firstOrNull { it.kotlinReadOnly == fqName || it.kotlinMutable == fqName }?.javaClassId
    }
}

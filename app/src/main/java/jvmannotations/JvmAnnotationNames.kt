package jvmannotations

import names.FqName

/** Names of annotations the JVM type mapping looks for. */
object JvmAnnotationNames {
    @JvmField
    val ENHANCED_NULLABILITY_ANNOTATION = FqName("kotlin.jvm.internal.EnhancedNullability")
}

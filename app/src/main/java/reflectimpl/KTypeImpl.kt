/*
 * Wraps a KotlinType as a kotlin.reflect KType, passing nullability, annotations and text straight
 * through from the wrapped type.
 */
package reflectimpl

import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection
import types.KotlinType

/** A reflected type over [type]; [computeJavaType] gives its Java type when known. */
class KTypeImpl(@JvmField val type: KotlinType, private val computeJavaType: (() -> java.lang.reflect.Type)?) : KType {
    override val classifier: KClassifier?
        get() = null

    /**
     * Rebuilt on every read: each argument becomes an invariant projection over a new wrapper with
     * no Java type supplier.
     */
    override val arguments: List<KTypeProjection>
        get() = type.arguments.map { KTypeProjection.invariant(KTypeImpl(it.type, null)) }

    override val isMarkedNullable: Boolean
        get() = type.isMarkedNullable

    override val annotations: List<Annotation>
        get() = type.annotations

    override fun toString(): String = type.toString()
}

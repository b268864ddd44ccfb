package types

/** A type: its constructor, its arguments, whether it is marked nullable, and its annotations. */
open class KotlinType(
    @JvmField val constructor: TypeConstructor,
    @JvmField val arguments: List<Argument>,
    @JvmField val isMarkedNullable: Boolean,
    @JvmField val annotations: List<Annotation> = emptyList(),
) : Type {
    /** A type argument with its variance. */
    class Argument(@JvmField val type: KotlinType, @JvmField val projectionKind: Variance) {
        override fun toString(): String = if (projectionKind == Variance.INVARIANT) "$type" else "$projectionKind $type"
    }

    fun makeNullableAsSpecified(nullable: Boolean): KotlinType =
        if (nullable == isMarkedNullable) this else KotlinType(constructor, arguments, nullable, annotations)

    override fun toString(): String =
        constructor.toString() + (if (arguments.isEmpty()) "" else arguments.joinToString(", ", "<", ">")) +
            (if (isMarkedNullable) "?" else "")
}

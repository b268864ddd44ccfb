package types

/** Builds types. */
object KotlinTypeFactory {
    /** A type of [constructor] with the given arguments, each of which must hold a KotlinType. */
    @JvmStatic
    fun simpleType(
        arguments: List<TypeProjection>,
        attributes: TypeAttributes,
        constructor: TypeConstructor,
        nullable: Boolean,
    ): KotlinType = KotlinType(
        constructor,
        arguments.map { KotlinType.Argument(it.getType() as KotlinType, it.getProjectionKind()) },
        nullable,
    )
}

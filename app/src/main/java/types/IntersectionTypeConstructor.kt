package types

/** The constructor of an intersection of [types]; [representative] stands for it where one type is needed. */
class IntersectionTypeConstructor(
    @JvmField val types: Collection<KotlinType>,
    @JvmField val representative: KotlinType? = null,
) : TypeConstructor {
    override fun supertypes(): Collection<*> = types

    override fun toString(): String = types.joinToString(" & ", "{", "}")
}

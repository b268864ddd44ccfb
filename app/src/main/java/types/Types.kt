package types

/** A type as the renderer and the substitutions see it. */
interface Type

/** What a substitution is keyed by: a type constructor, with its supertypes. */
interface TypeKey {
    fun supertypes(): Collection<*>
}

/** The constructor of a type: its class or type parameter. */
interface TypeConstructor : TypeKey {
    /** The class or type parameter this constructor stands for, if any. */
    val declarationDescriptor: Any?
        get() = null

    /** The type parameters the constructor takes. */
    val parameters: List<Any?>
        get() = emptyList()
}

/** A type that can name its constructor. */
interface TypeElement {
    fun typeConstructor(): TypeConstructor
}

/** A type argument: a type with its variance, or a star. */
interface TypeProjection {
    fun isStarProjection(): Boolean

    fun getType(): Type

    /** The same as [getType]. */
    fun type(): Type = getType()

    fun getProjectionKind(): Variance
}

class TypeProjectionImpl(private val type: Type, private val kind: Variance) : TypeProjection {
    /** A star projection of [parameter]: read as its first upper bound. */
    constructor(parameter: descriptors.TypeParameterDescriptor) : this(parameter.upperBounds.first(), Variance.OUT_VARIANCE)

    override fun isStarProjection(): Boolean = false

    override fun getType(): Type = type

    override fun getProjectionKind(): Variance = kind
}

/** Prints as its keyword: "", "in" or "out". */
enum class Variance(private val label: String) {
    INVARIANT(""), IN_VARIANCE("in"), OUT_VARIANCE("out");

    override fun toString(): String = label
}

/** Replaces the types keyed by some constructors; null leaves a key as it is. */
abstract class TypeSubstitution {
    abstract fun substitute(key: TypeKey): TypeProjection?
}

package descriptors

import names.CodeLocation
import scopes.LookupLocation
import scopes.LookupMode
import types.TypeConstructor

/** A class declaration, named by its type constructor. */
interface ClassDescriptor {
    fun typeConstructor(): TypeConstructor

    fun getName(): CodeLocation

    fun getConstructors(): Collection<*>

    val kind: ClassKind
        get() = ClassKind.CLASS

    /** The package fragment or class this class is declared in. */
    val containingDeclaration: Any?
        get() = null

    val original: ClassDescriptor
        get() = this
}

/** The class being read from metadata, which computes its supertypes on request. */
interface ClassContext {
    val classDescriptor: ClassDescriptor

    fun computeSupertypes(mode: LookupMode, location: LookupLocation): Collection<*>
}

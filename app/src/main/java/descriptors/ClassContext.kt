package descriptors

import scopes.LookupLocation
import scopes.LookupMode
import types.TypeConstructor

/** A class declaration, named by its type constructor. */
interface ClassDescriptor {
    fun typeConstructor(): TypeConstructor
}

/** The class being read from metadata, which computes its supertypes on request. */
interface ClassContext {
    val classDescriptor: ClassDescriptor

    fun computeSupertypes(mode: LookupMode, location: LookupLocation): Collection<*>
}

package capture

import types.TypeConstructor
import types.TypeProjection

/** The constructor of a type captured from a projection; its supertype is the projected type. */
class CapturedType(private val projection: TypeProjection) : TypeConstructor {
    fun projection(): TypeProjection = projection

    override fun supertypes(): Collection<*> = listOf(projection.getType())
}

/*
 * Stateless predicate, shared through instance, that accepts a TypeElement only when its type
 * constructor is a CapturedType.
 */
package dorviza

import capture.CapturedType
import types.TypeElement

internal class CapturedTypeFilter : (TypeElement) -> Boolean {
    companion object {
        val instance = CapturedTypeFilter()
    }

    override fun invoke(o: TypeElement): Boolean {
        return o.typeConstructor() is CapturedType
    }
}

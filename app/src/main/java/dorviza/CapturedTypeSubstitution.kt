/*
 * Maps captured-type keys back to their projections, so any CapturedType in a type is replaced by
 * the projection it captured; other keys get null.
 */
package dorviza

import capture.CapturedType
import types.TypeKey
import types.TypeProjection
import types.TypeProjectionImpl
import types.TypeSubstitution
import types.Variance

class CapturedTypeSubstitution : TypeSubstitution() {
    override fun substitute(key: TypeKey): TypeProjection? {
        val capturedType = key as? CapturedType ?: return null
        // A star projection becomes an out projection of its type; other projections are returned
        // unchanged.
        if (capturedType.projection().isStarProjection()) {
            return TypeProjectionImpl(capturedType.projection().type(), Variance.OUT_VARIANCE)
        }
        return capturedType.projection()
    }
}

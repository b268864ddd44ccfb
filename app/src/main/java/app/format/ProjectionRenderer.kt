/*
 * A renderer callback whose mode selects how its argument is treated: 0 for a type projection, 1
 * for a classifier and any other value for a plain type. In each case the argument is cast and
 * then handed to the FeatureFlags renderer.
 */
package app.format

import classifiers.Classifier
import types.Type
import types.TypeProjection
import types.Variance

class ProjectionRenderer(private val renderer: FeatureFlags, private val mode: Int) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? {
        return when (mode) {
            0 -> {
                // In every mode, a value of the wrong kind fails its cast with ClassCastException.
                val type = value as TypeProjection
                if (type.isStarProjection()) {
                    "*"
                } else {
                    val typeName = renderer.renderType(type.getType())
                    // Invariant projections print just the type name; other projections get the
                    // variance's string form and a space before it.
                    if (type.getProjectionKind() == Variance.INVARIANT) {
                        typeName
                    } else {
                        "${type.getProjectionKind()} $typeName"
                    }
                }
            }
            1 -> renderer.renderClassifier(value as Classifier)
            else -> renderer.renderType(value as Type)
        }
    }
}

package app.format

import classifiers.Classifier
import types.Type

/** Renders the parts of a declaration a [ProjectionRenderer] hands on. */
interface FeatureFlags {
    fun renderType(type: Type): String

    fun renderClassifier(classifier: Classifier): String
}

package descriptors

import types.ClassifierModel
import types.TypeModelConstructor

/** A class of the reflection model. */
interface ClassModel : ClassifierModel {
    val typeConstructor: TypeModelConstructor
}

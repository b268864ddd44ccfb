package reflectimpl

import descriptors.ClassDescriptor
import kotlin.reflect.KClassifier

/** A classifier as reflection sees it; [descriptor] is null for one types cannot be made of. */
class KClassifierImpl(@JvmField val descriptor: ClassDescriptor?) : KClassifier {
    override fun toString(): String = "classifier " + descriptor
}

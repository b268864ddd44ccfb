package annotations

import names.QualifiedName

/** One annotation on a declaration, by its class name. */
class AnnotationDescriptor(val fqName: QualifiedName)

/** The annotations of a declaration. */
interface Annotations : Iterable<AnnotationDescriptor> {
    fun isEmpty(): Boolean
}

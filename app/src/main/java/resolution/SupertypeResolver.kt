package resolution

import descriptors.ClassModel

/** Resolves a class to the descriptor a walk continues with; null to skip it. */
interface SupertypeResolver {
    fun resolveClass(classDescriptor: ClassModel): Any?
}

package classid

import nameindex.ClassId

/** The classifiers of a module and the local classes of the file being read. */
class ResolverComponents(val module: Map<ClassId, Any>, private val localClasses: Map<ClassId, Any>) {
    fun resolveClass(classId: ClassId): Any? = localClasses[classId]
}

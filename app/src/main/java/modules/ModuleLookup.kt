package modules

import nameindex.ClassId

object ModuleLookup {
    /** The classifier the module declares under the id, or null. */
    fun findClassifier(module: Map<ClassId, Any>, classId: ClassId): Any? = module[classId]
}

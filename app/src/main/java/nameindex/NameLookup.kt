package nameindex

import tables.NameTable

/** A class name as the metadata stores it; a local class is known only inside its file. */
data class ClassId(val fqName: String, val isLocal: Boolean)

object NameLookup {
    fun classIdAt(table: NameTable, index: Int): ClassId = table.classIds[index]
}

/*
 * Resolves a name index or a proto using context.state, which holds ResolverComponents in first, a
 * NameTable in second and a TypeTable in fourth. A name index becomes a class id through
 * NameLookup.classIdAt. Local ids go to resolveClass, and other ids are searched in the module.
 */
package classid

import aliases.TypeAlias
import modules.ModuleLookup
import nameindex.NameLookup
import proto.InAppWebViewClient
import tables.NameTable
import tables.TypeTable
import types.TypeProtos

/**
 * Kind 0 looks up a classifier by name index, kind 1 a type alias by name index;
 * any other kind maps a type through the type table.
 */
class ClassIdResolver(
    val context: DescriptorResolver,
    val kind: Int,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                // p1 must be a Number, and any other type throws ClassCastException.
                val id = (p1 as Number).toInt()
                val n = context.state
                val aClassId = NameLookup.classIdAt(n.second as NameTable, id)
                return if (aClassId.isLocal) {
                    (n.first as ResolverComponents).resolveClass(aClassId)
                }else {
                    ModuleLookup.findClassifier((n.first as ResolverComponents).module, aClassId)
                }
            }
            1 -> {
                val id = (p1 as Number).toInt()
                val n5 = context.state
                val aClassId = NameLookup.classIdAt(n5.second as NameTable, id)
                // A local id never resolves to a type alias here, so null is returned without any
                // lookup.
                return if (aClassId.isLocal) {
                    null
                }else {
                    // The safe cast gives null when nothing is found or when the classifier found
                    // is not a TypeAlias.
                    ModuleLookup.findClassifier((n5.first as ResolverComponents).module, aClassId) as? TypeAlias
                }
            }
            else -> {
                @kotlin.Suppress("NAME_SHADOWING") val p1 = p1 as InAppWebViewClient
                return TypeProtos.abbreviationOf(p1, context.state.fourth as TypeTable)
            }
        }
    }
}

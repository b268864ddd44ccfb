package tables

import nameindex.ClassId
import proto.InAppWebViewClient

/** The class names of one metadata file, looked up by index. */
class NameTable(val classIds: List<ClassId>)

/** The types of one metadata file, looked up by index. */
class TypeTable(val types: List<InAppWebViewClient>) {
    operator fun get(index: Int): InAppWebViewClient = types[index]
}

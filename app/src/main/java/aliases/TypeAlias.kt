package aliases

import nameindex.ClassId

/** A classifier that names another type. */
class TypeAlias(val classId: ClassId, val expandedType: Any?)

package reflect.types

/** The type arguments of a type, innermost class first. */
class TypeList(val arguments: List<Any?>)

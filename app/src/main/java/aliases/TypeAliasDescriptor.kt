package aliases

import types.KotlinType

/** A type alias, with the type it stands for. */
interface TypeAliasDescriptor {
    val expandedType: KotlinType
}

package types

import proto.InAppWebViewClient
import tables.TypeTable

object TypeProtos {
    /** The inline abbreviation first, else the one the type table holds at its index; null if none. */
    fun abbreviationOf(type: InAppWebViewClient, table: TypeTable): InAppWebViewClient? =
        type.abbreviatedType ?: type.abbreviatedTypeId?.let { table[it] }
}

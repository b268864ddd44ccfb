package proto

/**
 * A type as the metadata stores it; its abbreviation is given inline or as an index into the
 * type table.
 */
class InAppWebViewClient(val abbreviatedType: InAppWebViewClient? = null, val abbreviatedTypeId: Int? = null)

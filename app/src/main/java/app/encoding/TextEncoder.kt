package app.encoding

/** An encodation mode of the Data Matrix encoder: encodes from the context's position. */
interface TextEncoder {
    fun encode(context: EncodingContext)
}

package app.encoding

/**
 * The state of a Data Matrix encoding: the [message], the [position] reached, the codewords
 * written to [output], and the symbol capacity needed so far.
 */
class EncodingContext(@JvmField val message: String) {
    /** The smallest symbol capacity that holds the data, in codewords. */
    class CapacityInfo(@JvmField val dataCapacity: Int)

    @JvmField
    var position = 0

    @JvmField
    val output = StringBuilder()

    @JvmField
    var nextMode = -1

    @JvmField
    var capacityInfo: CapacityInfo? = null

    fun hasMore(): Boolean = position < message.length

    fun currentChar(): Char = message[position]

    fun writeCodeword(codeword: Char) {
        output.append(codeword)
    }

    /** Picks the smallest square symbol size whose data capacity holds [count] codewords. */
    fun updateCapacity(count: Int) {
        val current = capacityInfo
        if (current == null || count > current.dataCapacity) {
            val capacity = DATA_CAPACITIES.firstOrNull { it >= count }
                ?: throw IllegalArgumentException("Can't find a symbol arrangement that matches the message. Data codewords: $count")
            capacityInfo = CapacityInfo(capacity)
        }
    }

    companion object {
        /** Data codewords of the square Data Matrix symbols, 10x10 up to 144x144. */
        private val DATA_CAPACITIES = intArrayOf(
            3, 5, 8, 12, 18, 22, 30, 36, 44, 62, 86, 114, 144, 174, 204, 280, 368, 456, 576, 696, 816, 1050, 1304, 1558,
        )
    }
}

package types

/**
 * Unboxed enum helper. Tag 7: campaign kinds 1..7 (ControlGroup, Floating, Image, Sized, Inbox,
 * Html, CreativeStudio), whose server `type` is the code less one. Tag 9: condition operators.
 */
object CampaignTypes {
    private val operators = arrayOf("eq", "neq", "gt", "gte", "lt", "lte", "contains", "startsWith", "endsWith")

    @JvmStatic
    fun values(tag: Int): IntArray = when (tag) {
        7 -> IntArray(7) { it + 1 }
        9 -> IntArray(operators.size) { it + 1 }
        else -> IntArray(0)
    }

    @JvmStatic
    fun ordinal(code: Int): Int = code - 1

    /** The server's campaign `type` for a kind code. */
    @JvmStatic
    fun code(code: Int): Int = code - 1

    @JvmStatic
    fun typesOf(tag: Int): List<Int> = values(tag).toList()

    @JvmStatic
    fun opName(code: Int): String = operators.getOrElse(code - 1) { "" }
}

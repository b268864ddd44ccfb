package y1

/** App events kept across runs, by session key. */
class w_2 {
    @JvmField
    val a = HashMap<b_2, List<e_2>>()
}

package J2

/** Where an item was laid out: left [a] and top [b]. */
class b_2(@JvmField val a: Int, @JvmField val b: Int)

package app.bitmappool

import java.util.LinkedList

/** The pooled values of one size, linked into an LRU list of buckets. */
class BitmapBucket(@JvmField val key: Int) {
    @JvmField
    val values = LinkedList<Any?>()

    @JvmField
    var prev: BitmapBucket? = null

    @JvmField
    var next: BitmapBucket? = null
}

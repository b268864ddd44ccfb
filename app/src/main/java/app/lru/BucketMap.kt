package app.lru

import android.util.SparseArray
import app.bitmappool.BitmapBucket

/** Buckets keyed by size, linked from [head] (most recently used) to [tail]. */
class BucketMap {
    @JvmField
    val buckets = SparseArray<BitmapBucket>()

    @JvmField
    var head: BitmapBucket? = null

    @JvmField
    var tail: BitmapBucket? = null

    /** Takes the bucket out of the LRU list; it stays in [buckets]. */
    @Synchronized
    fun unlink(bucket: BitmapBucket) {
        val prev = bucket.prev
        val next = bucket.next
        if (prev != null) prev.next = next
        if (next != null) next.prev = prev
        bucket.prev = null
        bucket.next = null
        if (head === bucket) head = next
        if (tail === bucket) tail = prev
    }
}

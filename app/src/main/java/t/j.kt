package t

/** A map sized for [capacity] entries, read and written by key with []. */
class j<K, V>(capacity: Int) : HashMap<K, V>(capacity)

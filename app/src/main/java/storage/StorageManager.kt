package storage

/** Makes the values that descriptors compute once, on first use. */
interface StorageManager {
    fun <T> createLazyValue(compute: () -> T): Lazy<T>
}

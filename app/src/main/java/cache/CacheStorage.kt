package cache

/** The cache whose type tags the CymeNia tasks check (`CacheStorage.checkType`). */
typealias CacheStorage = storage.CacheStorage

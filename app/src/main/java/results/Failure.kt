package results

/** A failed result carrying its exception. */
class Failure(@JvmField val exception: Throwable) : java.io.Serializable

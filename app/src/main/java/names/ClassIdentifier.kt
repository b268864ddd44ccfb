package names

/** A class named by its package and its name inside it. */
class ClassIdentifier(val packageFqName: String, val relativeClassName: String) {
    /** The package and class name joined, e.g. java.util.Map.Entry. */
    fun asSingleFqName(): FqName = FqName(packageFqName).child(relativeClassName)

    override fun equals(other: Any?): Boolean =
        other is ClassIdentifier && other.packageFqName == packageFqName && other.relativeClassName == relativeClassName

    override fun hashCode(): Int = packageFqName.hashCode() * 31 + relativeClassName.hashCode()
}

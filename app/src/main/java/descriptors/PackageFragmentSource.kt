package descriptors

/** Gives the package fragments that declare a package. */
interface PackageFragmentSource {
    fun getPackageFragments(packageFqName: String): List<Any>
}

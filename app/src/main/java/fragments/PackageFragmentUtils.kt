/*
 * Passes a package-fragment lookup for a package name straight to the given source.
 */
package fragments

import descriptors.PackageFragmentSource

object PackageFragmentUtils {
    @JvmStatic
    fun packageFragments(source: PackageFragmentSource, packageFqName: String): List<Any> =
        source.getPackageFragments(packageFqName)
}

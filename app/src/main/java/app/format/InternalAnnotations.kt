/*
 * Exposes one fixed set holding two qualified names, kotlin.internal.NoInfer and
 * kotlin.internal.Exact.
 */
package app.format

import names.QualifiedName

object InternalAnnotations {
    val annotations: Set<QualifiedName> = setOf(QualifiedName("kotlin.internal.NoInfer"), QualifiedName("kotlin.internal.Exact"))
}

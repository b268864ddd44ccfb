/*
 * Qualified names of the kotlin annotations ExtensionFunctionType and ContextFunctionTypeParams.
 */
package builtins

import names.QualifiedName

object BuiltinNames {
    val extensionFunctionType = QualifiedName("kotlin.ExtensionFunctionType")
    val contextFunctionTypeParams = QualifiedName("kotlin.ContextFunctionTypeParams")
}

package declarations

/** A declaration of a program. */
interface DeclarationDescriptor

/** A function declaration. */
interface FunctionDescriptor : DeclarationDescriptor

/** A declaration that holds others. */
interface DeclarationContainer : DeclarationDescriptor

/** A container in whose scope functions are declared. */
interface ScopeOwner : DeclarationContainer

/** How a callable came to be. */
enum class CallableKind { DECLARATION, FAKE_OVERRIDE, DELEGATION, SYNTHESIZED }

/** Where a declaration stands in source; NO_SOURCE for one read from compiled code. */
interface SourceElement {
    companion object {
        @JvmField
        val NO_SOURCE: SourceElement = object : SourceElement {
            override fun toString() = "NO_SOURCE"
        }
    }
}

package impl

import annotations.Annotations
import declarations.CallableKind
import declarations.DeclarationContainer
import declarations.DeclarationDescriptor
import declarations.FunctionDescriptor
import declarations.ScopeOwner
import declarations.SourceElement
import names.CodeLocation

/** What a copy of a function is built into; the copy itself for these descriptors. */
interface CopyBuilder

/** A function declaration with its owner, annotations and kind; subclasses say how to copy it. */
abstract class FunctionDescriptorImpl(
    val containingDeclaration: ScopeOwner,
    original: FunctionDescriptor?,
    val annotations: Annotations,
    val isCopy: Boolean,
    val kind: CallableKind,
    val source: SourceElement,
) : FunctionDescriptor, CopyBuilder {
    /** The declaration this one copies, or this one. */
    val original: FunctionDescriptor = original ?: this

    var overridden: Collection<FunctionDescriptor> = emptyList()

    abstract val isExternal: Boolean
    abstract val isInline: Boolean
    abstract val isSuspend: Boolean
    abstract val hasStableParameterNames: Boolean

    abstract fun newCopyBuilder(kind: CallableKind?, newOwner: DeclarationContainer?, original: DeclarationDescriptor?, source: SourceElement?, annotations: Annotations?, name: CodeLocation?): CopyBuilder

    abstract fun copy(kind: CallableKind?, newOwner: DeclarationContainer?, original: DeclarationDescriptor?, source: SourceElement?, annotations: Annotations?, name: CodeLocation?): FunctionDescriptorImpl
}

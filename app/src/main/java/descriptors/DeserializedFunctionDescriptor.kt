/*
 * Represents a function read from a serialized FunctionProto, and keeps the name resolver, type
 * table and version-requirement table needed to interpret it. A null source falls back to
 * NO_SOURCE. Both copy entry points go through createCopy, which builds a new descriptor over the
 * same proto data and carries over the overridden functions.
 */
package descriptors

import annotations.Annotations
import containers.ContainerSource
import declarations.CallableKind
import declarations.DeclarationContainer
import declarations.DeclarationDescriptor
import declarations.FunctionDescriptor
import declarations.ScopeOwner
import declarations.SourceElement
import impl.CopyBuilder
import impl.FunctionDescriptorImpl
import metadata.NameResolver
import metadata.TypeTable
import metadata.VersionRequirementTable
import names.CodeLocation
import proto.FunctionProto

class DeserializedFunctionDescriptor(
  containingDeclaration: ScopeOwner,
  original: FunctionDescriptor?,
  annotations: Annotations,
  copy: Boolean,
  kind: CallableKind,
  override val proto: FunctionProto,
  override val nameResolver: NameResolver,
  override val typeTable: TypeTable,
  private val versionRequirementTable: VersionRequirementTable,
  override val containerSource: ContainerSource?,
  source: SourceElement?
) : FunctionDescriptorImpl(containingDeclaration, original, annotations, copy, kind, source ?: SourceElement.NO_SOURCE), DeserializedCallable {
  /**
   * This flag, and the isInline, isSuspend and hasStableParameterNames flags below, return false
   * whatever the proto contains.
   */
  override val isExternal: Boolean
    get() = false

  override val isInline: Boolean
    get() = false

  override val isSuspend: Boolean
    get() = false

  override val hasStableParameterNames: Boolean
    get() = false

  /**
   * The name argument is ignored. Casting a null newOwner, kind, annotations or source to its
   * non-null type throws.
   */
  override fun newCopyBuilder(kind: CallableKind?, newOwner: DeclarationContainer?, original: DeclarationDescriptor?, source: SourceElement?, annotations: Annotations?, name: CodeLocation?): CopyBuilder {
    return createCopy(newOwner as DeclarationContainer, original, kind as CallableKind, annotations as Annotations, source as SourceElement)
  }

  override fun copy(kind: CallableKind?, newOwner: DeclarationContainer?, original: DeclarationDescriptor?, source: SourceElement?, annotations: Annotations?, name: CodeLocation?): FunctionDescriptorImpl {
    return createCopy(newOwner as DeclarationContainer, original, kind as CallableKind, annotations as Annotations, source as SourceElement)
  }

  /**
   * Passes this descriptor's own isCopy flag on to the copy. overridden is assigned after
   * construction so the copy shares the same overridden set.
   */
  fun createCopy(newOwner: DeclarationContainer, original: DeclarationDescriptor?, kind: CallableKind, annotations: Annotations, source: SourceElement): DeserializedFunctionDescriptor {
    return DeserializedFunctionDescriptor(
      newOwner as ScopeOwner,
      original as FunctionDescriptor?,
      annotations, isCopy, kind, proto, nameResolver, typeTable, versionRequirementTable, containerSource, source
    ).also {
      it.overridden = overridden
    }
  }
}

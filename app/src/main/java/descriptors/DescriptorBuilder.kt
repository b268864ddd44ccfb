/*
 * Describes a builder for a changed copy of a function declaration: each setter records one change
 * and returns the builder, so calls chain, and build then gives the copy. build returns
 * declarations.FunctionDescriptor, which is a different type from the FunctionDescriptor interface
 * in this package.
 */
package descriptors

import annotations.Annotations
import declarations.CallableKind
import declarations.DeclarationContainer
import declarations.FunctionDescriptor
import names.CodeLocation
import types.KotlinTypeModel
import types.TypeSubstitution

/** Builds a copy of a function declaration; each setter returns the builder. */
interface DescriptorBuilder : impl.CopyBuilder {
    /**
     * Call this last, once every wanted setter has been applied; no setter returns the built copy.
     */
    fun build(): FunctionDescriptor
    fun setTypeParameters(parameters: List<*>): DescriptorBuilder
    fun setValueParameters(parameters: List<*>): DescriptorBuilder
    fun setModality(modality: Modality): DescriptorBuilder
    fun setReturnType(type: KotlinTypeModel): DescriptorBuilder
    fun setSubstitution(substitution: TypeSubstitution?): DescriptorBuilder
    fun setSignatureChange(): DescriptorBuilder
    fun setOwner(owner: DeclarationContainer): DescriptorBuilder
    fun putUserData(): DescriptorBuilder
    fun setPreserveSourceElement(): DescriptorBuilder
    fun setDropOriginalInContainingParts(): DescriptorBuilder
    fun setName(name: CodeLocation): DescriptorBuilder
    fun setVisibility(visibility: Visibility): DescriptorBuilder
    fun setHiddenToOvercomeSignatureClash(): DescriptorBuilder
    fun setKind(kind: CallableKind): DescriptorBuilder
    fun setAdditionalAnnotations(additionalAnnotations: Annotations): DescriptorBuilder
    fun setHiddenForResolutionEverywhereBesideSupercalls(): DescriptorBuilder
}

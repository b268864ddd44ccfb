/*
 * Declares the option setters a renderer preset calls, the two naming choices for classifiers and
 * parameters, and the modifier name sets; RendererOptionsImpl stores the values these methods set.
 */
package app.format

import names.QualifiedName

/** The options a renderer reads; [OptionsConfigurator] holds presets of them. */
interface RendererOptions {
    fun hideDefinedIn()
    fun setModifiers(modifiers: Set<String>)
    fun hideSupertypes()
    fun setClassifierNaming(naming: ClassifierNaming)
    fun setParameterNaming(naming: ParameterNaming)
    fun enableDebugMode()
    fun useHtml()
    fun hideTypeParameters()
    fun putReceiverAfterName()
    fun showCompanionObjectName()
    fun startFromName()
    fun setExcludedAnnotations(annotations: Set<QualifiedName>)
    fun getExcludedAnnotations(): Set<QualifiedName>
}

enum class ClassifierNaming { SHORT, FULLY_QUALIFIED }

enum class ParameterNaming { ALL, ONLY_NON_SYNTHESIZED, NONE }

object ModifierSets {
    val ALL: Set<String> = setOf(
        "visibility", "modality", "override", "annotations", "inner", "member_kind", "data",
        "inline", "expect", "actual", "const", "lateinit", "fun", "value",
    )
    /**
     * Every name in ALL but "annotations"; RendererOptionsImpl uses it as its default, so
     * annotations stay unlisted unless setModifiers is called with ALL.
     */
    val EXCEPT_ANNOTATIONS: Set<String> = ALL - "annotations"
}

/*
 * Each preset is a receiver lambda that calls setters on a RendererOptions instance. Applying
 * several presets in turn lets later calls overwrite an option that earlier ones set. The
 * non-receiver values are fixed callbacks: two turn a value parameter into constant text, and two
 * hand a type back unchanged.
 */
package app.format

import builtins.BuiltinNames
import parameters.ValueParameter
import types.Type

// Preset option blocks applied through withOptions, plus small mapping lambdas used while rendering
object OptionsConfigurator {
    val WITHOUT_DEFINED_IN_AND_MODIFIERS: RendererOptions.() -> Unit = {
        hideDefinedIn()
        setModifiers(emptySet())
    }
    val WITHOUT_DEFINED_IN_MODIFIERS_AND_SUPERTYPES: RendererOptions.() -> Unit = {
        hideDefinedIn()
        setModifiers(emptySet())
        hideSupertypes()
    }
    val WITHOUT_DEFINED_IN: RendererOptions.() -> Unit = {
        hideDefinedIn()
    }
    val SHORT_NAMES_WITHOUT_MODIFIERS: RendererOptions.() -> Unit = {
        setModifiers(emptySet())
        setClassifierNaming(ClassifierNaming.SHORT)
        setParameterNaming(ParameterNaming.ONLY_NON_SYNTHESIZED)
    }
    /**
     * The only preset that asks for fully qualified classifier names; it also turns on every
     * modifier.
     */
    val DEBUG: RendererOptions.() -> Unit = {
        enableDebugMode()
        setClassifierNaming(ClassifierNaming.FULLY_QUALIFIED)
        setModifiers(ModifierSets.ALL)
    }
    val MODIFIERS_EXCEPT_ANNOTATIONS: RendererOptions.() -> Unit = {
        setModifiers(ModifierSets.EXCEPT_ANNOTATIONS)
    }
    val ALL_MODIFIERS: RendererOptions.() -> Unit = {
        setModifiers(ModifierSets.ALL)
    }
    val HTML: RendererOptions.() -> Unit = {
        useHtml()
        setModifiers(ModifierSets.ALL)
    }
    /**
     * Covers everything WITHOUT_DEFINED_IN_MODIFIERS_AND_SUPERTYPES and
     * SHORT_NAMES_WITHOUT_MODIFIERS do for defined-in, modifiers, supertypes and class naming. It
     * also sets parameter naming to NONE and calls four further switches.
     */
    val NAMES_ONLY: RendererOptions.() -> Unit = {
        hideDefinedIn()
        setModifiers(emptySet())
        setClassifierNaming(ClassifierNaming.SHORT)
        hideTypeParameters()
        setParameterNaming(ParameterNaming.NONE)
        putReceiverAfterName()
        showCompanionObjectName()
        hideSupertypes()
        startFromName()
    }
    val SHORT_NAMES: RendererOptions.() -> Unit = {
        setClassifierNaming(ClassifierNaming.SHORT)
        setParameterNaming(ParameterNaming.ONLY_NON_SYNTHESIZED)
    }
    /**
     * Adds two builtin names to whatever exclusions are already set instead of replacing them, so
     * exclusions applied earlier survive this preset.
     */
    val WITHOUT_FUNCTION_TYPE_ANNOTATIONS: RendererOptions.() -> Unit = {
        setExcludedAnnotations(
            getExcludedAnnotations() + listOf(BuiltinNames.extensionFunctionType, BuiltinNames.contextFunctionTypeParams)
        )
    }
    val EMPTY_PARAMETER_TEXT: (ValueParameter) -> String = { "" }
    /**
     * Same identity mapping as SAME_TYPE; both return the given type unchanged.
     */
    val KEEP_TYPE: (Type) -> Type = { it }
    val ELLIPSIS_PARAMETER_TEXT: (ValueParameter) -> String = { "..." }
    val SAME_TYPE: (Type) -> Type = { type -> type }
}

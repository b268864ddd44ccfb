/*
 * Keeps every renderer option as an untyped delegated property with a default, and each interface
 * method moves one option off that default by assigning it. The defaults show the defined-in
 * location, supertypes and type parameters, use fully qualified classifier names and all parameter
 * names, and leave debug, HTML, receiver-after-name, companion names and name-first output off.
 */
package app.format

import names.QualifiedName

/** Each option is an [OptionProperty], which refuses changes once [readOnly] is set. */
class RendererOptionsImpl : RendererOptions {
    var readOnly = false

    var showDefinedIn: Any? by OptionProperty(true, this)
    var modifierSet: Any? by OptionProperty(ModifierSets.EXCEPT_ANNOTATIONS, this)
    var showSupertypes: Any? by OptionProperty(true, this)
    var classifierNames: Any? by OptionProperty(ClassifierNaming.FULLY_QUALIFIED, this)
    var parameterNames: Any? by OptionProperty(ParameterNaming.ALL, this)
    var debugMode: Any? by OptionProperty(false, this)
    var html: Any? by OptionProperty(false, this)
    var showTypeParameters: Any? by OptionProperty(true, this)
    var receiverAfterName: Any? by OptionProperty(false, this)
    var companionObjectName: Any? by OptionProperty(false, this)
    var nameFirst: Any? by OptionProperty(false, this)
    /**
     * Empty by default, so nothing is excluded until setExcludedAnnotations runs.
     */
    var excluded: Any? by OptionProperty(emptySet<QualifiedName>(), this)

    override fun hideDefinedIn() { showDefinedIn = false }
    override fun setModifiers(modifiers: Set<String>) { modifierSet = modifiers }
    override fun hideSupertypes() { showSupertypes = false }
    override fun setClassifierNaming(naming: ClassifierNaming) { classifierNames = naming }
    override fun setParameterNaming(naming: ParameterNaming) { parameterNames = naming }
    override fun enableDebugMode() { debugMode = true }
    override fun useHtml() { html = true }
    override fun hideTypeParameters() { showTypeParameters = false }
    override fun putReceiverAfterName() { receiverAfterName = true }
    override fun showCompanionObjectName() { companionObjectName = true }
    override fun startFromName() { nameFirst = true }
    override fun setExcludedAnnotations(annotations: Set<QualifiedName>) { excluded = annotations }

    /**
     * Only the Set type is checked at runtime, not its elements; a stored value that is not a Set
     * throws ClassCastException here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getExcludedAnnotations(): Set<QualifiedName> = excluded as Set<QualifiedName>
}

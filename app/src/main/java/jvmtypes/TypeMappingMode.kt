package jvmtypes

/**
 * How a type is mapped to the JVM: boxing, inline class wrapping, annotation parameters, the
 * modes for generic arguments by variance, and whether Kotlin collections map to Java ones.
 */
class TypeMappingMode(
    @JvmField val needPrimitiveBoxing: Boolean = true,
    @JvmField val needInlineClassWrapping: Boolean = false,
    @JvmField val isForAnnotationParameter: Boolean = false,
    @JvmField val skipDeclarationSiteWildcards: Boolean = false,
    @JvmField val skipDeclarationSiteWildcardsIfPossible: Boolean = false,
    @JvmField val genericArgumentMode: TypeMappingMode? = null,
    @JvmField val kotlinCollectionsToJavaCollections: Boolean = true,
    @JvmField val genericContravariantArgumentMode: TypeMappingMode? = genericArgumentMode,
    @JvmField val genericInvariantArgumentMode: TypeMappingMode? = genericArgumentMode,
    @JvmField val mapTypeAliases: Boolean = false,
)

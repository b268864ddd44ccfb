package types

/** A type of the reflection model, made by its constructor. */
interface KotlinTypeModel {
    val typeConstructor: TypeModelConstructor
}

/** A type constructor: the classifier it declares and its supertypes. */
interface TypeModelConstructor {
    val declarationDescriptor: ClassifierModel?
    val supertypes: Collection<KotlinTypeModel>
}

/** A class or type parameter; [original] is the declaration before any substitution. */
interface ClassifierModel {
    val original: ClassifierModel
}

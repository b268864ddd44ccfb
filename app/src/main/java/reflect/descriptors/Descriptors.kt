package reflect.descriptors

/** A declaration, with the one that holds it; null at the top. */
interface DeclarationDescriptor {
    val containingDeclaration: DeclarationDescriptor?
}

interface TypeParameterDescriptor : DeclarationDescriptor

/** A function or constructor, with its own type parameters. */
interface CallableDescriptor : DeclarationDescriptor {
    val typeParameters: List<TypeParameterDescriptor>
}

interface ConstructorDescriptor : CallableDescriptor

/** A class; an inner one also sees the type parameters of the classes around it. */
interface ClassDescriptor : DeclarationDescriptor {
    val declaredTypeParameters: List<TypeParameterDescriptor>
    val isInner: Boolean
}

/** The parameters of a class's type, its own and captured ones. */
interface ClassTypeConstructor {
    val parameters: List<TypeParameterDescriptor>
}

/** A class that is neither an error nor a type alias, so it has a type constructor. */
interface ConcreteClassDescriptor : ClassDescriptor {
    val typeConstructor: ClassTypeConstructor
}

/**
 * A type parameter of an enclosing declaration as an inner or local class sees it: the same
 * parameter, held by [declaration], numbered after the class's own ones from [indexBase].
 */
class CapturedTypeParameterDescriptor(
    val original: TypeParameterDescriptor,
    private val declaration: DeclarationDescriptor,
    val indexBase: Int
) : TypeParameterDescriptor {
    override val containingDeclaration: DeclarationDescriptor
        get() = declaration
}

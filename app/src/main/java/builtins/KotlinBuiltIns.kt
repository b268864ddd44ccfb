/*
 * Creates kotlin built-in class descriptors on demand and caches one per qualified name in the
 * INSTANCE singleton. The companion's checks classify any ClassDescriptor by comparing the string
 * from DescriptorUtils.getFqName against kotlin.-prefixed names. They give null or false when that
 * name is null.
 */
package builtins

import descriptorimpl.PackageFragmentDescriptorImpl
import descriptors.ClassDescriptor
import names.CodeLocation
import names.FqName
import resolve.DescriptorUtils
import types.KotlinType
import types.TypeConstructor

/** The built-in classes of Kotlin (package kotlin and below). */
class KotlinBuiltIns private constructor() {
    /** The primitive types, in the order the JVM type mapping relies on. */
    enum class PrimitiveType(@JvmField val typeName: String) {
        /**
         * getPrimitiveType and getPrimitiveArrayType match "kotlin." plus typeName. For example,
         * INT matches kotlin.Int and kotlin.IntArray, so changing a typeName breaks both lookups.
         */
        BOOLEAN("Boolean"), CHAR("Char"), BYTE("Byte"), SHORT("Short"), INT("Int"), FLOAT("Float"), LONG("Long"), DOUBLE("Double"),
    }

    /** A built-in class, [name] in package [packageName]. */
    class BuiltInClass(packageName: String, private val name: String) : ClassDescriptor {
        /**
         * Serves as the containing declaration and supplies the package part of toString.
         */
        private val container = PackageFragmentDescriptorImpl(FqName(packageName))
        /**
         * There is one constructor per class, so every defaultType of this class shares it. Its
         * declarationDescriptor leads back to this class, which is how BuiltIns and isArray reach
         * the descriptor from a type.
         */
        private val constructor = object : TypeConstructor {
            override fun supertypes(): Collection<*> = emptyList<Any>()

            override val declarationDescriptor: Any
                get() = this@BuiltInClass

            override fun toString(): String = name
        }

        override fun typeConstructor(): TypeConstructor = constructor

        override fun getName(): CodeLocation = CodeLocation(name)

        override fun getConstructors(): Collection<*> = emptyList<Any>()

        override val containingDeclaration: Any
            get() = container

        /** This class as a type with no arguments. */
        fun defaultType(nullable: Boolean = false): KotlinType = KotlinType(constructor, emptyList(), nullable)

        /**
         * For example, package kotlin with name Any prints kotlin.Any.
         */
        override fun toString(): String = container.fqName.child(name).asString()
    }

    /**
     * The map is keyed by "package.name" and is read and written only inside the synchronized
     * getBuiltInClass.
     */
    private val classes = HashMap<String, BuiltInClass>()

    /** The built-in class of that name, one instance per name. */
    @Synchronized
    fun getBuiltInClass(packageName: String, name: String): BuiltInClass =
        classes.getOrPut("$packageName.$name") { BuiltInClass(packageName, name) }

    /**
     * Each read builds a new nullable KotlinType, but it is built on the cached Any class, so the
     * constructor is the same every time.
     */
    val nullableAnyType: KotlinType
        get() = getBuiltInClass("kotlin", "Any").defaultType(true)

    companion object {
        @JvmField
        val INSTANCE = KotlinBuiltIns()

        @JvmStatic
        fun getPrimitiveType(descriptor: ClassDescriptor): PrimitiveType? {
            val name = DescriptorUtils.getFqName(descriptor)?.asString() ?: return null
            // Returns the first entry whose "kotlin." + typeName equals the name; any other class
            // gives null.
            return PrimitiveType.values().firstOrNull { "kotlin." + it.typeName == name }
        }

        @JvmStatic
        fun getPrimitiveArrayType(descriptor: ClassDescriptor): PrimitiveType? {
            val name = DescriptorUtils.getFqName(descriptor)?.asString() ?: return null
            // For example, kotlin.LongArray gives LONG, while kotlin.Array gives null.
            return PrimitiveType.values().firstOrNull { "kotlin." + it.typeName + "Array" == name }
        }

        /** Whether the class is declared in package kotlin or one of its subpackages. */
        @JvmStatic
        fun isBuiltIn(descriptor: Any): Boolean {
            // Non-class descriptors and descriptors with no name give false.
            val name = (descriptor as? ClassDescriptor)?.let { DescriptorUtils.getFqName(it) }?.asString() ?: return false
            // The trailing dot matters: kotlin.collections.List is built in, but
            // kotlinx.coroutines.Job is not.
            return name.startsWith("kotlin.")
        }

        @JvmStatic
        fun isArray(type: KotlinType): Boolean {
            val descriptor = type.constructor.declarationDescriptor as? ClassDescriptor ?: return false
            // Only the generic kotlin.Array matches. kotlin.IntArray gives false here and is
            // recognized by getPrimitiveArrayType instead.
            return DescriptorUtils.getFqName(descriptor)?.asString() == "kotlin.Array"
        }

        // A null name from getFqName never equals the non-null fqName, so such descriptors give
        // false.
        @JvmStatic
        fun isConstructedFromGivenClass(descriptor: ClassDescriptor, fqName: FqName): Boolean =
            DescriptorUtils.getFqName(descriptor) == fqName
    }
}

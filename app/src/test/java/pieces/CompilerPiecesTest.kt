/*
 * Exercises a set of independent library pieces, each only through its public calls: enum entry
 * lists, nullable comparison, JVM type constants, class-id resolution, renderer presets,
 * captured-type approximation, task continuations, the client provider, deserialized function
 * copies, JVM signatures and a scoped file writer. Each test builds its own objects, so the tests
 * do not depend on one another's order. The exception is the Campaign singleton, which one test
 * sets and which lives for the whole JVM. The only shared fixtures are the Shade enum and intType,
 * a Type whose only behaviour is printing "Int".
 */
package pieces

import aliases.TypeAlias
import annotations.AnnotationDescriptor
import annotations.Annotations
import app.io.ScopedFileWriter
import app.util2.AppUtils
import builtins.KotlinBuiltIns
import containers.ContainerSource
import declarations.CallableKind
import declarations.ScopeOwner
import declarations.SourceElement
import descriptors.DeserializedFunctionDescriptor
import descriptors.FunctionDescriptor
import descriptors.LazyAnnotations
import files.ClearRunnable
import files.SoundFileUtils
import kotlinx.coroutines.runBlocking
import members.NamedDescriptor
import members.ValueParameterDescriptor
import metadata.NameResolver
import metadata.TypeTable as MetadataTypeTable
import metadata.VersionRequirementTable
import names.CodeLocation
import names.QualifiedName
import proto.FunctionProto
import storage.StorageManager
import app.client.ClientProvider
import app.dispatch3.Task
import app.dispatch3.TaskContinuation
import app.dispatch3.TaskFunction
import app.enums.EnumEntriesList
import app.util3.Comparisons
import app.format.FeatureFlags
import app.format.OptionsConfigurator
import app.format.ParameterNaming
import app.format.ProjectionRenderer
import app.format.RendererOptionsImpl
import capture.CapturedType
import classid.ClassIdResolver
import classid.DescriptorResolver
import classid.ResolverComponents
import classifiers.Classifier
import codegen.types.TypeConstant
import core.Campaign
import dorviza.CapturedTypeSubstitution
import nameindex.ClassId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import proto.InAppWebViewClient
import tables.NameTable
import tables.TypeTable
import types.Type
import types.TypeKey
import types.TypeProjection
import types.TypeProjectionImpl
import types.Variance
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.File

/** The Kotlin compiler, stdlib and bolts pieces, through their own public calls. */
class CompilerPiecesTest {

    /**
     * Two entries give ordinals 0 and 1, so index 2 is the first out-of-range position.
     */
    enum class Shade { LIGHT, DARK }

    /**
     * Identity matters here as well as the text: the captured-type test uses assertSame to check
     * that the very same object comes back.
     */
    private val intType = object : Type {
        override fun toString() = "Int"
    }

    @Test
    fun enumEntriesAnswerByOrdinalAndReadBackAsEntries() {
        // The test expects indexOf to answer with the ordinal, so DARK gives 1.
        val entries = EnumEntriesList(Shade.values())
        assertEquals(1, entries.indexOf(Shade.DARK))
        assertTrue(entries.contains(Shade.LIGHT))
        // Reading past the last ordinal throws instead of returning null.
        assertThrows(IndexOutOfBoundsException::class.java) { entries[2] }
        // This is a Java serialization round trip through an in-memory buffer. The object read
        // back must still be an EnumEntriesList and must equal a plain List of the same entries in
        // the same order.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(entries) }.toByteArray()
        val back = ObjectInputStream(ByteArrayInputStream(bytes)).readObject()
        assertTrue(back is EnumEntriesList<*>)
        assertEquals(listOf(Shade.LIGHT, Shade.DARK), back)
    }

    @Test
    fun nullSortsFirst() {
        // Null orders before any value, two nulls compare equal, and two non-null values compare
        // naturally (1 before 2).
        assertTrue(Comparisons.compareNullable(null, 1) < 0)
        assertTrue(Comparisons.compareNullable(1, null) > 0)
        assertEquals(0, Comparisons.compareNullable(null, null))
        assertTrue(Comparisons.compareNullable(1, 2) < 0)
    }

    @Test
    fun typeConstantsPrintTheirJvmDescriptors() {
        // These are the JVM descriptor letters for the int, long and boolean primitives.
        assertEquals("I", TypeConstant.INT_TYPE.toString())
        assertEquals("J", TypeConstant.LONG_TYPE.toString())
        assertEquals("Z", TypeConstant.BOOLEAN_TYPE.toString())
    }

    @Test
    fun classIdResolverFindsClassifiersAliasesAndAbbreviations() {
        // The boolean is true only for the id that the resolver components hold in their second
        // map.
        val shared = ClassId("app.Model", false)
        val local = ClassId("app.Model.Local", true)
        val aliasId = ClassId("app.Alias", false)
        val alias = TypeAlias(aliasId, "app.Model")
        // The first map holds the shared classifier name and the alias object, and the second map
        // holds the local id's name.
        val components = ResolverComponents(mapOf(shared to "Model", aliasId to alias), mapOf(local to "Local"))
        val abbreviation = InAppWebViewClient()
        // The name table is read by position: 0 is the shared id, 1 the local id and 2 the alias
        // id. The type table holds the abbreviation at index 0.
        val state = DescriptorResolver.State(components, NameTable(listOf(shared, local, aliasId)), null, TypeTable(listOf(abbreviation)))
        val context = DescriptorResolver(state)

        // The second argument picks the lookup: 0 resolves classifiers by name-table index, 1
        // resolves aliases and 2 resolves abbreviations.
        val classes = ClassIdResolver(context, 0)
        // Index 0 finds "Model" in the first map and index 1 finds "Local" in the second map, so
        // this mode consults both maps.
        assertEquals("Model", classes(0))
        assertEquals("Local", classes(1))
        val aliases = ClassIdResolver(context, 1)
        // Alias mode returns only TypeAlias values. Index 2 gives the alias object itself, and
        // indexes 0 and 1, whose entries are plain strings, give null.
        assertSame(alias, aliases(2))
        assertNull(aliases(0))
        assertNull(aliases(1))
        val abbreviations = ClassIdResolver(context, 2)
        // Abbreviation mode reads abbreviatedTypeId as a type-table index, so id 0 finds the
        // stored abbreviation and a client built without an id finds nothing.
        assertSame(abbreviation, abbreviations(InAppWebViewClient(abbreviatedTypeId = 0)))
        assertNull(abbreviations(InAppWebViewClient()))
    }

    @Test
    fun rendererPresetsSetOptionsUntilReadOnly() {
        val options = RendererOptionsImpl()
        // Presets are callable objects that mutate the options passed to them. NAMES_ONLY hides
        // where a name is defined, clears the modifiers, drops parameter names and puts the name
        // first.
        OptionsConfigurator.NAMES_ONLY(options)
        assertEquals(false, options.showDefinedIn)
        assertEquals(emptySet<String>(), options.modifierSet)
        assertEquals(ParameterNaming.NONE, options.parameterNames)
        assertEquals(true, options.nameFirst)
        OptionsConfigurator.WITHOUT_FUNCTION_TYPE_ANNOTATIONS(options)
        // This preset adds exactly two excluded annotations.
        assertEquals(2, options.getExcludedAnnotations().size)
        // Once the options are read-only, applying a preset throws IllegalStateException and
        // debugMode keeps its earlier value.
        options.readOnly = true
        assertThrows(IllegalStateException::class.java) { OptionsConfigurator.DEBUG(options) }
        assertEquals(false, options.debugMode)

        // Types render through toString, so intType prints as "Int". The classifier answer is
        // never checked here.
        val flags = object : FeatureFlags {
            override fun renderType(type: Type) = type.toString()
            override fun renderClassifier(classifier: Classifier) = "C"
        }
        val projections = ProjectionRenderer(flags, 0)
        // An OUT projection gets an "out " prefix, while an invariant projection prints the bare
        // type.
        assertEquals("out Int", projections(TypeProjectionImpl(intType, Variance.OUT_VARIANCE)))
        assertEquals("Int", projections(TypeProjectionImpl(intType, Variance.INVARIANT)))
    }

    @Test
    fun capturedStarBecomesOutProjectionAndOthersStay() {
        // A star projection that reports itself as invariant over intType.
        val star = object : TypeProjection {
            override fun isStarProjection() = true
            override fun getType(): Type = intType
            override fun getProjectionKind() = Variance.INVARIANT
        }
        val substitution = CapturedTypeSubstitution()
        // A captured star becomes a non-star OUT projection over the same type object, so star
        // turns into "out Int".
        val approximated = substitution.substitute(CapturedType(star))!!
        assertFalse(approximated.isStarProjection())
        assertEquals(Variance.OUT_VARIANCE, approximated.getProjectionKind())
        assertSame(intType, approximated.getType())
        val contravariant = TypeProjectionImpl(intType, Variance.IN_VARIANCE)
        // A captured projection that is not a star comes back as the identical instance.
        assertSame(contravariant, substitution.substitute(CapturedType(contravariant)))
        // A key that is not a CapturedType has nothing to substitute, so the result is null.
        assertNull(substitution.substitute(object : TypeKey {
            override fun supertypes() = emptyList<Any>()
        }))
    }

    @Test
    fun continuationChainsSuccessAndPassesFailureOn() {
        // The continuation doubles the predecessor's integer result.
        val double = object : TaskFunction {
            override fun continueWithTask(task: Task): Any? = (task.result as Int) * 2
        }
        // In mode 0 the continuation's task already holds 5 × 2 = 10 when the call returns.
        assertEquals(10, (TaskContinuation(double, 0).continueWithTask(Task.forResult(5)) as Task).result)
        // In mode 1 the work completes later, so the test polls isCompleted every 5 ms for up to 5
        // s before checking 4 × 2 = 8.
        val background = TaskContinuation(double, 1).continueWithTask(Task.forResult(4)) as Task
        val end = System.currentTimeMillis() + 5000
        while (!background.isCompleted && System.currentTimeMillis() < end) Thread.sleep(5)
        assertEquals(8, background.result)
        // A cancelled predecessor yields a cancelled task. A failed predecessor passes on the very
        // same exception instance.
        assertTrue((TaskContinuation(double, 0).continueWithTask(Task.cancelled()) as Task).isCancelled)
        val error = IllegalStateException("failed")
        assertSame(error, (TaskContinuation(double, 0).continueWithTask(Task.forError(error)) as Task).error)
    }

    @Test
    fun clientProviderReadsTheCurrentClient() {
        val client = Any()
        // Campaign.instance is process-wide, so the client set here stays visible to anything that
        // runs later in the same JVM.
        Campaign.instance.setClient(client)
        assertSame(client, ClientProvider())
    }

    @Test
    fun deserializedFunctionCopiesKeepTheirMetadataAndOverrides() {
        // Counts how many times the annotation list is built.
        var computed = 0
        val storage = object : StorageManager {
            // Backing the storage with Kotlin's lazy means the value is computed on first access
            // and then cached.
            override fun <T> createLazyValue(compute: () -> T): Lazy<T> = lazy(compute)
        }
        // Nothing is computed at construction (count 0). isEmpty and count both read the list, but
        // the builder runs only once, so the count ends at 1.
        val annotations = LazyAnnotations(storage) { computed++; listOf(AnnotationDescriptor(QualifiedName("kotlin.Deprecated"))) }
        assertEquals(0, computed)
        assertFalse(annotations.isEmpty())
        assertEquals(1, annotations.count())
        assertEquals(1, computed)

        val owner = object : ScopeOwner {}
        val proto = object : FunctionProto {}
        // Both descriptors share the owner, annotations and proto. Only the first one has a
        // container source.
        val function = DeserializedFunctionDescriptor(owner, null, annotations, false, CallableKind.DECLARATION, proto,
            object : NameResolver {}, object : MetadataTypeTable {}, object : VersionRequirementTable {}, object : ContainerSource {}, null)
        val overridden = DeserializedFunctionDescriptor(owner, null, annotations, false, CallableKind.DECLARATION, proto,
            object : NameResolver {}, object : MetadataTypeTable {}, object : VersionRequirementTable {}, null, null)
        // The overridden list is assigned after construction, and the copy must carry it along.
        function.overridden = listOf(overridden)
        val newOwner = object : ScopeOwner {}
        // The builder's declared result type is wider than the deserialized descriptor, so the
        // cast is needed to reach proto and overridden.
        val copy = function.newCopyBuilder(CallableKind.FAKE_OVERRIDE, newOwner, function, SourceElement.NO_SOURCE, annotations, null)
            as DeserializedFunctionDescriptor
        // The copy takes the new owner and the FAKE_OVERRIDE kind, points back at function as its
        // original, and shares the same proto object and overridden list. Both isInline and
        // hasStableParameterNames read false on the copy.
        assertSame(newOwner, copy.containingDeclaration)
        assertSame(function, copy.original)
        assertSame(proto, copy.proto)
        assertEquals(CallableKind.FAKE_OVERRIDE, copy.kind)
        assertEquals(listOf(overridden), copy.overridden)
        assertFalse(copy.isInline || copy.hasStableParameterNames)
    }

    @Test
    fun jvmSignaturesCarryTypeDescriptors() {
        // Built-in classes are looked up by package "kotlin" and simple name, and their default
        // types are used.
        fun type(name: String) = KotlinBuiltIns.INSTANCE.getBuiltInClass("kotlin", name).defaultType()
        fun parameter(t: Type) = object : ValueParameterDescriptor {
            override fun getType() = t
        }
        // foo names itself, is its own original and has no extension receiver, so the signature
        // comes only from its name, its parameters and its return type.
        val foo = object : FunctionDescriptor, NamedDescriptor {
            override fun getName() = CodeLocation("foo")
            override fun getContainingDeclaration(): Any? = null
            override fun getOriginal() = this
            override fun getExtensionReceiverParameter(): ValueParameterDescriptor? = null
            override fun getValueParameters() = listOf(parameter(type("Int")), parameter(type("String").makeNullableAsSpecified(true)))
            override fun getReturnType() = type("Unit")
        }
        // Int gives I, the nullable String gives Ljava/lang/String; (nullability leaves the
        // descriptor unchanged) and Unit gives V.
        assertEquals("foo(ILjava/lang/String;)V", AppUtils.getJvmSignature(foo, 3))
    }

    @Test
    fun writeScopeReplacesTheFileUntilClosed() {
        // The file starts with longer text, so reading back exactly "new" shows that the write
        // replaces the whole file rather than overwriting its start.
        val file = File.createTempFile("scope", ".txt")
        file.writeText("older and longer")
        val scope = ScopedFileWriter(SoundFileUtils(), ClearRunnable(file))
        // writeData is a suspend function, so the test drives it with runBlocking.
        runBlocking { scope.writeData("new") }
        assertEquals("new", file.readText())
        scope.close()
        // After close, a write throws IllegalStateException and the file keeps the content it last
        // received.
        assertThrows(IllegalStateException::class.java) { runBlocking { scope.writeData("late") } }
        assertEquals("new", file.readText())
        file.delete()
    }
}

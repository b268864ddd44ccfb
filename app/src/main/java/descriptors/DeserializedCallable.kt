package descriptors

import containers.ContainerSource
import metadata.NameResolver
import metadata.TypeTable
import proto.FunctionProto

/** A callable read from metadata, with the tables it was read with. */
interface DeserializedCallable {
    val proto: FunctionProto
    val nameResolver: NameResolver
    val typeTable: TypeTable
    val containerSource: ContainerSource?
}

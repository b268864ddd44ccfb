package containers

/** The compiled file a deserialized declaration comes from. */
interface ContainerSource

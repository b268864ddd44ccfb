package descriptors

/** How a declaration may be overridden. */
enum class Modality { FINAL, SEALED, OPEN, ABSTRACT }

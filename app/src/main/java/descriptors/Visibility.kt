package descriptors

/** Where a declaration can be seen from. */
enum class Visibility { PUBLIC, PROTECTED, INTERNAL, PRIVATE, LOCAL }

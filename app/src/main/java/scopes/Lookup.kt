package scopes

/** How far a member lookup goes; FULL includes inherited members. */
enum class LookupMode { FULL }

/** Where a lookup comes from, for incremental tracking; NONE is not tracked. */
enum class LookupLocation { NONE }

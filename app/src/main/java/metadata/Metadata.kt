package metadata

/** The string and name tables of a metadata file. */
interface NameResolver

/** The type table of a metadata file. */
interface TypeTable

/** The version requirements of a metadata file. */
interface VersionRequirementTable

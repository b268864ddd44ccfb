package names

/** Names that stand in for a missing one. */
object SpecialNames {
    /** Used where a declaration has no name a JVM class name could be made from. */
    @JvmField
    val SAFE_IDENTIFIER = CodeLocation("no_name_in_PSI_3d19d79d_1ba9_4cd0_b7f5_b46aa3cd5d40")
}

package app.errors

/** A `when` met a value none of its branches covers; [code] tells which `when`. */
class UnexpectedBranchException(@JvmField val code: Int) : RuntimeException("No branch matched ($code)")

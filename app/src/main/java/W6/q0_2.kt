package W6

/** The exit info of an application process. */
open class q0_2

package W6

/** Exit info as read from a session's file. */
class D_2 : q0_2()

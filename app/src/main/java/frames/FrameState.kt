package frames

/** The stack and locals state recorded at a point of a method. */
interface FrameState

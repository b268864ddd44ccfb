package s1

/** A role of the merged EventTracker with no member of its own. */
interface b_2

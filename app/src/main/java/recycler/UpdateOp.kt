package recycler

/** One adapter change: cmd 1 add, 2 remove, 4 update, 8 move. */
class UpdateOp(val cmd: Int, val positionStart: Int, val itemCount: Int)

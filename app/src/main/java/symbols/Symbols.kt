package symbols

/** A position in emitted code. */
interface CodeLocation

/** A value an emitted instruction reads. */
interface CodeOperand
